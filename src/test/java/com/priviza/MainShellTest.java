/*
 * Drives one MainActivity through every page reachable from the bottom bar, drawer and FAB
 * entries, saving a screenshot of each. It then checks that a logged-out profile tap only raises a
 * login dialog, and that Back goes home before it finishes the activity. The test sets the main
 * field once and open reads it, so open only works after the launch.
 */
package com.priviza;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.priviza.beauty.AboutUsFragment;
import com.priviza.beauty.ContactUsFragment;
import com.priviza.core.MainActivity;
import com.priviza.core.SettingsFragment;
import com.priviza.core.beautyTalks.BeautyTalksHolderFragment;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.map.MapsFragment;
import com.priviza.core.premiumConsulting.ConsultingHolderFragment;
import com.priviza.pregnancy.myPlan.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitForPage;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bottom bar, the drawer, the FAB and Back move between MainActivity's pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainShellTest {

    private MainActivity main;

    /**
     * Switches to the page behind viewId through openPage, then stores a screenshot under the
     * given name. Each call starts from the page the previous call left showing, so the order in
     * the test matters.
     */
    private void open(int viewId, Class<? extends Fragment> page, String screen) throws Exception {
        openPage(main, viewId, page);
        saveScreen(main, screen);
    }

    @Test
    public void barsDrawerFabAndBackMoveBetweenThePages() throws Exception {
        main = launchPastTheFirstRun().get();
        // The first page after launch must be HomeFragment, and it gets up to 5000 ms to appear.
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);

        open(R.id.HomeHolder, HealthyLifeFragment.class, "page-healthy-life");
        open(R.id.ConsultsHolder, BeautyTalksHolderFragment.class, "page-talking-rooms");
        // The FAB stays visible on the talking rooms page, and the same holds on the health
        // locator page further down.
        assertTrue(MainActivity.fab.isShown());
        open(R.id.PremiumConsultation, ConsultingHolderFragment.class, "page-consultation");
        open(R.id.MapHolder, MapsFragment.class, "page-health-locator");
        assertTrue(MainActivity.fab.isShown());
        open(R.id.Settings, SettingsFragment.class, "page-settings");
        open(R.id.ContactUs, ContactUsFragment.class, "page-contact-us");
        open(R.id.AboutUs, AboutUsFragment.class, "page-about-us");

        // Logged out, the profile and the gift card ask for a login instead of opening.
        main.findViewById(R.id.ProfileHolder).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing() && login.findViewById(R.id.login_button) != null);
        login.dismiss();
        // Dismissing the prompt leaves the page that showed before the tap, which is the about-us
        // page opened last.
        assertTrue(main.getFragment() instanceof AboutUsFragment);

        // Back from any page returns to home rather than unwinding each opened page, and the
        // action bar then shows the home string. A second Back finishes the activity.
        main.onBackPressed();
        waitForPage(main, HomeFragment.class);
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
