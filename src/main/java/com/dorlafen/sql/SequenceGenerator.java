package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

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
     * them.
     */
    protected void advance(SequenceOptions options) throws java.sql.SQLException {
        throw new UnsupportedOperationException("step 7: sequences");
    }

    /**
     * The current value of a sequence as its options store it, in the sequence's data type.
     */
    protected static Number toNumber(SequenceOptions options) {
        throw new UnsupportedOperationException("step 7: sequences");
    }
}
