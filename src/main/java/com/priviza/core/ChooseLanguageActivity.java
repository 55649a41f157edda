/*
 * Shows two auto-flipping banners, each with a welcome line and a "choose your language" line in
 * English and Persian, and two buttons that set the app language. The default language code
 * decides which language fills the first slot of each banner. A button click stores the chosen
 * code and name through AppConfiguration and shows a progress dialog that cannot be cancelled. It
 * then waits two seconds on a worker thread and, back on the UI thread, starts
 * SplashScreenActivity and ends the process. attachBaseContext runs before onCreate, so every
 * resource this screen loads already uses the stored language.
 */
package com.priviza.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.priviza.R;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;

import java.util.Locale;

public class ChooseLanguageActivity extends AppCompatActivity {

    /**
     * Written by whichever button was clicked last and read later by that click's UI-thread
     * runnable, which dismisses it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        // Only "EN" and "FA" are handled below; any other code leaves the text set in the layout.
        String languageCode = AppConfiguration.getDefaultLanguageCode();
        ViewFlipper welcomeViewFlipper = findViewById(R.id.welcome_view_flipper);
        welcomeViewFlipper.setInAnimation(this, R.anim.push_down_in);
        welcomeViewFlipper.setOutAnimation(this, R.anim.fade_out);
        // setAutoStart restarts flipping whenever the view is attached to a window, and
        // startFlipping begins the cycle now.
        welcomeViewFlipper.setAutoStart(true);
        welcomeViewFlipper.startFlipping();
        ViewFlipper chooseLanguageViewFlipper = findViewById(R.id.choose_language_view_flipper);
        chooseLanguageViewFlipper.setInAnimation(this, android.R.anim.slide_in_left);
        chooseLanguageViewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
        chooseLanguageViewFlipper.setAutoStart(true);
        chooseLanguageViewFlipper.startFlipping();
        TextView welcomeMessage1 = findViewById(R.id.welcome_message_1);
        TextView welcomeMessage2 = findViewById(R.id.welcome_message_2);
        TextView chooseLanguage1 = findViewById(R.id.choose_language_1);
        TextView chooseLanguage2 = findViewById(R.id.choose_language_2);

        // Example: with "EN", the first slot of each banner shows the English text and the second
        // shows the Persian.
        if ("EN".equals(languageCode)){
            welcomeMessage1.setText(R.string.welcome_to_priviza_en);
            welcomeMessage2.setText(R.string.welcome_to_priviza_fa);
            chooseLanguage1.setText(R.string.choose_your_language_en);
            chooseLanguage2.setText(R.string.choose_your_language_fa);
        }
        if ("FA".equals(languageCode)){
            welcomeMessage1.setText(R.string.welcome_to_priviza_fa);
            welcomeMessage2.setText(R.string.welcome_to_priviza_en);
            chooseLanguage1.setText(R.string.choose_your_language_fa);
            chooseLanguage2.setText(R.string.choose_your_language_en);
        }
        findViewById(R.id.english_button).setOnClickListener((view)->{
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            // The message uses the explicit _en string so it reads in English whatever locale this
            // context was built with.
            progressDialog.setMessage(getString(R.string.please_wait_en));
            progressDialog.show();
            // The language is saved before the delay, so SplashScreenActivity can read the new
            // value.
            AppConfiguration.setLanguageCode(this,"EN");
            AppConfiguration.setLanguage(this,getString(R.string.English));
            // The sleep runs on a worker thread so the UI thread stays free to draw the dialog; an
            // interrupt only ends the wait early.
            new Thread(()->{
                try {
                    Thread.sleep(2000);
                } catch (Exception e){

                }
                // Dismissing the dialog and starting an activity must happen on the main thread.
                runOnUiThread(()->{
                    progressDialog.dismiss();
                    finish();
                    Intent intent = new Intent(this, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Runs only after finish and startActivity have been called; exiting drops all
                    // in-memory state built under the old locale.
                    System.exit(1);
                });
            }).start();
        });
        // Same as the English handler except for the "FA" code, the Persian name and the Persian
        // wait message.
        findViewById(R.id.persian_button).setOnClickListener((view)->{
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait_fa));
            progressDialog.show();
            AppConfiguration.setLanguageCode(this,"FA");
            AppConfiguration.setLanguage(this,getString(R.string.Persian));
            new Thread(()->{
                try {
                    Thread.sleep(2000);
                } catch (Exception e){

                }
                runOnUiThread(()->{
                    progressDialog.dismiss();
                    finish();
                    Intent intent = new Intent(this, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    System.exit(1);
                });
            }).start();
        });
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // A null stored code means no choice has been saved yet, so the default code is used.
        String languageCode = AppConfiguration.getLanguageCode(baseContext);
        if (languageCode == null){
            languageCode = AppConfiguration.getDefaultLanguageCode();
        }

        // The Locale constructor lowercases the language, so "FA" becomes "fa".
        Locale newLocale = new Locale(languageCode);
        Context context = ContextWrapper.wrap(baseContext, newLocale);
        super.attachBaseContext(context);
    }

}
