/*
 * Maps a Persian calendar month number, 1 to 12, to its name taken from the app's string
 * resources. Each name is looked up through the given context, so it follows that context's
 * resource configuration, such as its locale.
 */
package com.priviza.core.utilities;

import android.content.Context;

import com.priviza.R;

public class CodeConverter {

    /**
     * get iranian month number and return its name
     *
     * @param month iranian month number, 1 to 12
     * @return the month name, or an empty string for any other number
     */
    public static String getPersianMonthName(Context context, int month) {
        String name = "";
        // Example: 7 matches the seventh case and returns the mehr string, while 0 or 13 match no
        // case and leave name as set above.
        switch (month) {
            case 1:
                name = context.getString(R.string.farvardin);
                break;
            case 2:
                name = context.getString(R.string.ordibehesht);
                break;
            case 3:
                name = context.getString(R.string.khordad);
                break;
            case 4:
                name = context.getString(R.string.tir);
                break;
            case 5:
                name = context.getString(R.string.mordad);
                break;
            case 6:
                name = context.getString(R.string.shahrivar);
                break;
            case 7:
                name = context.getString(R.string.mehr);
                break;
            case 8:
                name = context.getString(R.string.aban);
                break;
            case 9:
                name = context.getString(R.string.azar);
                break;
            case 10:
                name = context.getString(R.string.dey);
                break;
            case 11:
                name = context.getString(R.string.bahman);
                break;
            case 12:
                name = context.getString(R.string.esfand);
                break;
        }
        return name;
    }
}
