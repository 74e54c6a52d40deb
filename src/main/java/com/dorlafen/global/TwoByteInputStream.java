/*
 * Reads a byte array two bytes at a time, returning each pair as one value with the first byte
 * high, so bytes 1 and 2 give 258. An odd trailing byte yields -1 and is lost.
 */
package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * two-byte input stream
 */
public class TwoByteInputStream extends FilterInputStream {

    public TwoByteInputStream(byte[] bytes) {
        super(new ByteArrayInputStream(bytes));
    }

    public int read() throws IOException {
        int bl = super.read();
        int br = super.read();
        if ((bl == -1) || (br == -1)) {
            return -1;
        }
        return (bl << Byte.SIZE) + br;
    }
}
