package com.dorlafen.global;

/**
 * Writes and reads the numeric fields of index file headers (NTX, NDX, MDX, IDX and CDX), which
 * are little-endian: the first byte is the least significant.
 */
public final class TaggedValueCodec {

    private TaggedValueCodec() {
    }

    /** Stores the low len bytes of value at off, least significant first. */
    public static void putInt(long value, byte[] buf, int off, int len) {
        // 0x1234 with len 2 stores 0x34 at off and 0x12 at off + 1.
        ByteCodec.writeIntLE(value, buf, off, len);
    }

    /** Stores the low len bytes of value at off, least significant first (the same as putInt). */
    public static void putNumber(long value, byte[] buf, int off, int len) {
        ByteCodec.writeIntLE(value, buf, off, len);
    }

    /** Reads len bytes at off, least significant first. */
    public static int getInt(byte[] buf, int off, int len) {
        // The bytes 0x34, 0x12 read with len 2 give 0x1234.
        return ByteCodec.readIntLE(buf, off, len);
    }
}
