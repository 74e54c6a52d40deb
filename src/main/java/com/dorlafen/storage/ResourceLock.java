package com.dorlafen.storage;

/**
 * Lock of a pooled resource (see LockableObject). Every user takes a hold with acquire and gives
 * it back with release; the resource is unlocked once no hold is left. One holder can change its
 * hold into an exclusive one, which keeps new holders waiting until it is released. Expiring the
 * lock closes it for good.
 */
public class ResourceLock {
    /** Milliseconds an acquire waits while the lock is held exclusively. */
    private final int timeout;
    /** Number of holds taken and not yet released. */
    private int holds = 0;
    /** Set by change while the only holder keeps the lock for itself. */
    private boolean exclusive = false;
    /** Set by expire; the resource is closed. */
    private boolean closed = false;

    public ResourceLock(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Whether a file opened in this mode has to be locked: modes 0 to 3 open a file for writing
     * (see FileStore), the other modes only read it.
     */
    public static boolean requiresLock(int mode) {
        return mode >= 0 && mode <= 3;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized boolean isUnlocked() {
        return holds == 0;
    }

    /**
     * Takes a hold in the given mode, waiting while another holder keeps the lock exclusively.
     * @throws InterruptedException the wait was interrupted, ran past the timeout, or the lock was
     * closed meanwhile.
     */
    public synchronized void acquire(int mode) throws InterruptedException {
        awaitFree(timeout, 0);
        holds++;
    }

    /** Gives back a hold taken in the given mode. */
    public synchronized void release(int mode) {
        if (holds > 0) holds--;
        // With no holds left the lock can't be exclusive any more, so waiting acquires can go on
        // once notified.
        if (holds == 0) exclusive = false;
        notifyAll();
    }

    /**
     * Makes the caller's hold exclusive for the new mode: waits up to timeoutMillis until the
     * other holders have released theirs.
     */
    public synchronized void change(int mode, int timeoutMillis) throws InterruptedException {
        awaitFree(timeoutMillis, 1);
        exclusive = true;
    }

    /** Closes the lock; waiting callers give up. */
    public synchronized void expire() {
        closed = true;
        notifyAll();
    }

    /** Waits while the lock is exclusive or more than maxHolds holds are taken. */
    private void awaitFree(int waitMillis, int maxHolds) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        // acquire passes 0, so only an exclusive holder makes it wait. change passes 1, so it also
        // waits until the caller's own hold is the only one left.
        while (exclusive || (maxHolds > 0 && holds > maxHolds)) {
            long left = end - System.currentTimeMillis();
            // The closed flag is looked at only when the caller has to wait. When nothing blocks,
            // the loop is never entered.
            if (closed || left <= 0)
                throw new InterruptedException("Timeout Interrupted Exception: beyond " + waitMillis + " msecs.");
            // A wait can end early through notifyAll or spuriously. The loop then works out what
            // is left of the same deadline, so all the waits together stay within waitMillis.
            wait(left);
        }
    }
}
