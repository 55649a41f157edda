/*
 * Stand-in for Firebase Crash Reporting, which is not served to this build: no crash service exists
 * here. A reported throwable is written to the Android log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
