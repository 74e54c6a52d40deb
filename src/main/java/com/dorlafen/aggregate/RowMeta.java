package com.dorlafen.aggregate;

/**
 * Extra data a row layout carries after its value slots and null bits; size is its length in
 * bytes.
 */
public class RowMeta {
    /**
     * Zero until set, so a new RowMeta describes no extra bytes.
     */
    public int size;
}
