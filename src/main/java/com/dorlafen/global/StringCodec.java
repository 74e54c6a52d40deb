package com.dorlafen.global;

import java.nio.charset.Charset;

/**
 * String and byte[] conversion with a Java charset name such as "Cp1252" or "ISO8859_1". A null
 * charset means no conversion: each byte is one char (ISO-8859-1), so table bytes survive a
 * decode and encode unchanged.
 */
public final class StringCodec {

    /**
     * ISO-8859-1 maps bytes 0 to 255 one to one onto chars U+0000 to U+00FF. This is why a null
     * charset round-trips table bytes.
     */
    private static final Charset NO_CONVERSION = Charset.forName("ISO-8859-1");

    private StringCodec() {
    }

    private static Charset charset(String charsetName) {
        // An unknown or malformed charset name throws from Charset.forName.
        return charsetName == null ? NO_CONVERSION : Charset.forName(charsetName);
    }

    /**
     * Decodes length bytes from offset.
     */
    public static String decode(byte[] bytes, int offset, int length, String charsetName) {
        // Bytes that are malformed in the charset decode to the replacement char rather than
        // throwing.
        return new String(bytes, offset, length, charset(charsetName));
    }

    public static String decode(byte[] bytes, String charsetName) {
        return decode(bytes, 0, bytes.length, charsetName);
    }

    /**
     * decodeRange, decodeBytes, fromBytes and convertBytes are all the same as decode.
     */
    public static String decodeRange(byte[] bytes, int offset, int length, String charsetName) {
        return decode(bytes, offset, length, charsetName);
    }

    public static String decodeBytes(byte[] bytes, int offset, int length, String charsetName) {
        return decode(bytes, offset, length, charsetName);
    }

    public static String fromBytes(byte[] bytes, int offset, int length, String charsetName) {
        return decode(bytes, offset, length, charsetName);
    }

    public static String convertBytes(byte[] bytes, String charsetName) {
        return decode(bytes, charsetName);
    }

    public static char[] decodeChars(byte[] bytes, String charsetName) {
        return decode(bytes, charsetName).toCharArray();
    }

    public static byte[] encode(String s, String charsetName) {
        // Chars the charset cannot map become its replacement bytes; for ISO-8859-1 that is '?'.
        return s.getBytes(charset(charsetName));
    }

    public static byte[] encodeString(String s, String charsetName) {
        return encode(s, charsetName);
    }

    public static byte[] toBytes(String s, String charsetName) {
        return encode(s, charsetName);
    }

    /**
     * Replaces every occurrence of the literal text from by to.
     */
    public static String replace(String s, String from, String to) {
        // Literal, not a regex. An empty from inserts to around every char: "ab" with "" and "-"
        // gives "-a-b-".
        return s.replace(from, to);
    }
}
