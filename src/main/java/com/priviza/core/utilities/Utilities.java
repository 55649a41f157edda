/*
 * Gathers static helpers that screens call for sizes and number text: the bar heights and the
 * number formatting come from AppConfiguration and LanguageUtils, and only the dp-to-pixel
 * conversion is worked out here.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.util.TypedValue;

/**
 * Small static helpers for sizes and numbers.
 */
public class Utilities {

    /**
     * Status bar height in pixels, 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {

        return AppConfiguration.getStatusBarHeight(context);

    }

    /**
     * Navigation bar height in pixels. MainActivity passes 1 (Configuration.ORIENTATION_PORTRAIT),
     * the only orientation it runs in.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {

        return AppConfiguration.getNavigationBarHeight(context);

    }

    /**
     * The number as display text in the default locale's digits, see LanguageUtils.getNumber.
     */
    public static String getNumber(int value) {

        return LanguageUtils.getNumber(value);

    }

    /**
     * Converts dp to pixels with the context's display density, rounded to the nearest pixel.
     */
    public static int GetPx(Context context, int dp) {

        // applyDimension multiplies dp by the display density, so 3 dp at density 1.5 gives 4.5,
        // which Math.round turns into 5, and 16 dp at xhdpi (2.0) gives 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));

    }

}
