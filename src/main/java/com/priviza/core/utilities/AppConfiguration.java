/*
 * Gathers UI helpers. Static methods pick and apply a typeface from the stored language code, read
 * system bar and action bar heights, and store language and notification preferences. Instance
 * methods color one activity's status and navigation bars. Language-dependent calls read
 * "LanguageCode" from default shared preferences and fall back to "FA" when none is stored, so
 * Persian assets are the default. On KitKat the translucent-bar methods must run before the KitKat
 * color methods, so that coloring uses the rebuilt tint manager.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.priviza.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class AppConfiguration {

    private AppCompatActivity context;
    private SystemBarTintManager tintManager;
    private Window window;

    private static Locale locale = null;
    /**
     * Static caches shared by every caller, null until the first lookup that finds a value.
     */
    private static Integer statusBarHeight = null;
    private static Integer actionBarHeight = null;

    /**
     * Has an empty body and changes nothing.
     */
    @Deprecated
    public static void setAppLocalization(Context context) {
    }

    /**
     * Uses reflection to replace the static Typeface.SANS_SERIF field with the language font from
     * getFont, so later code that reads that field gets the custom font. Any failure, such as the
     * field being absent or not writable, is passed to Events.error and the default font stays.
     */
    public static void setAppFont(Context context) {
        try {
            final Typeface customFontTypeface = getFont(context);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField("SANS_SERIF");
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Events.error(e);
        }
    }

    public static void setToolbarFont(Context context, Toolbar toolbar) {
        // Only the code "fa" (any case) changes the typeface; with none stored the default "FA"
        // decides, as in getFont. Other languages keep the toolbar's own typeface.
        String languageCode = getLanguageCode(context);
        if (languageCode == null) languageCode = getDefaultLanguageCode();
        if (languageCode.toLowerCase().equals("fa")) {
            // Only direct children are checked, so a TextView nested inside another view group
            // keeps its typeface. getFont is called for each child and loads the asset afresh
            // every time.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTypeface(getFont(context));
                }
            }
        }
    }

    public static void setTabsFont(Context context, TabLayout tabLayout) {
        String languageCode = getLanguageCode(context);
        if (languageCode == null) languageCode = getDefaultLanguageCode();
        if (languageCode.toLowerCase().equals("fa")) {
            // Assumes the tab strip is the first child of the TabLayout and that each tab is a
            // view group; any other structure makes these casts throw ClassCastException. Only
            // each tab's direct TextView children get the font.
            ViewGroup TabLayer = (ViewGroup) tabLayout.getChildAt(0);
            int TabsCount = TabLayer.getChildCount();
            for (int TabIndex = 0; TabIndex < TabsCount; ++TabIndex) {
                ViewGroup Tab = (ViewGroup) TabLayer.getChildAt(TabIndex);
                int ChildrenCount = Tab.getChildCount();
                for (int ChildIndex = 0; ChildIndex < ChildrenCount; ++ChildIndex) {
                    View ChildView = Tab.getChildAt(ChildIndex);
                    if (ChildView instanceof TextView) {
                        ((TextView) ChildView).setTypeface(getFont(context));
                    }
                }
            }
        }
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        // Asks the platform for its own navigation_bar_height dimension. The result is not cached
        // and is 0 when the resource is missing.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarSize(Context context) {

        int size = 0;

        // The first successful lookup is cached for the process, so a later call from a context
        // with a different theme still gets the first value. A null context or theme returns 0
        // without caching, so the next call tries again.
        if (actionBarHeight == null) {

            if (context != null) {

                Resources.Theme curTheme = context.getTheme();
                if (curTheme != null) {

                    TypedArray att = curTheme.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
                    if (att != null) {

                        // The dimension is truncated to whole pixels; for example, 56.7 becomes
                        // 56.
                        size = (int) att.getDimension(0, 0);
                        att.recycle();
                        actionBarHeight = size;
                    }
                }
            }

        } else {

            size = actionBarHeight;
        }

        return size;
    }

    public static int getStatusBarHeight(Context context) {

        int result = 0;

        if (statusBarHeight == null) {

            int value = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // When the platform has no status_bar_height resource, 0 is returned and nothing is
            // cached, so later calls look it up again.
            if (value > 0) {
                result = context.getResources().getDimensionPixelSize(value);
                statusBarHeight = result;
            }

        } else result = statusBarHeight;

        return result;
    }

    /**
     * A stored code equal to "fa" in any case gives the iran_sans asset, and any other stored code
     * gives roboto_regular. With no stored code the default "FA" decides, which always gives
     * iran_sans. Each call creates a new Typeface from assets.
     */
    public static Typeface getFont(Context context) {

        String languageCode = getLanguageCode(context);

        if (languageCode != null) {

            if (languageCode.toLowerCase().equals("fa"))
                return Typeface.createFromAsset(context.getAssets(), "fonts/iran_sans.ttf");
            else
                return Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");

        } else {

            if (getDefaultLanguageCode().toLowerCase().equals("fa"))
                return Typeface.createFromAsset(context.getAssets(), "fonts/iran_sans.ttf");
            else
                return Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        }
    }

    /**
     * Keeps this activity's window and a tint manager built for it, so an instance only affects
     * that activity.
     */
    public AppConfiguration(AppCompatActivity activity) {
        context = activity;
        tintManager = new SystemBarTintManager(context);
        window = context.getWindow();
    }

    public static String getLanguage(Context context) {

        // A null context gives a fixed Persian display name; otherwise the stored name is
        // returned, or null if none was ever set.
        if (context == null) return "فارسی";
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Language", null);
    }

    public static void setLanguage(Context context, String language) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("Language", language).apply();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("Language", language);
    }

    public static boolean getHealthyLifeNotificationPermission(Context context) {

        // Defaults to true when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("HealthyLifeNotifications", true);
    }

    public static void setHealthyLifeNotificationPermission(Context context, boolean permission) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("HealthyLifeNotifications", permission).apply();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("HealthyLifeNotifications", "" + permission);
    }

    public static String getDefaultLanguageCode() {

        return "FA";
    }

    public static String getLanguageCode(Context context) {

        String languageCode;

        // Only a null context gets the default "FA". With a context and nothing stored, null is
        // returned and callers apply the default themselves.
        if (context == null) {

            languageCode = getDefaultLanguageCode();
        } else {

            languageCode = PreferenceManager.getDefaultSharedPreferences(context).getString("LanguageCode", null);
            // Upper-cased on read as well as on write, so a value stored in any case compares as,
            // for example, "FA".
            if (languageCode != null) languageCode = languageCode.toUpperCase();
        }

        return languageCode;
    }

    public static void setLanguageCode(Context context, String languageCode) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("LanguageCode", languageCode.toUpperCase()).apply();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("LanguageCode", languageCode.toUpperCase());
    }

    public static byte getLanguageDirection() {

        // The direction comes from the first character of the default locale's display name. A
        // name starting with a Latin letter gives LEFT_TO_RIGHT, and one starting with an
        // Arabic-script letter gives RIGHT_TO_LEFT_ARABIC.
        return Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
    }

    public static boolean isAppRTL() {

        byte charDirection = getLanguageDirection();
        // Any directionality other than LEFT_TO_RIGHT counts as right-to-left, so isAppRTL and
        // isAppLTR always return opposite results.
        return !(charDirection == Character.DIRECTIONALITY_LEFT_TO_RIGHT);
    }

    public static boolean isAppLTR() {

        byte charDirection = getLanguageDirection();
        return (charDirection == Character.DIRECTIONALITY_LEFT_TO_RIGHT);
    }

    public void setTranslucentStatusBarForKitKatDevices() {
        // On KitKat, make the status bar translucent.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // Applies only on API 19. The tint manager is rebuilt after the flag is set, so later
            // KitKat tinting goes through a manager created with the translucent window.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // recreate the tint manager instance
            tintManager = new SystemBarTintManager(context);
        }
    }

    public void changeStatusBarColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named color and
        // throws IllegalArgumentException on anything else; every String overload here behaves the
        // same way.
        changeStatusBarColor(Color.parseColor(color));
    }

    public void changeStatusBarColor(int color) {
        // API 19 tints through the tint manager and API 21 and above set the window color
        // directly; API 20, and anything below 19, is left unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // set status bar tint color
            tintManager.setStatusBarTintColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public void changeStatusBarColorForKitKatDevices(String color) {
        changeStatusBarColorForKitKatDevices(Color.parseColor(color));
    }

    public void changeStatusBarColorForKitKatDevices(int color) {
        // Only API 19 is affected; other versions do nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // set status bar tint color
            tintManager.setStatusBarTintColor(color);
        }
    }

    public void changeStatusBarColorForLollipopAndHigherDevices(String color) {
        changeStatusBarColorForLollipopAndHigherDevices(Color.parseColor(color));
    }

    public void changeStatusBarColorForLollipopAndHigherDevices(int color) {
        // Only API 21 and above are affected; KitKat and older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public void setTranslucentNavigationBarForKitKatDevices() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // Works like the status bar variant: API 19 only, with the tint manager rebuilt after
            // the flag is set.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // recreate the tint manager instance
            tintManager = new SystemBarTintManager(context);
        }
    }

    public void changeNavigationBarColor(String color) {
        changeNavigationBarColor(Color.parseColor(color));
    }

    public void changeNavigationBarColor(int color) {
        // Uses the same version split as changeStatusBarColor, applied to the navigation bar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            // set navigation bar tint color
            tintManager.setNavigationBarTintColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(color);
        }
    }

    public void changeNavigationBarColorForKitKatDevices(String color) {
        changeNavigationBarColorForKitKatDevices(Color.parseColor(color));
    }

    public void changeNavigationBarColorForKitKatDevices(int color) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            // set navigation bar tint color
            tintManager.setNavigationBarTintColor(color);
        }
    }

    public void changeNavigationBarColorForLollipopAndHigherDevices(String color) {
        changeNavigationBarColorForLollipopAndHigherDevices(Color.parseColor(color));
    }

    public void changeNavigationBarColorForLollipopAndHigherDevices(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(color);
        }
    }
}
