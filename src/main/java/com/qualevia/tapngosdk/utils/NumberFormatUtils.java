package com.qualevia.tapngosdk.utils;

import java.util.Locale;

public class NumberFormatUtils {

    /**
     * Always two decimals with a '.' separator, whatever the default locale. Example: 12.5 gives
     * "12.50".
     */
    public static String formatDoubleTo2DecimalString(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
