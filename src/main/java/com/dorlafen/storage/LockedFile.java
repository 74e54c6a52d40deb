package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Store of a MemoAwareFile: the file is opened, read, written and locked by a FileProxy service,
 * which keeps it under a handle. The requests of FileProxyClient are used as follows:
 * 'O' getFileSize(path, mode) opens the file and answers its handle (negative when it cannot be
 * opened), 'S' tryLock(handle, position) moves the file pointer, 'R' readData and 'W' writeData
 * read and write at the file pointer, 'L' getSizeAt(handle) answers the length, 's'
 * unlock(handle, length) sets the length, 'T' tryLockRegion and 'U' unlockRegion lock and unlock
 * a region, and 'c' releaseLob(handle) closes the file.
 */
class LockedFile extends AbstractLobStorage {
    private FileProxyClient proxy;
    private String path;
    /** Handle of the open file at the proxy, -1 once closed. */
    private long handle = -1;

    LockedFile(String name, MemoAwareFile file, int mode, int timeout) throws SQLException {
        super(name, mode, timeout);
        this.proxy = file.proxy;
        this.path = file.getPath();
        try {
            handle = open(mode);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    private long open(int mode) throws IOException, SQLException {
        // The 'O' request; a negative answer means the file could not be opened.
        long h = proxy.getFileSize(path, mode);
        if (h < 0)
            throw SQLState.SQLException("Failed to open file " + path + " through FileProxy.", 393216);
        return h;
    }

    private SQLException closed() {
        return SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
    }

    protected void closeImpl() throws SQLException {
        try {
            synchronized (syncLock) {
                // The proxy is closed with its connection; the proxy has then closed the file.
                if (handle >= 0 && !proxy.isClosed()) proxy.releaseLob(handle);
            }
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        } finally {
            // This runs in finally, so the object counts as closed even when the proxy fails to
            // close the file.
            handle = -1;
            semaphore = null;
        }
    }

    /** Opens the file again in the new mode. */
    public void setMode(int newMode) throws SQLException {
        if (mode == newMode) return;
        beginOp();
        try {
            synchronized (syncLock) {
                proxy.releaseLob(handle);
                // The handle is cleared before reopening, so if opening in the new mode fails, the
                // file counts as closed and the region calls throw.
                handle = -1;
                handle = open(newMode);
            }
            // mode changes only once the file is open in the new mode.
            mode = newMode;
        } catch (IOException e) {
            throw toSqlException(e);
        }
        endOp();
    }

    public void seek(long pos) throws SQLException {
        try {
            // The 'S' request moves the proxy's file pointer; false means the position was not
            // taken.
            if (!proxy.tryLock(handle, pos))
                throw SQLState.SQLException("Failed to seek to " + pos + " in " + fileName, 393216);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /** Returns -1 at the end of the file. */
    public int read(byte[] buffer, int offset, int length) throws SQLException {
        try {
            int n = proxy.readData(handle, buffer, offset, length);
            // The proxy answers 0 at the end of the file; a request for 0 bytes still gives 0.
            return n == 0 && length > 0 ? -1 : n;
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    public void write(byte[] buffer, int offset, int length) throws SQLException {
        try {
            // A short write counts as a failure; nothing is retried.
            if (proxy.writeData(handle, buffer, offset, length) != length)
                throw SQLState.SQLException("Failed to write to " + fileName, 393216);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    protected void truncateImpl(long length) throws SQLException {
        try {
            // The 's' request sets the file length to the given value.
            if (!proxy.unlock(handle, length))
                throw SQLState.SQLException("Failed to set the length of " + fileName, 393216);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    protected long sizeImpl() throws SQLException {
        try {
            return proxy.getSizeAt(handle);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Asks the proxy for the region every 5 ms until the wait time has passed; a wait time of 0
     * waits 1000 ms. shared is passed on as it is, as FileStore passes it to its channel.
     */
    public LockHandle lockRegion(Object owner, long offset, long length, boolean shared, int waitTime)
            throws SQLException {
        if (handle < 0) throw closed();
        // 1000 ms at 5 ms a try is about 200 tries; a negative wait time gives exactly one try.
        if (waitTime == 0) waitTime = 1000;
        try {
            while (!proxy.tryLockRegion(handle, offset, length, shared)) {
                if (waitTime <= 0)
                    throw SQLState.SQLException("Failed to lock the data region[" + offset + "," + (offset + length) +
                            "] of " + fileName, 721152);
                waitTime -= 5;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ie) {
                }
            }
        } catch (IOException e) {
            throw toSqlException(e);
        }
        return new Range(owner, this, offset, length, shared);
    }

    protected void unlockRegion(long offset, long length) throws SQLException {
        if (handle < 0) throw closed();
        try {
            proxy.unlockRegion(handle, offset, length);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /** Tries the lock and gives it back at once; true when another holder has the region. */
    public boolean testLock(long offset, long length, boolean shared) throws SQLException {
        if (handle < 0) throw closed();
        try {
            // A failed try means another holder has the region; a successful try is undone at
            // once, so testing leaves no lock.
            if (!proxy.tryLockRegion(handle, offset, length, shared)) return true;
            proxy.unlockRegion(handle, offset, length);
            return false;
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }
}
