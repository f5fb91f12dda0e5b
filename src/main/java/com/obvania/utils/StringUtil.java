package com.obvania.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * String helpers. ToOneDecimal always uses '.' as the decimal separator, whatever the locale.
 */
public class StringUtil {

    public static boolean IsNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Pads with '0' on the left up to len; a longer string comes back unchanged.
     */
    public static String PadLeft(String value, int len) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < len)
            sb.insert(0, '0');
        return sb.toString();
    }

    /**
     * Pads with '0' on the right up to len; a longer string comes back unchanged.
     */
    public static String PadRight(String value, int len) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < len)
            sb.append('0');
        return sb.toString();
    }

    /**
     * Rounds half up to one decimal place, e.g. 25.25 gives "25.3".
     */
    public static String ToOneDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    public static String ToOneDecimalString(double value) {
        return ToOneDecimal(value);
    }

    /**
     * True if the text holds the replacement character U+FFFD or control characters other than
     * tab, CR and LF.
     */
    public static boolean isMessyCode(String value) {
        if (value == null)
            return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\uFFFD')
                return true;
            if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n')
                return true;
        }
        return false;
    }

    /**
     * Strips every trailing occurrence of c.
     */
    public static String TrimEnd(String value, char c) {
        if (value == null)
            return null;
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == c)
            end--;
        return value.substring(0, end);
    }
}
