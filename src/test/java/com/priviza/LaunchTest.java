/*
 * Walks a fresh install from the launcher intent to the home page, saving each screen on the way.
 * The single test starts the backend and wraps the walk in trapExit, clearing the security manager
 * afterwards. Each screen is taken with nextActivity in the order the app starts them. Language,
 * then intro, then login, which is finished without logging in, then due date, then home. The
 * splash runs again after each first-run step, which implies it is what routes the app between
 * screens.
 */
package com.priviza;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.priviza.core.ChooseLanguageActivity;
import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.intro.IntroActivity;
import com.priviza.pregnancy.myPlan.HomeFragment;
import com.priviza.pregnancy.myPlan.SelectDueDateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app as a user first starts it from the launcher, through the first-run screens to the
 * home page. It is also the README's start command, and saves each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void launcherRoutesThroughFirstRunToTheHomePage() throws Exception {
        // The backend must be running before the splash starts, since the later screens talk to
        // it.
        AppTestSupport.startBackend();
        AppTestSupport.trapExit();
        try {
            walkToTheHomePage();
        } finally {
            // Cleared in finally so that what trapExit installed does not outlive this test, even
            // when the walk fails.
            System.setSecurityManager(null);
        }
    }

    private void walkToTheHomePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher entry is the splash, so the walk starts where a
        // user's tap would.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();

        ChooseLanguageActivity language = nextActivity(ChooseLanguageActivity.class);
        saveScreen(language, "1-choose-language");
        language.findViewById(R.id.english_button).performClick();
        // The chooser must finish before the restarted splash can be taken from the queue of
        // started activities.
        waitUntil(language::isFinishing, 5000);

        nextActivity(SplashScreenActivity.class);
        IntroActivity intro = nextActivity(IntroActivity.class);
        saveScreen(intro, "2-intro");
        intro.findViewById(R.id.LoginToPriviZa).performClick();

        LoginActivity login = nextActivity(LoginActivity.class);
        saveScreen(login, "3-login");
        // Back finishes it, as on a device (Robolectric's back skips the activity's own finish).
        login.finish();

        // Leaving the login without an account still goes on, through the splash, to the due-date
        // step.
        nextActivity(SplashScreenActivity.class);
        SelectDueDateActivity dueDate = nextActivity(SelectDueDateActivity.class);
        saveScreen(dueDate, "4-select-due-date");
        // Skipping the due date is the last first-run step, and after it the splash opens
        // MainActivity.
        dueDate.findViewById(R.id.button_skip).performClick();

        nextActivity(SplashScreenActivity.class);
        MainActivity main = nextActivity(MainActivity.class);
        // MainActivity shows its home fragment only after a while, so the test waits for it.
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);
        Fragment home = main.getFragment();
        assertTrue(home.isVisible());
        // The action bar title is compared against the same string resource, so the check holds in
        // any locale.
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle().toString());
        saveScreen(main, "5-main-home");
    }
}
