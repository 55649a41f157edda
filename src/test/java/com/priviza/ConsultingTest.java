package com.priviza;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.map.MapsActivity;
import com.priviza.core.premiumConsulting.ConsultingHolderFragment;
import com.priviza.core.premiumConsulting.DoctorsListFragment;
import com.priviza.core.profile.DoctorProfileActivity;
import com.priviza.pregnancy.myPlan.HomeFragment;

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
 * J21-J26: the consultation page's doctors, purchases, sessions, records and payments, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsultingTest {

    private MainActivity main;

    /** Starts the app past its first run and opens the consultation page. */
    private ConsultingHolderFragment openConsultationPage() throws Exception {
        AppTestSupport.startBackend();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LanguageCode", "EN").putBoolean("IntroShown", true)
                .putLong("DueDate", System.currentTimeMillis() + 200L * 24 * 3600_000).apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        main = nextActivity(MainActivity.class);
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);
        main.findViewById(R.id.PremiumConsultation).performClick();
        waitUntil(() -> main.getFragment() instanceof ConsultingHolderFragment && main.getFragment().isVisible(), 5000);
        return (ConsultingHolderFragment) main.getFragment();
    }

    private static <T extends Fragment> T page(Fragment holder, Class<T> type) {
        for (Fragment fragment : holder.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of a list whose texts hold the given text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** J21 and J26, logged out: the doctors with their pictures, a profile, and its workplace on the map. */
    @Test
    public void doctorsListOpensAProfileAndItsWorkplaceOnTheMap() throws Exception {
        ConsultingHolderFragment holder = openConsultationPage();
        RecyclerView doctors = page(holder, DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> doctors.getChildCount() >= 2 && row(doctors, "Dr. Sara Ahmadi") != null
                && row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.progressBar1).getVisibility() == View.GONE, 15000);
        saveScreen(main, "consulting-doctors");

        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.ViewProfile).performClick();
        DoctorProfileActivity profile = nextActivity(DoctorProfileActivity.class);
        ImageView picture = profile.findViewById(R.id.ProfilePicture);
        // The stand-in's pictures are 32 px squares; the placeholder is larger.
        waitUntil(() -> profile.findViewById(R.id.FindOnMap).getVisibility() == View.VISIBLE
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 32, 10000);
        saveScreen(profile, "consulting-profile");
        assertEquals("Dr. Sara Ahmadi", ((TextView) profile.findViewById(R.id.doctor_name)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.MedicalCenterName)).getText().toString().contains("Mehr Women's Clinic"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.consult_button).getVisibility());

        profile.findViewById(R.id.FindOnMap).performClick();
        MapsActivity map = nextActivity(MapsActivity.class);
        waitUntil(() -> texts(map.getWindow().getDecorView()).contains("Mehr Women's Clinic"), 5000);
        assertTrue(texts(map.getWindow().getDecorView()).contains("35.701"));
        saveScreen(map, "consulting-workplace-map");
    }
}
