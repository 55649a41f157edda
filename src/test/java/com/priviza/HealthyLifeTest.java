/*
 * Walks the healthy-life features from a launched MainActivity. Setup waits for HomeFragment, then
 * fires the sync service that MainActivity scheduled. It waits until four article categories are
 * cached, opens HealthyLifeFragment and dismisses any first-visit dialog. The helpers tap gifts
 * and confirm them, read message dialogs, drive a long-press drag with raw MotionEvents, and open
 * the second category. Quiz and gift tests log in through AppTestSupport and check points both on
 * screen and in the backend account. Every test ends MainActivity in @After, so timers do not leak
 * into the next test.
 */
package com.priviza;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.priviza.core.MainActivity;
import com.priviza.core.healthyLife.ArticleViewerActivity;
import com.priviza.core.healthyLife.GiftHouseActivity;
import com.priviza.core.healthyLife.HealthyLifeCategoriesActivity;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.healthyLife.QuizActivity;
import com.priviza.core.services.SyncMappingService;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.MappingManager;
import com.priviza.pregnancy.myPlan.HomeFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logInFromTheLoginPrompt;
import static com.priviza.AppTestSupport.logInFromTheProfilePrompt;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.runScheduledService;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.shownDialogWith;
import static com.priviza.AppTestSupport.standInAccount;
import static com.priviza.AppTestSupport.standInData;
import static com.priviza.AppTestSupport.waitUntil;
import static com.priviza.AppTestSupport.waitWithTheClockRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The healthy-life page, a category's articles, the article viewer, the daily quiz and the
 * gift house, from the app's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HealthyLifeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openTheHealthyLifePage() throws Exception {
        controller = launchPastTheFirstRun();
        main = controller.get();
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);

        // The lookup lists arrive when the sync alarm that MainActivity set goes off.
        runScheduledService(main, SyncMappingService.class);
        // Four is the number of EN categories the backend serves, and the grid waits for the same
        // count later.
        waitUntil(() -> new MappingManager(main).getCachedArticleCategoriesList("EN").size() == 4, 10000);

        openPage(main, R.id.HomeHolder, HealthyLifeFragment.class);
        // The first visit introduces the quiz's teddy.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.ok_button) != null)
                dialog.findViewById(R.id.ok_button).performClick();
    }

    /** Ends MainActivity as leaving the app would, so that no page of this test, such as the quiz's countdown, runs into the next. */
    @After
    public void leaveTheApp() {
        // Runs the three lifecycle steps in the order a device would.
        controller.pause().stop().destroy();
    }

    private static int points(long phoneNumber) throws Exception {
        // Reads the balance from the backend's copy of the account, not from the screen, so the
        // tests can compare what the server charged.
        return ((Number) standInAccount(phoneNumber).get("points")).intValue();
    }

    /** The gift shown at this place in the list. */
    private static String giftAt(RecyclerView gifts, int position) {
        // Works only for positions that have a bound view holder, because
        // findViewHolderForAdapterPosition returns null for rows off screen.
        return ((TextView) gifts.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the gift of this name, confirms it, and returns the message that answers. */
    private static String choose(RecyclerView gifts, String name) throws Exception {
        // Compares only the attached children and takes each child index as its adapter position.
        // This holds while all three gifts fit on screen.
        for (int i = 0; i < gifts.getChildCount(); i++)
            if (giftAt(gifts, i).equals(name))
                gifts.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.holder).performClick();
        // The confirmation dialog is the one holding R.id.ok. The answer dialog is a different
        // one, holding R.id.button_ok.
        shownDialogWith(R.id.ok).findViewById(R.id.ok).performClick();
        return message(10000);
    }

    /** The text of the message dialog that the app shows within this time; its OK is left to the caller. */
    private static String message(long timeoutMillis) throws Exception {
        // The answer depends on a backend request, so this waits for it rather than assuming it is
        // already there.
        waitWithTheClockRunning(() -> shownDialogWith(R.id.button_ok) != null, timeoutMillis);
        return ((TextView) shownDialogWith(R.id.button_ok).findViewById(R.id.message)).getText().toString();
    }

    /** A finger's long press on one view of the list, a move onto another, and the release. */
    private static void drag(RecyclerView list, View from, View to) {
        // The press starts at the centre of the dragged view, in the list's coordinates.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        // A little past the other view's place, so that the dragged one passes its edge.
        float dx = (to.getLeft() - from.getLeft()) * 1.2f, dy = (to.getTop() - from.getTop()) * 1.2f;
        // All events share the same down time, as one gesture must.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A one-second hold lasts longer than the platform's long-press timeout, so the list
        // treats the gesture as a drag and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten equal moves, each followed by 50 ms of main-looper time. With rows 100 px apart, dy
        // is 120 and each step adds 12 px, so the list sees a gradual drag instead of a jump.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The release comes at the full overshoot, after which the looper gets a second to settle
        // the swap animation.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Passes only once the image has a decoded bitmap, not a placeholder or colour drawable.
     */
    private static boolean showsBitmap(View image) {
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable;
    }

    /** Opens the grid's second category (sorted by name: Exercise, id 2) and waits for its articles. */
    private HealthyLifeCategoriesActivity openExercise() throws Exception {
        RecyclerView grid = main.findViewById(R.id.article_categories);
        // The grid has to hold all four categories before its second child can be taken as
        // Exercise.
        waitUntil(() -> grid.getChildCount() == 4, 5000);
        grid.getChildAt(1).findViewById(R.id.banner).performClick();
        HealthyLifeCategoriesActivity category = nextActivity(HealthyLifeCategoriesActivity.class);
        // The category id travels to the new activity as the "ArticleCategory" extra, and 0 would
        // mean that it is missing.
        assertEquals(2, category.getIntent().getIntExtra("ArticleCategory", 0));
        RecyclerView list = category.findViewById(R.id.ArticlesRecycler);
        // Two articles and the loader row.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 10000);
        return category;
    }

    @Test
    public void theCategoryGridShowsBannersAndTheSwitchKeepsTheNotificationsSetting() throws Exception {
        RecyclerView grid = main.findViewById(R.id.article_categories);
        // Waits until all four banners show bitmaps. An empty grid does not pass, because the
        // final count check also applies.
        waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (!showsBitmap(grid.getChildAt(i).findViewById(R.id.banner)))
                    return false;
            return grid.getChildCount() == 4;
        }, 10000);
        saveScreen(main, "healthy-life-categories");

        Switch notifications = main.findViewById(R.id.healthy_life_switch);
        // The switch starts checked on a fresh install, and one tap must write false through
        // AppConfiguration.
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
        // An article in more than one category lists them, joined by ", ".
        assertEquals("Exercise, Mental health", ((TextView) list.getChildAt(0).findViewById(R.id.category)).getText().toString());
        // Published 8 December 2026: its Iranian date.
        assertEquals("17 Azar", ((TextView) list.getChildAt(0).findViewById(R.id.Date)).getText().toString());

        ViewPager covers = category.findViewById(R.id.viewPager);
        // The cover pages are found through their "PagerItem" tags, and only the first page's
        // image is waited for.
        waitUntil(() -> covers.getAdapter() != null
                && showsBitmap(covers.findViewWithTag("PagerItem0").findViewById(R.id.Cover)), 10000);
        saveScreen(category, "healthy-life-category");
    }

    @Test
    public void anArticleOpensWithItsTextAndCoverAndIsShared() throws Exception {
        HealthyLifeCategoriesActivity category = openExercise();
        RecyclerView list = category.findViewById(R.id.ArticlesRecycler);
        // Tapping the first article's BaseLayer opens it in ArticleViewerActivity.
        list.getChildAt(0).findViewById(R.id.BaseLayer).performClick();

        ArticleViewerActivity viewer = nextActivity(ArticleViewerActivity.class);
        TextView content = viewer.findViewById(R.id.Content);
        waitUntil(() -> content.getText().length() > 0 && showsBitmap(viewer.findViewById(R.id.HeaderImage)), 10000);
        assertTrue(content.getText().toString().startsWith("Breathe in for four counts"));
        assertEquals("Breathing exercises for calm", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        assertFalse(viewer.isFinishing());
        saveScreen(viewer, "healthy-life-article");

        viewer.findViewById(R.id.fab).performClick();
        // The share button starts an ACTION_SEND chooser-free intent, which is read back from the
        // application shadow.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the article's link, with id 4, followed by a line break.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/articles/show/4\n"));
    }

    @Test
    public void theDailyQuizIsScoredByTheServerAndThenWaitsForTheNextDay() throws Exception {
        // A phone number of its own keeps this account's points apart from the gift-house test's
        // account.
        long phoneNumber = 9350000201L;
        logInFromTheProfilePrompt(controller, phoneNumber, "Lale", "Karimi");
        // The starting balance is read after login, so the final check measures only what the quiz
        // added.
        int pointsBefore = points(phoneNumber);

        // The device plays the quiz's music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        main.findViewById(R.id.quiz_holder).performClick();
        QuizActivity quiz = nextActivity(QuizActivity.class);
        // MainActivity is paused by hand while the quiz covers it, and resumed at the end. This
        // matches the lifecycle a device would run.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(main);
        // The questions and right answers come from the backend's own data, so the loop follows
        // however many quizzes it serves.
        List<?> quizzes = (List<?>) standInData().get("quizzes");
        for (int i = 0; i < quizzes.size(); i++) {
            Map<?, ?> expected = (Map<?, ?>) quizzes.get(i);
            // Each question appears only after the quiz's timed steps, so the clock has to run for
            // up to 30 seconds.
            waitWithTheClockRunning(() -> quiz.findViewById(R.id.quiz_holder).getVisibility() == View.VISIBLE, 30000);
            assertEquals(expected.get("question"), ((TextView) quiz.findViewById(R.id.question)).getText().toString());
            RadioGroup answers = quiz.findViewById(R.id.radio_group);
            // The right answer's index is also the index of its radio button in the group.
            int right = ((Number) expected.get("answer")).intValue();
            // Wrong, then right twice (the second one's index 0 is left out on the wire): 1, 5, then 5 and the streak's 2.
            answers.getChildAt(i == 0 ? (right + 1) % answers.getChildCount() : right).performClick();
            quiz.findViewById(R.id.button_finish_quiz).performClick();
            // The between-questions dialog holds load_next, and tapping it is what moves the quiz
            // on.
            waitWithTheClockRunning(() -> shownDialogWith(R.id.load_next) != null, 10000);
            if (i == 0)
                saveScreen(quiz, "healthy-life-quiz");
            shownDialogWith(R.id.load_next).findViewById(R.id.load_next).performClick();
        }
        // The closing panel appears after the last question, once the result is in.
        waitWithTheClockRunning(() -> quiz.findViewById(R.id.close_tele_quiz_holder).getVisibility() == View.VISIBLE, 30000);
        assertEquals("+13", ((TextView) quiz.findViewById(R.id.total_points)).getText().toString());
        // The same total must reach the backend account as the one shown on screen.
        assertEquals(pointsBefore + 13, points(phoneNumber));
        quiz.findViewById(R.id.close_tele_quiz).performClick();
        assertTrue(quiz.isFinishing());
        // Resumed only after the quiz is finishing, so MainActivity sees the return as it would on
        // a device.
        device.callActivityOnResume(main);
        // Runs the resume's pending main-looper work before the second tap.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.quiz_holder).performClick();
        // Passing the toast as the failure message shows what the app said instead.
        assertTrue(lastToast(), lastToast().startsWith(main.getString(R.string.new_quizzes_arrive_in)));
    }

    @Test
    public void theGiftHouseGivesGiftsForPointsAndRefusesThemWithoutEnough() throws Exception {
        long phoneNumber = 9350000202L;
        main.findViewById(R.id.gift_house).performClick();
        GiftHouseActivity house = nextActivity(GiftHouseActivity.class);
        RecyclerView gifts = house.findViewById(R.id.gifts_list);
        // Waits for exactly three gifts, each with a decoded cover.
        waitUntil(() -> {
            for (int i = 0; i < gifts.getChildCount(); i++)
                if (!showsBitmap(gifts.getChildAt(i).findViewById(R.id.cover)))
                    return false;
            return gifts.getChildCount() == 3;
        }, 10000);
        saveScreen(house, "healthy-life-gift-house");

        // The names are captured before the drag, so the swap can be checked by name.
        String first = giftAt(gifts, 0), second = giftAt(gifts, 1);
        drag(gifts, gifts.findViewHolderForAdapterPosition(0).itemView, gifts.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(second, giftAt(gifts, 0));
        assertEquals(first, giftAt(gifts, 1));

        // A guest logs in first.
        gifts.getChildAt(0).findViewById(R.id.holder).performClick();
        logInFromTheLoginPrompt(phoneNumber, "Mina", "Sadeghi");
        // The balance is set on the backend after login, so both purchases below are tested
        // against a known 130 points.
        standInAccount(phoneNumber).put("points", 130);

        assertEquals(house.getString(R.string.you_have_not_sufficient_points), choose(gifts, "Pregnancy pillow"));
        shownDialogWith(R.id.button_ok).findViewById(R.id.button_ok).performClick();
        // After a refusal the gift house stays open.
        assertFalse(house.isFinishing());
        assertEquals(130, points(phoneNumber));

        assertEquals(house.getString(R.string.your_request_has_been_completed_for) + "\nBaby socks", choose(gifts, "Baby socks"));
        // 130 falling to 80 means the socks cost 50 points.
        assertEquals(80, points(phoneNumber));
        shownDialogWith(R.id.button_ok).findViewById(R.id.button_ok).performClick();
        // A successful gift closes the gift house once its message is dismissed.
        assertTrue(house.isFinishing());

        // The random box costs what the server asks, once, however often it is tapped while it opens.
        standInAccount(phoneNumber).put("points", 140);
        // Opens a new gift house, because the previous one is finishing.
        main.findViewById(R.id.gift_house).performClick();
        GiftHouseActivity again = nextActivity(GiftHouseActivity.class);
        again.findViewById(R.id.open_box).performClick();
        again.findViewById(R.id.open_box).performClick();
        assertTrue(message(30000).startsWith(again.getString(R.string.your_prize) + " "));
        // The charge is whatever randomGiftValue holds in the backend data, taken once from the
        // 140 set above.
        assertEquals(140 - ((Number) standInData().get("randomGiftValue")).intValue(), points(phoneNumber));
        shownDialogWith(R.id.button_ok).findViewById(R.id.button_ok).performClick();
        assertTrue(again.isFinishing());
        // The thrown objects stop with the screen: the last one is put back and no other flies.
        View thrown = again.findViewById(R.id.obj1);
        // First waits up to five seconds for the object to be back at rotation 0.
        waitWithTheClockRunning(() -> thrown.getRotation() == 0, 5000);
        // Then watches for three seconds: any rotation ends the wait early, and the assertion
        // below fails.
        long quiet = System.currentTimeMillis() + 3000;
        waitWithTheClockRunning(() -> thrown.getRotation() != 0 || System.currentTimeMillis() > quiet, 5000);
        assertEquals(0, thrown.getRotation(), 0);
    }
}
