/*
 * Drives MainActivity's talking-rooms page under Robolectric against the backend that
 * AppTestSupport starts. It checks the public and doctor's room lists, the category filter, asking
 * a question, and reading and replying in a room. Each test starts from a MainActivity already
 * past its first run. Most tests then call openTalkingRooms, which runs the scheduled lookup sync
 * so room categories exist before the holder page is opened. Pages are found among the holder's
 * child fragments by the request codes in their arguments. Lists are read only once every adapter
 * item has a shown row, so polling waits take the place of fixed sleeps.
 */
package com.priviza;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.beautyTalks.BeautyTalkSessionsFragment;
import com.priviza.core.beautyTalks.BeautyTalksHolderFragment;
import com.priviza.core.beautyTalks.ShowTalkingRoomActivity;
import com.priviza.core.services.SyncMappingService;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.MappingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logInFromTheLoginPrompt;
import static com.priviza.AppTestSupport.logInFromTheProfilePrompt;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.nextStartedIntent;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.runScheduledService;
import static com.priviza.AppTestSupport.runningStandIn;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.startBackend;
import static com.priviza.AppTestSupport.stopBackend;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The talking_rooms page's lists (a doctor's too) and category filter, asking a question,
 * and reading a room and replying, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TalkingRoomsTest {

    /**
     * The application Robolectric set up for this test; MappingManager and AccountManager are
     * built on it to read what the app has stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The controller is kept so a test can pause, stop and destroy this same MainActivity
        // later.
        controller = launchPastTheFirstRun();
        main = controller.get();
    }

    /** MainActivity schedules the lookup-list sync; its alarm goes off, which fills the room categories, and the page opens. */
    private void openTalkingRooms() throws Exception {
        runScheduledService(main, SyncMappingService.class);
        // Polls MappingManager for up to 10 s, so the page is opened only once the sync has stored
        // the room categories.
        waitUntil(() -> new MappingManager(app).hasTalkingRoomCategories(), 10000);
        openPage(main, R.id.ConsultsHolder, BeautyTalksHolderFragment.class);
    }

    /** The page of the holder that sends this request (and sub-request). */
    private Fragment page(int requestCode, int subRequestCode) {
        // Several BeautyTalkSessionsFragment pages live under the holder and differ only by
        // RequestCode and SubRequestCode. For example, the doctor's unanswered list is
        // REQUEST_AUTHENTICATE_SESSION with REQUEST_GET_UNANSWERED_BEAUTY_TALKS, while the public
        // lists use sub-request 0.
        for (Fragment page : main.getFragment().getChildFragmentManager().getFragments())
            if (page instanceof BeautyTalkSessionsFragment && page.getArguments().getInt("RequestCode") == requestCode
                    && page.getArguments().getInt("SubRequestCode") == subRequestCode)
                return page;
        // Fails with the codes that were asked for instead of returning null, so a missing tab is
        // reported here and not as a later NullPointerException.
        throw new AssertionError("no page for " + requestCode + "/" + subRequestCode);
    }

    /** The list of that page. */
    private RecyclerView list(int requestCode, int subRequestCode) {
        // getView is null until the fragment's view is created, so the page must already be laid
        // out.
        return page(requestCode, subRequestCode).getView().findViewById(R.id.sessions_list);
    }

    /** "category: question" of each room the list shows, once it has loaded them all. */
    private List<String> roomsShown(RecyclerView list) throws Exception {
        List<String> shown = new ArrayList<>();
        // The lambda runs again on every poll, so the list is cleared first; without that, rows
        // from earlier passes would pile up.
        waitUntil(() -> {
            shown.clear();
            // Only rows whose main_layout is shown are read, so a row that is laid out but hidden
            // is neither read nor counted.
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.main_layout).isShown())
                    shown.add(((TextView) list.getChildAt(i).findViewById(R.id.category)).getText() + ": "
                            + ((TextView) list.getChildAt(i).findViewById(R.id.message)).getText());
            // Done only when the list is visible and each adapter item has a shown row. With 5
            // items but 4 such rows it polls again. The rows kept are those of the last pass.
            return list.isShown() && shown.size() == list.getAdapter().getItemCount();
        }, 10000);
        return shown;
    }

    /** Chooses the spinner's entry with this label. */
    private static void choose(Spinner spinner, String label) {
        // Compares each item's toString with the label. With no match the selection stays as it
        // was; with duplicates the last match is chosen.
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString()))
                spinner.setSelection(i);
    }

    @Test
    public void listsShowTheRoomsAndTheCategoryFilterNarrowsThem() throws Exception {
        openTalkingRooms();
        // The trending list needs only two rooms; the new-questions list below is also checked for
        // two known rooms from the backend's data.
        assertTrue(roomsShown(list(Codes.REQUEST_GET_TRENDING_BEAUTY_TALKS, 0)).size() >= 2);
        List<String> all = roomsShown(list(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0));
        assertTrue(all.size() >= 2 && all.contains("Nutrition: How much coffee is safe?") && all.contains("Pregnancy: Is light spotting normal in week 8?"));
        saveScreen(main, "talking-rooms-new");

        // With no tab chosen, MainActivity's floating button opens the filter dialog, taken here
        // as the dialog shown last.
        MainActivity.fab.performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        choose(filter.findViewById(R.id.category), "Nutrition");
        filter.findViewById(R.id.Search).performClick();

        RecyclerView newQuestions = list(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0);
        // The filtered answer comes back asynchronously. Waiting for fewer items than the full
        // list makes sure roomsShown reads the filtered rows, not the old ones.
        waitUntil(() -> newQuestions.getAdapter().getItemCount() < all.size(), 10000);
        List<String> nutrition = roomsShown(newQuestions);
        assertTrue(!nutrition.isEmpty() && nutrition.stream().allMatch(room -> room.startsWith("Nutrition: ")));
        // The chosen category is shown in the list's parent view, next to the list itself.
        assertEquals("Nutrition", ((TextView) ((View) newQuestions.getParent()).findViewById(R.id.selected_category)).getText().toString());
    }

    /** MainActivity goes while a filtered list is on the way: the late list is dropped, and the shown page stops polling. */
    @Test
    public void aPageDestroyedWhileItsListLoadsStopsPolling() throws Exception {
        openTalkingRooms();
        roomsShown(list(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0));
        // looperThread is private, so reflection reads the new-questions page's polling thread
        // before the activity goes.
        Field poll = BeautyTalkSessionsFragment.class.getDeclaredField("looperThread");
        poll.setAccessible(true);
        Thread polling = (Thread) poll.get(page(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0));
        MainActivity.fab.performClick();
        // The search is sent and MainActivity is destroyed while the test holds runningStandIn()'s
        // monitor, so the filtered list can only come back after the page is gone.
        synchronized (runningStandIn()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.Search).performClick();
            controller.pause().stop().destroy();
        }
        // Passes once the thread read before the teardown has ended; if it keeps polling, the wait
        // fails after 10 s.
        waitUntil(() -> !polling.isAlive(), 10000);
    }

    /** My conversations failed to load; the server has forgotten the session when a question is sent, which logs out: the retry that follows does not crash. */
    @Test
    public void aRetryAfterTheServerLogsTheUserOutDoesNotCrash() throws Exception {
        // A logged-in user is needed so the holder has the My conversations page under
        // REQUEST_AUTHENTICATE_SESSION.
        logInFromTheProfilePrompt(controller, 9350000143L, "Nazanin", "Moradi");
        runScheduledService(main, SyncMappingService.class);
        waitUntil(() -> new MappingManager(app).hasTalkingRoomCategories(), 10000);
        // Stopping the backend after the sync but before the page opens makes the My conversations
        // request fail, so the page shows the no-connection text.
        stopBackend();
        openPage(main, R.id.ConsultsHolder, BeautyTalksHolderFragment.class);
        // tab2 is the My conversations tab, where the floating button opens the question form.
        main.findViewById(R.id.tab2).performClick();
        TextView status = page(Codes.REQUEST_AUTHENTICATE_SESSION, Codes.REQUEST_GET_MY_BEAUTY_TALKS).getView().findViewById(R.id.status_text);
        waitUntil(() -> main.getString(R.string.no_internet_connection).equals(status.getText().toString()), 10000);

        MainActivity.fab.performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Runs pending main-looper work so the form's category spinner is filled before an entry
        // is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        choose(form.findViewById(R.id.categories), "Nutrition");
        ((EditText) form.findViewById(R.id.question)).setText("Is green tea safe?");
        ((EditText) form.findViewById(R.id.Details)).setText("I drink three cups of it every day.");
        // The backend comes back only now, so the submit reaches a server that no longer knows
        // this session, and the app logs the user out.
        startBackend();
        form.findViewById(R.id.Submit).performClick();
        waitUntil(() -> !new AccountManager(app).isUserLoggedIn(), 10000);
        // The poll retries within 5 s.
        long retried = System.currentTimeMillis() + 6000;
        // The deadline is 6 s past the logout, beyond the 5 s retry, so the retry has run when the
        // wait returns, well inside the 10 s limit.
        waitUntil(() -> System.currentTimeMillis() > retried, 10000);
        // No activity was started during the logout and the retry that followed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDoctorSeesTheUnansweredRoomsAndTheRoomsSheAnswered() throws Exception {
        // A doctor's account, for which the holder has the unanswered list and the doctor's own
        // list, both under REQUEST_AUTHENTICATE_SESSION.
        logInFromTheProfilePrompt(controller, 9120000002L, "Maryam", "Tehrani");
        openTalkingRooms();
        List<String> unanswered = roomsShown(list(Codes.REQUEST_AUTHENTICATE_SESSION, Codes.REQUEST_GET_UNANSWERED_BEAUTY_TALKS));
        assertTrue(unanswered.contains("Nutrition: How much coffee is safe?"));
        // An answered room is left out of the unanswered list but is in the doctor's own list
        // checked next.
        assertFalse(unanswered.contains("Pregnancy: Is light spotting normal in week 8?"));
        assertTrue(roomsShown(list(Codes.REQUEST_AUTHENTICATE_SESSION, Codes.REQUEST_GET_MY_BEAUTY_TALKS)).containsAll(Arrays.asList(
                "Pregnancy: Is light spotting normal in week 8?", "After birth: When can I start exercising after birth?")));
        main.findViewById(R.id.tab2).performClick();
        // On the doctor's second tab the floating button is neither shown nor about to be shown.
        assertFalse(MainActivity.fab.isOrWillBeShown());
    }

    @Test
    public void aQuestionAskedWhileLoggedInAppearsInMyConversations() throws Exception {
        openTalkingRooms();
        main.findViewById(R.id.tab2).performClick();
        // Logged out, the button opens the login prompt that logInFromTheLoginPrompt fills in; the
        // next tap opens the question form.
        MainActivity.fab.performClick();
        logInFromTheLoginPrompt(9350000141L, "Leila", "Karimi");

        MainActivity.fab.performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitted empty first: the category check comes before the question check, as the order
        // of the two toasts shows.
        form.findViewById(R.id.Submit).performClick();
        assertEquals(main.getString(R.string.select_a_category_for_you_question), lastToast());
        choose(form.findViewById(R.id.categories), "Nutrition");
        ((EditText) form.findViewById(R.id.Details)).setText("I eat fruit, bread and rice every day.");
        form.findViewById(R.id.Submit).performClick();
        assertEquals(main.getString(R.string.PleaseWriteYourQuestionBriefly), lastToast());
        // A failed check keeps the form open with what was typed.
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.question)).setText("Do I need vitamins?");
        form.findViewById(R.id.Submit).performClick();
        waitUntil(() -> main.getString(R.string.QuestionSubmittedSuccessfully).equals(lastToast()), 10000);
        // The new user's list holds exactly the one room just asked, as "category: question".
        assertEquals(Collections.singletonList("Nutrition: Do I need vitamins?"), roomsShown(list(Codes.REQUEST_AUTHENTICATE_SESSION, Codes.REQUEST_GET_MY_BEAUTY_TALKS)));
        saveScreen(main, "talking-rooms-mine");
    }

    @Test
    public void aRoomOpensWithItsMessagesAndTakesAReply() throws Exception {
        openTalkingRooms();
        RecyclerView newQuestions = list(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0);
        List<String> rooms = roomsShown(newQuestions);
        // The room's index in the text list is used as its child index, matching the order in
        // which roomsShown read the rows.
        int spotting = rooms.indexOf("Pregnancy: Is light spotting normal in week 8?");
        newQuestions.getChildAt(spotting).performClick();
        ShowTalkingRoomActivity room = nextActivity(ShowTalkingRoomActivity.class);
        LinearLayout replies = room.findViewById(R.id.Holder);
        // Replies are added to Holder once the room has loaded; the data has at least two for this
        // room.
        waitUntil(() -> replies.getChildCount() >= 2, 10000);
        assertEquals("Sara Rahimi", ((TextView) room.findViewById(R.id.askedBy)).getText().toString());
        assertEquals("Pregnancy", ((TextView) room.findViewById(R.id.category)).getText().toString());
        assertTrue(((TextView) room.findViewById(R.id.description)).getText().toString().startsWith("I noticed light spotting"));
        assertEquals("Doctor Maryam Tehrani", ((TextView) replies.getChildAt(0).findViewById(R.id.Owner)).getText().toString());
        // The reply count before answering: the new reply is expected as the child at this index.
        int before = replies.getChildCount();
        saveScreen(room, "talking-room");

        // Logged out, the room's fab opens the login prompt; after login, the second tap opens the
        // reply dialog.
        room.findViewById(R.id.fab).performClick();
        logInFromTheLoginPrompt(9350000142L, "Mina", "Karimi");
        room.findViewById(R.id.fab).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        reply.findViewById(R.id.Submit).performClick();
        assertEquals(room.getString(R.string.PleaseWriteYourAnswerBriefly), lastToast());
        ((EditText) reply.findViewById(R.id.answer)).setText("Same for me in week 7, it stopped after a day.");
        reply.findViewById(R.id.Submit).performClick();
        waitUntil(() -> room.getString(R.string.AnswerSubmittedSuccessfully).equals(lastToast()), 10000);

        // Reopening the room from the list loads its replies again, so the posted reply must come
        // from the backend.
        room.finish();
        newQuestions.getChildAt(spotting).performClick();
        ShowTalkingRoomActivity again = nextActivity(ShowTalkingRoomActivity.class);
        LinearLayout now = again.findViewById(R.id.Holder);
        waitUntil(() -> now.getChildCount() == before + 1, 10000);
        View mine = now.getChildAt(before);
        assertEquals("Mina Karimi", ((TextView) mine.findViewById(R.id.Owner)).getText().toString());
        assertEquals("Same for me in week 7, it stopped after a day.", ((TextView) mine.findViewById(R.id.Content)).getText().toString());
    }

    @Test
    public void aRoomTurnedWhileItLoadsTakesItsWaitDialogAlong() throws Exception {
        openTalkingRooms();
        RecyclerView newQuestions = list(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, 0);
        roomsShown(newQuestions);
        ActivityController<ShowTalkingRoomActivity> room;
        // While runningStandIn()'s monitor is held the room cannot finish loading, so its wait
        // dialog is still up when the activity is recreated.
        synchronized (runningStandIn()) {
            newQuestions.getChildAt(0).performClick();
            // Building from the intent that the row's click started gives a controller, which
            // recreate needs.
            room = Robolectric.buildActivity(ShowTalkingRoomActivity.class, nextStartedIntent(ShowTalkingRoomActivity.class)).setup();
            Dialog wait = ShadowDialog.getLatestDialog();
            room.recreate();
            // The dialog the first instance showed is no longer showing after the recreate.
            assertFalse(wait.isShowing());
        }
        // Once the monitor is released, the recreated room still fills in its question.
        waitUntil(() -> ((TextView) room.get().findViewById(R.id.question)).length() > 0, 10000);
    }
}
