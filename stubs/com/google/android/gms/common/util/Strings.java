package com.google.android.gms.common.util;

/**
 * Stand-in for Play services' string helper (not served): called members only.
 */
public class Strings {
    public static boolean isEmptyOrWhitespace(String string) {
        return string == null || string.trim().isEmpty();
    }
}
