package com.priviza.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.utilities.AppConfiguration;

/**
 * This fragment has responsibility to initial fragment_settings layout
 *
 * @see Fragment
 */
public class SettingsFragment extends Fragment {

    /**
     * Set by every constructor call, so it holds the most recently created fragment. getInstance
     * returns null until one exists.
     */
    private static Fragment instance;
    //This variable count hidden button click
    private int hiddenButtonPress = 0;
    SharedPreferences preferences;
    TextView currentLanguage;
    View mainView;

    /**
     * Settings fragment switch for healthy life notification
     */
    Switch healthLifeSwitch;

    public SettingsFragment() {
        instance = this;
    }

    public static Fragment getInstance() {
        return instance;
    }

    /**
     * This method return view for fragment by inflater
     *
     * @param inflater           will fetch from fragment_settings layout
     * @param container          parent container
     * @param savedInstanceState previous saved State
     * @return new view for fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Settings hides the shared floating button. onHiddenChanged hides it again each time the
        // fragment is shown.
        MainActivity.fab.hide();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // show snack_bar that loading data
        Snackbar.make(getActivity().findViewById(R.id.Fab), getString(R.string.LoadingData),
                Snackbar.LENGTH_LONG).setAction(getString(R.string.Close), view -> {
        }).show();

        // Must run after mainView is inflated, because every lookup in setupUI goes through
        // mainView.
        setupUI();

        return mainView;
    }

    /**
     * Handle the begin of the fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check's the latest state of the app
        checkState();
    }

    /**
     * Set the state of the app
     * @param hidden Set the hidden state of the app
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // With show/hide transactions onResume is not called again, so the state is reloaded here
        // when the fragment becomes visible.
        if (!hidden)
            MainActivity.fab.hide();

        // Update the state of the app
        if(!hidden)
            checkState();
    }


    /**
     * this method initial setting ui variable
     */
    void setupUI() {
        final Context context = getContext();

        //set your current language
        currentLanguage = mainView.findViewById(R.id.Language);
        currentLanguage.setText(AppConfiguration.getLanguage(context));

        // Load the saved state of the button for all
        healthLifeSwitch = mainView.findViewById(R.id.healthy_life_switch);
        // The switch may be absent from the layout. checkState skips the same null.
        if(healthLifeSwitch != null) {
            healthLifeSwitch.setChecked(AppConfiguration.getHealthyLifeNotificationPermission(context));
            // The listener is attached after the initial setChecked, so loading the saved value
            // does not write it back.
            healthLifeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AppConfiguration.setHealthyLifeNotificationPermission(context, isChecked);
            });
        }
        // Set the listener for open the App settings in Android System Settings
        mainView.findViewById(R.id.open_system_settings).setOnClickListener(view -> {
            // Falls back to the general application list when the app details screen cannot be
            // resolved.
            try {
                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:com.priviza.pregnancy"));
                startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            }
        });

        //show a dialog to change your language
        mainView.findViewById(R.id.LanguageLayout).setOnClickListener(view -> {

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_language_picker);
            final RadioButton persian = dialog.findViewById(R.id.Persian);
            final RadioButton english = dialog.findViewById(R.id.English);
            final RadioButton arabic = dialog.findViewById(R.id.arabic);

            // Only the stored codes "FA", "EN" and "AR" preselect an option. Any other code leaves
            // all three unchecked.
            if (AppConfiguration.getLanguageCode(getContext()).equals("FA")) {
                persian.setChecked(true);
            }

            if (AppConfiguration.getLanguageCode(getContext()).equals("EN")) {
                english.setChecked(true);
            }

            if (AppConfiguration.getLanguageCode(getContext()).equals("AR")) {
                arabic.setChecked(true);
            }

            // Each click unchecks the other two, so at most one language is checked.
            persian.setOnClickListener(v -> {
                english.setChecked(false);
                arabic.setChecked(false);
            });
            english.setOnClickListener(v -> {
                persian.setChecked(false);
                arabic.setChecked(false);
            });
            arabic.setOnClickListener(v -> {
                persian.setChecked(false);
                english.setChecked(false);
            });

            // set on dialog click listener to save your selection
            dialog.findViewById(R.id.Save).setOnClickListener(v -> {
                // If nothing is checked, no language is saved, but the app still restarts.
                if (persian.isChecked()) {
                    AppConfiguration.setLanguageCode(context, "FA");
                    AppConfiguration.setLanguage(context, getString(R.string.Persian));
                }
                if (english.isChecked()) {
                    AppConfiguration.setLanguageCode(context, "EN");
                    AppConfiguration.setLanguage(context, getString(R.string.English));
                }
                if (arabic.isChecked()) {
                    AppConfiguration.setLanguageCode(context, "AR");
                    AppConfiguration.setLanguage(context, getString(R.string.arabic));
                }

                dialog.dismiss();
                getActivity().finish();
                Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Ends the current process after the splash activity is started in a new task, so
                // the app comes up fresh with the saved language.
                System.exit(1);
            });


            // set on dialog click listener to cancel dialog
            dialog.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
            dialog.show();


        });

        //show stream activity
        mainView.findViewById(R.id.hidden_button).setOnClickListener(view -> {
            // The counter never resets while this fragment lives. Presses 1 to 4 do nothing, and
            // press 5 and every later press each open StreamActivity.
            hiddenButtonPress++;
            if (hiddenButtonPress > 4) {
                startActivity(new Intent(getContext(), StreamActivity.class));
            }
        });
    }

    /**
     * Check current state of the fragment
     * Load the settings state
     */
    private void checkState() {
        // Actions if the fragment have initial
        if(healthLifeSwitch != null) {
            // Get the context, this is for NULL check
            Context context = getContext();
            // getContext() is null while the fragment is detached.
            if (context != null) {

                // Load the state
                boolean healthyLifeState = AppConfiguration.getHealthyLifeNotificationPermission(context);

                // Set the latest state
                healthLifeSwitch.setChecked(healthyLifeState);
            }
        }
    }
}
