/*
 * Streams a String one byte per char and keeps only the low 8 bits of each char.
 */
package com.dorlafen.global;

import java.io.IOException;
import java.io.InputStream;

public class LowByteStringInputStream extends InputStream{
	
	private String source;
    private int position = 0;
    private int remaining;
	
	public LowByteStringInputStream(String rep) {
		source=rep;
		remaining = source.length();
	}
	
	public int read() throws IOException {
		if (remaining == 0) return -1;
        remaining--;
        char c = source.charAt(position);
        position++;
        return  c & 0x00FF;
	}
	
	public int available() throws IOException {
		return remaining;
	}
	
}
