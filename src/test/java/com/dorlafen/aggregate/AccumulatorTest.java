/*
 * Checks two uses of slots REFERENCE_LENGTH bytes wide: an ExternalSorter fed descending VARCHAR
 * keys, one record each, and Accumulators that keep aggregate states or keys in such slots. States
 * must come back intact through readState and decodeState, a null state must read back as null,
 * and the key comparison must put a rolled-up key after a value.
 */
package com.dorlafen.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

/**
 * Values of varying size kept for fixed-size sort records: descending keys and aggregate states.
 */
public class AccumulatorTest {

    private static final int REF = Accumulator.REFERENCE_LENGTH;

    @Test
    public void descendingKeysOfAnyLengthSortThroughTheSorter() throws SQLException {
        ConnectionSettings settings = new ConnectionSettings(0, null, null, null);
        ExternalSorter sorter = new ExternalSorter(0, REF, REF, new boolean[] {true}, new int[] {0},
                new int[] {REF}, 0, new int[0], null, new QueryGuard("q"), settings, null);
        // A duplicate and a null are among the keys, so the expected order shows that both are
        // kept and where the null goes.
        String[] keys = {"ab", "b", null, "abc", "ab"};
        for (int i = 0; i < keys.length; i++) {
            byte[] record = new byte[REF];
            sorter.writeKey(true, Types.VARCHAR, true, keys[i], record, 0, REF, (byte) 0);
            sorter.appendRecord(record, 0);
        }
        sorter.finishSort(0);
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < sorter.getFieldCount(); i++) {
            byte[] key = new byte[16];
            // A length of 0 is read as the null key; the stored bytes of a descending key are the
            // complements of its text, so 0xFF - b gives the text back.
            int n = sorter.decodeRecord(i, key);
            for (int j = 0; j < n; j++) {
                key[j] = (byte) (0xFF - key[j]);
            }
            order.append(n == 0 ? "null" : new String(key, 0, n)).append(' ');
        }
        // Descending order puts "b" before "abc" before "ab", keeps the duplicate "ab", and puts
        // null last.
        assertEquals("b abc ab ab null ", order.toString());
        sorter.reset();
    }

    @Test
    public void statesAndTheRolledUpKeySlot() throws SQLException {
        Accumulator states = new Accumulator(true, new ConnectionSettings(0, null, null, null));
        byte[] record = new byte[2 * REF];
        states.writeState(new Object[] {2, new BigDecimal("7.5")}, record, 0);
        states.writeState(null, record, REF);
        byte[] copy = record.clone();
        // a state is read where it was written, and writing it again gives a reference of its own
        states.writeState(states.readState(copy, 0), copy, 0);
        // The rewritten slot differs from the original because it holds a new reference, not the
        // bytes of the values.
        assertTrue(!Arrays.equals(Arrays.copyOf(record, REF), Arrays.copyOf(copy, REF)));
        assertArrayEquals(new Object[] {2, new BigDecimal("7.5")}, (Object[]) states.decodeState(record, 0));
        assertArrayEquals(new Object[] {2, new BigDecimal("7.5")}, (Object[]) states.readState(copy, 0));
        assertEquals(null, states.readState(record, REF));

        Accumulator keys = new Accumulator(false, new ConnectionSettings(0, null, null, null));
        byte[] slots = new byte[2 * REF];
        keys.encode(new byte[] {(byte) 0xFE}, slots, 0);
        // Byte REF keeps the array's default 0, so only the bytes after it are filled.
        Arrays.fill(slots, REF + 1, 2 * REF, (byte) 0xFF);
        // the key of a rolled-up column (0 followed by 0xFF) comes after every value
        assertTrue(keys.compare(slots, 0, slots, REF) < 0);
        assertTrue(keys.compare(slots, REF, slots, 0) > 0);
        assertEquals(0, keys.compare(slots, REF, slots, REF));
        // Both Accumulators are released once their slots are no longer read.
        keys.release();
        states.release();
    }
}
