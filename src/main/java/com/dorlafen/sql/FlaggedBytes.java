/*
 * Pairs a byte array with a byte of flag bits and serializes both by hand: writeObject writes the
 * array as an object and then the flag byte, and readObject must read them back in that same
 * order.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A byte array with a set of flag bits; hasFlag tests them.
 */
class FlaggedBytes implements Serializable {
    static final byte FLAG_ONE = 1;
    static final byte FLAG_TWO = 2;
    static final byte FLAG_FOUR = 4;

    byte[] bytes;
    byte flags;
    private static final long serialVersionUID = 2L;

    FlaggedBytes(byte[] bytes, boolean isUserObject) {
        this.bytes = bytes;
        // The constructor can set only FLAG_ONE, from isUserObject, so every other bit starts
        // clear.
        this.flags = (isUserObject ? FLAG_ONE : 0);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(bytes);
        out.writeByte(flags);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        bytes = (byte[])in.readObject();
        flags = in.readByte();
    }

    /**
     * A null target gives false. The flag is used as a mask, so any shared bit counts; for example
     * flags 1 tested with 3 is true.
     */
    protected static boolean hasFlag(FlaggedBytes target, int flag) {
        return target != null && (target.flags & flag) != 0;
    }

}
