/*
 * Collects a first and last name once CodeVerificationFragment reports an incomplete basic
 * profile, and sends them as a profile update authenticated with the credentials stored earlier.
 * checkFields validates the names, disables the continue button and starts requestProfileUpdate,
 * whose background thread hands the reply to handleReceivedData on the main thread. A successful
 * reply saves the profile locally, shows a welcome toast and finishes the activity.
 */
package com.priviza.core.accounting;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class CompleteProfileFragment extends Fragment {

    View rootView;
    EditText firstName, lastName;
    Button continueButton;
    SharedPreferences preferences;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_complete_profile, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupUI();

        return rootView;
    }

    void setupUI(){

        firstName = rootView.findViewById(R.id.FirstName);
        lastName = rootView.findViewById(R.id.LastName);
        continueButton = rootView.findViewById(R.id.ContinueButton);

        continueButton.setOnClickListener(view -> checkFields());

        rootView.findViewById(R.id.profile_picture_holder).setOnClickListener(v -> Toaster.makeToast(getContext(),
                R.string.change_your_profile_picture_later, Toaster.LENGTH_LONG));
    }

    /**
     * Each name must be at least two characters, and whitespace counts toward that since the text
     * is not trimmed; disabling the button first keeps a second tap from sending the request
     * again.
     */
    void checkFields(){

        if(firstName.getText().toString().length() < 2){

            Toaster.makeToast(getActivity(), R.string.please_write_your_name_completely,
                    Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        }
        else if(lastName.getText().toString().length() < 2){

            Toaster.makeToast(getActivity(), R.string.please_write_your_name_completely,
                    Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        }
        else{

            continueButton.setEnabled(false);

            requestProfileUpdate();

        }
    }

    void requestProfileUpdate(){

        // A new dialog is made for each request and kept in the field so handleReceivedData can
        // dismiss it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        // The Data from Crypt.loadCredentials, holding what saveCredentials stored during code
        // verification, becomes the request itself, so the session is authenticated with those
        // values while the sub-request code asks for the profile update.
        Data data = Crypt.loadCredentials(getContext());
        data.firstName = firstName.getText().toString();
        data.lastName = lastName.getText().toString();
        data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
        data.subRequestCode = Codes.REQUEST_UPDATE_BASIC_PROFILE;
        data.uuid = preferences.getString("UUID" , null);

        new Thread(() -> {
            Data result = TransportDriver.getData(data);
            handleReceivedData(result);
        }).start();
    }

    void handleReceivedData(Data data){

        new Handler(Looper.getMainLooper()).post(()-> {
            // Once the activity is destroyed (a rotation, the screen left) the fragment is detached
            // and the dialog's window is gone, so the dialog is dismissed only while attached.
            if (getActivity() != null)
                progressDialog.dismiss();
            // The button is re-enabled even when the reply is null or the fragment has detached,
            // so the user can retry; a null reply shows no message.
            continueButton.setEnabled(true);
            FragmentActivity activity = getActivity();
            if(data != null && activity != null){

                if(data.responseCode == Codes.RESPONSE_OK){


                    Events.log(activity, "sign_up");

                    // The profile is saved from the server reply, not from the text fields, so the
                    // reply's names and account type are what AccountManager receives.
                    saveProfile(data);

                    if(AppConfiguration.isAppRTL()){
                        Toaster.makeToast(activity, data.firstName + " " +getString(R.string.dear)
                                + getString(R.string.Comma) + " " + getString(R.string.welcome_to_PriviZa), Toaster.LENGTH_LONG);
                    }
                    else{
                        Toaster.makeToast(activity, getString(R.string.dear) + " " +data.firstName
                                + getString(R.string.Comma) + " " + getString(R.string.welcome_to_PriviZa), Toaster.LENGTH_LONG);
                    }

                    activity.finish();

                }
                else{
                    // Response code 0 gets a no-connection toast; any other non-OK code shows
                    // nothing and leaves only the re-enabled button.
                    switch (data.responseCode){

                        case 0:{
                            Toaster.makeToast(activity, getString(R.string.no_connection_please_try_again),
                                    Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            break;
                        }

                    }



                }

            }


        });
    }

    void saveProfile(Data data){

        AccountManager accountManager = AccountManager.getInstance(getContext());
        accountManager.setUserID(data.userID);
        accountManager.setAccountType(data.accountType);
        accountManager.setFirstName(data.firstName);
        accountManager.setLastName(data.lastName);
    }

}
