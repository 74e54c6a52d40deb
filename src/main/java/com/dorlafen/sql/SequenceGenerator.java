package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;

/**
 * The open state of a sequence that SequenceManager keeps per sequence file: the values taken
 * from the file but not handed out yet, and the last value handed out.
 */
class SequenceGenerator {

    /** The values reserved by the last advance, in the order NEXTVAL hands them out. */
    protected ObjectList results = new ObjectList();

    /** The value CURRVAL returns. */
    protected Number cachedValue;

    /** The type code of the values (the sequence's data type). */
    protected int blockSize;

    /**
     * Reserves the next cacheSize values of the sequence in results and moves options.start past
     * them. A value beyond MAXVALUE (MINVALUE for a negative increment) starts the sequence over
     * at MINVALUE (MAXVALUE) with CYCLE; without it the values end there, and a sequence with no
     * value left is an error.
     */
    protected void advance(SequenceOptions options) throws java.sql.SQLException {
        // A cacheSize of zero or less reserves nothing and leaves start unchanged.
        for (int i = 0; i < options.cacheSize; i++) {
            // The range check comes before the add, so a start already past the end is caught on
            // the first pass.
            if (options.start < options.minValue || options.start > options.maxValue) {
                if (!options.cycle) {
                    // Values reserved earlier in this call are still handed out. The error comes
                    // only when none were reserved.
                    if (results.size() > 0) {
                        return;
                    }
                    throw SQLState.SQLException("The sequence has reached its "
                            + (options.increment > 0 ? "MAXVALUE " + options.maxValue : "MINVALUE " + options.minValue)
                            + ".", 139264);
                }
                // Wraps to the far end: MINVALUE when counting up, MAXVALUE when counting down.
                options.start = options.increment > 0 ? options.minValue : options.maxValue;
            }
            results.add(toNumber(options));
            // For example, with start 1, increment 5 and cacheSize 3, results get 1, 6 and 11, and
            // start becomes 16.
            options.start += options.increment;
        }
    }

    /**
     * The next value of a sequence as its options store it (start), in the sequence's data type.
     */
    protected static Number toNumber(SequenceOptions options) {
        switch (options.dataType) {
        case -6: // TINYINT
            // The narrowing cast keeps only the low bits, so a start beyond the type's range wraps
            // around.
            return new Byte((byte) options.start);
        case 5: // SMALLINT
            return new Short((short) options.start);
        case -5: // BIGINT
            return new Long(options.start);
        default: // INTEGER
            return new Integer((int) options.start);
        }
    }
}
