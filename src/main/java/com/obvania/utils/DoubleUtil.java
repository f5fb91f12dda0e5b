package com.obvania.utils;

import java.math.BigDecimal;

/**
 * Decimal-exact arithmetic on doubles.
 */
public class DoubleUtil {

    /**
     * a - b computed on the decimal values, so sub(2.3, 2) is 0.3.
     */
    public static double sub(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }
}
