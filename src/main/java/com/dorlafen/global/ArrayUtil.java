package com.dorlafen.global;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Static helpers for copying, clearing, comparing, searching and sorting arrays.
 * <p>
 * Conventions shared by the members:
 * <ul>
 * <li>Range arguments are (offset, length) unless a member says it takes (from, to), where to is
 * exclusive.</li>
 * <li>Byte arrays compare as unsigned bytes (0x80..0xFF sort after 0x00..0x7F): index keys are
 * encoded for that order. When one side runs out first and all common bytes are equal, the result
 * is Integer.MAX_VALUE if the first side is longer (the second is a proper prefix of it) and
 * Integer.MIN_VALUE if it is shorter. Index code treats these two results as a prefix match, for
 * LIKE and for duplicate checks on padded keys.</li>
 * <li>Searches return the index found, or -(insertion point) - 1 when nothing equals the key, so
 * -1 - result is the first entry that sorts after the key. Where several entries are equal the
 * first one is returned, except by the Last/Upper members, which return the last one.</li>
 * </ul>
 */
public final class ArrayUtil {

    /**
     * No instances: every member is static.
     */
    private ArrayUtil() {
    }

    // ---- copies into existing arrays ---------------------------------------------------------

    /** Copies len bytes, like System.arraycopy; overlapping ranges are handled. */
    public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    /** Copies len bytes, like System.arraycopy; overlapping ranges are handled. */
    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    /** Copies len bytes, like System.arraycopy; overlapping ranges are handled. */
    public static void copyRange(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    /** Copies all of src into dst at dstOff. */
    public static void copyBytes(byte[] src, byte[] dst, int dstOff) {
        System.arraycopy(src, 0, dst, dstOff, src.length);
    }

    /** Copies all of src into dst at dstOff. */
    public static void copyInto(byte[] src, byte[] dst, int dstOff) {
        System.arraycopy(src, 0, dst, dstOff, src.length);
    }

    /**
     * Copies the first len bytes of src into dst at dstOff. A shorter src is copied whole and the
     * rest of the field is left as it is, e.g. a 5-byte name into an 8-byte header field.
     */
    public static void copyBytes(byte[] src, byte[] dst, int dstOff, int len) {
        // Math.min bounds the copy both ways: a longer src is cut to len bytes, and a shorter one
        // leaves the tail of the field untouched.
        System.arraycopy(src, 0, dst, dstOff, Math.min(len, src.length));
    }

    /** Same as {@link #copyBytes(byte[], byte[], int, int)}. */
    public static void copyInto(byte[] src, byte[] dst, int dstOff, int len) {
        copyBytes(src, dst, dstOff, len);
    }

    /** Same as {@link #copyBytes(byte[], byte[], int, int)}: writes a field value into a record. */
    public static void copyTo(byte[] src, byte[] dst, int dstOff, int len) {
        copyBytes(src, dst, dstOff, len);
    }

    // ---- new arrays --------------------------------------------------------------------------

    /** Returns a copy of the array, or null for null. */
    public static byte[] copy(byte[] a) {
        return a == null ? null : a.clone();
    }

    /** Returns a copy of the array, or null for null. */
    public static byte[] copyBytes(byte[] a) {
        return copy(a);
    }

    /** Returns a copy of the array, or null for null. */
    public static byte[] copyOf(byte[] a) {
        return copy(a);
    }

    /** Returns a copy of the array, or null for null. */
    public static byte[] duplicate(byte[] a) {
        return copy(a);
    }

    /** Returns a copy of the array with the same component type, or null for null. */
    public static Object[] copyOf(Object[] a) {
        // The clone keeps the runtime component type and is shallow: the new array refers to the
        // same elements.
        return a == null ? null : a.clone();
    }

    /** Returns a copy of the array with the same component type, or null for null. */
    public static Object[] copyArray(Object[] a) {
        return copyOf(a);
    }

    /** Returns a copy of the array with the same component type, or null for null. */
    public static Object[] cloneArray(Object[] a) {
        return copyOf(a);
    }

    /** Returns a copy of the array, or null for null. */
    public static int[] copyArray(int[] a) {
        return a == null ? null : a.clone();
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] copyBytes(byte[] a, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] copyRange(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len bytes at off as a new array (offset and length, not from and to). */
    public static byte[] copyOfRange(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] subArray(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] subBytes(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] slice(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len bytes at off as a new array. */
    public static byte[] sliceBytes(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /**
     * Returns the len bytes at off as a new array. It reads values of the binary type 1114 (the
     * 'S' and 'H' entries of a memory file): that type maps to LONGVARBINARY, so the value is the
     * raw bytes.
     */
    public static byte[] bytesToTimestamp(byte[] a, int off, int len) {
        return copyBytes(a, off, len);
    }

    /** Returns the len chars at off as a new array. */
    public static char[] copyRange(char[] a, int off, int len) {
        char[] r = new char[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    /** Returns the len ints at off as a new array. */
    public static int[] copyRange(int[] a, int off, int len) {
        int[] r = new int[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    /** Returns the len flags at off as a new array. */
    public static boolean[] copyRange(boolean[] a, int off, int len) {
        boolean[] r = new boolean[len];
        System.arraycopy(a, off, r, 0, len);
        return r;
    }

    /**
     * Returns a new array of newLen bytes that starts with the len bytes at off; the rest is zero.
     */
    public static byte[] subArray(byte[] a, int off, int len, int newLen) {
        byte[] r = new byte[newLen];
        // Only min(len, newLen) bytes are read from a: with len 10 and newLen 4 the result holds
        // the first 4 bytes.
        System.arraycopy(a, off, r, 0, Math.min(len, newLen));
        return r;
    }

    /** Same as {@link #subArray(byte[], int, int, int)}: a key padded with zeros to newLen bytes. */
    public static byte[] copyPadded(byte[] a, int off, int len, int newLen) {
        return subArray(a, off, len, newLen);
    }

    /** Same as {@link #subArray(byte[], int, int, int)}, used to enlarge a buffer. */
    public static byte[] grow(byte[] a, int off, int len, int newLen) {
        return subArray(a, off, len, newLen);
    }

    /**
     * Returns a new Object[] of newLen slots that starts with the len elements at off. The result
     * is a plain Object[], so callers may store values of any type in it.
     */
    public static Object[] copyRange(Object[] a, int off, int len, int newLen) {
        Object[] r = new Object[newLen];
        System.arraycopy(a, off, r, 0, Math.min(len, newLen));
        return r;
    }

    /** Same as {@link #copyRange(Object[], int, int, int)}, used to enlarge a list buffer. */
    public static Object[] resize(Object[] a, int off, int len, int newLen) {
        return copyRange(a, off, len, newLen);
    }

    /** Returns a new array of newLen flags that starts with the len flags at off. */
    public static boolean[] copyRange(boolean[] a, int off, int len, int newLen) {
        boolean[] r = new boolean[newLen];
        System.arraycopy(a, off, r, 0, Math.min(len, newLen));
        return r;
    }

    /** Returns a new array of newLen ints that starts with the len ints at off; the rest is 0. */
    public static int[] copyRange(int[] a, int off, int len, int newLen) {
        int[] r = new int[newLen];
        System.arraycopy(a, off, r, 0, Math.min(len, newLen));
        return r;
    }

    /** Same as {@link #copyRange(int[], int, int, int)}. */
    public static int[] copyIntRange(int[] a, int off, int len, int newLen) {
        return copyRange(a, off, len, newLen);
    }

    /** Same as {@link #copyRange(int[], int, int, int)}, used to enlarge a list buffer. */
    public static int[] copyResized(int[] a, int off, int len, int newLen) {
        return copyRange(a, off, len, newLen);
    }

    /**
     * Returns a new array of newLen slots with the component type of a (so a byte[][] stays a
     * byte[][]) that starts with the len elements at off.
     */
    public static Object[] copyOf(Object[] a, int off, int len, int newLen) {
        return (Object[]) copyOf((Object) a, off, len, newLen);
    }

    /**
     * Array of any type: returns a new array of newLen slots with the component type of a that
     * starts with the len elements at off.
     */
    public static Object copyOf(Object a, int off, int len, int newLen) {
        // a must be a non-null array; for any other object getComponentType is null and
        // newInstance throws. Primitive arrays work too, since arraycopy copies them directly.
        Object r = Array.newInstance(a.getClass().getComponentType(), newLen);
        System.arraycopy(a, off, r, 0, Math.min(len, newLen));
        return r;
    }

    /** Returns the first len elements as a new array with the component type of a. */
    public static Object[] truncate(Object[] a, int len) {
        // A len above a.length pads the copy with nulls.
        return Arrays.copyOf(a, len);
    }

    /** Returns the first count rows as a new Object[]. */
    public static Object[] toArray(byte[][] rows, int count) {
        Object[] r = new Object[count];
        // count may not exceed rows.length; the rows themselves are shared, not copied.
        System.arraycopy(rows, 0, r, 0, count);
        return r;
    }

    /** Returns the values of the list as a new array. */
    public static int[] toIntArray(IntList list) {
        return list.toArray();
    }

    /**
     * Returns the array without its trailing null slots (the spare capacity of a list buffer), or
     * the array itself when it has none.
     */
    public static byte[][] trim(byte[][] rows) {
        int n = rows.length;
        // Only nulls at the end are dropped: {r0, null, r2, null, null} becomes {r0, null, r2}.
        while (n > 0 && rows[n - 1] == null) {
            n--;
        }
        if (n == rows.length) {
            // The input itself is returned here, so a caller writing to the result writes to rows.
            return rows;
        }
        byte[][] r = new byte[n][];
        System.arraycopy(rows, 0, r, 0, n);
        return r;
    }

    /** Returns a new array with o added at the end; it keeps the component type of a. */
    public static Object[] append(Object[] a, Object o) {
        // The result keeps the component type of a, so an o of another type fails with
        // ArrayStoreException, e.g. an Integer appended to a String[].
        Object[] r = (Object[]) copyOf((Object) a, 0, a.length, a.length + 1);
        r[a.length] = o;
        return r;
    }

    /** Returns a new array with v added at the end. */
    public static int[] appendToArray(int[] a, int v) {
        int[] r = new int[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = v;
        return r;
    }

    /** Returns a new array with v added at the end. */
    public static int[] appendValue(int[] a, int v) {
        return appendToArray(a, v);
    }

    /** Returns a new array with b added at the end, e.g. a zero terminator. */
    public static byte[] appendByte(byte[] a, byte b) {
        byte[] r = new byte[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = b;
        return r;
    }

    /** Same as {@link #appendByte(byte[], byte)}: a key with its terminator for a LIKE match. */
    public static byte[] toKey(byte[] a, byte b) {
        return appendByte(a, b);
    }

    /** Returns a new array without the element at index; it may be empty. */
    public static int[] removeAt(int[] a, int index) {
        // index must lie in 0..a.length - 1; an empty a fails on the negative size.
        int[] r = new int[a.length - 1];
        System.arraycopy(a, 0, r, 0, index);
        System.arraycopy(a, index + 1, r, index, a.length - index - 1);
        return r;
    }

    // ---- terminated and padded byte strings --------------------------------------------------

    /**
     * Returns the bytes from off up to the first stop byte, or the len bytes at off when none of
     * them is the stop byte. Reads zero-terminated names in headers.
     */
    public static byte[] copyUntil(byte[] a, int off, int len, byte stop) {
        int n = 0;
        // n < len is tested first, so no byte at or past off + len is read.
        while (n < len && a[off + n] != stop) {
            n++;
        }
        return copyBytes(a, off, n);
    }

    /** Same as {@link #copyUntil(byte[], int, int, byte)}. */
    public static byte[] copyRange(byte[] a, int off, int len, byte stop) {
        return copyUntil(a, off, len, stop);
    }

    /** Same as {@link #copyUntil(byte[], int, int, byte)}. */
    public static byte[] extractUntil(byte[] a, int off, int len, byte stop) {
        return copyUntil(a, off, len, stop);
    }

    /** Same as {@link #copyUntil(byte[], int, int, byte)}. */
    public static byte[] truncateAt(byte[] a, int off, int len, byte stop) {
        return copyUntil(a, off, len, stop);
    }

    /**
     * Returns the len bytes at off without their trailing pad bytes; the result is empty when all
     * of them are pad bytes.
     */
    public static byte[] copyTrimmed(byte[] a, int off, int len, byte pad) {
        // Bytes {65, 66, 32, 32} with pad 32 give {65, 66}; when every byte is a pad byte the
        // result is an empty array, never null.
        while (len > 0 && a[off + len - 1] == pad) {
            len--;
        }
        return copyBytes(a, off, len);
    }

    /** Same as {@link #copyTrimmed(byte[], int, int, byte)}. */
    public static byte[] copyRangePadded(byte[] a, int off, int len, byte pad) {
        return copyTrimmed(a, off, len, pad);
    }

    /** Returns a copy of the array without its trailing pad bytes. */
    public static byte[] trimRight(byte[] a, byte pad) {
        return copyTrimmed(a, 0, a.length, pad);
    }

    /** Same as {@link #trimRight(byte[], byte)}. */
    public static byte[] trimTrailing(byte[] a, byte pad) {
        return copyTrimmed(a, 0, a.length, pad);
    }

    // ---- clearing and filling ----------------------------------------------------------------

    /** Sets len bytes at off to zero. */
    public static void clear(byte[] a, int off, int len) {
        Arrays.fill(a, off, off + len, (byte) 0);
    }

    /** Sets len bytes at off to zero. */
    public static void clearBytes(byte[] a, int off, int len) {
        clear(a, off, len);
    }

    /** Sets len bytes at off to zero. */
    public static void clearRange(byte[] a, int off, int len) {
        clear(a, off, len);
    }

    /** Sets len bytes at off to zero. */
    public static void zero(byte[] a, int off, int len) {
        clear(a, off, len);
    }

    /** Sets len bytes at off to zero. */
    public static void zeroBytes(byte[] a, int off, int len) {
        clear(a, off, len);
    }

    /** Sets len bytes at off to zero. */
    public static void fill(byte[] a, int off, int len) {
        clear(a, off, len);
    }

    /** Sets the whole array to zero. */
    public static void zero(byte[] a) {
        Arrays.fill(a, (byte) 0);
    }

    /** Sets the whole array to zero. */
    public static void zeroAll(byte[] a) {
        zero(a);
    }

    /** Sets the whole array to zero. */
    public static void clearAll(byte[] a) {
        zero(a);
    }

    /** Sets the whole array to zero, so a header buffer can be reused. */
    public static void clearBuffer(byte[] a) {
        zero(a);
    }

    /** Sets every byte to b. */
    public static void fill(byte[] a, byte b) {
        Arrays.fill(a, b);
    }

    /** Sets len bytes at off to b. */
    public static void fill(byte[] a, int off, int len, byte b) {
        Arrays.fill(a, off, off + len, b);
    }

    /** Sets len bytes at off to b. */
    public static void fillBytes(byte[] a, int off, int len, byte b) {
        fill(a, off, len, b);
    }

    /** Sets len bytes at off to b. */
    public static void fillRange(byte[] a, int off, int len, byte b) {
        fill(a, off, len, b);
    }

    /** Stores value as 4 bytes at off, least significant first, the order of the node headers. */
    public static void putInt(byte[] a, int off, int value) {
        // Example: 0x12345678 is stored as the bytes 78 56 34 12.
        a[off] = (byte) value;
        a[off + 1] = (byte) (value >>> 8);
        a[off + 2] = (byte) (value >>> 16);
        a[off + 3] = (byte) (value >>> 24);
    }

    /** Reverses the order of len bytes at off in place, e.g. to swap the byte order of an int. */
    public static void reverse(byte[] a, int off, int len) {
        // With len 0 or 1 the loop does nothing.
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** Same as {@link #reverse(byte[], int, int)}. */
    public static void reverseBytes(byte[] a, int off, int len) {
        reverse(a, off, len);
    }

    /** Returns the bytes as two lower-case hex digits each, e.g. "00ff10". */
    public static String toHex(byte[] a) {
        StringBuffer sb = new StringBuffer(a.length * 2);
        for (int i = 0; i < a.length; i++) {
            // The byte is sign-extended by >> 4, so & 15 is needed to keep only the high nibble:
            // (byte) 0xF0 gives 'f' then '0'.
            sb.append(Character.forDigit((a[i] >> 4) & 15, 16));
            sb.append(Character.forDigit(a[i] & 15, 16));
        }
        return sb.toString();
    }

    // ---- byte comparison ---------------------------------------------------------------------

    /**
     * Compares aLen bytes of a at aOff with bLen bytes of b at bOff as unsigned bytes. Returns the
     * difference of the first unequal bytes; with all common bytes equal, 0 for equal lengths,
     * Integer.MAX_VALUE when a is longer and Integer.MIN_VALUE when a is shorter.
     */
    public static int compareRegions(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        // Example: {1, 2, 3} against {1, 2} gives Integer.MAX_VALUE, {1, 2} against {1, 3} gives
        // -1, and {0x80} against {0x7F} gives 1.
        int n = aLen < bLen ? aLen : bLen;
        for (int i = 0; i < n; i++) {
            int x = a[aOff + i] & 0xFF;
            int y = b[bOff + i] & 0xFF;
            if (x != y) {
                // Both bytes are in 0..255, so the difference lies in -255..255 and can never be
                // taken for one of the prefix results below.
                return x - y;
            }
        }
        if (aLen == bLen) {
            return 0;
        }
        // Callers must not negate this result: -Integer.MIN_VALUE is Integer.MIN_VALUE again. To
        // reverse an order, swap the arguments or negate the signum instead.
        return aLen > bLen ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    /** Compares whole arrays as by {@link #compareRegions}. */
    public static int compareArrays(byte[] a, byte[] b) {
        return compareRegions(a, 0, a.length, b, 0, b.length);
    }

    /** Compares whole arrays as by {@link #compareRegions}. */
    public static int compareBytes(byte[] a, byte[] b) {
        return compareRegions(a, 0, a.length, b, 0, b.length);
    }

    /**
     * Compares the len bytes of a at off with the key as by {@link #compareRegions}: Integer.MAX_VALUE
     * means the key is a proper prefix of the range.
     */
    public static int compareRange(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Same as {@link #compareRange(byte[], int, int, byte[])}. */
    public static int compare(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Same as {@link #compareRange(byte[], int, int, byte[])}. */
    public static int compareBytes(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Same as {@link #compareRange(byte[], int, int, byte[])}. */
    public static int compareKey(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Same as {@link #compareRange(byte[], int, int, byte[])}. */
    public static int compareKeys(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Same as {@link #compareRange(byte[], int, int, byte[])}. */
    public static int comparePrefix(byte[] a, int off, int len, byte[] key) {
        return compareRegions(a, off, len, key, 0, key.length);
    }

    /** Compares the key.length bytes of a at off with the key, as unsigned bytes. */
    public static int compareAt(byte[] a, int off, byte[] key) {
        // Both lengths are key.length, so the result is 0 or a byte difference, never a prefix
        // result; a must hold key.length bytes at off.
        return compareRegions(a, off, key.length, key, 0, key.length);
    }

    /** Same as {@link #compareAt(byte[], int, byte[])}. */
    public static int compare(byte[] a, int off, byte[] key) {
        return compareRegions(a, off, key.length, key, 0, key.length);
    }

    /** Same as {@link #compareAt(byte[], int, byte[])}. */
    public static int compareBytes(byte[] a, int off, byte[] key) {
        return compareRegions(a, off, key.length, key, 0, key.length);
    }

    /** True when both are null or both hold the same bytes. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Same as {@link #bytesEqual(byte[], byte[])}. */
    public static boolean equalBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Same as {@link #bytesEqual(byte[], byte[])}. */
    public static boolean sameBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Same as {@link #bytesEqual(byte[], byte[])}. */
    public static boolean arrayEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Same as {@link #bytesEqual(byte[], byte[])}. */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Compares element by element, then by length; 0 means equal contents. */
    public static int compareChars(char[] a, char[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                // Chars are 0..65535, so their difference fits in an int and keeps the sign.
                return a[i] - b[i];
            }
        }
        // A proper prefix sorts first with a small negative result, unlike the Integer.MIN_VALUE
        // of the byte compares.
        return a.length - b.length;
    }

    /** Compares element by element, then by length; 0 means equal contents. */
    public static int compareInts(int[] a, int[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                // Subtracting two ints could overflow, e.g. Integer.MIN_VALUE - 1, so the sign is
                // given directly.
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return a.length - b.length;
    }

    /** Compares element by element, then by length; 0 means equal contents. */
    public static int compareShorts(short[] a, short[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return a.length - b.length;
    }

    // ---- value comparison --------------------------------------------------------------------

    /**
     * Compares two values. null sorts first. Numbers compare by value whatever their class, byte
     * arrays as by {@link #compareArrays}, Object[] rows element by element, and a String against
     * any other value as text. Strings follow the byte convention: Integer.MAX_VALUE when b is a
     * proper prefix of a and Integer.MIN_VALUE when a is one of b, which an index scan takes as a
     * LIKE prefix match. Other values must be Comparable with each other. The collation name is
     * passed down to nested rows; values compare by their natural order.
     *
     * @throws SQLException when the two values cannot be compared
     */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b, String collation) throws SQLException {
        // This also covers both values being null.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // a memo read from its file (a Clob or Blob) compares as its text or bytes
        a = ValueConverter.lobContent(a);
        b = ValueConverter.lobContent(b);
        // Numbers are checked before strings, so two numbers never compare as text: Integer 2 and
        // Long 2 give 0, and so do BigDecimal 1.0 and Integer 1.
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return compareArrays((byte[]) a, (byte[]) b);
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a;
            Object[] y = (Object[]) b;
            int n = Math.min(x.length, y.length);
            for (int i = 0; i < n; i++) {
                int c = compare(x[i], y[i], collation);
                if (c != 0) {
                    return c;
                }
            }
            // With all common elements equal, the shorter row sorts first.
            return x.length - y.length;
        }
        // Only one side needs to be a String: "10" against the Integer 9 compares "10" with "9"
        // and gives a negative result.
        if (a instanceof String || b instanceof String) {
            return compareStrings(a.toString(), b.toString());
        }
        // Two Timestamps are compared before the Date branch, so values that differ only below a
        // millisecond still order by their nanoseconds; getTime alone would find them equal.
        if (a instanceof Timestamp && b instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof Date && b instanceof Date) {
            long x = ((Date) a).getTime();
            long y = ((Date) b).getTime();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        // This applies only when a is Comparable and b is an instance of a's runtime class; any
        // other pair ends in the SQLException below.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        throw new SQLException("Can't compare " + a.getClass().getName() + " with "
                + b.getClass().getName() + ".");
    }

    private static int compareStrings(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            if (x != y) {
                return x - y;
            }
        }
        if (a.length() == b.length()) {
            return 0;
        }
        // These are the same prefix results as compareRegions, so a LIKE prefix match reads the
        // same for strings and bytes.
        return a.length() > b.length() ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    private static int compareNumbers(Number a, Number b) {
        // When both are integral they compare exactly as longs.
        if (isIntegral(a) && isIntegral(b)) {
            long x = a.longValue();
            long y = b.longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        // A float or double on either side turns both into doubles, so a long above 2^53 can
        // compare equal to a nearby double; Double.compare puts NaN above everything and -0.0
        // below 0.0.
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (isIntegral(n)) {
            return BigDecimal.valueOf(n.longValue());
        }
        // Other Number classes go through their text, which must parse as a decimal.
        return new BigDecimal(n.toString());
    }

    /**
     * Compares two rows (Object[]) on the fields listed in order; a field whose desc flag is set
     * compares in reverse.
     */
    public static int compareRows(Object row1, Object row2, int[] order, boolean[] desc,
            String collation) throws SQLException {
        Object[] a = (Object[]) row1;
        Object[] b = (Object[]) row2;
        // desc needs an entry for every entry of order, and the entries of order are field indexes
        // into the rows.
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            // The arguments are swapped rather than the result negated, so the Integer.MIN_VALUE
            // prefix result never has to be negated.
            int c = desc[k] ? compare(b[i], a[i], collation) : compare(a[i], b[i], collation);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // ---- linear search -----------------------------------------------------------------------

    /** Returns the index of the first element equal to o, or -1. */
    public static int indexOf(Object[] a, Object o) {
        for (int i = 0; i < a.length; i++) {
            // o's own equals decides a match; a null o matches only null slots.
            if (o == null ? a[i] == null : o.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first name equal to s ignoring case (names, file suffixes, table
     * types), or -1.
     */
    public static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            // A null s matches only null entries.
            if (s == null ? a[i] == null : s.equalsIgnoreCase(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first of the len rows at off that equals o, or -1. */
    public static int indexOf(byte[][] a, int off, int len, Object o) {
        for (int i = off; i < off + len; i++) {
            // For a byte[] o, equals is identity, so only the same array object matches; the
            // overload below compares contents.
            if (o == null ? a[i] == null : o.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first of the len rows at off with the same bytes as b, or -1. */
    public static int indexOf(byte[][] a, int off, int len, byte[] b) {
        for (int i = off; i < off + len; i++) {
            if (Arrays.equals(a[i], b)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index in a of the first of the len chars at off that equals c, or -1. */
    public static int indexOf(char[] a, int off, int len, int c) {
        for (int i = off; i < off + len; i++) {
            if (a[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first v in a from index from up to (not including) to, or -1. */
    public static int indexOf(int[] a, int from, int to, int v) {
        for (int i = from; i < to; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first of the len ints at off that equals v, or -1. */
    public static int indexOfInRange(int[] a, int off, int len, int v) {
        return indexOf(a, off, off + len, v);
    }

    /** True when one of the len ints at off equals v. */
    public static boolean containsInRange(int[] a, int off, int len, int v) {
        return indexOf(a, off, off + len, v) >= 0;
    }

    /** Returns the index of the first byte equal to b, or -1. */
    public static int indexOfByte(byte[] a, byte b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == b) {
                return i;
            }
        }
        return -1;
    }

    // ---- binary search -----------------------------------------------------------------------

    /** Searches the sorted ints from index from up to (not including) to. */
    public static int binarySearch(int[] a, int from, int to, int key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            // The unsigned shift gives the right midpoint even when lo + hi passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            // lo moves past entries below the key and hi moves down onto equal ones, so the search
            // ends at the first equal entry.
            if (a[mid] < key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Example: in {2, 4, 4, 7}, key 4 gives 1 and key 5 gives -4; an empty range gives -from -
        // 1.
        return lo < to && a[lo] == key ? lo : -lo - 1;
    }

    /** Searches the whole sorted array. */
    public static int binarySearch(int[] a, int key) {
        return binarySearch(a, 0, a.length, key);
    }

    /** Searches the sorted longs from index from up to (not including) to. */
    public static int binarySearch(long[] a, int from, int to, long key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo < to && a[lo] == key ? lo : -lo - 1;
    }

    /**
     * Searches rows sorted as by {@link #compareArrays} from index from up to (not including) to.
     */
    public static int binarySearch(byte[][] a, int from, int to, byte[] key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compareArrays(a[mid], key) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // The rows in the range must not be null.
        return lo < to && compareArrays(a[lo], key) == 0 ? lo : -lo - 1;
    }

    /**
     * Searches the len values at off, sorted as by {@link #compare(Object, Object, String)}. The
     * result is an index into the whole array.
     */
    public static int binarySearch(Object[] a, int off, int len, Object key, String collation)
            throws SQLException {
        int lo = off;
        int hi = off + len;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(a[mid], key, collation) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // lo starts at off, so the insertion point is also an index into the whole array.
        return lo < off + len && compare(a[lo], key, collation) == 0 ? lo : -lo - 1;
    }

    /** Same as {@link #binarySearch(Object[], int, int, Object, String)} over a list. */
    public static int binarySearch(AbstractObjectList list, int off, int len, Object key,
            String collation) throws SQLException {
        int lo = off;
        int hi = off + len;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(list.get2(mid), key, collation) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo < off + len && compare(list.get2(lo), key, collation) == 0 ? lo : -lo - 1;
    }

    /*
     * Index pages: entries of stride bytes from entry from up to (not including) entry to, each
     * starting with its key and sorted ascending. The key.length leading bytes of an entry are
     * compared with the key, so a shorter key matches every entry it is a prefix of.
     */

    private static int lowerEntry(byte[] page, int from, int to, int stride, byte[] key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Entry n starts at byte n * stride of the page: with stride 12, entry 3 starts at
            // byte 36.
            if (compareAt(page, mid * stride, key) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static int upperEntry(byte[] page, int from, int to, int stride, byte[] key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // <= 0 also moves past equal entries, so this ends after the last entry the key
            // prefixes.
            if (compareAt(page, mid * stride, key) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Returns the first entry equal to the key, or -(first greater entry) - 1. */
    public static int binarySearchLower(byte[] page, int from, int to, int stride, byte[] key) {
        int i = lowerEntry(page, from, to, stride, key);
        return i < to && compareAt(page, i * stride, key) == 0 ? i : -i - 1;
    }

    /** Returns the last entry equal to the key, or -(first greater entry) - 1. */
    public static int binarySearchUpper(byte[] page, int from, int to, int stride, byte[] key) {
        int i = upperEntry(page, from, to, stride, key);
        // The last equal entry is the one before the upper bound; when that entry differs, -i - 1
        // still names the first greater entry.
        return i > from && compareAt(page, (i - 1) * stride, key) == 0 ? i - 1 : -i - 1;
    }

    /** Same as {@link #binarySearchLower}. */
    public static int binarySearch(byte[] page, int from, int to, int stride, byte[] key) {
        // Example: with the 2-byte key {1, 2} and entries starting {1, 2, 5}, {1, 2, 9} and {1, 3,
        // 0}, the Lower members give entry 0 and the Upper members give entry 1.
        return binarySearchLower(page, from, to, stride, key);
    }

    /** Same as {@link #binarySearchLower}. */
    public static int lowerBound(byte[] page, int from, int to, int stride, byte[] key) {
        return binarySearchLower(page, from, to, stride, key);
    }

    /** Same as {@link #binarySearchUpper}. */
    public static int upperBound(byte[] page, int from, int to, int stride, byte[] key) {
        return binarySearchUpper(page, from, to, stride, key);
    }

    /** Same as {@link #binarySearchLower}: a probe for a unique key, which is found at most once. */
    public static int searchUnique(byte[] page, int from, int to, int stride, byte[] key) {
        return binarySearchLower(page, from, to, stride, key);
    }

    /**
     * Same as {@link #binarySearchLower}: -1 - result is the nearest entry whose key is not below
     * the probe.
     */
    public static int searchNearest(byte[] page, int from, int to, int stride, byte[] key) {
        return binarySearchLower(page, from, to, stride, key);
    }

    /**
     * Same as {@link #binarySearchLower}, with a probe that holds the key followed by the record
     * number, so equal keys are told apart by record.
     */
    public static int searchRecords(byte[] page, int from, int to, int stride, byte[] key) {
        return binarySearchLower(page, from, to, stride, key);
    }

    /*
     * Mapped pages: entry n of count starts at buf offset slots.map(n) + delta. Entries are in
     * ascending or, for the Descending members, descending key order. The key.length leading
     * bytes of an entry are compared with the key.
     */

    private static int compareSlot(byte[] buf, int delta, IntMapper slots, int n, byte[] key,
            boolean descending) {
        // slots.map(n) is the entry's start in buf before delta is added.
        int c = compareAt(buf, slots.map(n) + delta, key);
        // Reversing through signum keeps the descending result at -1, 0 or 1 and never negates
        // Integer.MIN_VALUE.
        return descending ? -Integer.signum(c) : c;
    }

    // first slot not before the key
    private static int firstSlot(byte[] buf, int delta, int count, IntMapper slots, byte[] key,
            boolean descending) {
        int lo = 0;
        int hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compareSlot(buf, delta, slots, mid, key, descending) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    // first slot after the key
    private static int afterSlot(byte[] buf, int delta, int count, IntMapper slots, byte[] key,
            boolean descending) {
        int lo = 0;
        int hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compareSlot(buf, delta, slots, mid, key, descending) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static int searchFirst(byte[] buf, int delta, int count, IntMapper slots, byte[] key,
            boolean descending) {
        int i = firstSlot(buf, delta, count, slots, key, descending);
        return i < count && compareSlot(buf, delta, slots, i, key, descending) == 0 ? i : -i - 1;
    }

    private static int searchLast(byte[] buf, int delta, int count, IntMapper slots, byte[] key,
            boolean descending) {
        int i = afterSlot(buf, delta, count, slots, key, descending);
        // The check i > 0 covers an empty page and a key that sorts before every entry.
        return i > 0 && compareSlot(buf, delta, slots, i - 1, key, descending) == 0 ? i - 1 : -i - 1;
    }

    /** Ascending slots: the first entry equal to the key, or -(first greater entry) - 1. */
    public static int searchAscendingFirst(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchFirst(buf, delta, count, slots, key, false);
    }

    /** Ascending slots: the last entry equal to the key, or -(first greater entry) - 1. */
    public static int searchAscendingLast(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchLast(buf, delta, count, slots, key, false);
    }

    /** Ascending slots: an entry equal to the key (the first), or -(first greater entry) - 1. */
    public static int searchAscendingUnique(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchFirst(buf, delta, count, slots, key, false);
    }

    /** Descending slots: the first entry equal to the key, or -(first smaller entry) - 1. */
    public static int searchDescendingFirst(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchFirst(buf, delta, count, slots, key, true);
    }

    /** Descending slots: the last entry equal to the key, or -(first smaller entry) - 1. */
    public static int searchDescendingLast(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchLast(buf, delta, count, slots, key, true);
    }

    /** Descending slots: an entry equal to the key (the first), or -(first smaller entry) - 1. */
    public static int searchDescendingUnique(byte[] buf, int delta, int count, IntMapper slots,
            byte[] key) {
        return searchFirst(buf, delta, count, slots, key, true);
    }

    // ---- sorting -----------------------------------------------------------------------------

    /** Sorts the whole array ascending. */
    public static void sort(int[] a) {
        Arrays.sort(a);
    }

    /** Sorts the len ints at off ascending. */
    public static void sortRange(int[] a, int off, int len) {
        Arrays.sort(a, off, off + len);
    }

    /** Same as {@link #sortRange(int[], int, int)}. */
    public static void sortAllRange(int[] a, int off, int len) {
        Arrays.sort(a, off, off + len);
    }

    private static final Comparator<byte[]> BYTE_ORDER = new Comparator<byte[]>() {
        public int compare(byte[] a, byte[] b) {
            return Integer.signum(compareArrays(a, b));
        }
    };

    /** Sorts the len rows at off as by {@link #compareArrays}. */
    public static void sort(byte[][] a, int off, int len) {
        Arrays.sort(a, off, off + len, BYTE_ORDER);
    }

    /**
     * Sorts encoded index keys as by {@link #compareArrays}, the order index pages keep. The keys
     * are already encoded for the column, so the name the callers pass is not needed.
     */
    public static void sortKeys(byte[][] keys, String name) {
        Arrays.sort(keys, BYTE_ORDER);
    }

    /**
     * Sorts the len rows at off and moves the entries of index along with them. A null comparator
     * means the order of {@link #compareArrays}. The sort is stable.
     */
    public static void sort(byte[][] a, int[] index, int off, int len, Comparator<byte[]> comparator) {
        final Comparator<byte[]> order = comparator == null ? BYTE_ORDER : comparator;
        final byte[][] rows = a;
        // The positions are absolute, off to off + len - 1, so rows and index are read where the
        // entries stand; Arrays.sort keeps equal Integer objects in order, which makes the sort
        // stable.
        Integer[] perm = positions(off, len);
        Arrays.sort(perm, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return order.compare(rows[x.intValue()], rows[y.intValue()]);
            }
        });
        // The sorted entries go to new arrays first, because writing in place would overwrite
        // entries still to be read.
        byte[][] sortedRows = new byte[len][];
        int[] sortedIndex = new int[len];
        for (int i = 0; i < len; i++) {
            int p = perm[i].intValue();
            sortedRows[i] = a[p];
            // index must have entries at the same positions as a.
            sortedIndex[i] = index[p];
        }
        System.arraycopy(sortedRows, 0, a, off, len);
        System.arraycopy(sortedIndex, 0, index, off, len);
    }

    /**
     * Sorts the len longs at off ascending and moves the entries of index along with them. The
     * sort is stable.
     */
    public static void sort(long[] a, int[] index, int off, int len) {
        Integer[] perm = positions(off, len);
        final long[] values = a;
        Arrays.sort(perm, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                long u = values[x.intValue()];
                long v = values[y.intValue()];
                return u < v ? -1 : (u == v ? 0 : 1);
            }
        });
        long[] sortedValues = new long[len];
        int[] sortedIndex = new int[len];
        for (int i = 0; i < len; i++) {
            int p = perm[i].intValue();
            sortedValues[i] = a[p];
            sortedIndex[i] = index[p];
        }
        System.arraycopy(sortedValues, 0, a, off, len);
        System.arraycopy(sortedIndex, 0, index, off, len);
    }

    // the positions off .. off + len - 1, to be sorted in place of a parallel pair of arrays
    private static Integer[] positions(int off, int len) {
        Integer[] perm = new Integer[len];
        for (int i = 0; i < len; i++) {
            perm[i] = Integer.valueOf(off + i);
        }
        return perm;
    }

    /** Sorts the len ints of a at off ascending and moves the entries of b along with them. */
    public static void sortParallel(int[] a, int[] b, int off, int len) {
        long[] keys = new long[len];
        for (int i = 0; i < len; i++) {
            // value in the high half, position in the low half: a stable order of the values
            keys[i] = ((long) a[off + i] << 32) | i;
        }
        Arrays.sort(keys);
        int[] sortedB = new int[len];
        for (int i = 0; i < len; i++) {
            // The int cast takes the low half, the position, and >> 32 is arithmetic, so it
            // restores the sign. Example: a {5, -1, 5} sorts to {-1, 5, 5} with positions 1, 0, 2
            // carrying b along.
            int p = (int) keys[i];
            a[off + i] = (int) (keys[i] >> 32);
            sortedB[i] = b[off + p];
        }
        System.arraycopy(sortedB, 0, b, off, len);
    }

    /**
     * Sorts the len int rows at off on the columns listed, each column descending where its desc
     * flag is set. The sort is stable.
     */
    public static void filterRows(int[][] rows, int off, int len, final int[] columns,
            final boolean[] desc) {
        // Arrays.sort on objects is stable, so rows equal on every listed column keep their order.
        Arrays.sort(rows, off, off + len, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                for (int k = 0; k < columns.length; k++) {
                    int u = a[columns[k]];
                    int v = b[columns[k]];
                    if (u != v) {
                        // desc flips the outcome: u 1 and v 2 give -1 ascending and 1 descending.
                        return (u < v) != desc[k] ? -1 : 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Sorts the len rows (Object[]) at off as by {@link #compareRows}. The sort is a stable merge
     * sort, and an SQLException from a comparison ends it.
     */
    public static void sort(Object[] a, int off, int len, int[] order, boolean[] desc,
            String collation) throws SQLException {
        // There is nothing to order, and no scratch array is made.
        if (len < 2) {
            return;
        }
        // One scratch array of len serves every merge; each merge copies its part back before
        // returning, so nested merges never clash.
        Object[] tmp = new Object[len];
        mergeSort(a, off, off + len, tmp, order, desc, collation);
    }

    private static void mergeSort(Object[] a, int from, int to, Object[] tmp, int[] order,
            boolean[] desc, String collation) throws SQLException {
        // Ranges of fewer than 8 rows use insertion sort; the strict > 0 leaves equal rows in
        // order.
        if (to - from < 8) {
            for (int i = from + 1; i < to; i++) {
                Object v = a[i];
                int j = i - 1;
                while (j >= from && compareRows(a[j], v, order, desc, collation) > 0) {
                    a[j + 1] = a[j];
                    j--;
                }
                a[j + 1] = v;
            }
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(a, from, mid, tmp, order, desc, collation);
        mergeSort(a, mid, to, tmp, order, desc, collation);
        // If the halves are already in order, no merge is needed.
        if (compareRows(a[mid - 1], a[mid], order, desc, collation) <= 0) {
            return;
        }
        int n = to - from;
        int i = from;
        int j = mid;
        for (int k = 0; k < n; k++) {
            // Ties take the left row first, which keeps the merge stable.
            if (j >= to || (i < mid && compareRows(a[i], a[j], order, desc, collation) <= 0)) {
                tmp[k] = a[i++];
            } else {
                tmp[k] = a[j++];
            }
        }
        System.arraycopy(tmp, 0, a, from, n);
    }
}
