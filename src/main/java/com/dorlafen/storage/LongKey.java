/*
 * Wraps a long key whose equals matches another LongKey, or any Number with the same long value.
 * For example, an Integer of 5 equals a key holding 5.
 */
package com.dorlafen.storage;

class LongKey extends SignalLock{
    long value;

    LongKey(long value) {
        this.value = value;
    }

    public boolean equals(Object otherObj) {
        if (otherObj != null) {
            if (otherObj instanceof LongKey) {
                return (value == ((LongKey) otherObj).value);
            } else if (otherObj instanceof Number) {
                return (value == ((Number) otherObj).longValue());
            }
        }

        return false;
    }
}
