/*
 * Produces a context whose resources and default locale follow the app's chosen language.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies an app language to a context, used from attachBaseContext. The name hides
 * android.content.ContextWrapper, so callers import this class explicitly.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a context whose resources resolve in the given locale, with the matching layout
     * direction. The locale also becomes the process default, because AppConfiguration.isAppRTL
     * and LanguageUtils read Locale.getDefault().
     */
    public static Context wrap(Context base, Locale locale) {

        Locale.setDefault(locale);

        Resources resources = base.getResources();
        // The configuration is copied, so on API 17 and later the base context's own configuration
        // is left unchanged.
        Configuration configuration = new Configuration(resources.getConfiguration());

        Context context = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            // setLayoutDirection and createConfigurationContext need API 17, which is why older
            // devices take the other branch.
            context = base.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            // Before API 17 the base context's resources are changed in place, so the locale also
            // applies to anything else that shares those resources.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return new ContextWrapper(context);
    }

}
