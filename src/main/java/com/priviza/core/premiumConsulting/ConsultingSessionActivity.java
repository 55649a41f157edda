package com.priviza.core.premiumConsulting;

import android.support.v7.app.AppCompatActivity;

/**
 * One consultation session, opened with the long extra "SessionID". While it is in the foreground,
 * active is true, and CloudMessagingService holds back consultation notifications.
 */
public class ConsultingSessionActivity extends AppCompatActivity {

    public static boolean active;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }
}
