package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper
{

    private static SharedPreferences preferences;

    public static SharedPreferences getInstance(Context context)
    {
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences;
    }
}
