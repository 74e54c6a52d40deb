/*
 * Exposes an int key through a single accessor.
 */
package com.dorlafen.global;

public interface Keyed {

    int getKey();

}
