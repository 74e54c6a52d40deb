/*
 * Keeps parallel per-row arrays (values, nullFlags, ordinals) plus pending work: key positions in
 * pendingIdx that point into keyObjects and newFlags, and row positions in pendingRows that point
 * into values. applyPending runs up to three steps in a fixed order. First it writes pending flags
 * into nullFlags and moves the matched rows to the front. Next it drops pending rows whose value
 * is already in keyValues. Last, once no rows are pending, it writes the pending flags into
 * updatedFlags. shiftRows reorders the three row arrays and the marked array together so they stay
 * aligned.
 */
package com.dorlafen.sql;

class AlignedRowBuffer
{
    protected int[] selectedIndexes = null;
    protected Object[] values = null;
    protected boolean[] nullFlags = null;
    protected int[] ordinals = null;
    protected int[] pendingRows = null;
    protected Object[] keyValues = null;
    protected boolean[] updatedFlags = null;
    protected int[] sortOrder = null;
    protected int[] activeRows = null;
    protected Object[] keyObjects = null;
    protected boolean[] newFlags = null;
    protected int[] positions = null;
    protected int[] pendingIdx = null;
    protected Boolean dirty;

    /**
     * Each pending-key step is all or nothing: if any key is missing, the loop breaks early, the
     * counter stays below found.length, and pendingIdx is kept for a later call.
     */
    protected final void applyPending()
    {
        int offset = 0;
        // marked records which value positions the first step just rewrote, so the second step
        // does not drop the pending rows at those positions.
        boolean[] marked = this.values == null ? null : new boolean[this.values.length];
        if (this.pendingIdx != null && this.pendingRows != null)
        {
            int[] found = new int[this.pendingIdx.length];
            int k;
            for (k = 0; k < found.length; k++)
            {
                // offset stays 0 here, so every key is searched from the start of values, and two
                // equal keys resolve to the same position.
                found[k] = com.dorlafen.aggregate.ExprFactory.indexOf(this.values, this.keyObjects[this.pendingIdx[k]], offset);
                if (found[k] < 0)
                {
                    break;
                }
            }
            if (k == found.length)
            {
                for (int j = 0; j < found.length; j++)
                {
                    this.nullFlags[found[j]] = this.newFlags[this.pendingIdx[j]];
                    marked[found[j]] = true;
                }
                shiftRows(this.values, this.nullFlags, this.ordinals, marked, found, offset);
                this.pendingIdx = null;
            }
        }
        if (this.activeRows != null && this.pendingRows != null)
        {
            for (int k = this.pendingRows.length - 1; k >= 0; k--)
            {
                // Walking backwards keeps the lower indexes valid while removeAt shrinks
                // pendingRows.
                if (!marked[this.pendingRows[k]] && com.dorlafen.aggregate.ExprFactory.indexOf(this.keyValues, this.values[this.pendingRows[k]], 0) >= 0)
                {
                    this.pendingRows = com.dorlafen.global.ArrayUtil.removeAt(this.pendingRows, k);
                }
            }
            // An empty array is turned back into null, because later steps treat null as meaning
            // no pending rows.
            if (this.pendingRows.length == 0)
            {
                this.pendingRows = null;
            }
        }
        // While rows are still pending, dirty is cleared and the final step is skipped, since that
        // step requires pendingRows to be null.
        if (this.pendingRows != null)
        {
            this.dirty = null;
        }
        if (this.activeRows != null && this.pendingIdx != null && this.pendingRows == null)
        {
            int[] found = new int[this.pendingIdx.length];
            int prev = 0;
            int j;
            for (j = 0; j < found.length; j++)
            {
                // Each search starts just past the previous hit, so the keys must occur in
                // keyValues in pendingIdx order: for example, hits at 2 and then 5 succeed, but a
                // second key found only at 1 fails the batch.
                found[j] = com.dorlafen.aggregate.ExprFactory.indexOf(this.keyValues, this.keyObjects[this.pendingIdx[j]], prev);
                if (found[j] < 0)
                {
                    break;
                }
                prev = found[j] + 1;
            }
            if (j == found.length)
            {
                for (int m = 0; m < found.length; m++)
                {
                    this.updatedFlags[found[m]] = this.newFlags[this.pendingIdx[m]];
                }
                this.pendingIdx = null;
            }
            return;
        }
    }

    /**
     * Moves the rows listed in found to the front of the range that starts at offset, in found
     * order, and keeps the remaining rows in ascending original order. For example, with offset 0,
     * four rows and found {2}, order becomes {2,1,0,3}; sorting the tail then gives {2,0,1,3}.
     */
    private static void shiftRows(Object[] values, boolean[] nullFlags, int[] ordinals, boolean[] marked, int[] found, int offset)
    {
        int len = values.length - offset;
        // With zero or one row there is nothing to reorder.
        if (len > 1)
        {
            Object[] savedValues = com.dorlafen.global.ArrayUtil.copyRange(values, offset, len, len);
            boolean[] savedNulls = com.dorlafen.global.ArrayUtil.copyRange(nullFlags, offset, len, len);
            int[] savedOrdinals = com.dorlafen.global.ArrayUtil.copyIntRange(ordinals, offset, len, len);
            boolean[] savedMarked = com.dorlafen.global.ArrayUtil.copyRange(marked, offset, len, len);
            int[] order = com.dorlafen.global.ArrayUtil.copyIntRange(found, 0, found.length, len);
            for (int j = 0; j < order.length; j++)
            {
                order[j] = offset + j;
            }
            for (int j = 0; j < found.length; j++)
            {
                int pos = com.dorlafen.global.ArrayUtil.indexOf(order, j, order.length, found[j]);
                if (pos != j)
                {
                    order[pos] = order[j];
                    order[j] = found[j];
                }
            }
            com.dorlafen.global.ArrayUtil.sortRange(order, found.length, order.length - found.length);
            for (int j = 0; j < order.length; j++)
            {
                // Only positions whose source row differs are written, and they are read from the
                // saved copies, so earlier writes cannot corrupt later reads.
                if (offset + j != order[j])
                {
                    values[offset + j] = savedValues[order[j] - offset];
                    nullFlags[offset + j] = savedNulls[order[j] - offset];
                    ordinals[offset + j] = savedOrdinals[order[j] - offset];
                    marked[offset + j] = savedMarked[order[j] - offset];
                }
            }
        }
    }
}
