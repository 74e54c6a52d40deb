package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Blob held as a byte array with 1-based JDBC positions, the Blob counterpart of StringClob;
 * streams write back through update(1, ...).
 */
public class SerialBlob implements Blob, ByteStore {
    /**
     * Read and set only in the synchronized checkOpen and free. After free, every method that
     * calls checkOpen throws.
     */
    private boolean closed = false;
    private byte[] data;
    private String encoding;

    /**
     * The value is turned into bytes with ValueConverter.toBytes; a string is encoded with
     * charSet.
     */
    public SerialBlob(Object value, String charSet) throws SQLException {
        this.encoding = charSet;
        // data is never null after construction: a null byte result becomes an empty array.
        update(1, value);
    }

    private synchronized void checkOpen() throws SQLException {
        if (closed) {
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
        }
    }

    public void update(int i, Object value) throws SQLException {
        // Only index 1 exists; any other index is ignored and leaves data as it was.
        if (i == 1) {
            byte[] b = ValueConverter.toBytes(value, encoding);
            data = (b == null) ? new byte[0] : b;
        }
    }

    public long length() throws SQLException {
        checkOpen();
        return data.length;
    }

    /**
     * len is clamped to the bytes left, e.g. 10 bytes, pos 8 and len 5 give 3 bytes.
     */
    public byte[] getBytes(long pos, int len) throws SQLException {
        checkOpen();
        // pos may be length + 1, where len is clamped to 0 and an empty array comes back.
        if (pos < 1 || pos > data.length + 1) {
            throw SQLState.SQLException("Position 'pos' can not be < 1 or >" + data.length, 217353);
        }
        if (len > data.length - pos + 1) {
            len = (int) (data.length - pos + 1);
        }
        byte[] result = new byte[len];
        System.arraycopy(data, (int) pos - 1, result, 0, len);
        return result;
    }

    public InputStream getBinaryStream() throws SQLException {
        checkOpen();
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream(long pos, long len) throws SQLException {
        // len is cast to int before getBytes clamps it to the bytes left.
        return new ByteArrayInputStream(getBytes(pos, (int) len));
    }

    /**
     * 1-based position of the first match at or after start, or -1.
     */
    public long position(byte[] pattern, long start) throws SQLException {
        checkOpen();
        // An empty blob rejects every start, because start must be at most data.length.
        if (start < 1 || start > data.length) {
            throw SQLState.SQLException("Starting position for search can not be < 1 or >" + data.length, 217353);
        }
        // Stops while the pattern still fits. An empty pattern matches at start itself.
        for (int i = (int) start - 1; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes == null ? 0 : bytes.length);
    }

    /**
     * Overwrites from pos, growing the array when the bytes run past the end.
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        checkOpen();
        if (pos < 1 || pos > data.length + 1) {
            throw SQLState.SQLException("Starting position for setBytes can not be < 1 or >" + (data.length + 1), 217353);
        }
        int start = (int) pos - 1;
        // Grows exactly to the end of the write: 10 bytes, pos 9 and len 4 give 12 bytes.
        if (start + len > data.length) {
            byte[] grown = new byte[start + len];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        System.arraycopy(bytes, offset, data, start, len);
        return len;
    }

    /**
     * As in StringClob, the stream starts with the first pos-1 bytes and replaces the whole
     * content on close.
     */
    public OutputStream setBinaryStream(long pos) throws SQLException {
        checkOpen();
        if (pos < 1) {
            throw SQLState.SQLException("Starting position for setBinaryStream can not be < 1", 217353);
        }
        BufferedByteSink bbs = new BufferedByteSink(this);
        // A pos past the end copies the whole content as the prefix.
        bbs.write(data, 0, (int) Math.min(pos - 1, data.length));
        return bbs;
    }

    public void truncate(long len) throws SQLException {
        checkOpen();
        if (len < 0 || len > data.length) {
            throw SQLState.SQLException("Length for truncate can not be < 0 or >" + data.length, 217353);
        }
        byte[] b = new byte[(int) len];
        System.arraycopy(data, 0, b, 0, (int) len);
        data = b;
    }

    public synchronized void free() throws SQLException {
        closed = true;
    }
}
