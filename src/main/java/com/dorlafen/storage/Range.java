package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Lock on a byte range of a store; closing it releases that range in the owner once.
 */
public class Range extends LockHandle {
	/**
     * The {@code RandomAccessStore} object for the link.
     */
    private RandomAccessStore owner;
    /**
     * The starting position of the locked region.
     */
    private final long start;
    /**
     * The length of the locked region.
     */
    private final long length;
    /**
     * Whether the lock is writable.
     */
    private final boolean writable;

    /**
     * Whether the link is still open.
     */
    private boolean open;
    
    /**
     * Constructs an instance of this class.
     *
     * @param  fc
     *         The store upon which the link is held
     *
     * @param  position
     *         The position within the file of the first byte to be locked
     *
     * @param  size
     *         The size of the link, in bytes
     *
     * @param  shared
     *         {@code true} for a writable lock, {@code false} for an
     *         immutable lock
     *
     * @throws IllegalArgumentException
     *         If the preconditions on the parameters do not hold
     */
    protected Range(Object att, RandomAccessStore fc,
                     long position, long size, boolean shared)
    {
        super(att);
        if (position < 0)
            throw new IllegalArgumentException("Negative position");
        if (size < 0)
            throw new IllegalArgumentException("Negative size");
        // Catches long overflow of position + size, which would wrap negative.
        if (position + size < 0)
            throw new IllegalArgumentException("Negative position + size");
        this.owner = fc;
        this.start = position;
        this.length = size;
        // Per the parameter docs, true means writable, despite the name shared.
        this.writable = shared;
        this.open = true;
    }
    /**
     * Returns the position within the file of the first byte of the locked
     * region.
     *
     * @return  The position
     */
    public final long getStart() {
        return start;
    }
    /**
     * Returns the size of the locked region in bytes.
     *
     * @return  The size of the locked region
     */
    public final long getLength() {
        return length;
    }
    /**
     * Unlocks the region in the owning store if this link is still open.
     */
    protected synchronized void release() throws SQLException {
        // Guarded by open, so repeated release calls unlock only once and drop the owner reference.
        if (open) {
            owner.unlockRegion(start, getLength());
            open = false;
            owner = null;
        }
    }
    public final String toString() {
        return new StringBuffer().append(start).append(":").append(length).toString();
    }
}
