package com.priviza.core.accounting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.priviza.R;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;

import java.util.Locale;

/**
 * Hosts the login steps in R.id.fragment. The steps replace each other there, keep the current one
 * in the static fragment, and finish this activity once the user is logged in.
 */
public class LoginActivity extends AppCompatActivity {

    public static Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, fragment = new CodeVerificationFragment()).commit();
    }

    /**
     * Opened from the intro, nothing lies beneath this activity, so the app goes on from the launcher.
     */
    @Override
    public void finish() {
        if (isTaskRoot())
            startActivity(new Intent(this, SplashScreenActivity.class));
        super.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String languageCode = AppConfiguration.getLanguageCode(newBase);
        if (languageCode == null)
            languageCode = AppConfiguration.getDefaultLanguageCode();
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(languageCode)));
    }
}
