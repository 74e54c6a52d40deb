package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.util.ByteArrayList;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Helpers of index selection (AbstractTable): the table a condition refers to, and the join of two
 * row sets found through indexes.
 */
public final class ConditionUtil {

    /** A condition side that reads no table: a constant or a parameter. */
    public static final int NO_TABLE = -2147483542;

    /** A condition side that reads several tables; the last of its ids is the one it depends on. */
    static final int SEVERAL_TABLES = -2147483541;

    private ConditionUtil() {
    }

    /**
     * The table id that a condition's table ids come down to, or one of the composite codes:
     * NO_TABLE when it names none (negative ids are markers, not tables), SEVERAL_TABLES when it
     * names more than one.
     */
    static int opOf(int[] tableIds) {
        // Starting from NO_TABLE means a null or empty list, or one holding only markers, gives
        // NO_TABLE.
        int found = NO_TABLE;
        for (int i = 0; tableIds != null && i < tableIds.length; i++) {
            // Repeats of the table already found are skipped, so {3, 3} gives 3, not
            // SEVERAL_TABLES.
            if (tableIds[i] < 0 || tableIds[i] == found) {
                continue;
            }
            // A second distinct id ends the scan at once: {3, 5} gives SEVERAL_TABLES.
            if (found != NO_TABLE) {
                return SEVERAL_TABLES;
            }
            found = tableIds[i];
        }
        return found;
    }

    /**
     * Combines two row sets of the same table: the conditions of a chain are ANDed (whatever its
     * link type), so the result holds the rows in both, in the order of the first.
     */
    static FieldDescriptor join(String name, int linkType, FieldDescriptor first, FieldDescriptor second) {
        if (first instanceof RowBuffer) {
            if (second instanceof RowBuffer) {
                return RowBuffer.mergeWithRows(name, (RowBuffer) first, (RowBuffer) second);
            }
            if (second instanceof IntScopeList) {
                return RowBuffer.mergeWithBlock(name, (RowBuffer) first, (IntScopeList) second);
            }
            if (second instanceof BitmapRowSet) {
                return RowBuffer.mergeWithSet(name, (RowBuffer) first, (BitmapRowSet) second);
            }
        } else if (first instanceof IntScopeList) {
            if (second instanceof RowBuffer) {
                return RowBuffer.mergeFromBlock(name, (IntScopeList) first, (RowBuffer) second);
            }
            if (second instanceof IntScopeList) {
                return IntScopeList.intersect(name, (IntScopeList) first, (IntScopeList) second);
            }
            if (second instanceof BitmapRowSet) {
                return IntScopeList.intersectWith(name, (IntScopeList) first, (BitmapRowSet) second);
            }
        } else if (first instanceof BitmapRowSet) {
            if (second instanceof BitmapRowSet) {
                return BitmapRowSet.intersect(name, (BitmapRowSet) first, (BitmapRowSet) second);
            }
            // The second side is no bitmap here, so its rows are listed and the bitmap is cut down
            // to them.
            IntList rows = new IntList(second.size());
            second.fillList(rows);
            return BitmapRowSet.restrictTo(name, (BitmapRowSet) first, rows);
        }
        // Row sets of keys (the engines whose row ids are bytes): the keys of first also in second.
        ByteArrayList keys = new ByteArrayList(second.size());
        second.appendAllTo(keys);
        // ByteBuffer.wrap gives content-based equals and hashCode, which byte arrays lack, so
        // equal keys find each other in the set.
        HashSet<ByteBuffer> other = new HashSet<ByteBuffer>();
        for (int i = 0; i < keys.size(); i++) {
            other.add(ByteBuffer.wrap(keys.get(i)));
        }
        // The keys of first are walked in their own order, so the result keeps that order, and a
        // key repeated in first is kept each time.
        keys = new ByteArrayList(first.size());
        first.appendAllTo(keys);
        ByteArrayList both = new ByteArrayList(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            if (other.contains(ByteBuffer.wrap(keys.get(i)))) {
                both.add(keys.get(i));
            }
        }
        // The result takes the type of first.
        return new ByteListDescriptor(name, both, first.type);
    }
}
