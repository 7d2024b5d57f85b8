/*
 * Converts between integer US cents and BigDecimal dollar amounts in both directions.
 */
package com.nordanix.plugins.astats.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts prices between US cents and dollars.
 */
public class Conversion {

    public static BigDecimal centsToUsd(int cents) {
        // Scale 2 places the point two digits from the right, so 199 cents gives 1.99.
        return BigDecimal.valueOf(cents, 2);
    }

    /**
     * Rounds to the nearest cent, half up.
     */
    public static Integer usdToCents(BigDecimal usd) {
        // For example, 0.125 becomes 12.5 and rounds up to 13. A result outside int range wraps,
        // because intValue keeps only the low 32 bits.
        return usd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue();
    }
}
