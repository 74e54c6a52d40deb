/*
 * Drives five chained hash maps through insert, overwrite, remove, lookup, key and value
 * enumeration and clear. Most tests first grow a map with N keys, remove a regular subset and then
 * check the presence and value of every key, and several then build a capacity-11 table in which
 * five keys share one chain to unlink entries at different positions. The int-valued maps report a
 * missing key as Integer.MIN_VALUE instead of null, and the maps built with true match string keys
 * without regard to case.
 */
package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Collision, resize and remove paths of the chained hash maps. Each map starts with one bucket so
 * that early keys share a chain and the table is rehashed several times.
 */
public class HashMapsTest {

    /**
     * The removal counts follow from N: every third key is 67 keys, every second 100 and every
     * fourth 50.
     */
    private static final int N = 200;

    /** Keys that collide in small tables, negative ones included (the sign bit is masked). */
    private static int intKey(int i) {
        // i = 1 gives -23 and i = 2 gives 46, so multiples of 23 of both signs fill the table.
        return (i % 2 == 0) ? i * 23 : -i * 23;
    }

    @Test
    public void compactHashMapKeepsEveryIntKeyThroughResizeAndRemove() {
        CompactHashMap map = new CompactHashMap(1);
        for (int i = 0; i < N; i++) {
            // put returns null for a new key and the previous value when the key is already
            // present, as the next line shows with "v7".
            assertNull(map.put(intKey(i), "v" + i));
        }
        assertEquals("v7", map.put(intKey(7), "w7"));
        assertEquals(N, map.size());
        // remove every third key, wherever it sits in its chain
        for (int i = 0; i < N; i += 3) {
            assertEquals(i == 7 ? "w7" : "v" + i, map.remove(intKey(i)));
        }
        // A key that was already removed gives null a second time.
        assertNull(map.remove(intKey(0)));
        for (int i = 0; i < N; i++) {
            assertEquals(i % 3 != 0, map.containsKey(intKey(i)));
            assertEquals(i % 3 == 0 ? null : (i == 7 ? "w7" : "v" + i), map.get(intKey(i)));
        }
        // 200 keys minus the 67 multiples of 3 leaves 133.
        assertEquals(N - (N + 2) / 3, map.size());
        int[] keys = map.keys();
        Object[] values = map.values();
        // keys and values are parallel arrays: the value at each index belongs to the key at the
        // same index.
        assertEquals(map.size(), keys.length);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(map.get(keys[i]), values[i]);
        }
        map.clear();
        assertEquals(0, map.size());
        assertNull(map.get(intKey(1)));

        // one chain of five keys (all 1 mod 11, below the threshold of 8): unlink middle, head, tail
        CompactHashMap chain = new CompactHashMap(11);
        // Keys 1, 12, 23, 34 and 45 are all 1 mod 11.
        for (int k = 1; k <= 45; k += 11) {
            chain.put(k, Integer.valueOf(k));
        }
        assertEquals(Integer.valueOf(23), chain.remove(23));
        assertEquals(Integer.valueOf(45), chain.remove(45));
        assertEquals(Integer.valueOf(1), chain.remove(1));
        // The two keys left between the removed ones must still be reachable through the relinked
        // chain.
        assertEquals(Integer.valueOf(12), chain.get(12));
        assertEquals(Integer.valueOf(34), chain.get(34));
        assertEquals(2, chain.size());
    }

    @Test
    public void columnIndexMapUsesMinValueForMissingKeys() {
        // A capacity of 0 is accepted, and the first put must grow the table.
        ColumnIndexMap map = new ColumnIndexMap(0);
        assertEquals(Integer.MIN_VALUE, map.get(5));
        for (int i = 0; i < N; i++) {
            // A new key returns Integer.MIN_VALUE, and overwriting key 3 returns its old value 3.
            assertEquals(Integer.MIN_VALUE, map.put(intKey(i), i));
        }
        assertEquals(3, map.put(intKey(3), 33));
        assertEquals(N, map.size());
        for (int i = 0; i < N; i += 2) {
            // The even i from 0 to 198 are removed, 100 keys, leaving N / 2.
            assertEquals(i, map.remove(intKey(i)));
        }
        assertEquals(Integer.MIN_VALUE, map.remove(intKey(0)));
        for (int i = 0; i < N; i++) {
            int expected = (i % 2 == 0) ? Integer.MIN_VALUE : (i == 3 ? 33 : i);
            assertEquals(expected, map.get(intKey(i)));
        }
        int[] keys = map.keys();
        int[] values = map.values();
        assertEquals(N / 2, keys.length);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(map.get(keys[i]), values[i]);
        }
        map.clear();
        assertEquals(0, map.size());
        assertEquals(Integer.MIN_VALUE, map.get(intKey(1)));

        ColumnIndexMap chain = new ColumnIndexMap(11);
        for (int k = 1; k <= 45; k += 11) {
            // Values are the negated keys, so a result cannot be mistaken for the key itself.
            chain.put(k, -k);
        }
        assertEquals(-23, chain.remove(23));
        assertEquals(-45, chain.remove(45));
        assertEquals(-1, chain.remove(1));
        assertEquals(-12, chain.get(12));
        assertEquals(-34, chain.get(34));
        assertEquals(2, chain.size());
    }

    @Test
    public void longHashMapSeparatesKeysThatShareLowBits() {
        LongHashMap map = new LongHashMap(1);
        // i and i + 2^32 land in the same bucket, as only the low 31 bits pick it
        for (long i = 0; i < N; i++) {
            map.put(i, "low" + i);
            map.put(i + (1L << 32), "high" + i);
        }
        // The 400 keys stay distinct although pairs share a bucket, because equality compares the
        // full long.
        assertEquals(2 * N, map.getSize());
        for (long i = 0; i < N; i += 2) {
            assertEquals("high" + i, map.remove(i + (1L << 32)));
        }
        // Key 2^32 is the high key for i = 0, already removed above, so the second remove finds
        // nothing.
        assertNull(map.remove(1L << 32));
        for (long i = 0; i < N; i++) {
            assertEquals("low" + i, map.get(i));
            assertEquals(i % 2 == 0 ? null : "high" + i, map.get(i + (1L << 32)));
            assertEquals(i % 2 != 0, map.containsKey(i + (1L << 32)));
        }
        // 400 keys minus the 100 even high keys leaves 300.
        assertEquals(2 * N - N / 2, map.keys().length);

        LongHashMap chain = new LongHashMap(11);
        for (long k = 1; k <= 45; k += 11) {
            chain.put(k, Long.valueOf(k));
        }
        assertEquals(Long.valueOf(23), chain.remove(23));
        assertEquals(Long.valueOf(45), chain.remove(45));
        assertEquals(Long.valueOf(1), chain.remove(1));
        assertEquals(Long.valueOf(12), chain.get(12));
        assertEquals(Long.valueOf(34), chain.get(34));
        assertEquals(2, chain.getSize());
    }

    @Test
    public void caseFoldHashMapFoldsCaseAndKeepsCollidingKeysApart() {
        // true makes lookups fold case, so "Q_KEY" finds "q_key".
        CaseFoldHashMap map = new CaseFoldHashMap(1, true);
        // The hash never reads index 0, so these keys all collide but are not equal.
        for (char c = 'a'; c <= 'z'; c++) {
            assertNull(map.put(c + "_key", Character.valueOf(c)));
        }
        for (int i = 0; i < N; i++) {
            map.put("Name" + i, Integer.valueOf(i));
        }
        // 26 letter keys plus 200 name keys make 226.
        assertEquals(26 + N, map.getCount());
        assertEquals(Character.valueOf('q'), map.get("Q_KEY"));
        // "NAME5" replaces the value stored under "Name5", returning the old 5, and does not add a
        // key.
        assertEquals(Integer.valueOf(5), map.put("NAME5", "five"));
        assertEquals("five", map.get("name5"));
        assertEquals(Character.valueOf('m'), map.remove("M_key"));
        // After one removal the key is gone in every case spelling.
        assertNull(map.remove("m_key"));
        assertFalse(map.containsKey("m_KEY"));
        for (char c = 'a'; c <= 'z'; c++) {
            assertEquals(c != 'm', map.containsKey(c + "_KEY"));
        }
        // putIfAbsent returns the existing value and leaves it in place; the count is 226 minus
        // the removed m key, 225.
        assertEquals(Character.valueOf('n'), map.putIfAbsent("n_key", "x"));
        assertEquals(25 + N, map.getCount());

        // With false, keys differing only in case are kept apart.
        CaseFoldHashMap exact = new CaseFoldHashMap(1, false);
        exact.put("Key", "upper");
        exact.put("key", "lower");
        exact.put(new byte[] {1, 2}, "bytes");
        assertEquals("upper", exact.get("Key"));
        assertEquals("lower", exact.get("key"));
        // A new byte array with equal contents finds the entry, so byte[] keys compare by content.
        assertEquals("bytes", exact.get(new byte[] {1, 2}));
        assertEquals(3, exact.getCount());
    }

    @Test
    public void intHashMapMapsObjectKeysToInts() {
        IntHashMap map = new IntHashMap(1, true);
        for (int i = 0; i < N; i++) {
            // Every new key returns Integer.MIN_VALUE, and "COL4" then overwrites "Col4" through
            // case folding, returning 4.
            assertEquals(Integer.MIN_VALUE, map.put("Col" + i, i));
        }
        assertEquals(4, map.put("COL4", 44));
        assertEquals(44, map.get("col4"));
        assertEquals(Integer.MIN_VALUE, map.get("nothing"));
        for (int i = 0; i < N; i += 4) {
            // Removes i = 0, 4, ..., 196, 50 keys in all; key 4 returns 44 because it was
            // overwritten.
            assertEquals(i == 4 ? 44 : i, map.remove("col" + i));
        }
        assertEquals(Integer.MIN_VALUE, map.remove("col0"));
        // 200 minus 50 leaves 150.
        assertEquals(N - N / 4, map.getSize());
        for (int i = 0; i < N; i++) {
            assertEquals(i % 4 == 0 ? Integer.MIN_VALUE : i, map.get("COL" + i));
        }
        // Col7 is already present, so its 7 is returned and kept; Col8 was removed, so it is
        // inserted.
        assertEquals(7, map.putIfAbsent("Col7", 70));
        assertEquals(Integer.MIN_VALUE, map.putIfAbsent("Col8", 80));
        // getKey searches by value and returns the key as it was stored, "Col8" and not the
        // lower-case spelling.
        assertEquals("Col8", map.getKey(80));
        // colliding keys (index 0 is not hashed) in one chain; remove one from the middle
        IntHashMap chain = new IntHashMap(11, true);
        for (char c = 'a'; c <= 'e'; c++) {
            // A char value widens to int, so 'c' is stored as 99 and the remove below returns 99.
            chain.put(c + "_key", c);
        }
        assertEquals('c', chain.remove("C_KEY"));
        for (char c = 'a'; c <= 'e'; c++) {
            assertEquals(c == 'c' ? Integer.MIN_VALUE : c, chain.get(c + "_key"));
        }
        // keys and values are parallel, so filling the expected array by lookups in key order must
        // reproduce values exactly.
        Object[] keys = map.keys();
        int[] values = map.values();
        int[] expected = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            expected[i] = map.get(keys[i]);
        }
        assertArrayEquals(expected, values);
    }
}
