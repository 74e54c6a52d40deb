package com.dorlafen.global;

/**
 * The names DbfMemoFile converts memo text with; they are StringCodec's.
 */
public final class TextCodec {

    private TextCodec() {
    }

    public static String decode(byte[] bytes, int offset, int length, String charsetName) {
        return StringCodec.decode(bytes, offset, length, charsetName);
    }

    public static byte[] encode(String s, String charsetName) {
        return StringCodec.encode(s, charsetName);
    }
}
