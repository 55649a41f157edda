/*
 * Shows a form of sex, age, weight, height and city and keeps it in the app's default
 * SharedPreferences. onCreateView binds the views and fills each from its stored key; saveProfile
 * writes the non-empty fields back under the same keys and must run after onCreateView has set the
 * views and preferences.
 */
package com.priviza.beauty.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.priviza.R;
import com.priviza.core.Codes;

public class GeneralProfileInfoFragment extends Fragment {

    View RootView;

    RadioButton MaleRadio, FemaleRadio;

    EditText Age, Weight, Height;
    EditText LivingCity;

    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RootView = inflater.inflate(R.layout.fragment_general_profile_info, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        MaleRadio = RootView.findViewById(R.id.SexMale);
        FemaleRadio = RootView.findViewById(R.id.SexFemale);

        Age = RootView.findViewById(R.id.Age);
        Weight = RootView.findViewById(R.id.Weight);
        Height = RootView.findViewById(R.id.Height);
        LivingCity = RootView.findViewById(R.id.LivingCity);

        // Sex is stored as an int code; a missing key reads as SEX_UNDEFINED, and that value
        // checks neither radio button.
        if (preferences.getInt("Sex", Codes.SEX_UNDEFINED) == Codes.SEX_UNDEFINED)
        {

        }
        if (preferences.getInt("Sex", Codes.SEX_UNDEFINED) == Codes.SEX_MALE)
        {
            MaleRadio.setChecked(true);
        }
        if (preferences.getInt("Sex", Codes.SEX_UNDEFINED) == Codes.SEX_FEMALE)
        {
            FemaleRadio.setChecked(true);
        }

        // Zero stands for unset: a stored 0, like a missing key, leaves the field empty, while a
        // stored 34 shows as the text "34".
        if (preferences.getInt("Age", 0) != 0)
        {
            Age.setText("" + preferences.getInt("Age", 0));
        }
        if (preferences.getInt("Weight", 0) != 0)
        {
            Weight.setText("" + preferences.getInt("Weight", 0));
        }
        if (preferences.getInt("Height", 0) != 0)
        {
            Height.setText("" + preferences.getInt("Height", 0));
        }
        if (!preferences.getString("LivingCity", "").equals(""))
        {
            LivingCity.setText(preferences.getString("LivingCity", ""));
        }

        return RootView;
    }

    void saveProfile(){
        // Sex is written only when a radio is checked; with neither checked the stored code stays,
        // and if both report checked the later write leaves SEX_FEMALE.
        if (MaleRadio.isChecked())
            preferences.edit().putInt("Sex", Codes.SEX_MALE).apply();
        if (FemaleRadio.isChecked())
            preferences.edit().putInt("Sex", Codes.SEX_FEMALE).apply();

        // Text that is not a whole number within int range, such as "70.5", makes Integer.parseInt
        // throw NumberFormatException, and no key after it is written. Empty fields write nothing,
        // so their stored values are kept.
        if (Age.getText().toString().length() > 0)
            preferences.edit().putInt("Age", Integer.parseInt(Age.getText().toString())).apply();
        if (Weight.getText().toString().length() > 0)
            preferences.edit().putInt("Weight", Integer.parseInt(Weight.getText().toString())).apply();
        if (Height.getText().toString().length() > 0)
            preferences.edit().putInt("Height", Integer.parseInt(Height.getText().toString())).apply();

        if (LivingCity.getText().toString().length() > 0)
            preferences.edit().putString("LivingCity", LivingCity.getText().toString()).apply();

    }

}
