package com.dorlafen.global;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Creates the boxed and SQL value objects the converters return.
 */
public final class ValueFactory {

    private ValueFactory() {
    }

    public static Integer newInteger(int i) {
        return Integer.valueOf(i);
    }

    public static Long newLong(long l) {
        return Long.valueOf(l);
    }

    public static Double newDouble(double d) {
        // Always a new object, unlike Double.valueOf.
        return new Double(d);
    }

    /**
     * The double whose IEEE 754 bits are given.
     */
    public static Double newDoubleFromBits(long bits) {
        // The bits 0x3FF0000000000000L give 1.0.
        return new Double(Double.longBitsToDouble(bits));
    }

    public static Date newDate(long millis) {
        return new Date(millis);
    }

    public static Timestamp newTimestamp(long millis) {
        return new Timestamp(millis);
    }

    /**
     * Null for a null or empty string; a string that is not a number throws.
     */
    public static BigDecimal newBigDecimal(String s) throws SQLException {
        // Empty counts as null. Whitespace such as " " is not empty and throws below.
        if (s == null || s.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(s);
        }
        catch (NumberFormatException e) {
            // Rethrown with SQLSTATE 22000, and the message names the string.
            throw SQLState.transferValueException(s, "a BigDecimal object");
        }
    }

    public static String newString(char[] value, int offset, int length) {
        return new String(value, offset, length);
    }
}
