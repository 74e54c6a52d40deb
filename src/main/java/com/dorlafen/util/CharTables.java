package com.dorlafen.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Byte translation tables between the DOS (850) and Windows (1252) code pages, indexed by the
 * unsigned byte. A byte whose character has no counterpart in the other code page is kept.
 */
final class CharTables {

    /**
     * DOS 850 byte to the Windows 1252 byte of the same character.
     */
    static final byte[] WINDOWS_TABLE = translation("Cp850", "Cp1252");

    /**
     * Windows 1252 byte to the DOS 850 byte of the same character.
     */
    static final byte[] DOS_TABLE = translation("Cp1252", "Cp850");

    private CharTables() {
    }

    private static byte[] translation(String from, String to) {
        Charset source = Charset.forName(from);
        CharsetEncoder target = Charset.forName(to).newEncoder();
        byte[] table = new byte[256];
        for (int b = 0; b < 256; b++) {
            // Each single byte is decoded as a character of the source code page.
            String c = new String(new byte[] {(byte) b}, source);
            // A character the target page can't encode keeps its byte, so every index has an
            // entry. Element 0 is taken because both pages use one byte per character.
            table[b] = target.canEncode(c) ? c.getBytes(target.charset())[0] : (byte) b;
        }
        return table;
    }
}
