/*
 * Null-tolerant string helpers: null or empty input comes back unchanged; otherwise the string is
 * upper-cased in the default locale, trimmed at both ends, or stripped at its end only.
 */
package com.qualevia.tapngosdk.utils;

public class TextFormatUtils {

    public static String convertToUpperCase(String source) {
        if (source != null && !source.equals("")) {
            return source.toUpperCase();
        }
        return source;
    }

    public static String trimLeadingAndTrailingWhiteSpaceAndNewlineCharacters(String source) {
        if (source != null && !source.equals("")) {
            return source.trim();
        }
        return source;
    }

    public static String trimTrailingWhiteSpaceAndNewlineCharacters(String source) {
        if (source != null && !source.equals("")) {
            // The pattern "\\s+$" matches only the whitespace run at the end, so "ab \n" becomes
            // "ab" while any leading spaces stay.
            return source.replaceFirst("\\s+$", "");
        }
        return source;
    }
}
