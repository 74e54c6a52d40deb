package com.dorlafen.storage;

/**
 * Holds a block of bytes, its size and a flag.
 */
public class ChunkHolder {
    /**
     * A new holder has no buffer, zero size and is not dirty.
     */
    public int size = 0;
    public byte[] bytes = null;
    public boolean dirty = false;
}
