/*
 * Checks the dialogs that MainActivity and the crash screen show: the update notice with its
 * notification, the rating prompt on the fourth launch, and the crash report flow from an uncaught
 * exception to a restart. It also covers the about-us and contact-us pages. Each dialog is found
 * with shownDialogWith, which ties it to its activity by unwrapping the dialog's context. Expected
 * values are read through standInData, standInField and standInList.
 */
package com.priviza;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import com.priviza.beauty.AboutUsFragment;
import com.priviza.beauty.ContactUsFragment;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.SendLogActivity;
import com.priviza.core.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.nextStartedIntent;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.standInData;
import static com.priviza.AppTestSupport.standInField;
import static com.priviza.AppTestSupport.standInList;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell's dialogs and info pages: update check, rating prompt, crash report screen,
 * about us and contact us.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellDialogsTest {

    /** A showing dialog of this screen with this view (an earlier test's screen may still show its own). */
    private static Dialog shownDialogWith(Activity owner, int viewId) {
        // Looks through every dialog listed as shown and returns the first that belongs to owner,
        // still shows, and holds viewId. When none qualifies it returns null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Each ContextWrapper layer is peeled off until the owner is reached or a context that
            // is not a wrapper remains. A dialog's own wrapper context never equals the activity
            // directly.
            while (context != owner && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (context == owner && dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
        }
        return null;
    }

    @Test
    public void aNewerVersionOnTheServerIsAnnouncedAndOpensTheStore() throws Exception {
        MainActivity main = launchPastTheFirstRun().get();
        // The update check runs after launch, so its dialog is awaited for up to 10 s.
        waitUntil(() -> shownDialogWith(main, R.id.update) != null, 10000);
        Dialog whatsNew = shownDialogWith(main, R.id.update);
        Map<String, Object> newest = (Map<String, Object>) standInData().get("newestVersion");
        // The recent changes of the newest version appear in the wallet_currency view.
        assertEquals(newest.get("recentChanges"), ((TextView) whatsNew.findViewById(R.id.wallet_currency)).getText().toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // An update notification is also posted under NOTIFICATION_ID_NEW_UPDATE.
        assertNotNull(shadowOf(notifications).getNotification(Codes.NOTIFICATION_ID_NEW_UPDATE));

        whatsNew.findViewById(R.id.update).performClick();
        // Tapping update cancels that notification, finishes the activity and opens the store
        // address with ACTION_VIEW.
        assertNull(shadowOf(notifications).getNotification(Codes.NOTIFICATION_ID_NEW_UPDATE));
        assertTrue(main.isFinishing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://vendor.example/apps", store.getDataString());
    }

    @Test
    public void theFourthLaunchAsksForARating() throws Exception {
        MainActivity main = null;
        // Each pass is a new launch, and only the fourth may show the rating dialog.
        for (int launch = 1; launch <= 4; launch++) {
            main = launchPastTheFirstRun().get();
            assertEquals(launch == 4, shownDialogWith(main, R.id.HEART) != null);
        }
        // Tapping the heart closes the prompt and shows two toasts.
        shownDialogWith(main, R.id.HEART).findViewById(R.id.HEART).performClick();
        assertNull(shownDialogWith(main, R.id.HEART));
        assertEquals(2, ShadowToast.shownToastCount());
        // The store app is not installed, so only the thanks show.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCrashOpensTheCrashScreenWhichSendsTheReportAndRestarts() throws Exception {
        launchPastTheFirstRun();
        // nanoTime makes the message unique, so the trace and the kept report match this crash
        // only.
        String message = "crash " + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        // The exception is left uncaught on a fresh thread. join waits until the thread has ended,
        // after which the process must be marked killed.
        crashing.start();
        crashing.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Intent crash = nextStartedIntent(SendLogActivity.class);
        // The report extra begins with the exception's class and message.
        String trace = crash.getStringExtra("CrashReport");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: " + message));
        SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class, crash).setup().get();
        List<Map<String, Object>> reports = (List<Map<String, Object>>) standInField("crashReports");
        // Once the crash screen is built, the wait runs until crashReports holds a report with the
        // same stackTrace, for up to 10 s.
        waitUntil(() -> reports.stream().anyMatch(report -> trace.equals(report.get("stackTrace"))), 10000);

        // Closing from the crash screen's dialog finishes it and starts the splash screen again.
        shownDialogWith(screen, R.id.close_app).findViewById(R.id.close_app).performClick();
        assertTrue(screen.isFinishing());
        nextActivity(SplashScreenActivity.class);
    }

    @Test
    public void aboutUsShowsAndContactUsSendsTheMessage() throws Exception {
        MainActivity main = launchPastTheFirstRun().get();
        openPage(main, R.id.Logo, AboutUsFragment.class);
        // The about-us page's root view is itself the TextView that shows about_us_text.
        assertEquals(main.getString(R.string.about_us_text), ((TextView) main.getFragment().getView()).getText().toString());

        openPage(main, R.id.ContactUs, ContactUsFragment.class);
        EditText message = main.findViewById(R.id.contact_message);
        // Sending an empty message leaves the button enabled.
        main.findViewById(R.id.send_button).performClick();
        assertTrue(main.findViewById(R.id.send_button).isEnabled());

        String idea = "Please add a kick counter " + System.nanoTime();
        message.setText(idea);
        main.findViewById(R.id.send_button).performClick();
        // A sent message clears the field, and once it is clear, contactMessages must hold the
        // text under idea.
        waitUntil(() -> message.getText().length() == 0, 10000);
        assertTrue(standInList("contactMessages").stream().anyMatch(kept -> idea.equals(kept.get("idea"))));
        saveScreen(main, "contact-us-sent");
    }
}
