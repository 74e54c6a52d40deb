/*
 * Bit helpers for single bytes and ints, and for bit vectors stored as int arrays in which bit n
 * lives in word n >>> 5 at position n & 31. A 256-entry table of per-byte set-bit counts is filled
 * once in the static initializer and backs countBits and cardinality. The vector operations
 * combine words index by index and never grow an array.
 */
package com.dorlafen.global;

public class BitUtil {

    /**
     * Set-bit count for each unsigned byte value 0..255; for example, entry 7 holds 3.
     */
    private static final int[] BIT_COUNTS;

    static {
        BIT_COUNTS = new int[256];

        // Builds the table by summing the eight bits of each index. getBit is static, so it can be
        // called during class initialization.
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 8; j++) {
                BIT_COUNTS[i] += getBit((byte)i, j);
            }
        }
    }

    /**
     * The byte is sign-extended to int before the shift, but for i in 0..7 the low bit of the
     * result still comes from the original byte.
     */
    public static byte getBit(byte b, int i) {
        return (byte)((b >>> i) & 1);
    }

    public static int getBit(int b, int i) {
        return (b >>> i) & 1;
    }

    public static int testBit(int[] bits, int bitNumber) {
        try {
            // Bit 37 is in word 1 at position 5. An index past the array reads as 0 instead of
            // throwing. So does a negative bitNumber, whose unsigned shift gives a huge word
            // index.
            return (bits[bitNumber >>> 5] >>> (bitNumber & 31)) & 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    public static byte setBit(byte b, int i) {
        return (byte)(b | (1 << i));
    }

    public static int setBit(int n, int i) {
        return n | (1 << i);
    }

    public static void setBitInArray(int[] bits, int bitNumber) {
        // Unlike testBit, an index outside the array throws ArrayIndexOutOfBoundsException here.
        bits[bitNumber >>> 5] |= 1 << (bitNumber & 31);
    }

    public static byte clearBit(byte b, int i) {
        // 255 ^ (1 << i) keeps every low bit except i, so the cast back to byte yields b with only
        // bit i cleared.
        return (byte)(b & (255 ^ (1 << i)));
    }

    public static int clearBit(int n, int i) {
        return n & (0xffffffff ^ (1 << i));
    }

    public static void clearBitInArray(int[] bits, int bitNumber) {
        bits[bitNumber >>> 5] &= 0xffffffff ^ (1 << (bitNumber & 31));
    }

    public static final int countBits(byte b1) {
        // Masking with 255 maps negative bytes onto table indexes 128..255.
        return BIT_COUNTS[b1 & 255];
    }

    public static final int countBits(int n) {
        // Adds the counts of the four bytes; for example, 0x0F0F gives 4 + 4 + 0 + 0 = 8.
        return BIT_COUNTS[n & 255] + BIT_COUNTS[(n >>> 8) & 255]
                + BIT_COUNTS[(n >>> 16) & 255] + BIT_COUNTS[(n >>> 24) & 255];
    }

    public static final int cardinality(int[] bitVector) {
        int i;
        int count = 0;
        final int size;

        size = bitVector.length;

        for (i = 0; i < size; i++) {
            // Words that are all ones or all zeros skip the table lookups.
            switch (bitVector[i]) {
            case 0xffffffff:
                count += 32;
                break;
            case 0:
                break;
            default:
                count += countBits(bitVector[i]);
            }
        }

        return count;
    }

    public static final void copyBitIfPresent(int[] bitVector, int[] bitVector1,
            int bitNumber) {
        try {
            final int idx = bitNumber >>> 5;

            // This only ORs the bit in, so a set bit in bitVector stays set even when bitVector1
            // has it clear. An index beyond either array leaves bitVector unchanged.
            bitVector[idx] |= bitVector1[idx] & (1 << (bitNumber & 31));
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    public static final int[] and(int[] bitVector1, int[] bitVector2) {
        int i;
        int[] result;
        // The result takes the shorter length, and words past it in the longer input are dropped.
        int length = (bitVector1.length <= bitVector2.length)
                ? bitVector1.length
                : bitVector2.length;

        result = new int[length];

        for (i = 0; i < length; i++) {
            result[i] = bitVector1[i] & bitVector2[i];
        }

        return result;
    }

    public static final void andInPlace(int[] bitVector1, int[] bitVector2) {
        // Only the first min-length words of bitVector1 change; any extra words keep their values.
        int length = (bitVector1.length <= bitVector2.length)
                ? bitVector1.length
                : bitVector2.length;

        for (int i = 0; i < length; i++) {
            bitVector1[i] &= bitVector2[i];
        }
    }

    public static final int[] or(int[] bitVector1, int[] bitVector2) {
        int i;
        int[] result;
        int length = (bitVector1.length <= bitVector2.length)
                ? bitVector1.length
                : bitVector2.length;

        result = new int[length];

        for (i = 0; i < length; i++) {
            result[i] = bitVector1[i] | bitVector2[i];
        }

        return result;
    }

    public static final void orInPlace(int[] bitVector1, int[] bitVector2) {
        int length = (bitVector1.length <= bitVector2.length)
                ? bitVector1.length
                : bitVector2.length;

        for (int i = 0; i < length; i++) {
            bitVector1[i] |= bitVector2[i];
        }
    }

    public static final int[] xor(int[] bitVector1, int[] bitVector2) {
        int i;
        int[] result;
        int length = (bitVector1.length <= bitVector2.length)
                ? bitVector1.length
                : bitVector2.length;

        result = new int[length];

        for (i = 0; i < length; i++) {
            result[i] = bitVector1[i] ^ bitVector2[i];
        }

        return result;
    }

    public static final int[] not(int[] bitVector) {
        int i;
        int[] result;
        int length = bitVector.length;

        result = new int[length];

        for (i = 0; i < length; i++) {
            // All 32 bits of each word flip, including bits above the highest bit number in use.
            result[i] = ~bitVector[i];
        }

        return result;
    }
}
