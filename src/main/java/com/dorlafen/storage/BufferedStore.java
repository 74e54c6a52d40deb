package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Buffered and delegating store implementation.
 */
class BufferedStore
        extends DelegatingResource {

    /** Read cache. */
    private byte[] buffer;
    /** Size in bytes of the read cache. */
    private int bufferSize;
    /** Start position of the cached data in the underlying resource. */
    private long bufferStart = 0;
    /** Number of valid bytes in the cache. */
    private int bufferFill = 0;
    /** Current position in the store. */
    private long position = 0;

    public BufferedStore(RandomAccessStore delegate, int bufferSize)
            throws SQLException {
        super(delegate);
        this.bufferSize = bufferSize;
        // bufferSize sets the page size; reads larger than a page bypass the cache.
        buffer = new byte[this.bufferSize];
    }

    /**
     * Set the file position to prepare for the next read or write
     * operation.
     * 
     * @param offset the file position to seek to (must be within bounds)
     */
    public void seek(long offset)
    throws SQLException {
        position = offset;
    }

    /**
     * Read some data from the storage, at current file pointer.
     * 
     * @param buffer data containing the data read
     * @param offset offset in <code>buffer</code> where data starts
     * @param length number of bytes to be read
     * @return number of bytes read, or -1 if EOF is reached
     * @throws SQLException if the read operation fails
     */
    public int read(byte[] buffer, int offset, int length)
    throws SQLException {
        int ret = readBuffered(position, buffer, offset, length);
        if (ret > 0) position += ret;
        return ret;
    }

    /**
     * Write some data to the storage at current file pointer.
     * 
     * @param buffer data to be written
     * @param offset offset in <code>buffer</code> where data starts
     * @param length number of bytes to be written
     * @throws SQLException if the write operation fails
     */
    public void write(byte[] buffer, int offset, int length)
    throws SQLException {
        writeBuffered (position, buffer, offset, length);
        position += length;
    }

    /**
     * Truncate the data to specified length, dropping the cache if it holds
     * bytes at or beyond the new end.
     * 
     * @param length size in bytes of the data to keep
     */
    protected void truncateImpl(long length)
    throws SQLException {
        // Any page holding bytes at or beyond the new end is dropped.
        if (bufferStart + bufferFill > length) {
            bufferStart = 0;
            bufferFill = 0;
        }
        super.truncateImpl(length);
    }

    /** The offset relative to the cached page; -1 when it is too far from the page to fit an int. */
    private int offsetInPage(long offset) {
        long delta = offset - bufferStart;
        return (delta < Integer.MIN_VALUE || delta > Integer.MAX_VALUE) ? -1 : (int) delta;
    }

    /**
     * Read some data from storage, staring from some offset. Caching may be
     * used.
     * 
     * @param offset the offset of the first byte to read
     * @param buffer buffer to receive the data
     * @param offset0 position in the buffer where to store the data
     * @param length number of bytes to read
     * @return the number of bytes actually read
     * @throws SQLException if an I/O error occurs
     */
    private int readBuffered(long offset, byte[] buffer, int offset0,
            int length)
    throws SQLException {
        int ret = 0;
        int page = 0;
        int offset1 = offsetInPage(offset);
        // Large reads go straight to the delegate and leave the cache untouched.
        if (offset == 0 && offset1 < 0 || length > bufferSize) {
            delegate.seek(offset);
            ret = delegate.read(buffer, offset0, length);
        } else {
            boolean buffered = true;
            if (offset1 < 0 || offset1 >= bufferFill) {
                // Pages are aligned to bufferSize, e.g. offset 5000 with 4096-byte pages loads
                // from 4096.
                long start = (offset / bufferSize) * bufferSize;
                delegate.seek(start);
                bufferFill = delegate.read(this.buffer, 0, bufferSize);
                bufferStart = start;
                offset1 = (int)(offset - bufferStart);
                // No data at the offset means end of data, reported as -1.
                if (bufferFill < 0 || offset1 >= bufferFill)
                    return -1;
                // A short page is the last one, so no further page is read for the remainder.
                if (bufferFill < bufferSize)
                    buffered = false;
            }
            ret = bufferFill - offset1;
            if (ret >= length)
                ret = length;
            System.arraycopy(this.buffer, offset1, buffer, offset0, ret);
            if (ret < length && buffered) {
                // The rest comes from the following page, reached by recursion.
                page = readBuffered(bufferStart + bufferFill, buffer,
                        offset0 + ret, length - ret);
                if (page > 0)
                    ret += page;
            }
        }
        return ret;
    }

    /**
     * Write data to storage, starting from some offset. Caching may be used.
     * 
     * @param offset where to write the data
     * @param buffer buffer containing the data
     * @param offset0 position in the buffer where the data starts
     * @param length number of bytes to write
     * @throws SQLException if an I/O error occurs
     */
    private void writeBuffered(long offset, byte[] buffer, int offset0,
            int length)
    throws SQLException {
        // Writes always go through to the delegate; the cache is only kept in step.
        delegate.seek(offset);
        delegate.write(buffer, offset0, length);
        int offset1 = offsetInPage(offset);
        // A write that does not fit the cached page or leaves a gap past its fill drops the cache
        // instead of merging.
        if (offset1 < 0 || offset1 > bufferFill || bufferSize < offset1 + length){
            bufferStart = 0;
            bufferFill = 0;
        } else {
            System.arraycopy(buffer, offset0, this.buffer, offset1, length);
            // Extending past the fill grows the cached page without another read.
            if (offset1 + length > bufferFill)
                bufferFill = offset1 + length;
        }
    }
}
