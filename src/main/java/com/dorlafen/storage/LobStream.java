/*
 * Presents a ByteRangeMap as an InputStream, passing the RandomAccessStore session to every
 * readByte and readRange call. The offset is a long, and each read first compares it with
 * source.size(), returning -1 at the end. skip, available, mark and reset work on the offset
 * alone, without the session, and close only drops the session reference.
 */
package com.dorlafen.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class LobStream extends InputStream {
    RandomAccessStore session;
    ByteRangeMap source;
    long position;
    long markPosition;

    public LobStream(RandomAccessStore session, ByteRangeMap source) {
        this.session = session;
        this.source = source;
        this.markPosition = 0L;
        this.position = 0L;
    }

    public int read() throws IOException {
        if (this.position >= this.source.size()) {
            return -1;
        } else {
            try {
                int bt = this.source.readByte(this.position, this.session);
                // Advances only for a non-negative byte, so a -1 from the map leaves position
                // unchanged.
                this.position += bt >= 0 ? 1L : 0L;
                return bt;
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (this.position >= this.source.size()) {
            return -1;
        } else {
            // Trims the request to the bytes left, e.g. size 1000, position 990 and len 64 give
            // 10.
            if (len > this.source.size() - this.position) {
                len = (int)(this.source.size() - this.position);
            }

            try {
                int bytesRead = this.source.readRange(this.position, buf, off, len, this.session);
                if (bytesRead > 0) {
                    this.position += (long)bytesRead;
                }

                return bytesRead;
            } catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public long skip(long num) throws IOException {
        // Capped like a read; a position past the size makes num negative, and the next branch
        // returns 0 without moving.
        if (num > this.source.size() - this.position) {
            num = (long)((int)(this.source.size() - this.position));
        }

        if (num < 0L) {
            num = 0L;
        } else {
            this.position += num;
        }

        return num;
    }

    public int available() throws IOException {
        // Remaining bytes, truncated to int; the session is not consulted.
        return (int)(this.source.size() - this.position);
    }

    public void close() throws IOException {
        this.session = null;
    }

    public synchronized void mark(int readLimit) {
        this.markPosition = this.position;
    }

    public synchronized void reset() throws IOException {
        this.position = this.markPosition;
    }

    public boolean markSupported() {
        return true;
    }
}
