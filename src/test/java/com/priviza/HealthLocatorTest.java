/*
 * Exercises the map page against the backend data through the Robolectric shadows. Setup grants
 * the fine-location permission, launches MainActivity past the first run, gives the shadow
 * LocationManager an enabled GPS provider with a known fix, and opens MapsFragment. It then waits
 * until the map fragment's LinearLayout holds its five rows, which every test reads or taps
 * through row(). Tapping a centre row appends an info window as the map's last child. Tapping a
 * premium centre's window starts ClinicsActivity. The last test recreates that activity while its
 * profile is still loading.
 */
package com.priviza;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.clinics.ClinicsActivity;
import com.priviza.core.map.MapsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.nextStartedIntent;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.runningStandIn;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The health_locator page marks the stand-in's medical centres and my location on the map,
 * and a premium centre's info window opens its profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HealthLocatorTest {

    /**
     * Used both to grant the permission before launch and to read which activity the app starts
     * next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private LinearLayout map;

    /** Starts the app with the location permission granted and the device at 35.71, 51.40, and opens the map. */
    @Before
    public void openTheMap() throws Exception {
        // Granted before launchPastTheFirstRun, so any permission check made while MainActivity
        // and the map start up already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = launchPastTheFirstRun().get();
        // These coordinates come back in the camera row and the my-location row, where 51.40
        // prints as 51.4 and 35.71 stays 35.71.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.71);
        here.setLongitude(51.40);
        here.setTime(System.currentTimeMillis());
        // Both the enabled provider and the last known fix are set before the map page opens, so
        // the map can read the fix as soon as it asks for one.
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        openPage(main, R.id.MapHolder, MapsFragment.class);
        // The map is the view of the child fragment R.id.map inside MainActivity's current
        // fragment, and each of its children is one row.
        map = (LinearLayout) main.getFragment().getChildFragmentManager().findFragmentById(R.id.map).getView();
        // The camera row, my location, and the three centres of the data file.
        waitUntil(() -> map.getChildCount() == 5, 10000);
    }

    /**
     * Scans the map's children in order and returns the first TextView whose text starts with the
     * prefix, so a short name such as "Sina Hospital" matches its full row. It throws
     * AssertionError when nothing matches, so a missing row fails the test.
     */
    private TextView row(String start) {
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i) instanceof TextView && ((TextView) map.getChildAt(i)).getText().toString().startsWith(start))
                return (TextView) map.getChildAt(i);
        throw new AssertionError("no row " + start);
    }

    @Test
    public void centresAndMyLocationAreMarked() throws Exception {
        saveScreen(main, "health-locator");
        assertEquals("Map (stand-in): 35.71, 51.4, zoom 13.0, 1 circle(s)", row("Map").getText().toString());
        // The returned rows are ignored: these calls only assert that each row exists.
        row("(35.71, 51.4)");
        row("Mehr Women's Clinic Gynaecology Clinic");
        row("Sina Hospital Maternity Hospital");
        row("Parsian Laboratory Lab tests Laboratory");
        assertTrue(MainActivity.fab.isShown());
    }

    @Test
    public void aPremiumCentreOpensItsProfile() throws Exception {
        // A standard centre's window offers no profile, and a tap on it opens nothing.
        row("Sina Hospital").performClick();
        // After a centre row is tapped, the test relies on the info window being the map's last
        // child.
        View window = map.getChildAt(map.getChildCount() - 1);
        assertEquals(View.GONE, window.findViewById(R.id.view_profile).getVisibility());
        window.performClick();
        // A null next started activity means the tap on the standard centre's window launched
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        row("Mehr Women's Clinic").performClick();
        window = map.getChildAt(map.getChildCount() - 1);
        assertTrue(window.findViewById(R.id.view_profile).isShown());
        window.performClick();
        ClinicsActivity clinic = nextActivity(ClinicsActivity.class);
        ImageView cover = clinic.findViewById(R.id.clinics_Picture);
        // The cover and the name load separately, so the test waits for both before it asserts on
        // any text.
        waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((TextView) clinic.findViewById(R.id.clinics_name)).length() > 0, 10000);
        assertEquals("Mehr Women's Clinic Gynaecology Clinic", ((TextView) clinic.findViewById(R.id.header_Name)).getText().toString());
        assertEquals("A women's clinic with ultrasound and a pregnancy check-up unit.",
                ((TextView) clinic.findViewById(R.id.clinics_description)).getText().toString());
        assertEquals("021-5550101", ((TextView) clinic.findViewById(R.id.clinics_phone_number)).getText().toString());
        // The width proves that the drawable is the decoded bitmap of width 32, not a default
        // image.
        assertEquals(32, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        saveScreen(clinic, "clinic-profile");
    }

    @Test
    public void aProfileTurnedWhileItLoadsTakesItsWaitDialogAlong() throws Exception {
        row("Mehr Women's Clinic").performClick();
        ActivityController<ClinicsActivity> clinic;
        synchronized (runningStandIn()) {
            map.getChildAt(map.getChildCount() - 1).performClick();
            // The activity is built from the intent the tap started, rather than taken through
            // nextActivity, so that the test keeps its controller for recreate().
            clinic = Robolectric.buildActivity(ClinicsActivity.class, nextStartedIntent(ClinicsActivity.class)).setup();
            // Read right after setup(), the latest dialog is the wait dialog the profile shows
            // while it loads.
            Dialog wait = ShadowDialog.getLatestDialog();
            clinic.recreate();
            // The test holds runningStandIn()'s monitor throughout the block, and relies on that
            // to keep the profile loading while the activity is recreated.
            assertFalse(wait.isShowing());
        }
        // After recreate(), clinic.get() returns the new instance, so this wait proves that the
        // recreated profile still finishes loading once the monitor is released.
        waitUntil(() -> ((TextView) clinic.get().findViewById(R.id.clinics_name)).length() > 0, 10000);
    }
}
