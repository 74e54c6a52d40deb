package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The RandomAccessStore class provides random access to LOB file.
 */
public abstract class RandomAccessStore {
    /**
     * Scratch pad to store values, large enough to hold an int.
     */
    protected byte[] scratch = new byte[4];

    /**
     * Set the file position to prepare for the next read or write
     * operation.
     * @param offset a position in the file from the beginning
     * @exception SQLException if an I/O error occurs
     */
    public abstract void seek(long offset) throws SQLException;

    /**
     * Read some data from the storage, at current file pointer.
     * @param buffer a buffer to receive the data
     * @param offset position in the buffer to store the data
     * @param length the number of bytes to be read
     * @return number of bytes actually read
     * @exception SQLException if an I/O error occurs
     */
    public abstract int read(byte[] buffer, int offset, int length)
            throws SQLException;

    /**
     * Write some data to the storage, at current file pointer.
     * @param buffer buffer containing the data to be stored
     * @param offset position in the buffer where the data starts
     * @param length number of bytes to write
     * @exception SQLException if an I/O error occurs
     */
    public abstract void write(byte[] buffer, int offset, int length)
            throws SQLException;

    /**
     * Take appropriate actions before an operation involving sequence
     * of basic operations.
     */
    protected abstract void beginOp() throws SQLException;

    /**
     * Take appropriate actions after an operation involving sequence of
     * basic operations.
     */
    protected abstract void endOp();

    /**
     * Set access mode to a proper one.
     *
     * @param newMode the new access mode
     * @throws SQLException if the mode cannot be changed
     */
    public abstract void setMode(int newMode) throws SQLException;

    /**
     * Check if the access mode is supported.
     *
     * @param mdoe  the access mode to check
     * @return true if the mode is supported, or false otherwise
     * @throws SQLException
     */
    public abstract boolean supportsMode(int mdoe) throws SQLException;

    /** Close this resource. */
    protected abstract void closeImpl() throws SQLException;

    /**
     * Truncate the data to specified length.
     *
     * @param length size in bytes of the data to keep
     * @throws SQLException
     */
    protected abstract void truncateImpl(long length) throws SQLException;

    /**
     * Get total data size in bytes.
     *
     * @return total data amount
     * @throws SQLException
     */
    protected abstract long sizeImpl() throws SQLException;

    /**
     * Read a byte from storage, at current file offset.
     *
     * @return byte read from the file, or -1 if EOF
     * @throws SQLException if an I/O error occurs
     */
    private final int readByte() throws SQLException {
        // A read returning 0 or -1 both map to -1, so callers cannot tell an empty read from end
        // of data.
        if (this.read(scratch, 0, 1) > 0)
            return scratch[0] & 0xff;
        else
            return -1;
    }

    /**
     * Write a byte from storage, at current file offset.
     *
     * @param b data to be writtent as byte
     * @throws SQLException if an I/O error occurs
     */
    private final void writeByte(int b) throws SQLException {
        // Only the low 8 bits of b are kept; 0x1FF is written as 0xFF.
        scratch[0] = (byte) b;
        this.write(scratch, 0, 1);
    }

    /**
     * Write an int to storage, at current file offset.
     *
     * @param i integer data to write
     * @throws SQLException if an error occurs
     */
    protected final void writeInt(int i) throws SQLException {
        // Encode the 4 int bytes (binary representation)
        ByteCodec.encodeInt(i, scratch, 0, 4);
        // Shares the scratch array with every other helper, so two threads interleaving calls on
        // one instance can corrupt each other's bytes unless beginOp/endOp serialize them.
        this.write(scratch, 0, 4);
    }

    /**
     * Write an int to storage, at current file offset. The int is stored in raw
     * binary format, in little-endian byte order.
     *
     * @param i integer data to write
     * @throws SQLException if an error occurs
     */
    protected final void writeIntRaw(int i) throws SQLException {
        // Little endian
        ByteCodec.encodeIntLE(i, scratch, 0, 4);
        // Little-endian puts the low byte first, so 0x01020304 is stored as the bytes 04 03 02 01.
        // Like writeInt, this neither seeks nor brackets; writeIntRawAt adds both.
        this.write(scratch, 0, 4);
    }

    /**
     * Write a certain size int to storage, at current file offset. The int is
     * stored in raw binary format, in little-endian byte order.
     *
     * @param i integer data to write
     * @throws SQLException if an error occurs
     */
    protected final void writeSizedInt(int i, int size) throws SQLException {
        // Little endian
        ByteCodec.encodeIntLE(i, scratch, 0, size);
        // size must be between 0 and 4 since scratch holds only four bytes; a size of 2 writes
        // just the two low-order bytes of i.
        this.write(scratch, 0, size);
    }

    /**
     * Read some data from the storage, at specified position.
     *
     * @param pos  the position to read
     * @param buffer buffer to store the data
     * @return number of bytes actually read
     * @exception SQLException if an I/O error occurs
     */
    public final int readAt(long pos, byte[] buffer) throws SQLException {
        // One read at pos. The returned count, not buffer.length, says how many bytes of buffer
        // hold data, and it may be below buffer.length.
        return readRangeAt(pos, buffer, 0, buffer.length);
    }

    /**
     * Write some data to the storage, at specified position.
     *
     * @param pos the position to write
     * @param buffer buffer containing the data
     * @exception SQLException if an I/O error occurs
     */
    public final void writeAt(long pos, byte[] buffer) throws SQLException {
        // The whole buffer is written from its first byte. An empty array still seeks and calls
        // write with length 0.
        writeRangeAt(pos, buffer, 0, buffer.length);
    }

    /**
     * Write some data to the storage, at specified position, then return offset
     * of next location to write.
     *
     * @param pos the position to write
     * @param buffer buffer containing the data
     * @exception SQLException if an I/O error occurs
     */
    public final long writeAtAdvance(long pos, byte[] buffer) throws SQLException {
        writeRangeAt(pos, buffer, 0, buffer.length);
        // The returned offset is where a following call should start, e.g. pos 100 with a 16-byte
        // buffer gives 116.
        return pos + buffer.length;
    }

    /**
     * Read an integer from specified position.
     *
     * @param pos
     *            the position to read
     * @return the vaule read, or -1 if EOF
     * @throws SQLException
     *             if an I/O error occurs
     */
    public int readInt(long pos) throws SQLException {
        // beginOp and endOp bracket the seek and read so no other operation can move the position
        // between them.
        beginOp();
        // endOp sits in finally so a throwing seek or read still closes the bracket. Every
        // bracketed method here follows this shape.
        try {
            seek(pos);
            // A short read at end of data returns -1, which is indistinguishable from a stored
            // value of -1.
            if (read(scratch, 0, 4) != 4) {
                return -1;
            } else {
                // This decodes with the codec's default byte order, matching writeInt; readIntRaw
                // uses little-endian instead.
                return ByteCodec.decodeInt(scratch, 0, 4);
            }
        } finally {
            endOp();
        }
    }

    /**
     * Write an int to storage, at specified offset.
     *
     * @param pos the offset where to write
     * @param i the int to be written
     * @throws SQLException if an I/O error occurs
     */
    public void writeIntAt(long pos, int i) throws SQLException {
        // writeInt itself does not seek or bracket, so this wrapper supplies both.
        beginOp();
        try {
            seek(pos);
            writeInt(i);
        } finally {
            endOp();
        }
    }

    /**
     * Read an integer stored in raw little-endian format from specified
     * position.
     *
     * @param pos the position to read
     * @return the vaule read, or -1 if EOF
     * @throws SQLException if an I/O error occurs
     */
    public int readIntRaw(long pos) throws SQLException {
        // Decodes little-endian to match writeIntRaw and writeIntRawAt. A value written by
        // writeInt can read back differently here unless the codec's default order is also
        // little-endian.
        beginOp();
        try {
            seek(pos);
            // A partial read of fewer than four bytes is treated as end of data, not as a
            // truncated value.
            if (read(scratch, 0, 4) != 4) {
                return -1;
            } else {
                return ByteCodec.decodeIntLE(scratch, 0, 4);
            }
        } finally {
            endOp();
        }
    }

    /**
     * Write an int to storage, at specified offset.
     * The int is stored in raw format, in little-endian byte order.
     *
     * @param pos offset where to store the int
     * @param i the value to be written
     * @throws SQLException if an I/O error occurs
     */
    public void writeIntRawAt(long pos, int i) throws SQLException {
        // Pairs with readIntRaw: writing 1 at pos stores 01 00 00 00, and readIntRaw(pos) returns
        // 1.
        beginOp();
        try {
            seek(pos);
            writeIntRaw(i);
        } finally {
            endOp();
        }
    }

    /**
     * Write a certain size int to storage, at specified offset.
     * The int is stored in raw format, in little-endian byte order.
     *
     * @param pos offset where to store the int
     * @param s the value to be written
     * @param size the num of bytes
     * @throws SQLException if an I/O error occurs
     */
    public void writeSizedIntAt(long pos, int s, int size) throws SQLException {
        // size is passed through unchecked; values above 4 overflow scratch.
        beginOp();
        try {
            seek(pos);
            // With size 2 and s 0x12345678, the bytes 78 56 are written at pos and pos + 1.
            writeSizedInt(s, size);
        } finally {
            endOp();
        }
    }

    /**
     * Copy data from an InputStream to storage, at specified offset.
     *
     * @param position the offset where to store the data
     * @param data stream containing the data to be copied
     * @throws SQLException if an I/O error occurs
     */
    public void copyFrom(long position, final InputStream data)
            throws SQLException {
        // Each write continues at the current file pointer, so the copy relies on write advancing
        // it; the stream's bytes then land back to back from position. The stream is not closed
        // here.
        beginOp();
        try {
            seek(position);
            // Data is copied in 4096-byte chunks; an empty stream writes nothing but still seeks.
            byte[] buffer = new byte[4096];
            int n = -1;
            // A zero-length read does not end the loop; only -1 does.
            while ((n = data.read(buffer, 0, buffer.length)) != -1)
                write(buffer, 0, n);
        } catch (IOException ioe) {
            // The IOException from the stream becomes the cause of a new SQLException; the store
            // itself is not closed here.
            throw SQLState.SQLException(null, ioe, 393216);
        } finally {
            endOp();
        }
    }

    /**
     * Read data from storage, staring from some offset.
     *
     * @param pos  the offset of the first byte to read
     * @param buffer buffer to receive the data
     * @param offset position in the buffer where to store the data
     * @param len the number of bytes to read
     * @return the number of bytes actually read
     * @throws SQLException if an I/O error occurs
     */
    public final int readRangeAt(long pos, byte[] buffer, int offset, int len)
            throws SQLException {
        beginOp();
        try {
            seek(pos);
            // A single read may return fewer than len bytes; use readFullyAt when the whole range
            // is required.
            return read(buffer, offset, len);
        } finally {
            endOp();
        }
    }


    /**
     * Write data into storage, starting from some offset.
     *
     * @param pos  offset where to store the data
     * @param buffer data to store
     * @param offset the position in the buffer where the data starts
     * @param len the number of bytes to write
     * @throws SQLException if an I/O error occurs
     */
    public void writeRangeAt(long pos, byte[] buffer, int offset, int len)
            throws SQLException {
        // Not final, unlike readRangeAt. writeAt and writeAtAdvance both go through it, so an
        // override changes them too.
        beginOp();
        try {
            seek(pos);
            write(buffer, offset, len);
        } finally {
            endOp();
        }
    }

    /**
     * Read a byte from storage, at specified offset.
     *
     * @param pos the offset where to read
     * @return byte read from the file, or -1 if EOF
     * @throws SQLException if an I/O error occurs
     */
    public final int readByteAt(long pos) throws SQLException {
        // The result is 0 to 255 for a byte read, or -1 when none was read, so it must be kept as
        // an int.
        beginOp();
        try {
            seek(pos);
            return readByte();
        } finally {
            endOp();
        }
    }

    /**
     * Write a byte to storage, at specified offset.
     *
     * @param pos
     *            the offset where to write
     * @param b
     *            the data to be written as a byte
     * @throws SQLException
     *             if an I/O error occurs
     */
    public final void writeByteAt(long pos, int b) throws SQLException {
        beginOp();
        try {
            seek(pos);
            writeByte(b);
        } finally {
            endOp();
        }
    }

    /**
     * Read two fields from storage, starting from some offset. To make sure the
     * fields are stored as an atomic piece, they are read in a single
     * operation, and were written in a single operation as well.
     *
     * @param pos the offset of the first byte to read
     * @param firstField buffer for the 1st field
     * @param secondField buffer for the 2nd field
     * @throws SQLException if an I/O error occurs
     * @see #writePairAt
     */
    public void readPairAt(long pos, byte[] firstField, byte[] secondField)
            throws SQLException {
        // The pair is read inside one beginOp/endOp bracket, so no write through this object can
        // land between the two fields.
        beginOp();
        try {
            seek(pos);
            // Short reads are ignored here, so a field may be only partly filled near end of data.
            read(firstField, 0, firstField.length);
            // With a 4-byte first field read at 100, the second field is read from 104, as read
            // continues at the current file pointer.
            read(secondField, 0, secondField.length);
        } finally {
            endOp();
        }
    }

    /**
     * Write two fields to storage, starting from some offset. To make sure the
     * fields are stored as an atomic piece, they are written in a single
     * operation.
     *
     * @param pos  offset of the first byte to be written
     * @param firstField data for the 1st field
     * @param secondField  data for the 2nd field
     * @throws SQLException if an I/O error occurs
     */
    public void writePairAt(long pos, byte[] firstField, byte[] secondField)
            throws SQLException {
        beginOp();
        try {
            seek(pos);
            // Both writes share one bracket so readers using readPairAt see either both old or
            // both new fields.
            write(firstField, 0, firstField.length);
            write(secondField, 0, secondField.length);
        } finally {
            endOp();
        }
    }

    /**
     * Write a sequence of bytes, followed by a byte, to storage, starting from
     * some offset. To make sure the fields are stored as an atomic piece, they
     * are written in a single operation.
     *
     * @param offset  offset of the first byte to be written
     * @param firstField data for the 1st field
     * @param secondField  data for the 2nd field
     * @throws SQLException if an I/O error occurs
     */
    public void writeBytesThenByteAt(long offset, byte[] firstField,
            byte secondField) throws SQLException {
        beginOp();
        try {
            seek(offset);
            // With a 3-byte array at offset 10, the array fills 10 to 12 and the byte lands at 13.
            write(firstField, 0, firstField.length);
            // The byte goes straight after the array, at offset + firstField.length.
            writeByte(secondField);
        } finally {
            endOp();
        }
    }

    /**
     * Close this resource.
     *
     * @throws SQLException
     */
    public void close() throws SQLException {
        // Calls closeImpl directly, without beginOp and endOp, unlike the reads and writes.
        closeImpl();
    }

    /**
     * Helper method that closes the resource, and sets the resulting exception
     * as next in the exception chain.
     *
     * @param exceptionToReturn the exception to return if closing succeeds
     */
    protected SQLException closeWithException(SQLException exceptionToReturn) {
        try {
            // On close failure the close error is returned first and the original error is chained
            // behind it.
            closeImpl();
        } catch (SQLException e) {
            e.setNextException(exceptionToReturn);
            exceptionToReturn = e;
        }
        // When closeImpl succeeds, the argument comes back unchanged with nothing chained to it.
        // The caller throws the result.
        return exceptionToReturn;
    }

    /**
     * Convert an IOException to corresponding SQLException, and make sure the
     * storage is clean, by closing the resource properly.
     *
     * @param ioe the IOException to convert
     * @return an SQLException corresponding to the error
     */
    protected SQLException toSqlException(IOException ioe) {
        // The store is closed after any I/O error so no further operations run on a half-failed
        // resource.
        SQLException se = SQLState.SQLException(ioe.toString(), 393216);
        // closeImpl runs after every conversion. If it fails too, its exception is chained after
        // the converted one, the reverse order of closeWithException.
        try {
            closeImpl();
        } catch (SQLException e) {
            se.setNextException(e);
        }
        return se;
    }

    /**
     * Close before finalization.
     *
     * @throws SQLException
     */
    protected void finalize() throws SQLException {
        // Runs closeImpl on collection, so closeImpl must tolerate being called again after an
        // explicit close.
        closeImpl();
    }

    /**
     * Get total data amount in bytes.
     *
     * @return total data count
     * @throws SQLException
     */
    public long size() throws SQLException {
        beginOp();
        try {
            return sizeImpl();
        } finally {
            endOp();
        }
    }

    /**
     * Read a line of characters from storage, starting from specified offset.
     *
     * @param pos data offset where to start read
     * @param out buffer to store the characters
     * @param array buffer for temporary storage
     * @return number of bytes read
     * @exception SQLException if an I/O error occurs
     */
    public final int readLineInto(long pos, final SerialBuffer out,
            final byte[] array) throws SQLException {
        // The whole array is the chunk size, so a 1-byte array reads the line one byte per
        // readRangeAt call.
        return readLineIntoBuffer(pos, out, array, array.length);
    }

    /**
     * Read a line of characters from storage, starting from specified offset.
     *
     * @param pos  data offset where to start read
     * @param out buffer to store the characters
     * @param array buffer for temporary storage
     * @param limit  the number of bytes that can be read
     * @return number of bytes read
     * @exception SQLException if an I/O error occurs
     */
    public final int readLineIntoBuffer(long pos, final SerialBuffer out,
            final byte[] array, int limit) throws SQLException {
        int nread = 0;
        int count;
        boolean done = false;
        // Reading continues in chunks of limit bytes until a line end is met or the data ends.
        while ((count = readRangeAt(pos, array, 0, limit)) > 0 && !done) {
            // This local pos passes the whole chunk, including bytes after the terminator that are
            // not copied. Callers should resume at their own pos plus the returned nread.
            pos += count;
            // With limit 2 and stored bytes "abc\nx", the chunks are "ab" and "c\n". out gets
            // "abc" and 4 is returned, leaving "x" for the next call.
            for (int i = 0; i < count; ++i) {
                ++nread;
                // A line ends at CR, LF or CR LF; the terminator counts in nread but is not copied
                // to out.
                if (array[i] == '\r' || array[i] == '\n') {
                    done = true;
                    if (array[i] == '\r') {
                        // When CR is the last byte of a chunk, one more byte is read so a
                        // following LF is consumed with it.
                        if (++i == count) {
                            // The extra byte is read into array[0], so i restarts at 0 to look at
                            // it. count becomes 1, or 0 or less at end of data.
                            i = 0;
                            count = readRangeAt(pos, array, 0, 1);
                        }
                        // A lone CR is not followed by LF, so the byte after it is left for the
                        // next call.
                        if (count > 0 && array[i] == '\n')
                            ++nread;
                    }
                    break;
                }
                // Only bytes before the terminator reach out, one at a time, in storage order.
                out.write(array, i, 1);
            }
        }
        // nread includes terminator bytes, so pos + nread is where the next line starts; e.g.
        // "ab\r\n" returns 4 with "ab" in out.
        return nread;
    }

    /**
     * Read data from storage, until requested bytes are obtained.
     *
     * @param pos offset of the 1st byte to read
     * @param buffer buffer where data is stored
     * @param offset position in the buffer where the data starts
     * @param cnt the number of bytes to read
     * @throws SQLException backend errors, or failure to transfer expected
     *             bytes
     */
    public final void readFullyAt(final long pos, final byte[] buffer,
            final int offset, final int cnt) throws SQLException {
        // Each pass reads at the advanced position into the advanced buffer slot until cnt bytes
        // arrive.
        for (int nread = 0, x; nread < cnt; nread += x) {
            x = readRangeAt(pos + nread, buffer, offset+nread, cnt-nread);
            // Only a negative count aborts; a read that keeps returning 0 would loop without end.
            if (x < 0)
                throw SQLState.SQLException("Failed to read enough data",
                        139264);
        }
    }

    /**
     * Truncate the data to specified length.
     *
     * @param length size in bytes of the data to keep
     * @throws SQLException
     */
    public void truncate(long length) throws SQLException {
        // Bracketed like a write. Whether length may exceed the current size is up to
        // truncateImpl.
        beginOp();
        try {
            truncateImpl(length);
        } finally {
            endOp();
        }
    }

    /**
     * The file-based subclass keys the lock on offset alone, so unlockRegion and testLock find it
     * by that offset.
     */
    public abstract LockHandle lockRegion(final Object lob, final long offset,
            final long length, final boolean shared, final int waitTime)
            throws SQLException;

    /**
     * Check whether a region is locked.
     *
     * @param offset start position of the region
     * @param length the length of the region
     * @param shared check for a shared lock or an exclusive one
     * @return true if the region is locked, or false otherwise
     * @throws SQLException
     */
    public abstract boolean testLock(final long offset, final long length,
            final boolean shared) throws SQLException;

    /**
     * Unlock a data region on backend.
     *
     * @param offset the offset where the lock starts
     * @param length the length of the locked region
     * @throws SQLException
     */
    protected abstract void unlockRegion(long offset, long length)
            throws SQLException;
}
