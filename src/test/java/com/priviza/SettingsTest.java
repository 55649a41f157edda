/*
 * Opens the settings page after the first run and works each control in turn, checking the stored
 * setting or the started intent after every tap. The language change ends in System.exit, which
 * trapExit turns into a SecurityException that the test catches. Afterwards the security manager
 * is cleared, and a fresh start from the splash screen must come up in Persian with the earlier
 * switch setting kept.
 */
package com.priviza;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.SettingsFragment;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.StreamActivity;
import com.priviza.core.utilities.AppConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page: notifications switch, system settings, the hidden entry, and a language
 * change that restarts the app in the new language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Returns the same activity so the call can wrap a launch or nextActivity.
     */
    private static MainActivity openSettings(MainActivity main) throws Exception {
        openPage(main, R.id.Settings, SettingsFragment.class);
        return main;
    }

    @Test
    public void settingsSwitchOpenAndChangeTheLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = openSettings(launchPastTheFirstRun().get());
        saveScreen(main, "settings");

        Switch healthyLife = main.findViewById(R.id.healthy_life_switch);
        // Healthy life notifications start switched on, and one tap turns the stored permission
        // off.
        assertTrue(healthyLife.isChecked());
        healthyLife.performClick();
        assertFalse(AppConfiguration.getHealthyLifeNotificationPermission(context));

        main.findViewById(R.id.open_system_settings).performClick();
        Intent system = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:com.priviza.pregnancy", system.getDataString());

        // Four taps on the hidden button start nothing, and only the fifth starts StreamActivity.
        for (int press = 1; press <= 4; press++)
            main.findViewById(R.id.hidden_button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.hidden_button).performClick();
        assertEquals(StreamActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.LanguageLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // English is the language in use, so the picker opens with it checked.
        assertTrue(((RadioButton) picker.findViewById(R.id.English)).isChecked());
        picker.findViewById(R.id.Persian).performClick();
        AppTestSupport.trapExit();
        try {
            picker.findViewById(R.id.Save).performClick();
        } catch (SecurityException exitTrapped) {
            // System.exit after the restart is requested.
        } finally {
            // Cleared in finally so that later code is not stopped by the trap, whether or not
            // exit was reached.
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        assertEquals("FA", AppConfiguration.getLanguageCode(context));

        // The app ended its process; the new one starts without the old one's pages.
        AppTestSupport.startBackend();
        // The new process comes in through the splash screen, which leads on to MainActivity.
        nextActivity(SplashScreenActivity.class);
        MainActivity persian = openSettings(nextActivity(MainActivity.class));
        assertEquals("fa", persian.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(context.getString(R.string.Persian), ((TextView) persian.findViewById(R.id.Language)).getText().toString());
        // The switch turned off before the restart stays off, because its state is read from what
        // was stored.
        assertFalse(((Switch) persian.findViewById(R.id.healthy_life_switch)).isChecked());
    }
}
