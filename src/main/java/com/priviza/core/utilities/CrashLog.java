package com.priviza.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.priviza.core.SendLogActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLog {

    private Context context = null;

    /**
     * Static and synchronized: concurrent calls run one at a time. Makes an uncaught exception
     * open SendLogActivity with its stack trace as "CrashReport", then ends the crashed process.
     */
    public static synchronized void initializeInstance(Context context) {
        final Context application = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            application.startActivity(new Intent(application, SendLogActivity.class)
                    .putExtra("CrashReport", stackTrace.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            Process.killProcess(Process.myPid());
        });
    }

    public static void saveException() {
    }
}
