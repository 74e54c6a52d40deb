/*
 * Represents a set of integers either as a plain list or as a range-based scope, choosing between
 * them by how many values the ranges cover. create counts the values in the (min, max) rows of a
 * RowTable. It returns a RowBuffer listing each value when there are fewer than five, and
 * otherwise an IntScopeList over a RangeSet. calculateScope, reached through scopeWith and
 * scopeWithPair, turns an operator code and one or more values into such pairs, starting from
 * given bounds. intersect lets RangeSet.intersect choose between the list and scope forms, while
 * intersectWith always yields a list.
 */
package com.dorlafen.sql;

import com.dorlafen.util.RowTable;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class IntScopeList extends FieldDescriptor {
    /**
     * Shared scratch arrays for scopeWith and scopeWithPair; each is written and read only while
     * its own lock is held, and calculateScope copies what it needs into the table it returns.
     */
    private static final int[] singleBuf = new int[1];
    private static final int[] pairBuf = new int[2];
    protected RangeSet scope;

    public static final FieldDescriptor create(String name,
            RowTable ranges) {
        ranges.filter(new int[] { 0 }, new boolean[] { false });
        // Counts the values covered, skipping rows whose start exceeds their end; rows [1,2] and
        // [7,8] give 4.
        int count = 0;
        for (int i = 0; i < ranges.getFieldCount(); i++) {
            if (ranges.getRow(i)[0] <= ranges.getRow(i)[1])
                count += ranges.getRow(i)[1] - ranges.getRow(i)[0] + 1;
        }
        // Below five values a RowBuffer is built, so the example above yields 1, 2, 7, 8; the
        // inner loop runs zero times for an inverted row, so such rows add nothing.
        if (count < 5) {
            IntList itemCodes = new IntList(count);
            if (count > 0) {
                for (int i = 0; i < ranges.getFieldCount(); i++) {
                    for (int j = ranges.getRow(i)[0]; j <= ranges.getRow(i)[1]; j++) {
                        itemCodes.add(j);
                    }
                }
            }
            return new RowBuffer(name, itemCodes, 0);
        }
        // Five or more values keep the ranges, with the counted total passed to the RangeSet.
        return new IntScopeList(name,
						new RangeSet(ranges, count),
                        94);
    }

    /**
     * oldType and newType are passed on as the lower and upper bounds of the scope.
     */
    public static final RowTable scopeWith(int oldType, int newType, int op,
                                           int val) throws SQLException {
        synchronized (singleBuf) {
            singleBuf[0] = val;
            return calculateScope(oldType, newType, op, singleBuf);
        }
    }

    protected static final RowTable scopeWithPair(int oldType, int newType,
            int op, int val1, int val2) throws SQLException {
        synchronized (pairBuf) {
            pairBuf[0] = val1;
            pairBuf[1] = val2;
            return calculateScope(oldType, newType, op, pairBuf);
        }
    }

    /**
     * Starts from [min, max] and narrows or splits it according to op; the single pair most codes
     * end with may have min above max, and create then counts that pair as empty.
     */
    protected static final RowTable calculateScope(int min, int max, int op,
                                                   int[] values) throws SQLException {
        RowTable rangeList = new RowTable(5);
        switch (op) {
        // Codes 30 and 37 collapse the scope to the single value; 32 and 34 raise the lower bound
        // to value+1 or to value, and 33 and 35 lower the upper bound to value-1 or to value.
        case 30:
        case 37:
            min = max = values[0];
            break;
        case 32:
            min = values[0] + 1;
            break;
        case 33:
            max = values[0] - 1;
            break;
        case 34:
            min = values[0];
            break;
        case 35:
            max = values[0];
            break;
        // Code 36 removes one value: for [1,10], value 5 splits the scope into [1,4] and [6,10],
        // value 1 moves min to 2, value 10 moves max to 9, and value 20 leaves [1,10] unchanged.
        case 36: {
            // every value in the scope except values[0]
            int below = values[0] - 1;
            int above = values[0] + 1;
            if (above > min && below < max) {
                if (below < min) {
                    if (above > min)
                        min = above;
                    break;
                }
                if (above > max) {
                    if (max > below)
                        max = below;
                    break;
                }
                rangeList.addPair(min, below);
                rangeList.addPair(above, max);
                return rangeList;
            }
            break;
        }
        // Code 40 ignores min and max and returns one single-value pair per element.
        case 40:
            for (int i = 0; i < values.length; i++)
                rangeList.addPair(values[i], values[i]);
            return rangeList;
        // Code 41 clamps the scope to [values[0], values[1]]; [1,10] with 3 and 20 gives [3,10].
        case 41:
            if (values[0] > min)
                min = values[0];
            if (values[1] < max)
                max = values[1];
            break;
        // Any other code fails with 0x42001.
        default:
            throw SQLState.SQLException(
                                new StringBuffer().append(
                                                          "IntScopeRowidList can't support calculate type ").append(
                                                                                                                    op).toString(), 0x42001);
        }

        rangeList.addPair(min, max);

        return rangeList;
    }

    public IntScopeList(String name, RangeSet scope, int type) {
        super(name, type, scope.getByteCount());
        this.scope = scope;
    }

    public int getElementCount() {
        return scope.size();
    }

    public int getByteLength() {
        return scope.getByteCount();
    }

    /**
     * Looks up the value at the cursor position held in the inherited index field.
     */
    protected int getIntValue() {
        return scope.lookup(index);
    }

    public RowCursor getElement(int index) {
        return new RangeSetCursor(scope, true, computeCode(
                this, index));
    }

    /**
     * RangeSet.intersect decides the form: an IntList result becomes a RowBuffer and anything else
     * becomes a new scope, and both take list1's type.
     */
    protected static final FieldDescriptor intersect(String name,
            IntScopeList list1, IntScopeList list2) {
        Object result = RangeSet.intersect(list1.scope,
                list2.scope);
        if (result instanceof IntList)
            return new RowBuffer(name, (IntList) result, list1.type);
        return new IntScopeList(name, (RangeSet) result, list1.type);
    }

    /**
     * Keeps the values of the scope that the bitmap's words also hold, and always returns a
     * RowBuffer with list1's type.
     */
    protected static final FieldDescriptor intersectWith(String name,
            IntScopeList list1, BitmapRowSet scope2) {
        return new RowBuffer(name, IntList.retainMatching(list1.scope,
                scope2.bitmap.getWords()), list1.type);
    }
}
