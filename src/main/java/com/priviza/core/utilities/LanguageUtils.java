/*
 * Formats integers with the default locale's digits and grouping, such as 1234 as "1,234".
 */
package com.priviza.core.utilities;

import java.text.NumberFormat;

public class LanguageUtils {

    public static String getNumber(int value) {

        return NumberFormat.getNumberInstance().format(value);

    }

}
