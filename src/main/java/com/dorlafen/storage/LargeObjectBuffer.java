/*
 * Write-back cache for a large object's bytes, backed either by an in-memory SerialBuffer (when
 * the settings ask for a memory temp dir) or by a temporary store opened lazily on first spill.
 * One window array holds the bytes of absolute positions bufferStart..bufferEnd inclusive,
 * starting at buffer[bufferOffset]; -1 for both ends means the window holds nothing. Writes that
 * touch or extend the window stay in it, growing it up to maxBufferSize. Other writes flush it and
 * start a new window, or go straight to the backing store when too large. Reads flush first, then
 * load aligned blocks of bufferCapacity bytes.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

public class LargeObjectBuffer {
    private ConnectionSettings context;
    // backing buffer
    private SerialBuffer memoryBuffer = null;
    // backing file
    private RandomAccessStore storage = null;
    private byte[] buffer;
    /**
     * bufferCapacity is the usable window length from bufferOffset; maxBufferSize caps how far
     * writes may grow the window.
     */
    private int bufferOffset, bufferCapacity;
    private int maxBufferSize;
    // buffer flags
    private boolean dirty = false;
    private long bufferStart = -1, bufferEnd = -1;
    /**
     * Leaves the window unset and the growth limit at zero; setBuffer supplies the window array.
     */
    public LargeObjectBuffer(ConnectionSettings context) {
        this.context = context;
        if (context.isMemoryTempDir()) {
            memoryBuffer = new SerialBuffer();
        }
    }
    public LargeObjectBuffer(ConnectionSettings context, int bufferLimit) {
        this(context);
        maxBufferSize = bufferLimit;
        setBuffer(new byte[4096], 0, 4096);
    }
    public void setBuffer(byte[] buffer, int off, int len) {
        // The window's previous range is forgotten, since its bytes no longer sit in the given
        // array.
        bufferStart = bufferEnd = -1;
        this.buffer = buffer;
        bufferOffset = off;
        bufferCapacity = len;
    }
    protected void finalize() {
        close();
    }
    public void close() {
        if (storage != null) {
            try {
                storage.close();
            } catch (SQLException e) {}
            storage = null;
        }
        memoryBuffer = null;
        context = null;
        buffer = null;
    }
    public void flush() throws SQLException {
        if (dirty) {
            if (memoryBuffer != null) {
                // The memory buffer is grown to cover the window's last byte first; for example a
                // window 4096..4195 grows it to at least 4196 and copies 100 bytes to index 4096.
                if (memoryBuffer.size() < bufferEnd + 1) {
                    memoryBuffer.setSize((int) (bufferEnd+1));
                }
                System.arraycopy(buffer, bufferOffset, memoryBuffer.getBuffer(), (int) bufferStart, (int) (bufferEnd - bufferStart) + 1);
            } else {
                if (storage == null) {
                    // The temp store is created on the first flush that needs it.
                    storage = StoreFactory.openTemp("Dorlafen", context);
                }
                storage.writeRangeAt(bufferStart, buffer, bufferOffset, (int) (bufferEnd - bufferStart) + 1);
            }
            dirty = false;
        }
    }
    public long length() throws SQLException {
        long len = 0;
        if (memoryBuffer != null) {
            len = memoryBuffer.size();
        } else if (storage != null) {
            len = storage.sizeImpl();
        }
        // A dirty window may reach past the backing store's end, so it counts toward the length.
        if (dirty && bufferEnd+1 > len) {
            len = bufferEnd+1;
        }
        return len;
    }
    public void setLength(long newLength) throws SQLException {
        // is the new length small enough?
        if (newLength < bufferCapacity) {
            // need to discard some dirty buffered data?
            if (dirty) {
                if (bufferStart+1 > newLength) {
                    dirty = false;
                } else if (bufferEnd+1 > newLength) {
                    bufferEnd = newLength - 1;
                }
            }
            // truncate the underlying store as well
            if (memoryBuffer != null) {
                memoryBuffer.setSize((int) newLength);
            } else if (storage != null) {
                storage.truncateImpl(newLength);
            }
        } else {
            // Larger lengths first flush the window, then truncate the backing store.
            flush(); // send current data to disk/buffer
            // truncate source
            if (memoryBuffer != null) {
                memoryBuffer.setSize((int) newLength);
            } else if (storage != null) {
                storage.truncateImpl(newLength);
            }
        }
    }
    public void write(long pos, byte[] b, int off, int len) throws SQLException {
        if (dirty) {
            // pos may equal bufferEnd+1, so a write that appends directly after the window still
            // joins it.
            if (pos >= bufferStart && pos <= bufferEnd+1) {
                int numBytes = (int) (pos - bufferStart) + len;
                // numBytes is the window length needed after this write. Example: window 0..4095
                // with capacity 4096 and a write of 100 bytes at 4096 gives 4196, and the window
                // grows to 12388 only if maxBufferSize is at least 12388.
                if (bufferCapacity < numBytes && maxBufferSize >= numBytes + 8192) {
                    // grow current buffer
                    buffer = ArrayUtil.grow(buffer, 0, bufferCapacity, numBytes + 8192);
                    bufferCapacity = buffer.length;
                }
                if (bufferCapacity >= numBytes) {
                    // write into same buffer range.
                    System.arraycopy(b, off, buffer, (int) (pos - bufferStart) + bufferOffset, len);
                    // update end offset if we've written past it.
                    if ((pos + len - 1) > bufferEnd) {
                        bufferEnd = pos + len - 1;
                    }
                    return;
                }
            }
            // need to flush buffer
            flush();
        }
        // A non-adjacent write gets a new window (grown if the limit allows); otherwise it
        // bypasses the window.
        if (len > bufferCapacity && len < maxBufferSize - 8192) {
            // grow current buffer
            buffer = ArrayUtil.grow(buffer, 0, bufferCapacity, len + 8192);
            bufferCapacity = buffer.length;
        }
        if (len <= bufferCapacity) {
            System.arraycopy(b, off, buffer, bufferOffset, len);
            dirty = true;
            bufferStart = pos;
            bufferEnd = bufferStart + len - 1;
        } else {
            // open storage if not present yet
            if (memoryBuffer != null) {
                // Write-through path: the window was already flushed above, so it holds no unsaved
                // bytes here.
                if (memoryBuffer.size() < pos + len) {
                    memoryBuffer.setSize((int) (pos + len));
                }
                System.arraycopy(b, off, memoryBuffer.getBuffer(), (int) pos, len);
            } else {
                if (storage == null) {
                    storage = StoreFactory.openTemp("Dorlafen", context);
                }
                storage.writeRangeAt(pos, b, off, len);
            }
            // flush currently buffered data if unbuffered write followed
            // within
            // loaded range.
            if ((pos <= bufferEnd) && (pos + len > bufferStart)) {
                bufferStart = bufferEnd = -1;
            }
        }
    }
    public int read(long pos, byte[] b, int off, int len) throws SQLException {
        if (storage != null || memoryBuffer != null) {
            // Flushing first means the window is clean before it may be replaced by a load.
            flush(); // send data to disk/buffer
            if (pos < bufferStart || pos > bufferEnd) {
                // out of currently buffered range, load in up to buffer
                // bytes from that pos
                long bufferPos = (pos / bufferCapacity) * bufferCapacity;
                int num = 0;
                if (memoryBuffer != null) {
                    num = bufferCapacity;
                    if (bufferPos + num > memoryBuffer.size()) {
                        // limit to the available size
                        num = Math.max(0, memoryBuffer.size() - (int) bufferPos);
                    }
                    if (num > 0) {
                        System.arraycopy(memoryBuffer.getBuffer(), (int) bufferPos, buffer, bufferOffset, num);
                    }
                } else {
                        num = storage.readRangeAt(bufferPos, buffer, bufferOffset, bufferCapacity);
                }
                bufferStart = bufferPos;
                bufferEnd = bufferPos + num - 1;
                if (pos < bufferStart || pos > bufferEnd) {
                    // beyond the end: report stream end.
                    return -1;
                }
            }
        } else {
            // With no backing store only a window from earlier writes can serve the read.
            if (pos < bufferStart || pos > bufferEnd) {
                // nothing was ever flushed.
                return -1;
            }
        }
        // get as much as is buffered and as much as we're requesting
        int bufferAvailable = (int)(bufferEnd - pos) + 1;
        if (bufferAvailable >= len) { // serviced by buffer
            System.arraycopy(buffer, (int) (pos - bufferStart) + bufferOffset, b, off, len);
            return len;
        } else {
            // buffer gives first part and recurse for the rest.
            System.arraycopy(buffer, (int) (pos - bufferStart) + bufferOffset, b, off, bufferAvailable);
            // The rest is read starting just after the window, which loads the next block; a -1
            // from that call leaves only the bytes already copied.
            len = read(bufferEnd + 1, b, off + bufferAvailable, len - bufferAvailable);
            if (len > 0) {
                bufferAvailable += len;
            }
            return bufferAvailable;
        }
    }
    public void loadBlockAt(long pos) throws SQLException {
        if (dirty) {
            flush(); // send data to disk/buffer
        }
        if (pos < bufferStart || pos > bufferEnd) {
            // Out of currently buffered range, load in up to buffer bytes
            // from that pos.
            long bufferPos = (pos / bufferCapacity) * bufferCapacity;
            int num = 0;
            if (memoryBuffer != null) {
                num = bufferCapacity;
                if (bufferPos + num > memoryBuffer.size()) {
                    // limit to the available size
                    num = Math.max(0, memoryBuffer.size() - (int) bufferPos);
                }
                if (num > 0) {
                    System.arraycopy(memoryBuffer.getBuffer(), (int) bufferPos, buffer, bufferOffset, num);
                }
            } else {
                num = storage.readRangeAt(bufferPos, buffer, bufferOffset, bufferCapacity);
            }
            bufferStart = bufferPos;
            bufferEnd = bufferPos + num - 1;
        }
    }

}
