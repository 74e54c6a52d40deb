/*
 * Declares two operations: reset, and getValue returning an Object.
 */
package com.dorlafen.storage;

public interface Resettable {
    public void reset();
    public Object getValue();
}
