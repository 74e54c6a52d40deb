package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.SQLException;

/**
 * Permanent storage in a local file.
 */
public class FileStore extends AbstractLobStorage {
    /** File descriptor representing the backing file. */
    private File file = null;
    /**
     * Open descriptor for the backing file, or {@code null} when closed.
     */
    private RandomAccessFile randomFile = null;

    /**
     * The channel associated with the random access file, null if
     * closed.
     */
    private FileChannel channel = null;

    /**
     * Modes 0 to 3 open read-write with synchronous writes; any other mode opens read-only.
     */
    private static String modeFor(int mode) {
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            return "rws";
        default:
            return "r";
        }
    }

    /**
     * Open a file backed storage.
     *
     * @param fileName name for the file
     * @param file the file backing the store
     * @param mode access mode
     * @param permission permission
     * @throws SQLException if opening the file fails
     */
    public FileStore(String fileName, File file, int mode, int permission)
    throws SQLException {
        super(fileName, mode, permission);
        this.file = file;
        try {
            // Opening read-only fails when the file is missing; "rws" creates it.
            randomFile = new RandomAccessFile(file, modeFor(mode));
            channel = randomFile.getChannel();
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Close this file storage.
     *
     * @throws SQLException if closing the file backing fails
     */
    @Override
    protected void closeImpl() throws SQLException {
        try {
            synchronized (syncLock) {
                // Repeated closes are harmless since randomFile is null after the first.
                if (randomFile != null) {
                    try {
                        randomFile.close();
                    } finally {
                        randomFile = null;
                        channel = null;
                    }
                }
            }
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        } finally {
            // Cleared even when close throws, so the store cannot be reopened.
            file = null;
            semaphore = null;
        }
    }

    /**
     * Set access mode to a proper one, reopening the file.
     *
     * @param newMode  the new mode
     * @throws SQLException from renewed file opening
     */
    public void setMode(int newMode) throws SQLException {
        if (mode == newMode)
            return; // No need to take any action.

        beginOp();
        try {
            synchronized (syncLock) {
                // The old file is closed before reopening, which drops any channel locks it held.
                randomFile.close();
                randomFile = null;
                channel = null;
                randomFile = new RandomAccessFile(file, modeFor(newMode));
                channel = randomFile.getChannel();
            }
            mode = newMode;
        } catch (IOException ioe) {
            // If reopening fails, the store is closed by toSqlException and endOp is not called.
            throw toSqlException(ioe);
        }
        endOp();
    }

    /**
     * Set position in the random access resource.
     *
     * @param pos where to set the position
     * @throws SQLException if setting the offset fails
     */
    public void seek(long pos) throws SQLException {
        try {
            randomFile.seek(pos);
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Read data from the file, starting at the current offset.
     *
     * @param buffer buffer where data will be stored
     * @param offset position in the buffer where data should start
     * @param length the number of bytes to read
     * @return number of bytes actually read, or -1 if EOF is reached
     * @throws SQLException if the read operation fails
     */
    public int read(byte[] buffer, int offset, int length)
    throws SQLException {
        try {
            // Returns -1 at end of file, matching the read contract.
            return randomFile.read(buffer, offset, length);
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Write some data to the file, at current file pointer.
     *
     * @param buffer data to be written
     * @param offset offset in the buffer where data starts
     * @param length the number of bytes to be written
     * @throws SQLException if the write operation fails
     */
    public void write(byte[] buffer, int offset, int length)
    throws SQLException {
        try {
            randomFile.write(buffer, offset, length);
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Truncate the underlying data to specified length.
     *
     * @param length size in bytes of the data to keep
     */
    protected void truncateImpl(long length)
    throws SQLException {
        try {
            RegionLockFileStore.setFileLength(randomFile, length);
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Get total data amount in bytes.
     * <p>
     * Internal method, which assumes the object already been initialized and
     * not closed, and the caller already acquired necessary locks.
     *
     * @return total data count
     */
    protected long sizeImpl()
    throws SQLException {
        try {
            return randomFile.length();
        } catch (IOException ioe) {
            throw toSqlException(ioe);
        }
    }

    /**
     * Lock a data region on backend.
     *
     * @param offset the offset into the LOB where the locked region starts
     * @param length the number of bytes to lock
     * @param shared whether the lock is shared (read) or exclusive (write)
     * @throws SQLException if the lock operation fails
     */
    public LockHandle lockRegion(Object lob,
                               long offset,
                               long length,
                               boolean shared,
                               int waitTime)
    throws SQLException {
        synchronized (syncLock) {
            // Checked under syncLock, but the channel is used outside it, so a concurrent close
            // shows up as the NullPointerException below.
            if (randomFile == null)
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
        }
        try {
            FileLock fl = lockWithRetry(offset, length, shared, waitTime);
            if (fl != null)
                return new FileLockWrapper(lob, fl);
        } catch (IOException ioe) {
            // Reported as a lock failure below.
        } catch (NullPointerException npe) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
        }
        throw SQLState.SQLException(
                "Failed to lock the data region[" + offset + "," + (offset + length) +
                "] of " + fileName, 721152);
    }

    /**
     * Try once to lock the given region. Returns null if the region is
     * already locked, including by an overlapping lock held in this JVM.
     */
    private FileLock tryLockOnce(long offset, long length, boolean shared)
    throws IOException {
        try {
            // The region may extend past the end of the file; channel locks allow that.
            return channel.tryLock(offset, length, shared);
        } catch (OverlappingFileLockException ofle) {
            // An overlapping lock held in this JVM throws rather than returning null, so it is
            // mapped to null to retry.
            return null;
        }
    }

    /**
     * Try to lock the given data region, and retry if it fails.
     *
     * @param offset the offset into the LOB where the locked region starts
     * @param length the number of bytes to lock
     * @param shared whether the lock is shared (read) or exclusive (write)
     * @param waitTime how long to wait for the lock to be acquired
     * @return The lock if it is acquired, null otherwise.
     * @throws IOException if an unexpected error occurs
     */
    private FileLock lockWithRetry(long offset,
                                   long length,
                                   boolean shared,
                                   long waitTime)
    throws IOException {
        FileLock lock = tryLockOnce(offset, length, shared);
        if (lock != null) {
            return lock;
        }
        if (waitTime == 0) {
            // A waitTime of 0 means a default of 1000 ms, not no waiting.
            waitTime = (long)1000;
        }
        while (waitTime > 0) {
            // Retries every 5 ms until about waitTime ms have passed; interrupts are swallowed.
            waitTime -= 5;
            try {
                Thread.sleep(5);
            } catch (InterruptedException ie) {
            }
            lock = tryLockOnce(offset, length, shared);
            if (lock != null) {
                return lock;
            }
        }
        return null;
    }

    /**
     * Unlock a data region. This implementation does nothing.
     *
     * @param offset the offset where the lock starts
     * @param length the length of the locked region
     */
    protected void unlockRegion(long offset, long length)
    throws SQLException {
    }

    /**
     * Check whether a region is locked.
     *
     * @param offset start position of the region
     * @param length the length of the region
     * @param shared check for a shared lock or an exclusive one
     * @return true if the region is locked, or false otherwise
     * @throws SQLException
     */
    public boolean testLock(long offset, long length, boolean shared)
    throws SQLException {
        // Probing takes the lock and releases it at once, so the answer can change right after.
        synchronized (syncLock) {
            if (randomFile == null)
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
            try {
                FileLock lock = tryLockOnce(offset, length, shared);
                if (lock == null) {
                    // A null means another holder, in this JVM or another process, has an
                    // overlapping lock.
                    return true;
                } else {
                    lock.release();
                    return false;
                }
            } catch (IOException ioe) {
                throw toSqlException(ioe);
            }
        }
    }
}
