package com.priviza;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.accounting.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static com.priviza.AppTestSupport.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the account tests share beyond AppTestSupport.
 */
final class AccountsTestSupport {

    private AccountsTestSupport() {
    }

    /** Past the first run (language, intro and due date done), the launcher opens MainActivity. */
    static MainActivity launchMain() throws Exception {
        return launch().get();
    }

    /** As launchMain, with the controller that pauses and resumes MainActivity as other screens cover it. */
    static ActivityController<MainActivity> launch() throws Exception {
        AppTestSupport.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LanguageCode", "EN")
                .putBoolean("IntroShown", true).putLong("DueDate", System.currentTimeMillis() + 100L * 24 * 3600_000).apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
    }

    /**
     * Logs a new user in from the profile page's login prompt, through the real login steps, and
     * comes back to MainActivity. Returns the user's account in the stand-in.
     */
    static Map<String, Object> logInFromTheProfilePrompt(ActivityController<MainActivity> main, long phoneNumber,
                                                          String firstName, String lastName) throws Exception {
        main.get().findViewById(R.id.ProfileHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_button).performClick();
        main.pause();
        LoginActivity login = nextActivity(LoginActivity.class);
        AppTestSupport.logIn(login, phoneNumber, firstName, lastName);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.resume();
        return standInList("users").stream().filter(user -> user.get("phoneNumber").equals(phoneNumber)).findFirst().get();
    }

    /**
     * A field of the running stand-in. It was loaded by another test's class loader, so its
     * JSONObjects are read as the Maps and Lists they are.
     */
    static Object standIn(String field) throws Exception {
        Object backend = System.getProperties().get("com.priviza.standin.running");
        Field value = backend.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(backend);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> standInList(String key) throws Exception {
        return (List<Map<String, Object>>) ((Map<String, Object>) standIn("data")).get(key);
    }
}
