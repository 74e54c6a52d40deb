package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Storage backed by a large object buffer of a CacheStore instance.
 */
class DelegatingStore extends AbstractLobStorage {
    /** The cache instance owning the buffer, or null when closed. */
    private CacheStore owner;
    /** The large object buffer used by the owner. */
    private LargeObjectBuffer backing = null;
    /** The current position in the backing buffer. */
    private long position = 0;
    /** Whether the buffer is dirty or not. */
    private boolean dirty = false;
    /** Lock manager resonsible for handling range-based locks. */
    private RegionLockManager locks = null;
    /** Set for a url file that cannot take its data back (CacheStore): writing fails. */
    boolean readOnly;

    /**
     * Creates a new store that delegates to a cache instance.
     *
     * @param fileName   file name for error messages
     * @param owner      the cache instance owning the buffer
     * @param buffer     the large object buffer returned by the owner
     * @param mode       access mode
     * @param permission permission
     */
    public DelegatingStore(String fileName,
                         CacheStore owner,
                         LargeObjectBuffer buffer,
                         int mode, int permission)
    throws SQLException {
        // The owner and buffer are kept until closeImpl, which clears every reference.
        super(fileName, mode, permission);
        this.owner = owner;
        backing = buffer;
        locks = new RegionLockManager();
    }

    /**
     * Close this storage.
     *
     * @throws SQLException if notifying the owner fails
     */
    @Override
    protected void closeImpl() throws SQLException {
        try {
            // If the buffer is dirty, notify the owner about this.
            synchronized (syncLock) {
                // dirty is cleared before flushing so a second close does not flush again.
                if (dirty && owner != null) {
                    dirty = false;
                    // Only the owner is told; the data was already written into the shared buffer.
                    CacheStore.flush(owner);
                }
            }
        } finally {
            // Clear references to aid garbage collection.
            semaphore = null;
            locks = null;
            backing = null;
            owner = null;
        }
    }

    /**
     * Set access mode to a proper one.
     *
     * @param newMode  the new mode
     */
    public void setMode(int newMode) throws SQLException {
        if (mode != newMode) {
            // The mode only changes inside a bracket so it never flips mid-operation.
            beginOp();
            mode = newMode;
            endOp();
        }
    }

    /**
     * Set the file position to prepare for the next read or write
     * operation.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @param offset the file position to seek to (must be within bounds)
     */
    public void seek(long offset)
    throws SQLException {
        // No bounds check; reads past the end are reported by the backing buffer.
        position = offset;
    }

    /**
     * Read some data from the storage, at current file pointer.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @param buffer data containing the data read
     * @param offset offset in buffer where data starts
     * @param length the number of bytes to be read
     * @return number of bytes read, or -1 if EOF is reached
     * @throws SQLException if the read operation fails
     */
    public int read(byte[] buffer, int offset, int length)
    throws SQLException {
        final int ret = backing.read(position, buffer, offset, length);
        // The position advances only on a positive count, so end of data leaves it unchanged.
        if (ret > 0) position += ret;
        return ret;
    }

    /**
     * Write some data to the storage at current file pointer.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @param buffer data to be written
     * @param offset offset in buffer where data starts
     * @param length the number of bytes to be written
     * @throws SQLException if the write operation fails
     */
    public void write(byte[] buffer, int offset, int length)
    throws SQLException {
        if (readOnly) throw SQLState.SQLException("url file is readonly now", 40960);
        backing.write(position, buffer, offset, length);
        // The position advances by the full length since the backing write reports no count.
        position += length;
        dirty = true;
    }

    /**
     * Truncate the data to specified length.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @param length size in bytes of the data to keep
     */
    protected void truncateImpl(long length) throws SQLException {
        if (readOnly) throw SQLState.SQLException("url file is readonly now", 40960);
        backing.setLength(length);
        dirty = true;
    }

    /**
     * Get total data amount in bytes.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @return total data count
     */
    protected long sizeImpl()
    throws SQLException {
        return backing.length();
    }

    /**
     * Lock a data region on backend.
     * Satisfies the AbstractLobStorage contract.
     *
     * @param offset the offset into the large object buffer where the locked
     *   region starts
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
            // Checked under syncLock, but locks is used outside it, so a close in between shows up
            // as the NullPointerException below.
            if (backing == null)
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
        }
        try {
            // Locks are keyed by offset only; length and shared do not affect the lock manager.
            if (locks.lock(offset, waitTime)) {
                return new Range(lob, this, offset, length, shared);
            }
        } catch (NullPointerException e) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
        }
        // Reached when waitTime runs out without the lock being granted.
        throw SQLState.SQLException(
                "Failed to lock the data region[" + offset + "," + (offset + length) +
                "] of " + fileName, 721152);
    }

    /**
     * Unlock a data region on backend.
     * <p>
     * Satisfies the AbstractLobStorage contract.
     *
     * @param offset the point in the buffer where the lock starts
     * @param length the number of bytes to unlock
     * @throws SQLException if the unlock fails
     */
    protected void unlockRegion(long offset, long length)
    throws SQLException {
        synchronized (syncLock) {
            if (backing == null)
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
            // Releases by offset, so it must match the offset used in lockRegion.
            locks.unlock(offset);
        }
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
        synchronized (syncLock) {
            if (backing == null)
                throw SQLState.SQLException(
                        "Failed to access file " + fileName + " for it has been closed.", 393216);
            // Ignores length and shared; any lock held at this offset counts.
            return locks.isLocked(offset);
        }
    }
}
