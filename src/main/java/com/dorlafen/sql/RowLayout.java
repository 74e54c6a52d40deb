/*
 * Computes a fixed byte layout for one row of values: each mapped column gets a type code, a slot
 * size and an offset, and the columns are grouped by their fixed-size class. The constructor does
 * all of this and allocates a row buffer large enough for the slots, an optional null bitmap, the
 * extra bytes and the meta size. clear drops the references and is also run from finalize.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.RowMeta;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.common.TypeUtil;

import java.sql.SQLException;

class RowLayout {

    protected Object[]   values = null;
    protected boolean[]    nulls = null;
    protected int[]       columnIndexes = null;
    protected int[][]    groups = null;
    protected int[]       lengths = null;
    protected boolean[]    flags = null;
    protected int[]       offsets = null;
    protected int[]       sizes = null;
    protected byte[]     rowBuffer = null;

    protected int size;
    protected int extraBytes;
    protected RowMeta meta;

    protected RowLayout(int[] groupIndexes, Object[] values, boolean[] nulls,
                        int[] fixedSizes, int[] columnIndexMap, int extraBytes,
                        RowMeta meta, Boolean allColumnsNullable,
                        boolean multipleGroups,
                        int maxTextSize) throws SQLException {

        this.values       = values;
        this.nulls        = nulls;
        this.columnIndexes = columnIndexMap;
        this.extraBytes       = extraBytes;
        this.meta         = meta;

        IntList[] grouping = IntList.createArray(groupIndexes.length,
                                                       columnIndexMap.length);


        // Each mapped column joins the first group whose groupIndexes value equals its fixedSizes
        // entry; a column that matches none joins no group. The stored indexes are positions in
        // columnIndexMap, not column numbers.
        for (int i = 0; i < columnIndexMap.length; i++) {
            for (int j = 0; j < groupIndexes.length; j++) {
                if (fixedSizes[columnIndexMap[i]] == groupIndexes[j]) {
                    grouping[j].add(i);

                    break;
                }
            }
        }

        groups = IntList.toArrays(grouping);

        lengths = new int[columnIndexMap.length];
        flags      = new boolean[lengths.length];
        offsets    = new int[columnIndexMap.length];
        sizes      = new int[columnIndexMap.length];

        size = 0;

        // One leading byte is reserved when there are multiple groups, so the first offset becomes
        // 1.
        if (multipleGroups) {
            size++;
        }

        for (int i = 0; i < columnIndexMap.length; i++) {
            // lengths holds the type code from TypeUtil.sqlTypeOf, not a byte length; sizes holds
            // the byte size from ExprFactory.sizeOf.
            lengths[i] = TypeUtil.sqlTypeOf(
                values[columnIndexMap[i]]);
            sizes[i] =
                ExprFactory.sizeOf(lengths[i], values[columnIndexMap[i]],
                                     maxTextSize);

            // oversized or unknown sizes get a fixed 20-byte slot and are flagged
            if ( (sizes[i] > 64 &&
                   lengths[i] != 2003) ||
                sizes[i] < 0) {
                // For example, size 100 with any type code other than 2003 becomes a flagged
                // 20-byte slot, while size 100 with code 2003 keeps 100.
                flags[i] = true;
                sizes[i]    = 20;
            }

            // Offsets accumulate: with one group byte and sizes 4 and 8, the offsets are 1 and 5
            // and size ends at 13.
            offsets[i] = size;
            size += sizes[i];
        }

        if (allColumnsNullable != null) {
            // One bit per entry of values, not per mapped column; 10 values take 2 bytes. This is
            // added whenever the flag is non-null, whatever its value.
            size += (values.length + 7) / 8;
        }

        rowBuffer = new byte[size + extraBytes +
                                ( (meta == null) ? 0 : meta.size)];
    }

    protected void finalize() {
        clear();
    }

    protected void clear() {

        values             = null;
        nulls               = null;
        columnIndexes        = null;
        groups       = null;
        lengths              = null;
        offsets             = null;
        sizes                 = null;
        rowBuffer              = null;

    }
}
