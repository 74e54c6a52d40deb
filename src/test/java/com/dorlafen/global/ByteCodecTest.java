package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ByteCodecTest {

    private static int compareUnsigned(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    @Test
    public void bigEndianRoundTrips() {
        byte[] b = new byte[10];
        ByteCodec.writeInt(0xBEEF, b, 1, 2);
        assertArrayEquals(new byte[] {0, (byte) 0xBE, (byte) 0xEF, 0}, Arrays.copyOf(b, 4));
        assertEquals(0xBEEF, ByteCodec.readInt(b, 1, 2));
        assertEquals((short) 0xBEEF, ByteCodec.getShort(b, 1, 2));

        ByteCodec.writeInt(0x01020304, b, 0, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(b, 4));
        assertArrayEquals(ByteCodec.toBytes(0x01020304), Arrays.copyOf(b, 4));
        assertEquals(-2, ByteCodec.toInt(ByteCodec.intToBytes(-2)));
        assertEquals(-2, ByteCodec.decodeInt(ByteCodec.encodeInt(-2)));

        // 3-byte lengths (BlockFile) are read unsigned.
        ByteCodec.writeNumber(0xFFFFFF, b, 2, 3);
        assertEquals(0xFFFFFF, ByteCodec.readInt(b, 2, 3));

        long v = 0x0102030405060708L;
        ByteCodec.writeLong(v, b, 1, 8);
        assertEquals(1, b[1]);
        assertEquals(8, b[8]);
        assertEquals(v, ByteCodec.readLong(b, 1, 8));
        assertEquals(Long.MIN_VALUE, ByteCodec.toLong(ByteCodec.longToBytes(Long.MIN_VALUE)));
    }

    @Test
    public void littleEndianRoundTrips() {
        byte[] b = new byte[10];
        ByteCodec.writeIntLE(0x01020304, b, 0, 4);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOf(b, 4));
        assertArrayEquals(ByteCodec.intToBytesLE(0x01020304), Arrays.copyOf(b, 4));
        assertEquals(0x01020304, ByteCodec.readUnsigned(b, 0, 4));

        ByteCodec.writeField(0xFFFE, b, 4, 2);
        assertEquals(0xFE, b[4] & 0xFF);
        assertEquals(0xFFFE, ByteCodec.readIntLE(b, 4, 2));
        assertEquals((short) -2, ByteCodec.readShort(b, 4, 2));

        ByteCodec.writeIntLE(-5L, b, 2, 8);
        assertEquals(-5L, ByteCodec.readLittleEndianLong(b, 2, 8));
    }

    @Test
    public void pointersAndSortableRowsAreBigEndianAndOrdered() {
        byte[] page = new byte[8];
        ByteCodec.writePointer(0x12345, page, 4, 4);
        assertEquals(0x12345, ByteCodec.readPointer(page, 4, 4));
        // Callers find a child by comparing the stored pointer with toBytes(position).
        assertArrayEquals(ByteCodec.toBytes(0x12345), Arrays.copyOfRange(page, 4, 8));

        int[] rows = {0, 1, 255, 256, 65536, 0x7FFFFFFF};
        byte[] prev = null;
        for (int i = 0; i < rows.length; i++) {
            byte[] key = new byte[6];
            ByteCodec.writeSortableInt(rows[i], key, 2, 4);
            assertEquals(rows[i], ByteCodec.readInt(key, 2, 4));
            if (prev != null) {
                assertTrue(compareUnsigned(prev, key) < 0);
            }
            prev = key;
        }
    }

    @Test
    public void shortTableUnpacksAcrossParts() {
        // Two rows: {1, -1} and {}; values are stored plus 2, lengths as (high, low) char pairs.
        short[][] t = ByteCodec.toShortTable("\u0000\u0002\u0000", "\u0002\u0003\u0001\u0000\u0000");
        assertEquals(2, t.length);
        assertArrayEquals(new short[] {1, -1}, t[0]);
        assertEquals(0, t[1].length);
        assertArrayEquals(t[0], ByteCodec.load("\u0000\u0001\u0000\u0002\u0003\u0001")[0]);
    }

    @Test
    public void deflateInflateAndUnescape() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 7);
        }
        byte[] zipped = ByteCodec.deflate(data, 10, 280, new byte[16]);
        byte[] out = new byte[285];
        assertEquals(285, ByteCodec.inflate(zipped, out, 5));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 290), Arrays.copyOfRange(out, 5, 285));

        assertEquals("SELECT 'It''s', 'a\\\\' FROM c:\\t WHERE x LIKE 'a\\_b'",
                new String(ByteCodec.unescape(
                        "SELECT 'It\\'s', 'a\\\\' FROM c:\\t WHERE x LIKE 'a\\_b'".toCharArray())));
    }
}
