/*
 * A read-only java.sql.Blob over content held in a RandomAccessStore, whose bytes are addressed
 * through a ByteRangeMap. Reads, length and searches first check that the store reference is still
 * held; free drops it, after which those calls throw. Writing and truncation throw
 * UnsupportedOperationException. Positions start at 1, and both pattern searches scan byte by byte
 * from the start position.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ByteRangeMap;
import com.dorlafen.storage.LobStorageAccess;
import com.dorlafen.storage.LobStream;
import com.dorlafen.storage.RandomAccessStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class ReadOnlyBlob implements Blob {
    private RandomAccessStore content;
    private ByteRangeMap source;
    /**
     * The table whose memo file content is, for a memo read on demand: the result set that hands
     * the value out holds it open until the result set is closed, which frees the value.
     */
    public LobStorageAccess holder;

    /**
     * content is null after free() or when a null store was passed in.
     */
    private synchronized void checkOpen() throws SQLException {
        if (content == null) {
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
        }
    }

    public ReadOnlyBlob(RandomAccessStore store, ByteRangeMap map) {
        this.content = store;
        this.source = map;
    }

    public long length() throws SQLException {
        checkOpen();
        return source.size();
    }

    public byte[] getBytes(long pos, int len) throws SQLException {
        checkOpen();
        // pos is 1-based and may equal the length, which reads one byte; anything outside
        // 1..length throws.
        if (pos <= source.size() && pos >= 1L) {
            if (len > source.size() - pos + 1L) {
                // Clamped to what is left, e.g. length 10, pos 8 and len 5 give 3 bytes read from
                // offset 7.
                len = (int)(source.size() - pos + 1L);
            }

            byte[] result = new byte[len];
            int actualLen = source.readRange((int)(pos - 1L), result, 0, len, content);
            if (actualLen != len) {
                // readRange may return fewer bytes, so the array is cut to the count actually
                // read.
                result = ArrayUtil.copyOfRange(result, 0, actualLen);
            }

            return result;
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("Position 'pos' can not be < 1 or >").append(source.size()).toString(), 217353);
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        checkOpen();
        // The stream reads content through source directly, without the position checks of
        // getBytes.
        return new LobStream(content, source);
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new UnsupportedOperationException("Method setBinaryStream() not yet implemented.");
    }

    public long position(byte[] pattern, long start) throws SQLException {
        checkOpen();
        return findPattern(content, source, pattern, start);
    }

    public long position(Blob pattern, long start) throws SQLException {
        checkOpen();
        if (start <= source.size() && start >= 1L) {
            // Stops once fewer bytes remain than the pattern holds; each pattern byte is fetched
            // through getBytes.
            for(long i = start - 1L; i < source.size() && pattern.length() <= source.size() - i; ++i) {
                if (source.readByte(i, content) == (pattern.getBytes(1L, 1)[0] & 255)) {
                    boolean matched = true;

                    for(int j = 1; j < pattern.length(); ++j) {
                        if (source.readByte(i + j, content) != (pattern.getBytes(j + 1, 1)[0] & 255)) {
                            matched = false;
                            break;
                        }
                    }

                    if (matched) {
                        // Returns the 1-based start, e.g. content abcabd and pattern abd from
                        // start 1 fail at i=0 on the third byte and match at i=3, giving 4.
                        return i + 1L;
                    }
                }
            }

            return -1L;
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("Starting position for search can not be < 1 or >").append(source.size()).toString(), 217353);
        }
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // A null array is passed on with length 0.
        return setBytes(pos, bytes, 0, bytes == null ? 0 : bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new UnsupportedOperationException("Method setBytes() not yet implemented.");
    }

    public void truncate(long len) throws SQLException {
        throw new UnsupportedOperationException("Method truncate() not yet implemented.");
    }

    /**
     * Drops the reference to the store.
     */
    public void free() throws SQLException {
        content = null;
    }

    /**
     * A stream over length bytes from the 1-based position pos.
     */
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // Goes through getBytes, so the same open check, range check and clamping apply, and
        // length is cast to int.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    protected static long findPattern(RandomAccessStore store, ByteRangeMap map,  byte[] pattern, long start) throws SQLException {
        if (start <= map.size() && start >= 1L) {
            // Same scan as position(Blob, long), with pattern bytes read from the array; returns
            // -1 when nothing matches.
            for(long i = start - 1L; i < map.size() && pattern.length <= map.size() - i; ++i) {
                // Pattern bytes are masked with 255 so they compare as unsigned against the
                // byte at position i of the LOB (readByte reads it through the map).
                if (map.readByte(i, store) == (pattern[0] & 255)) {
                    boolean matched = true;

                    for(int j = 1; j < pattern.length; ++j) {
                        if (map.readByte(i + j, store) != (pattern[j] & 255)) {
                            matched = false;
                            break;
                        }
                    }

                    if (matched) {
                        return i + 1L;
                    }
                }
            }

            return -1L;
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("Starting position for search can not be < 1 or >").append(map.size()).toString(), 217353);
        }
    }

    public String toString() {
        // Uses the identity hash code in hex.
        return new StringBuffer().append("ReadOnlyBlob@").append(Integer.toHexString(this.hashCode())).toString();
    }
}
