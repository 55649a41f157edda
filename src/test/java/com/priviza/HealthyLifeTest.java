package com.priviza;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.healthyLife.ArticleViewerActivity;
import com.priviza.core.healthyLife.HealthyLifeCategoriesActivity;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.services.SyncMappingService;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.MappingManager;
import com.priviza.pregnancy.myPlan.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16-J18: the healthy-life page, a category's articles and the article viewer, from the app's
 * start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HealthyLifeTest {

    private MainActivity main;

    @Before
    public void openTheHealthyLifePage() throws Exception {
        AppTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LanguageCode", "EN").putBoolean("IntroShown", true)
                .putLong("DueDate", System.currentTimeMillis() + 200L * 24 * 3600_000).apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        main = nextActivity(MainActivity.class);
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);

        // The lookup lists arrive when the sync alarm that MainActivity set goes off.
        runScheduledService(main, SyncMappingService.class);
        waitUntil(() -> new MappingManager(main).getCachedArticleCategoriesList("EN").size() == 4, 10000);

        main.findViewById(R.id.HomeHolder).performClick();
        waitUntil(() -> main.getFragment() instanceof HealthyLifeFragment && main.getFragment().isVisible(), 5000);
        // The first visit introduces the quiz's teddy.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.ok_button) != null)
                dialog.findViewById(R.id.ok_button).performClick();
    }

    /** Runs a service when the alarm that the app set from this context goes off, as time passing would. */
    private static void runScheduledService(Context context, Class<? extends Service> service) throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent[] scheduled = new Intent[1];
        waitUntil(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
                if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                    scheduled[0] = shadowOf(alarm.operation).getSavedIntent();
            return scheduled[0] != null;
        }, 5000);
        Robolectric.buildService(service, scheduled[0]).create().startCommand(0, 1);
    }

    private static boolean showsBitmap(View image) {
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable;
    }

    /** Opens the grid's second category (sorted by name: Exercise, id 2) and waits for its articles. */
    private HealthyLifeCategoriesActivity openExercise() throws Exception {
        RecyclerView grid = main.findViewById(R.id.article_categories);
        waitUntil(() -> grid.getChildCount() == 4, 5000);
        grid.getChildAt(1).findViewById(R.id.banner).performClick();
        HealthyLifeCategoriesActivity category = nextActivity(HealthyLifeCategoriesActivity.class);
        assertEquals(2, category.getIntent().getIntExtra("ArticleCategory", 0));
        RecyclerView list = category.findViewById(R.id.ArticlesRecycler);
        // Two articles and the loader row.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 10000);
        return category;
    }

    @Test
    public void theCategoryGridShowsBannersAndTheSwitchKeepsTheNotificationsSetting() throws Exception {
        RecyclerView grid = main.findViewById(R.id.article_categories);
        waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (!showsBitmap(grid.getChildAt(i).findViewById(R.id.banner)))
                    return false;
            return grid.getChildCount() == 4;
        }, 10000);
        saveScreen(main, "healthy-life-categories");

        Switch notifications = main.findViewById(R.id.healthy_life_switch);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(AppConfiguration.getHealthyLifeNotificationPermission(main));
    }

    @Test
    public void aCategoryShowsItsArticlesUnderCoversFetchedOneByOne() throws Exception {
        HealthyLifeCategoriesActivity category = openExercise();
        assertEquals(category.getString(R.string.contents_of) + " Exercise",
                ((TextView) category.findViewById(R.id.selected_category)).getText().toString());
        RecyclerView list = category.findViewById(R.id.ArticlesRecycler);
        assertEquals("Breathing exercises for calm", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Gentle walks, every day", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Exercise, Mental health", ((TextView) list.getChildAt(0).findViewById(R.id.category)).getText().toString());

        ViewPager covers = category.findViewById(R.id.viewPager);
        waitUntil(() -> covers.getAdapter() != null
                && showsBitmap(covers.findViewWithTag("PagerItem0").findViewById(R.id.Cover)), 10000);
        saveScreen(category, "healthy-life-category");
    }

    @Test
    public void anArticleOpensWithItsTextAndCoverAndIsShared() throws Exception {
        HealthyLifeCategoriesActivity category = openExercise();
        RecyclerView list = category.findViewById(R.id.ArticlesRecycler);
        list.getChildAt(0).findViewById(R.id.BaseLayer).performClick();

        ArticleViewerActivity viewer = nextActivity(ArticleViewerActivity.class);
        TextView content = viewer.findViewById(R.id.Content);
        waitUntil(() -> content.getText().length() > 0 && showsBitmap(viewer.findViewById(R.id.HeaderImage)), 10000);
        assertTrue(content.getText().toString().startsWith("Breathe in for four counts"));
        assertEquals("Breathing exercises for calm", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        assertFalse(viewer.isFinishing());
        saveScreen(viewer, "healthy-life-article");

        viewer.findViewById(R.id.fab).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/articles/show/4\n"));
    }
}
