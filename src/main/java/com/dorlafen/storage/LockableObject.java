package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Base for named, pooled resources guarded by a lock.
 *
 * When the last lock is released the instance is handed back to its pool.
 */
public abstract class LockableObject implements LobStorageAccess {
    /**
     * A human readable name describing these references. Used to throw descriptive exceptions to the user.
     */
    private String name = null;
    /**
     * A key identifying these references in the pool.
     */
    protected String key = null;
    /**
     * The lock guarding access to the resource.
     */
    protected ResourceLock lock = null;

    /**
     * The pool this reference belongs to.
     */
    protected abstract ObjectCache getPool() ;

    public String getName() { return this.name; }

    public StringBuffer appendTo(StringBuffer sb) {  return sb.append(key);  }
    protected String typeName() { return "object"; }

    /**
     * Creates a new set of references.
     * @param key the pool key of this reference set
     * @param name a human readable name of this reference set
     * @param timeout timeout period for acquiring a lock (in milli-seconds).
     * @param maxLocks the maximum number of same locks allowed
     */
    public LockableObject(String key, String name, int timeout, int maxLocks) throws SQLException {
        // The constructor acquires the lock, so a new instance is already held by its creator and
        // goes back to the pool only once released.
        this.key = key;
        this.name = name;
        this.lock = new ResourceLock(maxLocks);
        setAccess(timeout);
    }

    protected void finalize() throws SQLException {
        // An instance collected while still open is handed back to its pool through completeEntry.
        if(!isClosed()) getPool().completeEntry(this);
    }
    /**
     * Checks that this reference has not been closed.
     * @throws SQLException the reference has been closed.
     */
    public void checkOpen() throws SQLException {
        if(lock.isClosed()) throw SQLState.SQLException("Failed to access "+typeName()+" "+name+" for it has been closed.", 393216);
    }

    /**
     * Acquires the lock, waiting up to the given time.
     * @throws SQLException the reference has been closed or the wait was interrupted.
     */
    public void setAccess(int timeoutMillis) throws SQLException {
        // A closed object fails at once instead of waiting on the lock.
        checkOpen();
        try {
            lock.acquire(timeoutMillis);
        } catch (InterruptedException e) {
            // Interruption is reported as an SQLException that carries the original cause.
            throw SQLState.SQLException("Failed to acquire "+typeName()+" "+name, e, 721152);
        }
    }
    /**
     * Gives access bit back to this referenced resource for others to be able to acquire a lock.
     * @param unlockFlags the bits indicating the lock type to be released.
     */
    public synchronized void releaseLock(int unlockFlags, int bit) throws SQLException {
        // Only the release that leaves the lock fully unlocked calls onLastUnlock.
        if(lock != null) {
            lock.release(unlockFlags);
            if(lock.isUnlocked()) onLastUnlock(bit);
        }
    }
    /**
     * Subclasses may override this; by default the instance goes back to the pool under its key.
     */
    protected void onLastUnlock(int bit) throws SQLException {
        closeInPool();
    }

    protected void closeInPool() throws SQLException {
        getPool().finishLoad(key, this);
    }

    public boolean isClosed() {  return lock.isClosed();  }

    public void invalidate() {  lock.expire();  }

    /**
     * Checks if the lock is in an unlocked state.
     */
    public boolean isValid() { return lock.isUnlocked(); }

    public void changeLock(int newLockType, int newTimeoutMillis) throws SQLException {
        // Same closed check and interrupt handling as setAccess.
        checkOpen();
        try {
            lock.change(newLockType, newTimeoutMillis);
        } catch (InterruptedException e) {
            throw SQLState.SQLException("Failed to change lock level", e, 721152);
        }
    }

    public Object getOwner() { return null; }
}
