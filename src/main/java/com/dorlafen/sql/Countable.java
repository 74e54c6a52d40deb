/*
 * Base for anything that can report an int count, which subclasses supply.
 */
package com.dorlafen.sql;

abstract class Countable {
    public abstract int count();
}
