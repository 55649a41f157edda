/*
 * Uploads the locally stored profile answers to the server on a worker thread, skipping users who
 * are not logged in and doctor accounts. Before anything is read, upgradeProfileInfo moves answers
 * from older preference keys to the current ones. The request is then built from the stored
 * credentials and sent, and the reply is not read.
 */
package com.priviza.core.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.ProfileClass;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.TransportDriver;

public class SyncProfileDataService extends Service {
    /**
     * Set on the worker thread at each run and read only within that run.
     */
    private SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Do NOT bind -_-");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            AccountManager accountManager = AccountManager.getInstance(SyncProfileDataService.this);
            // Each early exit still calls stopSelf, so the service does not stay running.
            if(!accountManager.isUserLoggedIn() || (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR)) {
                stopSelf(startId);
                return;
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(SyncProfileDataService.this);
            // This must run before the reads below, or an answer kept only under an old key would
            // be sent as false.
            upgradeProfileInfo(preferences);

            Data data = Crypt.loadCredentials(SyncProfileDataService.this);
            data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
            data.subRequestCode = Codes.REQUEST_SYNCHRONIZE_PROFILE_DATA;

            data.profileData = new ProfileClass();

            // Both sides are differing literals, so this block of skin and lifestyle fields is
            // skipped, and those fields stay as a new ProfileClass has them.
            if("beauty".equals("pregnancy")){
                data.profileData.job = preferences.getString("Job", null);
                data.profileData.skinType = preferences.getString("SkinType", null);
                data.profileData.skinColor = preferences.getString("SkinColor", null);

                data.profileData.smockedDrugs = preferences.getBoolean("SmockedDrugs", false);
                data.profileData.smockedCigarette = preferences.getBoolean("SmockedCigarette", false);
                data.profileData.drankAlcohol = preferences.getBoolean("DrankAlcohol", false);
                data.profileData.drugAllergy = preferences.getBoolean("DrugAllergy", false);
                data.profileData.foodAllergy = preferences.getBoolean("FoodAllergy", false);
                data.profileData.otherAllergies = preferences.getBoolean("OtherAllergies", false);
                data.profileData.drySkin = preferences.getBoolean("DrySkin", false);
                data.profileData.itchySkin = preferences.getBoolean("ItchySkin", false);

                data.profileData.eczema = preferences.getBoolean("SkinConditionEczema", false);
                data.profileData.unexplainedBruising = preferences.getBoolean("SkinConditionUnexplainedBruising", false);
                data.profileData.acne = preferences.getBoolean("SkinConditionAcne", false);
                data.profileData.nailProblems = preferences.getBoolean("SkinConditionNailProblems", false);
                data.profileData.fungalInfections = preferences.getBoolean("SkinConditionFungalSkinInfection", false);
                data.profileData.hairLoss = preferences.getBoolean("SkinConditionHairLoss", false);
                data.profileData.vitiligo = preferences.getBoolean("SkinConditionVitiligo", false);
                data.profileData.mole = preferences.getBoolean("SkinConditionMole", false);
                data.profileData.rosacea = preferences.getBoolean("SkinConditionRosacea", false);
                data.profileData.hirsutism = preferences.getBoolean("SkinConditionHirsutism", false);
            }
            // A stored Sex value that matches neither code leaves sex as a new ProfileClass has
            // it.
            if (preferences.getInt("Sex", 0) == Codes.SEX_MALE)
                data.profileData.sex = "male";
            if (preferences.getInt("Sex", 0) == Codes.SEX_FEMALE)
                data.profileData.sex = "female";

            // Missing numbers are sent as 0, and a missing city is sent as null.
            data.profileData.age = preferences.getInt("Age",0);
            data.profileData.weight = preferences.getInt("Weight",0);
            data.profileData.height = preferences.getInt("Height",0);
            data.profileData.livingCity = preferences.getString("LivingCity", null);

            // The returned data is dropped, so a failed upload is only sent again on the service's
            // next start.
            TransportDriver.getData(data);
            stopSelf(startId);
        }).start();
        return Service.START_NOT_STICKY;
    }

    /**
     * Copies each old answer that is true to its new key and deletes the old key in the same edit.
     * For example, MedicineAllergic=true becomes DrugAllergy=true with MedicineAllergic removed,
     * so a second call finds nothing to move. An old key that holds false, or is absent, is left
     * untouched, and the new key is not written.
     */
    public static void upgradeProfileInfo(SharedPreferences preferences){
        if (preferences.getBoolean("MedicineAllergic", false))
            preferences.edit().putBoolean("DrugAllergy", true).remove("MedicineAllergic").apply();
        if (preferences.getBoolean("FoodsAllergic", false))
            preferences.edit().putBoolean("FoodAllergy", true).remove("FoodsAllergic").apply();
        if (preferences.getBoolean("OtherAllergics", false))
            preferences.edit().putBoolean("OtherAllergies", true).remove("OtherAllergics").apply();
        if (preferences.getBoolean("SkinConditionDryness", false))
            preferences.edit().putBoolean("DrySkin", true).remove("SkinConditionDryness").apply();
        if (preferences.getBoolean("SkinConditionItching", false))
            preferences.edit().putBoolean("ItchySkin", true).remove("SkinConditionItching").apply();
    }
}
