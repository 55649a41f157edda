package com.priviza.core.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
     * Navigation bar height in pixels for the given orientation (Configuration.ORIENTATION_*; 1 is
     * portrait, which MainActivity passes). Landscape uses the platform's landscape height when it
     * defines one; everything else is AppConfiguration.getNavigationBarHeight.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Resources resources = context.getResources();
            int landscapeId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            if (landscapeId > 0)
                return resources.getDimensionPixelSize(landscapeId);
        }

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

        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));

    }

}
