/*
 * Handles the verification-code step of sign-in. A code is typed, or pulled from an incoming SMS,
 * then checked to be an integer and sent to the server on a background thread along with the
 * stored UUID and user ID. Replies are handled on the main thread. On success the credentials and
 * profile are stored and the activity closes, an invalid token shows warnings, and an incomplete
 * basic profile stores only credentials and swaps in CompleteProfileFragment. The progress dialog
 * is both the wait indicator and the guard against sending twice.
 */
package com.priviza.core.accounting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeVerificationFragment extends Fragment {

    private EditText verificationCodeInput;
    private SharedPreferences preferences;
    /**
     * Created once per view; whether it is showing is what requestCodeVerify checks to drop repeat
     * submissions.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_code_verification, container, false);

        Context context = getContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        progressDialog = new ProgressDialog(context);

        verificationCodeInput = mainView.findViewById(R.id.VerificationCode);
        // Both the keyboard's done action and the verify button lead to checkCode; returning false
        // reports the action as unhandled, so the default editor behavior still runs.
        verificationCodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                checkCode();
            }
            return false;
        });

        mainView.findViewById(R.id.verify_button) .setOnClickListener(view -> checkCode());
        return mainView;
    }

    /**
     * Empty text and text that isNumber rejects get the same snackbar, and only text that parses
     * as an int reaches requestCodeVerify, which reads the field again itself.
     */
    void checkCode(){

        String verificationCode = verificationCodeInput.getText().toString();
        if(verificationCode.length() == 0){
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    getString(R.string.write_the_code_we_sent_to_you), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.OK), view -> {
                    }).show();
        }
        else{
            if(!isNumber(verificationCode)){
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        getString(R.string.write_the_code_we_sent_to_you), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.OK), view -> {
                        }).show();

            }
            else{
                requestCodeVerify();

            }


        }
    }

    /**
     * Only messages whose body contains the app's localized name are used; the extracted code is
     * written into the input field first because requestCodeVerify takes the code from that field.
     */
    void processReceivedSMS(SmsMessage message){

        String body = message.getMessageBody();

        if(body != null){
            if(body.contains(getString(R.string.PersianPriviZaName))){

                // Take up to six characters starting at the first digit of the message
                Pattern p = Pattern.compile("^\\D*(\\d)");
                Matcher m = p.matcher(body);
                if (m.find()){

                    // With a body reading "Code 12 34 56", the first digit is at index 5, so
                    // indexes 5 to 10 give "12 34 ", which trimming and space removal turn into
                    // "1234"; Math.min keeps the end inside a body shorter than six characters
                    // past the digit.
                    String processedString = body.substring(m.start(1), Math.min(body.length(), m.start(1) + 6));
                    processedString =  processedString.trim();
                    processedString = processedString.replaceAll(" ","");

                    if(isNumber(processedString)){
                        verificationCodeInput.setText(processedString);
                        requestCodeVerify();
                    }

                }
            }
        }
    }

    /**
     * True only when Integer.parseInt accepts the string, so empty text, letters, inner spaces and
     * values above 2147483647 give false, while a leading + or - sign passes.
     */
    private boolean isNumber(String string){

        boolean result = true;
        try{
            Integer.parseInt(string);
        }
        catch(Exception e){
            result = false;
        }

        return result;
    }

    private void requestCodeVerify(){

        // A showing dialog means a request is already in flight, so further calls from the button,
        // the keyboard or an SMS do nothing until handleReceivedData dismisses it.
        if(!progressDialog.isShowing()){
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            Data data = new Data(getContext());
            data.requestCode = Codes.REQUEST_AUTHENTICATE_USER;
            // Missing preferences fall back to a null UUID and a user ID of 0.
            data.uuid = preferences.getString("UUID" , null);
            data.userID = preferences.getLong("UserID" , 0);

            String token = verificationCodeInput.getText().toString().trim();
            token = token.replaceAll(" ", "");

            // Parsing here relies on callers having already passed the field's text through
            // isNumber.
            data.token = Integer.parseInt(token);

            // The network call runs off the main thread; handleReceivedData is called from this
            // worker thread and moves its UI work to the main looper itself.
            new Thread(() -> {
                Data result = TransportDriver.getData(data);
                handleReceivedData(result);
            }).start();

        }
    }

    void handleReceivedData(Data data){

        new Handler(Looper.getMainLooper()).post(() -> {

            // Once the activity is destroyed (a rotation, the screen left) the fragment is detached
            // and the dialog's window is gone, so the dialog is dismissed only while attached.
            if (getActivity() != null)
                progressDialog.dismiss();
            FragmentActivity activity = getActivity();
            if(activity != null){
                // A null result stands for no reply and gets a try-again-later toast.
                if(data == null){
                    Toaster.makeToast(activity, getString(R.string.PleaseTryAgainLater), Toaster.ORANGE_STATE,
                            Toaster.LENGTH_LONG);
                }
                else{

                    if(data.responseCode == Codes.RESPONSE_OK){ //Successful

                        Events.log(activity, "login");

                        // In right-to-left layouts the first name comes before the "dear" string,
                        // otherwise after it.
                        if(AppConfiguration.isAppRTL()){
                            Toaster.makeToast(activity, data.firstName + " " +getString(R.string.dear)
                                    + getString(R.string.Comma) + " " + getString(R.string.welcome_to_PriviZa), Toaster.LENGTH_LONG);
                        }
                        else{
                            Toaster.makeToast(activity, getString(R.string.dear) + " " +data.firstName
                                    + getString(R.string.Comma) + " " + getString(R.string.welcome_to_PriviZa), Toaster.LENGTH_LONG);
                        }

                        saveCredentials(data);
                        saveProfile(data);

                        activity.finish();

                    }

                    if(data.responseCode == Codes.RESPONSE_NOK){ //Invalid token
                        Toaster.makeToast(activity, R.string.invalid_token,
                                Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);

                        Toaster.makeToast(activity, R.string.recheck_your_code,
                                Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    }

                    if(data.responseCode == Codes.RESPONSE_INCOMPLETE_BASIC_PROFILE){ //RequestProfileCompletion

                        Events.log(activity, "login");
                        // Only credentials are saved on this path, not the profile;
                        // CompleteProfileFragment loads them with Crypt.loadCredentials to
                        // authenticate its update and saves the profile when that succeeds.
                        saveCredentials(data);

                        // commitAllowingStateLoss lets the swap go through even if the activity
                        // has already saved its state by the time this posted task runs; the new
                        // fragment is also kept in LoginActivity.fragment.
                        activity.getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                .replace(R.id.fragment, LoginActivity.fragment = new CompleteProfileFragment())
                                .commitAllowingStateLoss();

                    }
                }
            }
        });

    }

    /**
     * Only the user ID and credential are copied into a fresh Data, so just these two values reach
     * Crypt.storeCredentials.
     */
    void saveCredentials(Data data){

        Data credentials = new Data();
        credentials.userID = data.userID;
        credentials.credential = data.credential;

        Crypt.storeCredentials(getContext(), credentials);
    }

    /**
     * Copies the user ID, account type and both names from the server reply into the
     * AccountManager obtained for this context.
     */
    void saveProfile(Data data){

        AccountManager accountManager = AccountManager.getInstance(getContext());
        accountManager.setUserID(data.userID);
        accountManager.setAccountType(data.accountType);
        accountManager.setFirstName(data.firstName);
        accountManager.setLastName(data.lastName);
    }
}
