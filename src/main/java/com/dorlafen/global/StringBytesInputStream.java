/*
 * Streams a String as two bytes per char, high byte first, giving the chars as big-endian UTF-16
 * code units.
 */
package com.dorlafen.global;

import java.io.IOException;
import java.io.InputStream;

public class StringBytesInputStream extends InputStream {
    private String source;
    private int position = 0;
    private boolean highByteNext = false;
    private int remaining;

    public StringBytesInputStream(String source) {
        this.source = source;
        // Counts bytes, not chars, so a 3-char string yields 6 reads before -1.
        remaining = source.length()*2;
    }

    public int read() throws IOException {
        if (remaining == 0) return -1;
        remaining--;
        char c = source.charAt(position);
        // position advances only after the low byte is returned; for example, 'A' (0x0041) reads
        // as 0x00, then 0x41.
        if (highByteNext) {
            highByteNext = false;
            position++;
            return c & 0x00FF;
        } else {
            highByteNext = true;
            return (c & 0xFF00) >> 8;
        }
    }

    public int available() throws IOException {
        return remaining;
    }
}
