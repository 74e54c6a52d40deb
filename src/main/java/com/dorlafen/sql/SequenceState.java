/*
 * A Change that holds a sequence value decoded as a long from a record's raw bytes; reset sets it
 * to 0, and isDone reports true while it is 0.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

class SequenceState extends Change {

    long sequenceValue;

    protected void process(Record record) throws SQLException {

        sequenceValue = ByteCodec.toLong(record.getRawBytes());
    }

    protected void reset() {
        sequenceValue = 0;
    }

    protected boolean isDone() {
        return sequenceValue == 0;
    }
}
