package com.dorlafen.global;

/**
 * An entry scheduled on an ExpiringCacheThread. Two entries are equal when they hold the same
 * expirable under the same id, so scheduling again finds the pending entry.
 */
class ExpiringEntry {

    Expirable expirable;
    int id;
    /**
     * Time left in milliseconds, counted down by the thread.
     */
    int remainingMs;

    ExpiringEntry(Expirable expirable, int id, int remainingMs) {
        this.expirable = expirable;
        this.id = id;
        this.remainingMs = remainingMs;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ExpiringEntry)) {
            return false;
        }
        ExpiringEntry other = (ExpiringEntry) o;
        // Compares the identity of the expirable, not equals. remainingMs is left out, so a
        // pending entry matches whatever time it has left.
        return expirable == other.expirable && id == other.id;
    }

    public int hashCode() {
        // identityHashCode agrees with the == test in equals.
        return System.identityHashCode(expirable) * 31 + id;
    }
}
