/*
 * Wraps a random access store so that each read or write first waits until the StreamPump has
 * reached the end of the requested range. The size is taken from the pump, and truncation waits
 * for the pump to finish.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

//Store view that waits until the source has reached a position before reading or writing there.
class BoundedStream extends DelegatingResource {
    private StreamPump source;
    private long position = -1;
    protected BoundedStream(RandomAccessStore delegate, StreamPump source) throws SQLException {
        super(delegate);
        this.source = source;
    }
    protected long sizeImpl() throws SQLException { return source.getLength(); }
    protected void truncateImpl(long length) throws SQLException {
        source.awaitCompletion();
        delegate.truncateImpl(length);
    }
    public void seek(long offset) throws SQLException { position = offset; }
    public int read(byte[] buffer, int idx, int len) throws SQLException {
        // Blocks until the source has reached position+len; for example, position 100 and len 50
        // waits for 150. The delegate is then re-seeked because this view keeps its own position.
        source.awaitPosition(position + len);
        delegate.seek(position);
        int read = delegate.read(buffer, idx, len);
        // Only a positive count moves the position, so an empty read leaves it where it was.
        if(read > 0) position += read;
        return read;
    }
    public void write(byte[] buffer, int offset, int len) throws SQLException {
        source.awaitPosition(position + len);
        delegate.seek(position);
        delegate.write(buffer, offset, len);
        position += len;
    }
}
