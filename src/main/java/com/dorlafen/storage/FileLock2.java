package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A lock held on a region of a store (or on a row) for an owner; release gives it back.
 */
public abstract class FileLock2 {
    /** The object the lock was taken for, e.g. the statement or transaction holding it. */
    private Object owner;

    protected FileLock2(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    /** Gives the locked region back. */
    protected abstract void release() throws SQLException;

    /** Releases the lock; a null lock is ignored. */
    public static void release(FileLock2 lock) throws SQLException {
        if (lock != null) lock.release();
    }

    /** Releases every lock of the array that is set, so a partly filled array can be passed. */
    public static void releaseAll(FileLock2[] locks) throws SQLException {
        for (int i = 0; i < locks.length; i++) {
            release(locks[i]);
        }
    }
}
