package com.dorlafen.global;

/**
 * An object scheduled on an ExpiringCacheThread under an id.
 */
public interface Expirable {

    /**
     * True when the entry with this id no longer needs to wait for its time to run out.
     */
    boolean isStale(int id);

    /**
     * Called once the entry has expired; releases the object unless the id has gone stale.
     */
    void closeIfCurrent(int id);

}
