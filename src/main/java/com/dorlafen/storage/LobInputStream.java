/*
 * Presents a LargeObjectBuffer as an InputStream by keeping its own read offset, passing it to
 * source.read and advancing it only on positive counts. skip and available measure against
 * source.length(), and mark and reset save and restore the offset without enforcing a read-ahead
 * limit. Each SQLException is rethrown as an IOException with the same message.
 */
package com.dorlafen.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Adapts a LargeObjectBuffer to an InputStream; the read offset is an int, so content past 2 GB cannot be
 * addressed.
 */
class LobInputStream extends InputStream {
    private LargeObjectBuffer source;
    protected byte[] singleByte = new byte[1];
    protected int position;
    protected int markPosition = 0;

    protected LobInputStream(LargeObjectBuffer source) {
        this.source = source;
    }

    public int read() throws IOException {
        // Masking with 255 returns byte values as 0 to 255, keeping -1 for the end.
        return this.read(singleByte) == 1 ? singleByte[0] & 255 : -1;
    }

    public int read(byte[] buf) throws IOException {
        return this.read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        try {
            int bytesRead = this.source.read(this.position, buf, off, len);
            if (bytesRead > 0) {
                this.position += bytesRead;
            }

            return bytesRead;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public long skip(long count) throws IOException {
        try {
            // Caps the skip at the bytes left, e.g. length 100, position 90 and count 50 give 10.
            if ((long)this.position + count > this.source.length()) {
                count = (long)((int)(this.source.length() - (long)this.position));
            }

            // A negative count, from the request or from a position past the length, returns 0 and
            // leaves position alone.
            if (count < 0L) {
                return 0L;
            } else {
                this.position = (int)((long)this.position + count);
                return count;
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int available() throws IOException {
        try {
            // Remaining bytes, truncated to int.
            return (int)(this.source.length() - (long)this.position);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void close() throws IOException {
        // Only the reference is dropped; nothing on the buffer is closed.
        this.source = null;
    }

    public synchronized void mark(int readAheadLimit) {
        this.markPosition = this.position;
    }

    public synchronized void reset() throws IOException {
        this.position = this.markPosition;
    }

    public boolean markSupported() {
        return true;
    }
}
