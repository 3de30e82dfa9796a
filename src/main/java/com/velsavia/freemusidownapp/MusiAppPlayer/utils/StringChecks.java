package com.velsavia.freemusidownapp.MusiAppPlayer.utils;

/** Checks on stored setting values. */
public class StringChecks {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** True for a non-empty run of digits, such as a stored preset index. */
    public static boolean isNumeric(String value) {
        return !isEmpty(value) && value.matches("\\d+");
    }
}
