/*
 * Sends analytics events and error reports to Firebase: log adds a time parameter and logs the
 * event through FirebaseAnalytics, and error forwards a throwable to Firebase crash reporting.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.sql.Timestamp;

public class Events {

    public static void log(Context context, String eventName, Bundle params) {

        // A null context drops the event without a trace, and a caller's Bundle is changed in
        // place.
        if (context != null) {

            if (params == null) {
                params = new Bundle();
            }

            params.putString("time", new Timestamp(System.currentTimeMillis()).toString());
            FirebaseAnalytics.getInstance(context).logEvent(eventName, params);

        }

    }

    public static void log(Context context, String eventName) {

        log(context, eventName, null);

    }

    public static void error(Throwable throwable) {

        FirebaseCrash.report(throwable);

    }

}
