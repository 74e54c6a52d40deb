package com.dorlafen.aggregate;

import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * The aggregate states ExternalSorter carries in its records: after the key and value parts each
 * record holds stateLength bytes, one slot per aggregate function, in the order of the functions.
 * When the sorter folds records with equal keys it accumulates their states into the functions
 * and finishes the result into the surviving record; reading a record back restores the states,
 * so the functions give the group's values.
 */
public class Transform {

    /** The bytes of state in a record. */
    public final int stateLength;

    private final AggregateFunction[] functions;

    /** The type code each slot is written with. */
    private final int[] types;

    private final int[] offsets;

    private final int[] lengths;

    /**
     * @param functions the aggregate functions
     * @param types     the type code of each function's slot
     * @param lengths   the size of each function's slot
     */
    public Transform(AggregateFunction[] functions, int[] types, int[] lengths) {
        // The arrays are kept, not copied; offsets are worked out from lengths once, so lengths
        // must not change afterwards.
        this.functions = functions;
        this.types = types;
        this.lengths = lengths;
        offsets = new int[lengths.length];
        int offset = 0;
        // Slots are laid end to end: lengths {8, 4, 12} give offsets {0, 8, 12} and stateLength
        // 24.
        for (int i = 0; i < lengths.length; i++) {
            offsets[i] = offset;
            offset += lengths[i];
        }
        stateLength = offset;
    }

    /**
     * Writes the states of one row into a record: each function evaluates its argument (a
     * reader, TYPE_COLUMN, keeps the value it was given with setOverride).
     */
    public void encode(byte[] buf, int offset, ConnectionSettings settings) throws SQLException {
        // The loops run over functions, so types and lengths need an entry for every function;
        // extra entries in lengths still add to stateLength.
        for (int i = 0; i < functions.length; i++) {
            AggregateFunction.encodeState(functions[i], types[i], buf, offset + offsets[i], lengths[i], settings);
        }
    }

    /**
     * Drops the states the functions keep for the records.
     */
    public void release() {
        for (int i = 0; i < functions.length; i++) {
            functions[i].releaseState();
        }
    }

    /**
     * Gives a copied record states of its own: each state is read and stored again.
     */
    public void initialize(byte[] buf, int offset, int recno) throws SQLException {
        for (int i = 0; i < functions.length; i++) {
            functions[i].flushState(types[i], buf, offset + offsets[i], lengths[i], recno);
        }
    }

    /**
     * Adds the states of a record to the group the functions are collecting.
     */
    public void accumulate(byte[] buf, int offset, int recno, String charset) throws SQLException {
        // For a group, accumulate is called for each record, then finish once into the surviving
        // record, then reset before the next group.
        for (int i = 0; i < functions.length; i++) {
            functions[i].mergeState(types[i], buf, offset + offsets[i], lengths[i], recno, charset);
        }
    }

    /**
     * Writes the collected group into the states of a record.
     */
    public void finish(byte[] buf, int offset, int recno, String charset, ConnectionSettings settings)
            throws SQLException {
        for (int i = 0; i < functions.length; i++) {
            functions[i].finishState(types[i], buf, offset + offsets[i], lengths[i], recno, charset, settings);
        }
    }

    /**
     * Loads the states of a record into the functions, which then give its values.
     */
    public void evaluate(byte[] buf, int offset, int recno, String charset) throws SQLException {
        for (int i = 0; i < functions.length; i++) {
            functions[i].restoreState(types[i], buf, offset + offsets[i], lengths[i], charset);
        }
    }

    /**
     * Starts a new group.
     */
    public void reset() {
        for (int i = 0; i < functions.length; i++) {
            functions[i].reset();
        }
    }
}
