package com.dorlafen.aggregate;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.LargeObjectBuffer;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Keeps values of varying size for fixed-size records: the value goes into a side store (a
 * LargeObjectBuffer, so it spills to a temporary file like the sorter's runs) and the record
 * holds a reference of REFERENCE_LENGTH bytes: the byte 1 and the 8-byte position of the entry.
 * A slot whose first byte is 0 holds no value; ExternalSorter writes 0 followed by 0xFF bytes as
 * the key of a rolled-up column, and such a slot sorts after every value.
 * <p>
 * AggregateFunction keeps its running states here (writeState/readState), ExternalSorter the
 * inverted byte keys of descending columns (encode/decode/compare).
 */
public class Accumulator {

    /** The bytes a reference takes in a record. */
    public static final int REFERENCE_LENGTH = 9;

    /** Whether states are Java objects, kept serialized; otherwise they are byte arrays. */
    private final boolean objects;

    private LargeObjectBuffer store;

    /** The position where the next entry goes. */
    private long end;

    public Accumulator(boolean objects, ConnectionSettings settings) {
        this.objects = objects;
        store = new LargeObjectBuffer(settings, 65536);
    }

    /**
     * Stores state and writes its reference at buf[offset].
     */
    public void writeState(Object state, byte[] buf, int offset) throws SQLException {
        // In object mode the state is unwrapped from a lob and serialized; otherwise it must
        // already be a byte[].
        byte[] bytes = objects ? ValueConverter.serialize((Serializable) ValueConverter.lobContent(state), 64) : (byte[]) state;
        encode(bytes, buf, offset);
    }

    /**
     * The state the reference at buf[offset] points to.
     */
    public Object readState(byte[] buf, int offset) throws SQLException {
        byte[] bytes = read(buf, offset);
        return objects ? ValueConverter.deserialize(bytes) : bytes;
    }

    public Object decodeState(byte[] buf, int offset) throws SQLException {
        return readState(buf, offset);
    }

    /**
     * Stores value (null is stored as no bytes) and writes its reference at buf[offset].
     */
    public void encode(byte[] value, byte[] buf, int offset) throws SQLException {
        // Each entry is a 4-byte length followed by the value, so a 3-byte value written at
        // position 0 takes positions 0 to 6, and the next entry starts at 7.
        int length = value == null ? 0 : value.length;
        byte[] header = new byte[4];
        ByteCodec.writeInt(length, header, 0, 4);
        // The reference points at the length header, not at the value; read depends on that.
        store.write(end, header, 0, 4);
        if (length > 0) {
            store.write(end + 4, value, 0, length);
        }
        // The flag 1 sets this slot apart from one without a value, whose first byte is 0.
        buf[offset] = 1;
        ByteCodec.writeLong(end, buf, offset + 1, 8);
        // Positions only grow; space taken by an entry is not reused before release.
        end += 4 + length;
    }

    /**
     * Copies the value the reference at src[srcOffset] points to into dest at destOffset; src and
     * dest may be the same bytes. A slot without a value gives nothing.
     *
     * @return the number of bytes copied
     */
    public int decode(byte[] src, int srcOffset, byte[] dest, int destOffset) throws SQLException {
        byte[] value = read(src, srcOffset);
        if (value == null) {
            return 0;
        }
        System.arraycopy(value, 0, dest, destOffset, value.length);
        return value.length;
    }

    /**
     * Compares the values two references point to as unsigned bytes. The sorter keeps the keys of
     * descending columns here with every byte inverted, so of two values that agree on their
     * common bytes the shorter one was the smaller and sorts last. A slot without a value sorts
     * after all values.
     */
    public int compare(byte[] buf, int offset, byte[] other, int otherOffset) throws SQLException {
        byte[] a = read(buf, offset);
        byte[] b = read(other, otherOffset);
        if (a == null || b == null) {
            // A slot without a value counts as greater, so it sorts last; two such slots are
            // equal.
            return (a == null ? 1 : 0) - (b == null ? 1 : 0);
        }
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return (a[i] & 0xFF) - (b[i] & 0xFF);
            }
        }
        // With equal common bytes the longer value is the smaller: lengths 2 and 3 give 1.
        return b.length - a.length;
    }

    /**
     * Drops the stored values; references written before are no longer valid.
     */
    public void release() {
        if (store != null) {
            store.close();
            // Clearing the field makes a second release do nothing.
            store = null;
        }
    }

    /**
     * The bytes of the entry the reference at buf[offset] points to, null for a slot without a
     * value.
     */
    private byte[] read(byte[] buf, int offset) throws SQLException {
        if (buf[offset] == 0) {
            return null;
        }
        long position = ByteCodec.readLong(buf, offset + 1, 8);
        byte[] header = new byte[4];
        store.read(position, header, 0, 4);
        // A null stored by encode comes back as an empty array, not as null.
        byte[] value = new byte[ByteCodec.readInt(header, 0, 4)];
        if (value.length > 0) {
            store.read(position + 4, value, 0, value.length);
        }
        return value;
    }
}
