/*
 * Chooses one destination per launch from stored settings, starts it, and finishes itself, so Back
 * never returns to this screen.
 */
package com.priviza.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.priviza.core.intro.IntroActivity;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.CrashLog;
import com.priviza.pregnancy.myPlan.SelectDueDateActivity;

/**
 * The launcher. Every restart of the app comes back here, and it sends the user to the first
 * first-run screen still to be done: the language, then the intro (once), then the due date.
 * After that it opens MainActivity, forwarding the new-articles notification's extra.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash logging is set up first on every launch, before any routing decision.
        CrashLog.initializeInstance(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent;
        if (AppConfiguration.getLanguageCode(this) == null) {
            intent = new Intent(this, ChooseLanguageActivity.class);
        } else if (!preferences.getBoolean("IntroShown", false)) {
            // The flag is written before the intro starts, so the intro appears at most once even
            // if the user leaves it midway.
            preferences.edit().putBoolean("IntroShown", true).apply();
            intent = new Intent(this, IntroActivity.class);
        } else if (preferences.getLong("DueDate", 0) == 0) {
            intent = new Intent(this, SelectDueDateActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            // Passes the notification flag through so MainActivity can tell it was opened from the
            // new-articles notification. The flag is false when the extra is absent.
            intent.putExtra("ArticleNotificationIntent", getIntent().getBooleanExtra("ArticleNotificationIntent", false));
        }
        startActivity(intent);
        // Finishing here keeps the launcher off the back stack.
        finish();
    }
}
