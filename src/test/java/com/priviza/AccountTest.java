/*
 * Drives the account features end to end under Robolectric against the backend object that
 * AppTestSupport starts: another app asking for single sign-on, the points counter and the logout
 * when the server drops the session, and redeeming gift codes. Each test first starts the backend,
 * which also resets the app's singletons, and then logs in through the real login screens. It
 * reaches by reflection into the backend's sessions map and account records to change server
 * state. Results from worker threads are awaited by polling: waitUntil runs the main looper, and
 * single sign-on only watches isFinishing.
 */
package com.priviza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.SingleSignOnActivity;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.SSOHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logIn;
import static com.priviza.AppTestSupport.logInFromTheProfilePrompt;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.shownDialogWith;
import static com.priviza.AppTestSupport.standInAccount;
import static com.priviza.AppTestSupport.standInField;
import static com.priviza.AppTestSupport.waitUntil;
import static com.priviza.AppTestSupport.waitWithTheClockRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account: single sign-on for other apps, balance and points with the session's end,
 * gift codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /** The installed app asks for the account, as LoginActivity asks: for a result, with its ID and the shared secret. */
    private static SingleSignOnActivity askForSingleSignOn(String app) {
        // Builds the intent that an installed caller sends: the action, the caller's name and ID,
        // and a secret made by SSOHelper.createCredentials.
        Intent ask = new Intent("com.priviza.pregnancy.sso").setClass(RuntimeEnvironment.getApplication(), SingleSignOnActivity.class)
                .putExtra("AppName", app).putExtra("AppID", app).putExtra("SharedSecret", SSOHelper.createCredentials());
        ActivityController<SingleSignOnActivity> controller = Robolectric.buildActivity(SingleSignOnActivity.class, ask);
        // Set on the shadow before create, so the calling package is already known when the
        // activity starts up; it names a package that install has registered with a signature.
        shadowOf(controller.get()).setCallingPackage(app);
        // Its animations never end: shown (visible), it would keep Robolectric's main looper busy for good.
        return controller.create().start().postCreate(null).resume().get();
    }

    /** Installs an app signed with this key (this app's own is "5ea1"). */
    private static void install(String app, String key) {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        info.signatures = new Signature[]{new Signature(key)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void anotherAppGetsASessionOfTheLoggedInUser() throws Exception {
        AppTestSupport.startBackend();
        // Gives this app's own package the same signature as the first installed app, so the two
        // share a key and the app installed with a different key does not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("5ea1")};
        install("com.priviza.beauty", "5ea1");
        install("com.example.notes", "0b0e");
        // Before this app ever ran (no language chosen) and logged out, the caller gets no account.
        assertNull(AppConfiguration.getLanguageCode(RuntimeEnvironment.getApplication()));
        SingleSignOnActivity refused = askForSingleSignOn("com.priviza.beauty");
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());

        // launchPastTheFirstRun stores the first-run settings, so from here only the login and the
        // caller's signature decide the answer.
        Map<String, Object> user = logInFromTheProfilePrompt(launchPastTheFirstRun(), 9350000301L, "Mina", "Sadeghi");
        // Nor does an app of another maker (not signed with this app's key).
        refused = askForSingleSignOn("com.example.notes");
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());
        SingleSignOnActivity provider = askForSingleSignOn("com.priviza.beauty");
        waitForTheAnswer(provider);
        // RESULT_FIRST_USER marks success, and the result intent carries the user's ID, first
        // name, account type and a credential.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(provider).getResultCode());
        Intent account = shadowOf(provider).getResultIntent();
        assertEquals(user.get("userID"), account.getLongExtra("UserID", 0));
        assertEquals("Mina", account.getStringExtra("FirstName"));
        assertEquals(Codes.ACCOUNT_TYPE_PATIENT, account.getIntExtra("AccountType", 0));
        // sessions maps each credential string to a user ID in the backend, so the credential
        // handed out must be a live session of this user.
        Map<String, Long> sessions = (Map<String, Long>) standInField("sessions");
        assertEquals(user.get("userID"), sessions.get(account.getStringExtra("Credential")));

        // Logged in elsewhere, the server ends the user's sessions: the caller is told it failed.
        sessions.values().removeIf(user.get("userID")::equals);
        // With no session left for the user, a fresh request ends with RESULT_OK and no account,
        // the same answer as a refusal.
        provider = askForSingleSignOn("com.priviza.beauty");
        waitForTheAnswer(provider);
        assertEquals(Activity.RESULT_OK, shadowOf(provider).getResultCode());
    }

    /** The main looper is not run (see askForSingleSignOn): the answer comes from the provider's worker thread. */
    private static void waitForTheAnswer(SingleSignOnActivity provider) throws InterruptedException {
        // Polls every 100 ms for up to 15 s without idling the main looper; the assert inside the
        // loop fails the test once the deadline passes and the activity still has not finished.
        for (long end = System.currentTimeMillis() + 15000; !provider.isFinishing(); Thread.sleep(100))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test
    public void pointsShowInTheToolbarAndAnEndedSessionLogsOut() throws Exception {
        ActivityController<MainActivity> controller = launchPastTheFirstRun();
        MainActivity main = controller.get();
        TextView coins = main.findViewById(R.id.coins_count);
        // Before any login the counter text is 0.
        assertEquals("0", coins.getText().toString());

        // The points change on the server before MainActivity resumes from the login, so the one
        // refresh that the resume starts brings them.
        main.findViewById(R.id.ProfileHolder).performClick();
        shownDialogWith(R.id.login_button).findViewById(R.id.login_button).performClick();
        // Paused while LoginActivity is open, so that the resume after the points change is a real
        // transition for MainActivity.
        controller.pause();
        logIn(nextActivity(LoginActivity.class), 9350000302L, "Elham", "Navabi");
        Map<String, Object> user = standInAccount(9350000302L);
        // Editing the account map that the backend serves changes this user's points on the server
        // side.
        user.put("points", 120);
        controller.resume();
        // The running clock is needed here; the check runs every 200 ms of looper time until the
        // text settles at 120, for up to 10 s.
        waitWithTheClockRunning(() -> "120".equals(coins.getText().toString()), 10000);
        // AccountManager reads the stored value, so the refresh must have saved the points, not
        // only shown them.
        assertEquals(120, new AccountManager(main).getPoints());
        saveScreen(main, "points-in-toolbar");

        // Logged in elsewhere: the server drops this session.
        ((Map<String, Long>) standInField("sessions")).values().removeIf(user.get("userID")::equals);
        // The pause and resume start another refresh, which finds the session gone; the app then
        // finishes MainActivity and clears the stored user, so the user ID reads 0.
        controller.pause().resume();
        waitUntil(main::isFinishing, 10000);
        assertFalse(new AccountManager(main).isUserLoggedIn());
        assertEquals(0, new AccountManager(main).getUserID());
    }

    @Test
    public void giftCodesAddPointsOnceAndBadCodesAreRefused() throws Exception {
        ActivityController<MainActivity> controller = launchPastTheFirstRun();
        MainActivity main = controller.get();
        Map<String, Object> user = logInFromTheProfilePrompt(controller, 9350000303L, "Roya", "Farahani");

        main.findViewById(R.id.redeem_code).performClick();
        // The same dialog serves every attempt below, because each refusal returns it to the input
        // layer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // W26 is refused as incomplete and NOTACODE as invalid, and each refusal leaves the dialog
        // ready for the next code.
        redeem(dialog, "W26", R.string.please_wite_your_code_completely);
        redeem(dialog, "NOTACODE", R.string.this_code_is_invalid);
        ((EditText) dialog.findViewById(R.id.code_input)).setText("WELCOME26");
        dialog.findViewById(R.id.redeem_code_button).performClick();
        // done_layer showing means the code was accepted; the backend's account map now holds 50
        // points for the user.
        waitUntil(() -> dialog.findViewById(R.id.done_layer).getVisibility() == View.VISIBLE, 10000);
        assertEquals(50, user.get("points"));
        dialog.findViewById(R.id.ok_button).performClick();

        main.findViewById(R.id.redeem_code).performClick();
        // A new dialog with the same code is refused as used before, and the points stay at 50, so
        // the code adds points only once.
        redeem(ShadowDialog.getLatestDialog(), "WELCOME26", R.string.this_code_is_used_before);
        assertEquals(50, user.get("points"));
    }

    /** Sends a code that is refused: the toast tells why and the code can be typed again. */
    private static void redeem(Dialog dialog, String code, int refusal) throws Exception {
        ((EditText) dialog.findViewById(R.id.code_input)).setText(code);
        dialog.findViewById(R.id.redeem_code_button).performClick();
        // The message is resolved through the dialog's context, so it is in the same language as
        // the toast.
        String why = dialog.getContext().getString(refusal);
        // Both must hold at once, so the wait ends only when the toast has the text and the dialog
        // accepts input again.
        waitUntil(() -> why.equals(lastToast()) && dialog.findViewById(R.id.input_layer).getVisibility() == View.VISIBLE, 10000);
    }
}
