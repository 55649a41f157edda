/*
 * Runs the phone login. The number is checked, then sent with a per-install UUID on a background
 * thread. On success the returned user id is stored and the code step is swapped into
 * R.id.fragment. The static fragment field is shared with the SMS receiver, which forwards
 * messages only while the code step is attached. For single sign-on, the intent from an installed
 * sibling app is launched for a result; an app that fails is remembered, and the next one is
 * offered. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.priviza.core.accounting;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.SSOHelper;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Hosts the login steps. The first step, the phone number, is this activity's own layer; it sends
 * request 1000 and then the code step (CodeVerificationFragment) and, for a new user, the profile
 * step (CompleteProfileFragment) replace each other in R.id.fragment and are kept in the static
 * fragment. When another of the maker's apps offers single sign-on, it can log the user in instead.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Static so the SMS receiver can reach the current step. It outlives this activity and is
     * replaced each time a step is committed.
     */
    public static Fragment fragment;

    private EditText phoneNumberInput;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private Intent singleSignOnIntent;
    /**
     * Gains the action of each app whose single sign-on failed, and is handed to SSOHelper on
     * every offer. As a plain field, it starts empty again when the activity is recreated.
     */
    private final List<String> failedSingleSignOnApps = new ArrayList<>();

    /** Hands each received SMS to the code step, which takes the code out of it. */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an attached code step handles messages. At any other step, or once the fragment
            // is detached, an incoming SMS is ignored.
            if (fragment instanceof CodeVerificationFragment && fragment.isAdded())
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                    ((CodeVerificationFragment) fragment).processReceivedSMS(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        phoneNumberInput = findViewById(R.id.PhoneNumber);
        findViewById(R.id.send_code_button).setOnClickListener(view -> sendVerificationCode());
        findViewById(R.id.single_sign_on_button).setOnClickListener(view ->
                startActivityForResult(singleSignOnIntent, Codes.REQUEST_CODE_SINGLE_SIGN_ON_ACTIVITY));
        // After recreation the fragment manager restores the current step itself, so only the
        // phone-number layer needs hiding again.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.fragment) != null)
            findViewById(R.id.phone_number_step).setVisibility(View.GONE);
        // Runs before the button can be tapped, so the click listener uses the intent built here.
        // The button is hidden when that intent is null, so a tap never launches a null intent.
        offerSingleSignOn();

        // Paired with the unregister in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so both calls must stay together.
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    /**
     * Shows the single sign-on button while an app of the maker that has not failed offers it.
     */
    private void offerSingleSignOn() {
        // Null means no eligible app. A new shared secret is created every time an offer is built.
        singleSignOnIntent = SSOHelper.checkInstalledPriviZaApps(this, failedSingleSignOnApps);
        if (singleSignOnIntent != null) {
            singleSignOnIntent.putExtra("AppName", getString(R.string.app_name));
            singleSignOnIntent.putExtra("AppID", getPackageName());
            singleSignOnIntent.putExtra("SharedSecret", SSOHelper.createCredentials());
        }
        findViewById(R.id.single_sign_on_button).setVisibility(
                singleSignOnIntent != null ? View.VISIBLE : View.GONE);
    }

    private void sendVerificationCode() {
        String phoneNumber = phoneNumberInput.getText().toString().trim();
        // Empty or non-digit input is rejected before any request. Trimming removes only the ends,
        // so "0912 345" fails the digits check because of its inner space.
        if (phoneNumber.length() == 0 || !TextUtils.isDigitsOnly(phoneNumber)) {
            Toaster.makeToast(this, R.string.write_your_phone_number, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
            return;
        }
        // Made once per install and kept in preferences, so every later code request sends the
        // same value.
        String uuid = preferences.getString("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("UUID", uuid).apply();
        }
        Data data = new Data(this);
        data.requestCode = Codes.REQUEST_SEND_VERIFICATION_CODE;
        // Parsed as a number, so leading zeros are lost: "0912" is sent as 912.
        data.phoneNumber = Long.parseLong(phoneNumber);
        data.uuid = uuid;

        // The dialog cannot be cancelled, so the user cannot act until the reply handler dismisses
        // it.
        progressDialog.show();
        new Thread(() -> {
            Data result = TransportDriver.getData(data);
            runOnUiThread(() -> handleVerificationCodeSent(result));
        }).start();
    }

    private void handleVerificationCodeSent(Data data) {
        // Recreated (a rotation) while the code was sent: this activity's window and its dialog's are gone.
        if (getSupportFragmentManager().isDestroyed())
            return;
        // Dismissed before the finishing check, so the dialog never outlives a finishing activity.
        progressDialog.dismiss();
        if (isFinishing())
            return;
        // A null reply means no connection or no answer from the server.
        if (data == null) {
            Toaster.makeToast(this, R.string.PleaseTryAgainLater, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        } else if (data.responseCode == Codes.RESPONSE_OK) {
            // The code step sends this user id back with the code.
            new AccountManager(this).setUserID(data.userID);
            findViewById(R.id.phone_number_step).setVisibility(View.GONE);
            // commitAllowingStateLoss is used because the reply can arrive after the activity
            // saved its state. A plain commit would throw IllegalStateException there.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, fragment = new CodeVerificationFragment()).commitAllowingStateLoss();
        } else {
            // Any other response code is reported as a problem with the phone number.
            Toaster.makeToast(this, R.string.write_your_phone_number, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        }
    }

    /**
     * The other app answers ACTIVITY_RESULT_OK with its user's account and a credential for this app,
     * which are stored as the code step stores them; on failure the next app is offered, if any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes are left to the superclass.
        if (requestCode != Codes.REQUEST_CODE_SINGLE_SIGN_ON_ACTIVITY)
            return;
        // Success needs an OK result, a data intent and a credential. Anything else, including
        // Back from the other app, counts as a failure.
        if (resultCode == Codes.ACTIVITY_RESULT_OK && intent != null && intent.getStringExtra("Credential") != null) {
            Data credentials = new Data();
            // A missing UserID extra gives 0.
            credentials.userID = intent.getLongExtra("UserID", 0);
            credentials.credential = intent.getStringExtra("Credential");
            Crypt.storeCredentials(this, credentials);

            AccountManager accountManager = new AccountManager(this);
            accountManager.setUserID(credentials.userID);
            // When the other app sends no account type, the user is treated as a patient.
            accountManager.setAccountType(intent.getIntExtra("AccountType", Codes.ACCOUNT_TYPE_PATIENT));
            accountManager.setFirstName(intent.getStringExtra("FirstName"));
            accountManager.setLastName(intent.getStringExtra("LastName"));
            // finish() below starts the launcher again when this activity is the task root.
            finish();
        } else {
            // This branch is reached only after the button launched a non-null intent. The app's
            // action is recorded, and the new offer hides the button when no other app remains.
            failedSingleSignOnApps.add(singleSignOnIntent.getAction());
            offerSingleSignOn();
        }
    }

    /**
     * Opened from the intro, nothing lies beneath this activity, so the app goes on from the launcher.
     */
    @Override
    public void finish() {
        // When other activities lie beneath this one, they simply resume instead.
        if (isTaskRoot())
            startActivity(new Intent(this, SplashScreenActivity.class));
        super.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String languageCode = AppConfiguration.getLanguageCode(newBase);
        // Before any language has been chosen, the default language gives the screen a locale.
        if (languageCode == null)
            languageCode = AppConfiguration.getDefaultLanguageCode();
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(languageCode)));
    }
}
