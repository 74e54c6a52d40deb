package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ByteArrayList;

import java.sql.SQLException;

/**
 * Record list backed by a list of byte arrays; a shared list is copied before the first change.
 */
public class ByteRecordList extends ChangeCursor {
    public ByteRecordList(ByteArrayList records, boolean readOnly, int node) {
        super(readOnly, node);
        this.buffer = records;
    }

    private transient ByteArrayList buffer;

    public int getCount() {
        return (this.buffer.size());
    }

    public void removeAt(int value) {
        append(ByteCodec.encodeInt(value));
    }

    public synchronized void append(byte[] rec) {
        // Copy-on-write: the shared list is copied once before the first change, and later changes
        // then go to the private copy.
        if (nullable) {
            this.buffer = new ByteArrayList(this.buffer);
            this.nullable = false;
        }
        this.buffer.add(rec);
    }

    public synchronized void setInt(int rec) {
        if (nullable) {
            this.buffer = new ByteArrayList(this.buffer);
            this.nullable = false;
        }
        this.buffer.removeAt(rec);
    }

    public synchronized void setBytes(int index, byte[] rec) {
        if (nullable) {
            this.buffer = new ByteArrayList(this.buffer);
            this.nullable = false;
        }
        this.buffer.set(index, rec);
    }

    protected byte[] getBytesAt(int offset) {
        return (this.buffer.get(offset));
    }

    protected int getIntAt(int offset) {
        return (ByteCodec.decodeInt(this.buffer.get(offset)));
    }

    // the merged list is never shared
    public static final ByteRecordList merge(ByteRecordList left, ByteRecordList right)
            throws SQLException {
        // The result holds only records present in both lists and takes the left list's capacity.
        return (new ByteRecordList(ByteArrayList.intersect(left.buffer, right.buffer), false,
                left.direction));

    }

    protected void applyToNode(Change entry) {
        try {
            // Entries that are not byte holders are expected to be row counters; the cast failure
            // picks the branch. This goes through append, so a shared buffer is copied before the
            // change.
            append(((BinaryStreamHolder)entry).bytes);
        } catch (ClassCastException e) {
            removeAt(((RowCounter)entry).count);
        }
    }

    protected void appendFrom(Record record) throws SQLException {
        append(record.getRawBytes());
    }

    // Returns {sorted records, original positions}.
    protected Object computeValue() throws SQLException {
        byte[][] bytes = new byte[this.buffer.size()][];
        System.arraycopy(this.buffer.getRows(), 0, bytes, 0, this.buffer.size());
        int[] index = new int[bytes.length];
        for (int i = 0; i < index.length; i++) {
            index[i] = i;
        }
        // The sort carries the index array along, so each sorted slot still knows its original
        // position.
        ArrayUtil.sort(bytes, index, 0, bytes.length, null);
        return new Object[] {bytes, index};
    }

    protected int matchCondition(Object array, Record tuple) throws SQLException {
        Object[] pair = (Object[])array;
        byte[][] bytes = (byte[][])pair[0];
        int[] index = (int[])pair[1];
        final int index1 = ArrayUtil.binarySearch(bytes, 0, bytes.length, tuple.getRawBytes());
        // A hit maps back to the original position. A miss returns the negative search result
        // unchanged, so callers test for < 0.
        return (index1 >= 0 ? index[index1] : index1);
    }

}
