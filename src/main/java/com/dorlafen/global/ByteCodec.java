package com.dorlafen.global;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static helpers that put numbers into byte arrays and take them out again.
 * <p>
 * The default byte order is big-endian: the first byte is the most significant, so the unsigned
 * bytes of a non-negative value compare in numeric order (index keys, sort records and pointers
 * rely on that). The members named LE, LittleEndian, Unsigned and Field use little-endian order,
 * the order of the DBF and FoxPro node headers. A width below 8 stores or reads only the low
 * bytes, and reads are not sign-extended.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    // ---- big-endian, the default order -------------------------------------------------------

    /** Stores the low len bytes of value at off, most significant first. */
    public static void writeLong(long value, byte[] buf, int off, int len) {
        // Walking from the last byte backwards puts the low byte last; for example 0x010203 with
        // len 2 stores 02 03, and the 01 is dropped.
        for (int i = off + len - 1; i >= off; i--) {
            buf[i] = (byte) value;
            value >>= 8;
        }
    }

    /** Reads len bytes at off, most significant first. */
    public static long readLong(byte[] buf, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            // Masking with 0xFF keeps each byte unsigned, so no sign-extension occurs; with len 8
            // the top bit still becomes the sign of the long.
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static void writeInt(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int readInt(byte[] buf, int off, int len) {
        // Only a 4-byte read with its first byte at 0x80 or above comes out negative; for example
        // FF FF with len 2 gives 65535.
        return (int) readLong(buf, off, len);
    }

    public static void writeIntBE(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int readIntBE(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    public static void writeLongBE(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static void writeNumber(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int readNumber(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    public static void write(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static void storeInt(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    /** Child-page and record pointers of index pages, compared bytewise with toBytes(int). */
    public static void writePointer(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int readPointer(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    /**
     * Writes a row number after a sort key so that equal keys sort by row. Row numbers are not
     * negative, so the plain big-endian bytes already compare in numeric order, and the index
     * builders read them back with readInt.
     */
    public static void writeSortableInt(int value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static void putInt(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int getInt(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    public static void putLong(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static long getLong(byte[] buf, int off, int len) {
        return readLong(buf, off, len);
    }

    public static short getShort(byte[] buf, int off, int len) {
        return (short) readLong(buf, off, len);
    }

    public static void encodeInt(long value, byte[] buf, int off, int len) {
        writeLong(value, buf, off, len);
    }

    public static int decodeInt(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    public static int bytesToInt(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    public static int toInt(byte[] buf, int off, int len) {
        return (int) readLong(buf, off, len);
    }

    /** Reads the whole array, which holds at most 4 bytes. */
    public static int toInt(byte[] buf) {
        // An empty array gives 0. Past 4 bytes, the cast keeps only the last four bytes read.
        return (int) readLong(buf, 0, buf.length);
    }

    public static int decodeInt(byte[] buf) {
        return toInt(buf);
    }

    public static int decodeByte(byte[] buf) {
        return toInt(buf);
    }

    /** Reads the whole array, which holds at most 8 bytes. */
    public static long toLong(byte[] buf) {
        return readLong(buf, 0, buf.length);
    }

    public static byte[] toBytes(int value) {
        byte[] buf = new byte[4];
        writeLong(value, buf, 0, 4);
        return buf;
    }

    public static byte[] toBytes(long value) {
        byte[] buf = new byte[8];
        writeLong(value, buf, 0, 8);
        return buf;
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value);
    }

    public static byte[] intToBytesBE(int value) {
        return toBytes(value);
    }

    public static byte[] encodeInt(int value) {
        return toBytes(value);
    }

    public static byte[] longToBytes(long value) {
        return toBytes(value);
    }

    /** The two bytes of value, most significant first (the SIx memo block type). */
    public static byte[] shortToBytes(short value) {
        byte[] buf = new byte[2];
        // The short is sign-extended to long, but only its own two bytes are stored, so -1 gives
        // FF FF.
        writeLong(value, buf, 0, 2);
        return buf;
    }

    // ---- little-endian ------------------------------------------------------------------------

    /** Stores the low len bytes of value at off, least significant first. */
    public static void writeIntLE(long value, byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            buf[i] = (byte) value;
            value >>= 8;
        }
    }

    /** Reads len bytes at off, least significant first. */
    public static long readLittleEndianLong(byte[] buf, int off, int len) {
        long value = 0;
        // Starting from the last byte makes it the most significant; for example 01 02 with len 2
        // gives 0x0201 = 513.
        for (int i = off + len - 1; i >= off; i--) {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static int readIntLE(byte[] buf, int off, int len) {
        return (int) readLittleEndianLong(buf, off, len);
    }

    public static int readLittleEndianInt(byte[] buf, int off, int len) {
        return (int) readLittleEndianLong(buf, off, len);
    }

    public static void writeUnsigned(long value, byte[] buf, int off, int len) {
        writeIntLE(value, buf, off, len);
    }

    public static int readUnsigned(byte[] buf, int off, int len) {
        return (int) readLittleEndianLong(buf, off, len);
    }

    public static void writeField(long value, byte[] buf, int off, int len) {
        writeIntLE(value, buf, off, len);
    }

    public static short readShort(byte[] buf, int off, int len) {
        // Unlike getShort, this reads little-endian.
        return (short) readLittleEndianLong(buf, off, len);
    }

    public static void encodeIntLE(long value, byte[] buf, int off, int len) {
        writeIntLE(value, buf, off, len);
    }

    public static int decodeIntLE(byte[] buf, int off, int len) {
        return (int) readLittleEndianLong(buf, off, len);
    }

    public static byte[] intToBytesLE(int value) {
        byte[] buf = new byte[4];
        // For example, 1 becomes 01 00 00 00.
        writeIntLE(value, buf, 0, 4);
        return buf;
    }

    // ---- single bytes ---------------------------------------------------------------------------

    public static short unsignedByte(byte b) {
        // Masking turns a negative byte into 0..255; for example (byte) 0xFF gives 255.
        return (short) (b & 0xFF);
    }

    public static short toUnsignedShort(byte b) {
        return (short) (b & 0xFF);
    }

    // ---- packed short tables ----------------------------------------------------------------

    /**
     * Unpacks a table of short rows from the concatenated parts. The row count is two chars (high
     * 16 bits, low 16 bits); each row is a two-char length followed by one char per value, holding
     * the value plus 2. The parts exist because one string constant cannot exceed 64 KB.
     */
    public static short[][] toShortTable(String... parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        int n = 0;
        // Chars are unsigned, so the halves combine without sign trouble; for example 0x0001 and
        // 0x0002 give 65538 rows.
        int rows = (sb.charAt(n) << 16) | sb.charAt(n + 1);
        n += 2;
        short[][] table = new short[rows][];
        for (int i = 0; i < rows; i++) {
            int len = (sb.charAt(n) << 16) | sb.charAt(n + 1);
            n += 2;
            table[i] = new short[len];
            for (int j = 0; j < len; j++) {
                // Subtracting 2 undoes the packing offset; for example a char of 5 gives 3. A char
                // of 0 or 1 gives -2 or -1, and values above 32769 wrap to negative shorts.
                table[i][j] = (short) (sb.charAt(n++) - 2);
            }
        }
        return table;
    }

    public static short[][] load(String packed) {
        return toShortTable(packed);
    }

    // ---- compression ------------------------------------------------------------------------

    /** Compresses len bytes at off (zlib format), using buffer as the work area. */
    public static byte[] deflate(byte[] data, int off, int len, byte[] buffer) {
        Deflater deflater = new Deflater();
        deflater.setInput(data, off, len);
        // Without finish() the deflater keeps waiting for more input and finished() never turns
        // true.
        deflater.finish();
        // This is only a starting capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2 + 16);
        while (!deflater.finished()) {
            // Each pass copies only the bytes just produced. buffer must not be empty, or no pass
            // makes progress.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Expands the compressed bytes of data into buffer from off, until the data ends or buffer is
     * full, and returns the end offset in buffer.
     */
    public static int inflate(byte[] data, byte[] buffer, int off) throws SQLException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        try {
            int n;
            // A return of 0 ends the loop when the input is used up or buffer is full. Empty data
            // returns off unchanged.
            while ((n = inflater.inflate(buffer, off, buffer.length - off)) > 0) {
                off += n;
            }
            return off;
        } catch (DataFormatException e) {
            throw new SQLException("Compressed data is damaged: " + e.getMessage());
        } finally {
            // Runs on success and on damaged data alike, so the inflater's native memory is
            // released.
            inflater.end();
        }
    }

    // ---- SQL text ---------------------------------------------------------------------------

    /**
     * Rewrites each backslash-escaped quote inside a '...' literal as a doubled quote, the form
     * the Lexer reads as one quote; for example 'It\'s' becomes 'It''s'. A backslash pair stays
     * as it is (so '...\\' still ends the literal), and every other backslash is left alone:
     * LIKE uses it as its default escape character and file paths contain it.
     */
    public static char[] unescape(char[] sql) {
        StringBuffer sb = new StringBuffer(sql.length + 8);
        char quote = 0;
        for (int i = 0; i < sql.length; i++) {
            char c = sql[i];
            if (quote == 0) {
                if (c == '\'' || c == '"') {
                    quote = c;
                }
            } else if (c == quote) {
                quote = 0;
            } else if (c == '\\' && quote == '\'' && i + 1 < sql.length
                    && (sql[i + 1] == '\'' || sql[i + 1] == '\\')) {
                // Each rewrite replaces two chars with two, so the result is always as long as
                // sql.
                sb.append(sql[i + 1] == '\'' ? '\'' : c);
                // The next char is consumed here so an escaped quote cannot close the literal.
                c = sql[++i];
            }
            sb.append(c);
        }
        char[] result = new char[sb.length()];
        sb.getChars(0, result.length, result, 0);
        return result;
    }
}
