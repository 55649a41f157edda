package com.priviza.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Button;

import com.priviza.R;
import com.priviza.core.dataClasses.CrashReportClass;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.TransportDriver;

import java.util.Date;
import java.util.Locale;

/**
 * An activity that gets crash report from system and sends it to server
 *
 * @see android.support.v7.app.AppCompatActivity
 */
public class SendLogActivity extends AppCompatActivity {

    /**
     * Application Button to Contact Support
     */
    private Button contactPrivizaSupport;

    /**
     * Application Button to open the app
     */
    private Button reopenApp;

    /**
     * Shows the crash dialog and sends the crash report in the background
     *
     * @param savedInstanceState null or bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setting default Localization and font config
        AppConfiguration.setAppLocalization(this);
        AppConfiguration.setAppFont(this);

        // Read on the main thread and captured as final for the sender thread. It is null when the
        // intent lacks the extra, and the report is still sent with a null trace.
        final String stackTrace = getIntent().getStringExtra("CrashReport");

        Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_send_log);

        alertDialog.findViewById(R.id.contact_priviza_support).setOnClickListener(v -> {
            // The dialog is dismissed before finish() so its window is not left attached to a
            // destroyed activity.
            alertDialog.dismiss();
            finish();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000")));
        });

        alertDialog.findViewById(R.id.close_app).setOnClickListener(v -> {
            alertDialog.dismiss();
            finish();
            startActivity(new Intent(SendLogActivity.this, SplashScreenActivity.class));
        });

        // Back or an outside touch finishes the activity too, so no bare activity stays behind the
        // dialog.
        alertDialog.setOnCancelListener(cancellingDialog -> finish());

        alertDialog.show();

        //Sending Crash Report
        new Thread(() -> {
            // Runs off the main thread. The report is sent as soon as the dialog shows, whichever
            // button is pressed later.
            Data data = new Data(this);
            data.requestCode = Codes.REQUEST_CRASH_REPORT;
            data.crashReport = new CrashReportClass();
            data.crashReport.date = new Date();
            data.crashReport.stackTrace = stackTrace;
            TransportDriver.getData(data);
        }).start();
    }

    /**
     * dismiss the current dialog
     *
     * @param dialog the dialog box
     * @param which  the clicked button
     */
    final static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Use for change Application locale
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        String lang = AppConfiguration.getLanguageCode(base);
        // Falls back to the default code when none is stored. The locale is applied before
        // super.attachBaseContext so resources load in that language.
        if (lang == null)
            lang = AppConfiguration.getDefaultLanguageCode();

        Locale newLocale = new Locale(lang);
        Context context = ContextWrapper.wrap(base, newLocale);
        super.attachBaseContext(context);
    }
}
