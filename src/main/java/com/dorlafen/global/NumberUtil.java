package com.dorlafen.global;

/**
 * The names DbfMemoFile boxes memo numbers with; they are ValueConverter's.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    public static Integer boxInt(int i) {
        return ValueConverter.integerObject(i);
    }

    public static Long boxLong(long l) {
        return ValueConverter.longObject(l);
    }

    public static Double bitsToDouble(long bits) {
        return ValueConverter.longToDoubleObject(bits);
    }

    public static long doubleToBits(double d) {
        return ValueConverter.doubleToLongBits(d);
    }
}
