package com.dorlafen.sql.common;

import java.math.BigDecimal;

/**
 * A currency value as a currency field stores it: a long counting ten-thousandths, so 12.5 is
 * 125000.
 */
public class Money extends Number {

    private final long value;

    public Money(long value) {
        this.value = value;
    }

    /**
     * @return the amount in ten-thousandths
     */
    public long getValue() {
        return value;
    }

    public int intValue() {
        // Cuts to whole units first, then to int.
        return (int) longValue();
    }

    public long longValue() {
        // Drops the fraction toward zero: 125000 gives 12 and -125000 gives -12.
        return value / 10000;
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    public double doubleValue() {
        return value / 10000.0;
    }

    /**
     * The amount with its four decimals, as in 12.5000.
     */
    public String toString() {
        // The scale of 4 always keeps four decimals: 125000 gives "12.5000".
        return BigDecimal.valueOf(value, 4).toPlainString();
    }
}
