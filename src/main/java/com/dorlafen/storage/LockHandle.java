package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A lock held on a region of a store (or on a row) for an owner; release gives it back.
 */
public abstract class LockHandle {
    /** The object the lock was taken for, e.g. the statement or transaction holding it. */
    private Object owner;

    protected LockHandle(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    /** Gives the locked region back. */
    protected abstract void release() throws SQLException;

    /** Releases the lock; a null lock is ignored. */
    public static void release(LockHandle lock) throws SQLException {
        // A null lock is skipped.
        if (lock != null) lock.release();
    }

    /** Releases every lock of the array that is set, so a partly filled array can be passed. */
    public static void releaseAll(LockHandle[] locks) throws SQLException {
        // The array itself must not be null. A failing release throws at once, and the locks after
        // it stay held.
        for (int i = 0; i < locks.length; i++) {
            release(locks[i]);
        }
    }
}
