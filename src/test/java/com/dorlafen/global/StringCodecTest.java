package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringCodecTest {

    @Test
    public void roundTripWithCharset() {
        String[][] cases = {{"Cp1252", "\u20ac caf\u00e9"}, {"Cp437", "\u00e9\u2591\u00c7"}, {"UTF-8", "\u65e5\u672c caf\u00e9"}};
        byte[][] expected = {{(byte) 0x80, ' ', 'c', 'a', 'f', (byte) 0xe9}, {(byte) 0x82, (byte) 0xb0, (byte) 0x80}, null};
        for (int i = 0; i < cases.length; i++) {
            byte[] bytes = StringCodec.encode(cases[i][1], cases[i][0]);
            if (expected[i] != null) {
                assertArrayEquals(expected[i], bytes);
            }
            assertEquals(cases[i][1], StringCodec.decode(bytes, cases[i][0]));
        }
        byte[] padded = {'x', (byte) 0x80, 'y', 0};
        assertEquals("\u20acy", StringCodec.decodeRange(padded, 1, 2, "Cp1252"));
    }

    @Test
    public void nullCharsetKeepsEveryByte() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String s = StringCodec.decode(all, null);
        assertEquals('\u0080', s.charAt(0x80));
        assertArrayEquals(all, StringCodec.encode(s, null));
        assertEquals("a.b.c", StringCodec.replace("a->b->c", "->", "."));
    }
}
