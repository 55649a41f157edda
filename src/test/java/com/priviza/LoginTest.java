/*
 * Covers logging in by phone number and SMS code, and single sign-on from a sibling app. Setup
 * starts the backend and marks the first run done for every test. The first test goes from the
 * profile prompt through LoginActivity via logIn, and then opens PatientDashboard. The second, in
 * Persian, enters a wrong code and then delivers an SMS built as a raw GSM PDU by smsPdu, whose
 * code the login reads and submits. The third installs a fake provider package with a matching
 * intent filter and answers the sign-on request, first with failure and then with an account whose
 * session the backend knows.
 */
package com.priviza;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import com.priviza.beauty.dashboard.PatientDashboard;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.accounting.CodeVerificationFragment;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.utilities.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logIn;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.sentCode;
import static com.priviza.AppTestSupport.standInField;
import static com.priviza.AppTestSupport.step;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login with the phone number, the code sent by SMS (typed or read from the SMS) and, for a new
 * account, the names; the login gate of the profile page then opens. Login through another of
 * the maker's apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startTheApp() throws Exception {
        AppTestSupport.startBackend();
        // With the first run marked done, a directly built LoginActivity or the launched
        // MainActivity opens with no language or intro screens in between.
        AppTestSupport.markTheFirstRunDone();
    }

    @Test
    public void aNewUserLogsInFromTheProfilePromptAndCompletesTheProfile() throws Exception {
        MainActivity main = launchPastTheFirstRun().get();
        // A guest tapping the profile gets a dialog whose login_button opens LoginActivity.
        main.findViewById(R.id.ProfileHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_button).performClick();
        LoginActivity login = nextActivity(LoginActivity.class);
        saveScreen(login, "login-phone-number");

        // Sending with an empty number does not reach the code step and only shows a toast.
        login.findViewById(R.id.send_code_button).performClick();
        assertEquals(login.getString(R.string.write_your_phone_number), lastToast());

        logIn(login, 9350000101L, "Neda", "Ahmadi");
        AccountManager account = new AccountManager(app);
        assertTrue(account.isUserLoggedIn());
        assertEquals("Neda", account.getFirstName());
        assertEquals("Ahmadi", account.getLastName());

        // After login, the profile page opens PatientDashboard instead of the login gate.
        openPage(main, R.id.ProfileHolder, PatientDashboard.class);
    }

    /** In Persian, so that the app's default locale writes Persian digits. */
    @Test
    public void theCodeIsCheckedAndAReceivedSmsFillsItIn() throws Exception {
        // Set before the activity is built, so LoginActivity starts in Persian.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LanguageCode", "FA").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.PhoneNumber)).setText("9120000001");
        login.findViewById(R.id.send_code_button).performClick();
        // The code step is a fragment that appears only after the backend has sent the code.
        waitUntil(() -> step(login, CodeVerificationFragment.class) != null, 10000);
        View codeStep = step(login, CodeVerificationFragment.class);
        saveScreen(login, "login-code");

        // Reads the code the backend sent to this number, so sent + 1 is sure to be wrong.
        int sent = sentCode(9120000001L);
        EditText code = codeStep.findViewById(R.id.VerificationCode);
        code.setText(String.valueOf(sent + 1));
        codeStep.findViewById(R.id.verify_button).performClick();
        waitUntil(() -> login.getString(R.string.recheck_your_code).equals(lastToast()), 10000);
        // A wrong code shows a toast and leaves the user logged out.
        assertFalse(new AccountManager(app).isUserLoggedIn());

        // Emptied first, so the later check proves the SMS filled the field.
        code.setText("");
        // Sent as a platform SMS_RECEIVED broadcast with one 3GPP PDU in "pdus", the form in which
        // a receiver reads incoming messages.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{smsPdu("PriviZa code: " + sent)}));
        waitUntil(login::isFinishing, 10000);
        // Even under the Persian locale, the filled code is in ASCII digits, matching
        // String.valueOf.
        assertEquals(String.valueOf(sent), code.getText().toString());
        assertEquals("Sara", new AccountManager(app).getFirstName());
    }

    /** Another of the maker's apps logs the user in with its own account. */
    @Test
    public void anotherAppOfTheMakerLogsTheUserIn() throws Exception {
        // A package of this name with a versionCode and an activity answering its sso action is
        // what the login needs to offer single sign-on.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.priviza.beauty";
        other.versionCode = 30;
        packages.installPackage(other);
        ComponentName provider = new ComponentName(other.packageName, "com.priviza.core.SingleSignOnActivity");
        IntentFilter sso = new IntentFilter("com.priviza.beauty.sso");
        sso.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(provider);
        // The filter carries CATEGORY_DEFAULT, which implicit startActivity intents require for a
        // match.
        packages.addIntentFilterForActivity(provider, sso);

        // The other app fails: its offer is withdrawn.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.single_sign_on_button).performClick();
        // Answers the request just started with the fail code and no data.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Codes.ACTIVITY_RESULT_FAIL, null);
        assertEquals(View.GONE, login.findViewById(R.id.single_sign_on_button).getVisibility());

        // A new LoginActivity is built, because the failed one has hidden its button.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.single_sign_on_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Codes.REQUEST_CODE_SINGLE_SIGN_ON_ACTIVITY, asked.requestCode);
        assertEquals("com.priviza.beauty.sso", asked.intent.getAction());
        // The request names this app through its package name in the "AppID" extra.
        assertEquals(app.getPackageName(), asked.intent.getStringExtra("AppID"));
        // It answers with its user's account and a session the server made for this app (50500/50502).
        String credential = "session-for-" + app.getPackageName();
        ((Map<String, Long>) standInField("sessions")).put(credential, 1001L);
        // The credential is added to the backend's sessions for user 1001 before the answer, so
        // that refreshAccountInfo below can check it.
        shadowOf(login).receiveResult(asked.intent, Codes.ACTIVITY_RESULT_OK, new Intent(asked.intent).putExtra("UserID", 1001L)
                .putExtra("FirstName", "Sara").putExtra("LastName", "Rahimi").putExtra("AccountType", Codes.ACCOUNT_TYPE_PATIENT).putExtra("Credential", credential));

        // The login ends as soon as the result is handled, with no code step.
        assertTrue(login.isFinishing());
        AccountManager account = new AccountManager(app);
        assertEquals("Sara", account.getFirstName());
        // Calls the backend with the stored credential, and succeeds only because the session was
        // added above.
        assertTrue(account.refreshAccountInfo());
        assertTrue(account.isUserLoggedIn());
    }

    /** An SMS as the radio delivers it: a GSM SMS-DELIVER PDU with the text in the 7-bit alphabet. */
    private static byte[] smsPdu(String text) {
        // The header octets are written first and end with text.length(), the length of the user
        // data counted in 7-bit characters.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no service centre, SMS-DELIVER, sender "5550100" (7 digits, swapped nibbles), PID, DCS, time stamp
        for (int octet : new int[]{0x00, 0x04, 0x07, 0x81, 0x55, 0x05, 0x10, 0xF0, 0x00, 0x00,
                0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00, text.length()})
            pdu.write(octet);
        // The low seven bits of each character are its code; ASCII letters, digits, space and
        // colon share those codes with the GSM 7-bit alphabet.
        int bits = 0, buffer = 0;
        for (char c : text.toCharArray()) {
            // Each code is placed above the bits already waiting in buffer, and each whole octet
            // is written out low byte first. For "ab", 'a' leaves 0x61 and 7 bits. Then 'b' makes
            // 0x3161 and 14 bits, writing 0x61 and keeping 0x31 with 6 bits.
            buffer |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>>= 8)
                pdu.write(buffer & 0xFF);
        }
        // Any bits left after the last character fill one final octet, which is 0x31 in the "ab"
        // example.
        if (bits > 0)
            pdu.write(buffer);
        return pdu.toByteArray();
    }
}
