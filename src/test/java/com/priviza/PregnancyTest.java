/*
 * Walks the first-run due date screen in English and Persian, then the home timeline and weekly
 * list for a start date set 70 days back. The helpers chain. openDateScreen primes the shared
 * preferences and passes the splash screen, pick works the three spinners, chooseTenWeeksAgo
 * checks the stored DueDate, and startTenWeeksIn brings MainActivity up on its home page. Expected
 * texts come from the raw week document and from the article list standInList returns after
 * startBackend.
 */
package com.priviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.pregnancy.myPlan.HomeFragment;
import com.priviza.pregnancy.myPlan.SelectDueDateActivity;
import com.priviza.pregnancy.myPlan.WeeklyContentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.nextStartedIntent;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.standInList;
import static com.priviza.AppTestSupport.waitForPage;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The due date screen of the first run, the home timeline and the weekly contents list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PregnancyTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    /**
     * These are the default preferences the app reads; the tests write LanguageCode, IntroShown
     * and DueDate here and read DueDate back.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Starts the app with a language chosen and the intro seen, but no due date: it opens the date screen. */
    private SelectDueDateActivity openDateScreen(String language) {
        // DueDate is removed so the splash screen finds no stored date and opens the date screen.
        // The instance sees the applied values at once, even though apply writes them to disk
        // later.
        preferences.edit().putString("LanguageCode", language).putBoolean("IntroShown", true).remove("DueDate").apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextActivity(SelectDueDateActivity.class);
    }

    /** Picks a year (0 this year, 1 last year), a month and a day the way a user does, then Continue. */
    private void pick(SelectDueDateActivity screen, int lastYear, int month, int day) {
        ((Spinner) screen.findViewById(R.id.yearSpinner)).setSelection(lastYear);
        ((Spinner) screen.findViewById(R.id.monthSpinner)).setSelection(month - 1);
        // The day spinner's items depend on the chosen year and month, so the looper is idled
        // first; without it the day would be set on the previous month's list.
        shadowOf(screen.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.daySpinner)).setSelection(day - 1);
        // Idled again so the day selection is delivered before Continue reads the spinners.
        shadowOf(screen.getMainLooper()).idle();
        screen.findViewById(R.id.button_continue).performClick();
    }

    /** Midnight of the day that many days before today. */
    private static Calendar daysAgo(int days) {
        // A negative count moves forward, so daysAgo(-1) is tomorrow. The time fields are cleared
        // so that adding whole DAY steps lands exactly on the stored DueDate.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Through the English date screen, 70 days ago (week 10); Splash then starts MainActivity. */
    private void chooseTenWeeksAgo() {
        // Seventy days is ten weeks, and the due date is 294 days (42 weeks) after this start,
        // which leaves 224 days.
        Calendar start = daysAgo(70);
        SelectDueDateActivity screen = openDateScreen("EN");
        // The year spinner takes an offset back from this year. From a February 20 today, 70 days
        // back is December 12 of the year before, so the offset is 1. The month is passed 1-based,
        // and pick turns it back into a spinner position.
        pick(screen, Calendar.getInstance().get(Calendar.YEAR) - start.get(Calendar.YEAR),
                start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
        // The English screen lists full month names in the default locale.
        assertEquals(start.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                ((Spinner) screen.findViewById(R.id.monthSpinner)).getSelectedItem());
        // The stored value is the start's midnight plus 294 DAY; a start at 0 ms would store
        // 25,401,600,000 ms.
        assertEquals(start.getTimeInMillis() + 294 * DAY, preferences.getLong("DueDate", 0));
        // Continue finishes the date screen by starting the splash screen again, which then starts
        // MainActivity.
        nextActivity(SplashScreenActivity.class);
    }

    private MainActivity startTenWeeksIn() throws InterruptedException {
        chooseTenWeeksAgo();
        // As on a device, what the start posts runs before the window's first layout.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, nextStartedIntent(MainActivity.class)).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = started.postCreate(null).resume().visible().get();
        // Returns only once the home page shows, so callers can read its views at once.
        waitForPage(main, HomeFragment.class);
        return main;
    }

    /**
     * Reads and parses the whole raw document on every call and returns its entry named "week"
     * plus the number, such as week10.
     */
    private static JSONObject week(Context context, int week) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.document)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("week" + week);
        }
    }

    @Test
    public void dueDateScreenStoresTheStartInGregorianAndIranianAndSkips() throws Exception {
        AppTestSupport.startBackend();
        chooseTenWeeksAgo();
        // The splash screen must go on to MainActivity after a stored date.
        nextStartedIntent(MainActivity.class);
        // Kept so the Persian pick of the same day can be compared with it.
        long dueDate = preferences.getLong("DueDate", 0);

        SelectDueDateActivity persian = openDateScreen("FA");
        Calendar next = daysAgo(-1);
        CalendarTools today = new CalendarTools();
        CalendarTools tomorrow = new CalendarTools(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
        // A future date must be refused. Tomorrow can only be picked with year offset 0 while it
        // is still in the current Iranian year, so near the Iranian new year this check is
        // skipped.
        if (tomorrow.getIranianYear() == today.getIranianYear()) {
            pick(persian, 0, tomorrow.getIranianMonth(), tomorrow.getIranianDay());
            // The screen stays open, and DueDate, removed by openDateScreen, still reads as the
            // default 0.
            assertFalse(persian.isFinishing());
            assertEquals(0, preferences.getLong("DueDate", 0));
        }
        Calendar start = daysAgo(70);
        CalendarTools iranian = new CalendarTools(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
        // The same start, 70 days ago, given as an Iranian year offset, month and day, must store
        // exactly the DueDate the English screen stored.
        pick(persian, today.getIranianYear() - iranian.getIranianYear(), iranian.getIranianMonth(), iranian.getIranianDay());
        assertEquals(dueDate, preferences.getLong("DueDate", 0));

        // A Gregorian month offers its own number of days.
        SelectDueDateActivity english = openDateScreen("EN");
        ((Spinner) english.findViewById(R.id.monthSpinner)).setSelection(Calendar.NOVEMBER);
        shadowOf(english.getMainLooper()).idle();
        // November's zero-based Calendar constant, 10, is also its spinner position, and that
        // month offers 30 days.
        assertEquals(30, ((Spinner) english.findViewById(R.id.daySpinner)).getCount());
        english.findViewById(R.id.button_skip).performClick();
        // Skip stores today's midnight plus 294 days, as if the start were today.
        assertEquals(daysAgo(0).getTimeInMillis() + 294 * DAY, preferences.getLong("DueDate", 0));
        nextActivity(SplashScreenActivity.class);
        nextStartedIntent(MainActivity.class);
    }

    @Test
    public void homeShowsTheWeekDaysLeftTheWeeksTextAndTheDailyArticles() throws Exception {
        AppTestSupport.startBackend();
        MainActivity main = startTenWeeksIn();
        // Three simulated seconds let the home page's delayed work run before the screenshot.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        saveScreen(main, "home-week-10");

        // 294 − 70 = 224 days remain, and 70 / 7 gives week 10, which falls in the first
        // trimester.
        assertEquals("224", ((TextView) main.findViewById(R.id.coming_in_days)).getText().toString());
        assertEquals("10", ((TextView) main.findViewById(R.id.current_week)).getText().toString());
        assertEquals("First trimester", ((TextView) main.findViewById(R.id.trimester)).getText().toString());
        assertEquals(Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH),
                ((TextView) main.findViewById(R.id.calendar_month)).getText().toString());
        String text = ((TextView) main.findViewById(R.id.content_weekly_title)).getText().toString();
        JSONObject week = week(main, 10);
        // The intro entry is dropped so the shown title must match one of the week's other texts.
        week.remove("intro");
        assertTrue(text, week.containsValue(text));
        // The base hand must already be laid out. The current hand's width is 6% of it, truncated
        // to an int, so a 500 px base gives 30 px.
        int base = main.findViewById(R.id.base_hand).getWidth();
        assertTrue(base > 0);
        assertEquals((int) (base * 0.06f), main.findViewById(R.id.current_hand).getLayoutParams().width);

        // The daily cards: the stand-in's four newest articles, through the article cache.
        int[] titles = {R.id.content_daily_title_1, R.id.content_daily_title_2, R.id.content_daily_title_3, R.id.content_daily_title_4};
        TextView last = main.findViewById(titles[3]);
        // The fourth card is filled last, so the wait ends, within 10 s, when it no longer shows
        // the loading text.
        waitUntil(() -> !main.getString(R.string.LoadingData).contentEquals(last.getText()), 10000);
        List<String> newest = newestArticleTitles();
        for (int i = 0; i < 4; i++)
            assertEquals(newest.get(i), ((TextView) main.findViewById(titles[i])).getText().toString());
        // The second daily card leads to the healthy life page.
        main.findViewById(R.id.content_daily_2).performClick();
        waitForPage(main, HealthyLifeFragment.class);
    }

    /** The titles of the running stand-in's articles, newest first (its classes are another sandbox's). */
    private static List<String> newestArticleTitles() throws Exception {
        // Copied before sorting so the list from standInList keeps its own order.
        List<Map<String, Object>> articles = new ArrayList<>(standInList("articles"));
        // Sorted by publishDate text, then by id, with the whole order reversed. The latest date
        // comes first, and among equal dates the higher id comes first.
        articles.sort(Comparator.comparing((Map<String, Object> article) -> (String) article.get("publishDate"))
                .thenComparing(article -> ((Number) article.get("id")).intValue()).reversed());
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> article : articles)
            titles.add((String) article.get("title"));
        return titles;
    }

    @Test
    public void weeklyListOpensOnTheCurrentWeek() throws Exception {
        AppTestSupport.startBackend();
        MainActivity main = startTenWeeksIn();
        main.findViewById(R.id.show_all_weekly).performClick();
        WeeklyContentsActivity weekly = nextActivity(WeeklyContentsActivity.class);
        shadowOf(weekly.getMainLooper()).idle();
        saveScreen(weekly, "weekly-contents");

        RecyclerView list = weekly.findViewById(R.id.recycler_view);
        // The list holds 10 × 5 = 50 items for a week-10 start.
        assertEquals(10 * 5, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        // Position 0 is a header titled with the current week, and the item after it carries one
        // of the week-10 texts.
        assertEquals("10", ((TextView) header.itemView.findViewById(R.id.title)).getText().toString());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
        String text = ((TextView) first.itemView.findViewById(R.id.content)).getText().toString();
        assertTrue(text, week(weekly, 10).containsValue(text));
    }
}
