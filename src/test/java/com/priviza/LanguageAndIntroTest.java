/*
 * Checks the two first-run screens that the home-page walk passes over quickly. The first test
 * starts the backend, and the language choice ends the app under trapExit. It then checks that the
 * stored language code and the restarted IntroActivity's locale, layout direction and page text
 * are all Persian. The second test stores "EN" so the splash goes straight to the intro. It pages
 * through all four pages, checks each page's text and indicator dots, and then leaves for the
 * login.
 */
package com.priviza;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.core.ChooseLanguageActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.intro.IntroActivity;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run language choice restarts the app in that language, and the intro pager leads to
 * the login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LanguageAndIntroTest {

    @Test
    public void choosingPersianRestartsTheAppInPersian() throws Exception {
        // The backend is started by this test alone; the second test reaches the intro without it.
        AppTestSupport.startBackend();
        // The choice ends the app. Whatever trapExit installs, finally clears by removing the JVM
        // security manager, pass or fail.
        AppTestSupport.trapExit();
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            ChooseLanguageActivity language = nextActivity(ChooseLanguageActivity.class);
            // Persian (the default language) comes first, in Persian script.
            String welcome = ((TextView) language.findViewById(R.id.welcome_message_1)).getText().toString();
            // Checks the script of the first character rather than exact text, so the test does
            // not depend on the wording.
            assertEquals(Character.UnicodeBlock.ARABIC, Character.UnicodeBlock.of(welcome.charAt(0)));
            saveScreen(language, "language-persian-first");
            language.findViewById(R.id.persian_button).performClick();
            waitUntil(language::isFinishing, 5000);
        } finally {
            System.setSecurityManager(null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // The choice is stored in default preferences as the upper-case code "FA", while the
        // locale below reads "fa".
        assertEquals("FA", PreferenceManager.getDefaultSharedPreferences(context).getString("LanguageCode", null));

        // The restart passes through the splash again, which now skips the chooser and goes to the
        // intro.
        nextActivity(SplashScreenActivity.class);
        IntroActivity intro = nextActivity(IntroActivity.class);
        // The intro's locale and its right-to-left decor both show the whole activity restarted in
        // Persian.
        assertEquals("fa", intro.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, intro.getWindow().getDecorView().getLayoutDirection());
        // The condition is already true; the call is made only for what waitUntil does before it
        // returns, ahead of reading the pager.
        waitUntil(() -> true, 0);
        ViewPager pager = intro.findViewById(R.id.viewPager);
        // Each intro page's root view is a TextView, read from the fragment the adapter holds for
        // position 0.
        String first = ((TextView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView()).getText().toString();
        assertEquals(Character.UnicodeBlock.ARABIC, Character.UnicodeBlock.of(first.charAt(0)));
        saveScreen(intro, "intro-persian");
    }

    @Test
    public void theIntroPagerLeadsToTheLogin() throws Exception {
        // The stored "EN" code makes the splash skip the language chooser.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LanguageCode", "EN").apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        IntroActivity intro = nextActivity(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.viewPager);
        int[] dots = {R.id.Indicator1, R.id.Indicator2, R.id.Indicator3, R.id.Indicator4};
        int[] texts = {R.string.intro_1, R.string.intro_2, R.string.intro_3, R.string.intro_4};
        for (int page = 0; page < 4; page++) {
            // Jumping without smooth scroll moves the page at once, so its fragment and dots are
            // ready after the looper runs.
            pager.setCurrentItem(page, false);
            waitUntil(() -> true, 0);
            View shown = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView();
            assertEquals(intro.getString(texts[page]), ((TextView) shown).getText().toString());
            // Exactly one dot, the current page's, is made from circle_filled; the other three use
            // circle_white.
            for (int dot = 0; dot < 4; dot++)
                assertEquals(dot == page ? R.drawable.circle_filled : R.drawable.circle_white,
                        shadowOf(((ImageView) intro.findViewById(dots[dot])).getDrawable()).getCreatedFromResId());
        }
        saveScreen(intro, "intro-last-page");
        // The intro finishes as it hands over to LoginActivity.
        intro.findViewById(R.id.LoginToPriviZa).performClick();
        assertTrue(intro.isFinishing());
        nextActivity(LoginActivity.class);
    }
}
