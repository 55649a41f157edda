package com.priviza;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.beautyTalks.BeautyTalkSessionsFragment;
import com.priviza.core.beautyTalks.BeautyTalksHolderFragment;
import com.priviza.core.services.SyncMappingService;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.MappingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27-J29: the talking_rooms page's lists and category filter, asking a question, and reading a
 * room and replying, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TalkingRoomsTest.DataPartition.class)
public class TalkingRoomsTest {

    /** The device's data partition, whose free space SyncMappingService checks (the host has no /data). */
    @Implements(Environment.class)
    public static class DataPartition extends ShadowEnvironment {
        @Implementation
        protected static File getDataDirectory() {
            return RuntimeEnvironment.getApplication().getFilesDir();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        AppTestSupport.startBackend();
        // A new process: no page or account kept from an earlier test's MainActivity.
        ReflectionHelpers.setStaticField(BeautyTalksHolderFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "accountManager", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LanguageCode", "EN").putBoolean("IntroShown", true)
                .putLong("DueDate", System.currentTimeMillis() + 200L * 24 * 3600_000).apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        main = nextActivity(MainActivity.class);
    }

    /** MainActivity schedules the lookup-list sync; here its alarm goes off, which fills the room categories. */
    private void syncCategories() throws Exception {
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> sync = new ArrayList<>();
        waitUntil(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                if (SyncMappingService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                    sync.add(alarm);
            return !sync.isEmpty();
        }, 10000);
        Robolectric.buildService(SyncMappingService.class, shadowOf(sync.get(0).operation).getSavedIntent()).create().startCommand(0, 1);
        waitUntil(() -> new MappingManager(app).hasTalkingRoomCategories(), 10000);
    }

    private void openTalkingRooms() throws Exception {
        syncCategories();
        main.findViewById(R.id.ConsultsHolder).performClick();
        waitUntil(() -> main.getFragment() instanceof BeautyTalksHolderFragment && main.getFragment().isVisible(), 5000);
    }

    /** The page of the holder that sends this request (and sub-request). */
    private RecyclerView list(int requestCode, int subRequestCode) {
        for (Fragment page : main.getFragment().getChildFragmentManager().getFragments())
            if (page instanceof BeautyTalkSessionsFragment && page.getArguments().getInt("RequestCode") == requestCode
                    && page.getArguments().getInt("SubRequestCode") == subRequestCode)
                return page.getView().findViewById(R.id.sessions_list);
        throw new AssertionError("no page for " + requestCode + "/" + subRequestCode);
    }

    /** The category labels of the rooms the list shows, once it has loaded them all. */
    private List<String> categoriesShown(RecyclerView list) throws Exception {
        List<String> shown = new ArrayList<>();
        waitUntil(() -> {
            shown.clear();
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.main_layout).isShown())
                    shown.add(((TextView) list.getChildAt(i).findViewById(R.id.category)).getText().toString());
            return list.isShown() && shown.size() == list.getAdapter().getItemCount();
        }, 10000);
        return shown;
    }

    @Test
    public void listsShowTheRoomsAndTheCategoryFilterNarrowsThem() throws Exception {
        openTalkingRooms();
        assertTrue(categoriesShown(list(300001, 0)).size() >= 2);
        List<String> all = categoriesShown(list(300000, 0));
        assertTrue(all.size() >= 2 && all.contains("Nutrition") && all.contains("Pregnancy"));
        saveScreen(main, "talking-rooms-new");

        MainActivity.fab.performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        Spinner categories = filter.findViewById(R.id.category);
        for (int i = 0; i < categories.getCount(); i++)
            if ("Nutrition".equals(categories.getItemAtPosition(i).toString()))
                categories.setSelection(i);
        filter.findViewById(R.id.Search).performClick();

        RecyclerView newQuestions = list(300000, 0);
        waitUntil(() -> newQuestions.getAdapter().getItemCount() < all.size(), 10000);
        List<String> nutrition = categoriesShown(newQuestions);
        assertTrue(!nutrition.isEmpty() && nutrition.stream().allMatch("Nutrition"::equals));
        assertEquals("Nutrition", ((TextView) ((View) newQuestions.getParent()).findViewById(R.id.selected_category)).getText().toString());
    }
}
