package com.priviza.core.utilities;

import android.content.Context;

public class CrashLog {

    private Context context = null;

    /**
     * Static and synchronized: concurrent calls run one at a time.
     */
    public static synchronized void initializeInstance(Context context) {
    }

    public static void saveException() {
    }
}
