package com.dorlafen.global;

/**
 * The names DbfMemoFile reads and writes memo headers with; they are ByteCodec's readers and
 * writers. intToBytes is little-endian (the SIx memo integer), shortToBytes big-endian (the SIx
 * block type).
 */
public final class Bytes {

    private Bytes() {
    }

    public static int getIntLE(byte[] buf, int off, int len) {
        return ByteCodec.readIntLE(buf, off, len);
    }

    public static int getIntBE(byte[] buf, int off, int len) {
        return ByteCodec.readIntBE(buf, off, len);
    }

    public static long getLongLE(byte[] buf, int off, int len) {
        return ByteCodec.readLittleEndianLong(buf, off, len);
    }

    public static void putIntLE(long value, byte[] buf, int off, int len) {
        ByteCodec.writeIntLE(value, buf, off, len);
    }

    public static void putIntBE(long value, byte[] buf, int off, int len) {
        ByteCodec.writeIntBE(value, buf, off, len);
    }

    public static byte[] intToBytes(int value) {
        return ByteCodec.intToBytesLE(value);
    }

    public static byte[] shortToBytes(short value) {
        byte[] buf = new byte[2];
        ByteCodec.writeIntBE(value, buf, 0, 2);
        return buf;
    }
}
