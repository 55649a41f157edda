/*
 * Shows a form of skin, lifestyle and allergy answers and keeps it in the app's default
 * SharedPreferences. onCreateView inflates the layout and lets
 * SyncProfileDataService.upgradeProfileInfo act on the preferences first. It then binds two
 * spinners, a job text field and the checkboxes, and fills each from its stored key. saveProfile
 * writes the spinner choices as English text and each checkbox as a boolean under the same keys.
 * saveProfile uses the views and preferences set in onCreateView, so it must run after it.
 */
package com.priviza.beauty.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.priviza.R;
import com.priviza.core.services.SyncProfileDataService;

public class DermaProfileInfoFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every widget field below is found inside it.
     */
    View mainView;

    Spinner skinType, skinColor;
    /**
     * These two are never attached to a spinner; they only map an index to the English text stored
     * under SkinType and SkinColor, and text back to an index. They must hold the same entries, in
     * the same order and count, as the displayed SkinType and SkinColor arrays, because both
     * directions use one index for the two arrays.
     */
    ArrayAdapter englishSkinColorAdapter, englishSkinTypeAdapter;

    EditText job;
    CheckBox smokedDrugs, smokedCigarette, DrankAlcohol;
    CheckBox drugAllergy, foodAllergy, otherAllergies;
    CheckBox drySkin, itchySkin;
    CheckBox SkinConditionEczema, SkinConditionUnexplainedBruising, SkinConditionAcne, SkinConditionNailProblems,
             SkinConditionFungalSkinInfection, SkinConditionHairLoss, SkinConditionVitiligo, SkinConditionMole,
             SkinConditionRosacea, SkinConditionHirsutism;

    /**
     * The app's default preferences, the one store this form reads and writes; saveProfile uses
     * this field, so it is null until onCreateView has run.
     */
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_derma_profile_info, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Runs before any key below is read, so the form shows the preferences as they stand after
        // this call.
        SyncProfileDataService.upgradeProfileInfo(preferences);

        skinType = mainView.findViewById(R.id.SkinType);
        skinColor = mainView.findViewById(R.id.SkinColor);
        englishSkinColorAdapter = ArrayAdapter.createFromResource(getContext(), R.array.SkinColor_english_only, android.R.layout.simple_spinner_item);
        englishSkinTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.SkinType_english_only, android.R.layout.simple_spinner_item);

        // Whatever wording these displayed arrays hold, only the selected index links them to the
        // English-only arrays above.
        ArrayAdapter<CharSequence> skinTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.SkinType, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> skinColorAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.SkinColor, android.R.layout.simple_spinner_item);

        // Sets the layout of the open list; the closed spinner keeps simple_spinner_item.
        skinTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        skinColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        skinType.setAdapter(skinTypeAdapter);
        skinColor.setAdapter(skinColorAdapter);

        job = mainView.findViewById(R.id.Job);

        // Layout IDs and preference keys are kept exactly as spelled, such as SmockedDrugs;
        // renaming a key would leave earlier saved values under the old name.
        smokedDrugs = mainView.findViewById(R.id.SmockedDrugs);
        smokedCigarette = mainView.findViewById(R.id.SmockedCigarette);
        DrankAlcohol = mainView.findViewById(R.id.DrankAlcohol);

        drugAllergy = mainView.findViewById(R.id.MedicineAllergic);
        foodAllergy = mainView.findViewById(R.id.FoodsAllergic);
        otherAllergies = mainView.findViewById(R.id.OtherAllergics);

        drySkin = mainView.findViewById(R.id.SkinConditionDryness);
        // The layout ID itchy_skin and the key ItchySkin differ in form, so their pairing lives
        // only in the reads here and the writes in saveProfile.
        itchySkin = mainView.findViewById(R.id.itchy_skin);

        SkinConditionEczema = mainView.findViewById(R.id.SkinConditionEczema);
        SkinConditionUnexplainedBruising = mainView.findViewById(R.id.SkinConditionUnexplainedBruising);
        SkinConditionAcne = mainView.findViewById(R.id.SkinConditionAcne);
        SkinConditionNailProblems = mainView.findViewById(R.id.SkinConditionNailProblems);
        SkinConditionFungalSkinInfection = mainView.findViewById(R.id.SkinConditionFungalSkinInfection);
        SkinConditionHairLoss = mainView.findViewById(R.id.SkinConditionHairLoss);
        SkinConditionVitiligo = mainView.findViewById(R.id.SkinConditionVitiligo);
        SkinConditionMole = mainView.findViewById(R.id.SkinConditionMole);
        SkinConditionRosacea = mainView.findViewById(R.id.SkinConditionRosacea);
        SkinConditionHirsutism = mainView.findViewById(R.id.SkinConditionHirsutism);

        // Looks up the stored English text in the English-only adapter and selects that position
        // in the displayed spinner. If the key is missing or the text matches no entry,
        // getPosition returns -1 and the first entry stays selected, so saveProfile reads a valid one.
        skinType.setSelection(Math.max(0, englishSkinTypeAdapter.getPosition(preferences.getString("SkinType", ""))));
        skinColor.setSelection(Math.max(0, englishSkinColorAdapter.getPosition(preferences.getString("SkinColor", ""))));

        // A missing or empty Job leaves the field with its layout text.
        if (!preferences.getString("Job", "").equals(""))
            job.setText(preferences.getString("Job", ""));

        // Each checkbox is only ever set to checked here; a missing key or a stored false leaves
        // the layout's initial state. The keys match the ones saveProfile writes, for example
        // DrugAllergy and ItchySkin.
        if (preferences.getBoolean("SmockedDrugs", false))
            smokedDrugs.setChecked(true);

        if (preferences.getBoolean("SmockedCigarette", false))
            smokedCigarette.setChecked(true);

        if (preferences.getBoolean("DrankAlcohol", false))
            DrankAlcohol.setChecked(true);

        if (preferences.getBoolean("DrugAllergy", false))
            drugAllergy.setChecked(true);

        if (preferences.getBoolean("FoodAllergy", false))
            foodAllergy.setChecked(true);

        if (preferences.getBoolean("OtherAllergies", false))
            otherAllergies.setChecked(true);

        if (preferences.getBoolean("DrySkin", false))
            drySkin.setChecked(true);

        if (preferences.getBoolean("ItchySkin", false))
            itchySkin.setChecked(true);

        if (preferences.getBoolean("SkinConditionEczema", false))
            SkinConditionEczema.setChecked(true);

        if (preferences.getBoolean("SkinConditionUnexplainedBruising", false))
            SkinConditionUnexplainedBruising.setChecked(true);

        if (preferences.getBoolean("SkinConditionAcne", false))
            SkinConditionAcne.setChecked(true);

        if (preferences.getBoolean("SkinConditionNailProblems", false))
            SkinConditionNailProblems.setChecked(true);

        if (preferences.getBoolean("SkinConditionFungalSkinInfection", false))
            SkinConditionFungalSkinInfection.setChecked(true);

        if (preferences.getBoolean("SkinConditionHairLoss", false))
            SkinConditionHairLoss.setChecked(true);

        if (preferences.getBoolean("SkinConditionVitiligo", false))
            SkinConditionVitiligo.setChecked(true);

        if (preferences.getBoolean("SkinConditionMole", false))
            SkinConditionMole.setChecked(true);

        if (preferences.getBoolean("SkinConditionRosacea", false))
            SkinConditionRosacea.setChecked(true);

        if (preferences.getBoolean("SkinConditionHirsutism", false))
            SkinConditionHirsutism.setChecked(true);

        return mainView;
    }

    /**
     * Writes the form back under the keys onCreateView reads. Each put uses its own editor with
     * apply, which updates the in-memory preferences at once and writes to disk in the background,
     * so any reader after this call sees the new values.
     */
    void saveProfile(){
        // The displayed spinner's selected index picks the entry at the same index in the
        // English-only adapter, and the empty-string concatenation turns that CharSequence into a
        // String. For example, choosing the third displayed skin type stores English entry 2;
        // onCreateView later finds that text at index 2 and selects the third entry again.
        preferences.edit().putString("SkinType", "" + englishSkinTypeAdapter.getItem(skinType.getSelectedItemPosition())).apply();
        preferences.edit().putString("SkinColor", "" + englishSkinColorAdapter.getItem(skinColor.getSelectedItemPosition())).apply();

        // An empty field writes nothing, so the Job already stored is kept rather than cleared.
        if (job.getText().toString().length() > 0)
            preferences.edit().putString("Job", job.getText().toString()).apply();

        // Each if/else stores the checkbox state as it is, true when checked and false otherwise,
        // so unlike Job an unchecked box does overwrite an earlier true.
        if (smokedDrugs.isChecked())
            preferences.edit().putBoolean("SmockedDrugs", true).apply();
        else
            preferences.edit().putBoolean("SmockedDrugs", false).apply();

        if (smokedCigarette.isChecked())
            preferences.edit().putBoolean("SmockedCigarette", true).apply();
        else
            preferences.edit().putBoolean("SmockedCigarette", false).apply();

        if (DrankAlcohol.isChecked())
            preferences.edit().putBoolean("DrankAlcohol", true).apply();
        else
            preferences.edit().putBoolean("DrankAlcohol", false).apply();

        if (drugAllergy.isChecked())
            preferences.edit().putBoolean("DrugAllergy", true).apply();
        else
            preferences.edit().putBoolean("DrugAllergy", false).apply();

        if (foodAllergy.isChecked())
            preferences.edit().putBoolean("FoodAllergy", true).apply();
        else
            preferences.edit().putBoolean("FoodAllergy", false).apply();

        if (otherAllergies.isChecked())
            preferences.edit().putBoolean("OtherAllergies", true).apply();
        else
            preferences.edit().putBoolean("OtherAllergies", false).apply();

        if (drySkin.isChecked())
            preferences.edit().putBoolean("DrySkin", true).apply();
        else
            preferences.edit().putBoolean("DrySkin", false).apply();

        if (itchySkin.isChecked())
            preferences.edit().putBoolean("ItchySkin", true).apply();
        else
            preferences.edit().putBoolean("ItchySkin", false).apply();

        if (SkinConditionEczema.isChecked())
            preferences.edit().putBoolean("SkinConditionEczema", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionEczema", false).apply();

        if (SkinConditionUnexplainedBruising.isChecked())
            preferences.edit().putBoolean("SkinConditionUnexplainedBruising", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionUnexplainedBruising", false).apply();

        if (SkinConditionAcne.isChecked())
            preferences.edit().putBoolean("SkinConditionAcne", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionAcne", false).apply();

        if (SkinConditionNailProblems.isChecked())
            preferences.edit().putBoolean("SkinConditionNailProblems", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionNailProblems", false).apply();

        if (SkinConditionFungalSkinInfection.isChecked())
            preferences.edit().putBoolean("SkinConditionFungalSkinInfection", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionFungalSkinInfection", false).apply();

        if (SkinConditionHairLoss.isChecked())
            preferences.edit().putBoolean("SkinConditionHairLoss", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionHairLoss", false).apply();

        if (SkinConditionVitiligo.isChecked())
            preferences.edit().putBoolean("SkinConditionVitiligo", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionVitiligo", false).apply();

        if (SkinConditionMole.isChecked())
            preferences.edit().putBoolean("SkinConditionMole", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionMole", false).apply();

        if (SkinConditionRosacea.isChecked())
            preferences.edit().putBoolean("SkinConditionRosacea", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionRosacea", false).apply();

        if (SkinConditionHirsutism.isChecked())
            preferences.edit().putBoolean("SkinConditionHirsutism", true).apply();
        else
            preferences.edit().putBoolean("SkinConditionHirsutism", false).apply();

    }

}
