/*
 * A growable byte buffer that is also an OutputStream, with a tagged binary encoding for values.
 * The primitive writers append at count in big- or little-endian order, while the put and insert
 * methods work at absolute positions. writeValue encodes one value as a tag byte plus payload,
 * recursing into arrays, lists and maps, and valueSize gives each encoding's total length so
 * readValue can step through container elements. Types without a built-in tag go to an optional
 * ValueCodec, otherwise to Java serialization behind a 4-byte length. All methods share one
 * backing array and the logical size count; any growth replaces the array.
 */
package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The write methods append at count and advance it. The put methods write at an absolute position
 * and only grow capacity, never count, so bytes put past count stay outside size(), toByteArray()
 * and readObject() until setSize or an append covers them.
 */
public final class SerialBuffer extends OutputStream {
    /**
     * Backing array; its length is the capacity, and only the first count bytes are content.
     * Growth replaces it, so references taken from getBuffer() or ensureCapacity() go stale after
     * any later write that grows.
     */
    private byte[] buffer;
    /**
     * Logical length; the next append position.
     */
    private int count;
    /**
     * Size fixed at construction; reset() compares the grown array against it to decide whether to
     * drop the array.
     */
    private int initialCapacity;
    /**
     * Each encoded value starts with one of these tag bytes, and readValue and valueSize switch on
     * the same numbers, so changing a number breaks reading of bytes already written. writeValue
     * never emits TAG_BOOLEAN: booleans become TAG_TRUE or TAG_FALSE with no payload. readValue
     * still accepts TAG_BOOLEAN with one payload byte.
     */
    private static final byte TAG_OBJECT = 1;
    private static final byte TAG_NULL = 2;
    private static final byte TAG_BOOLEAN = 3;
    private static final byte TAG_INTEGER = 4;
    private static final byte TAG_DOUBLE = 5;
    private static final byte TAG_LONG = 6;
    private static final byte TAG_SQL_DATE = 7;
    private static final byte TAG_TIMESTAMP = 8;
    private static final byte TAG_SHORT = 9;
    private static final byte TAG_BYTE = 10;
    private static final byte TAG_CHARACTER = 11;
    private static final byte TAG_FLOAT = 12;
    private static final byte TAG_TIME = 13;
    private static final byte TAG_STRING = 14;
    private static final byte TAG_BYTE_ARRAY = 15;
    private static final byte TAG_CHAR_ARRAY = 16;
    private static final byte TAG_INT_ARRAY = 17;
    private static final byte TAG_OBJECT_ARRAY = 18;
    private static final byte TAG_TRUE = 19;
    private static final byte TAG_FALSE = 20;
    private static final byte TAG_INDEXED_LIST = 21;
    private static final byte TAG_OBJECT_MAP = 22;
    private static final byte TAG_VALUE_MAP = 23;
    private static final byte TAG_INT_KEY_MAP = 24;
    private static final byte TAG_OBJ_INT_MAP = 25;
    private static final byte TAG_INT_INT_MAP = 26;
    /**
     * Lazily cached Class of Object[]. writeValue compares it with equals, so only exact Object[]
     * values match; arrays such as String[] fall through to the codec or serialization path.
     */
    static Class objectArrayClass;
    
    /**
     * Grows only when the capacity is below minimumCapacity, and never changes count. Returns the
     * current backing array, which is the new one when growth happened.
     */
    public byte[] ensureCapacity(int minimumCapacity) {
        if (buffer.length < minimumCapacity) {
            grow(minimumCapacity);
        }
        return buffer;
    }
	 /**
	  * Returns the live array, not a copy: bytes from count up to its length are not content, and
	  * the array is replaced by the next growth. writeValue therefore calls this again after every
	  * setSize.
	  */
	 public byte[] getBuffer() {
		return buffer;
	}
	 /**
	  * Starts with a 16-byte capacity.
	  */
	 public SerialBuffer() {
	        this(16);
	    }
	    
	    public SerialBuffer(int size) {
	        initialCapacity = size;
	        buffer = new byte[initialCapacity];
	    }
	    // Construct a buffer based on an existing byte array.
	    public SerialBuffer(byte[] buf) {
	        initialCapacity = buf.length;
	        buffer = buf;
	        count = buf.length;
	    }
	    public int size() {
	        return count;
	    }
	    
	    /**
	     * Empties the buffer but keeps the array unless it has grown more than 4096 bytes past
	     * initialCapacity. With an initial 16, an array of 8000 is replaced by a new 16-byte one,
	     * and an array of 1000 is kept.
	     */
	    public void reset() {
	        count = 0;
	        if (buffer.length > initialCapacity) {
	            // Drop a buffer that has grown more than 4096 bytes past its initial capacity.
	            if ((buffer.length - initialCapacity) > 4096) {
	                buffer = new byte[initialCapacity];
	            }
	        }
	    }
	    /**
	     * Picks the larger of (length + 1) * 2 and needSize. With length 16, needSize 20 gives 34
	     * and needSize 100 gives 100. If the doubling overflows to a negative int, the size
	     * becomes Integer.MAX_VALUE. Callers only call this with needSize above the current
	     * length, so the whole old array is copied.
	     */
	    private void grow(int needSize) {
	        int newSize = (buffer.length + 1) * 2;
	        if (newSize < 0) {
	            newSize = Integer.MAX_VALUE;
	        } else {
	            if (needSize > newSize)
	                newSize = needSize;
	        }
	        byte newBuf[] = new byte[newSize];
	        System.arraycopy(buffer, 0, newBuf, 0, buffer.length > needSize ? needSize : buffer.length);
	        buffer = newBuf;
	    }
	    // Convert the written bytes to a String using the specified character encoding.
	    public String decode(String charsetName){
	        return StringCodec.decodeBytes(buffer, 0, count, charsetName);
	    }
	    /**
	     * Passes a null charset name through to StringCodec.decodeBytes.
	     */
	    public String toString() {
	        return decode((String)null);
	    }
	    /**
	     * Returns a new array trimmed to exactly count bytes.
	     */
	    public byte[] toByteArray() {
	        byte[] result = new byte[count];
	        System.arraycopy(buffer, 0, result, 0, count);
	        return result;
	    }
	    
	    /**
	     * A null array is ignored rather than rejected.
	     */
	    public void write(byte[] b) {
	        if (b != null)
	            write(b, 0, b.length);
	    }
	    // Write a byte array onto the buffer.
	    public void write(byte[] b, int off, int len) {
	        if (len <= 0)
	            return;
	        int newCnt = count + len;
	        if (newCnt > buffer.length)
	            grow(newCnt);
	        System.arraycopy(b, off, buffer, count, len);
	        count = newCnt;
	    }
	    // Write the contents of a serial buffer into this buffer.
	    public void writeBuffer(SerialBuffer in) {
	        write(in.buffer, 0, in.size());
	    }
	    // Write the specified range of bytes from in to the end of this buffer.
	    public void writeBufferRange(SerialBuffer in, int start, int len) {
	        write(in.buffer, start, len);
	    }
	    
	    /**
	     * Single-byte OutputStream write, also used by the ObjectOutputStream in writeValue; only
	     * the low 8 bits of val are kept. It grows by plain doubling instead of grow(), copying
	     * only count bytes. The Math.max with newCnt keeps a zero-length array working: 0 << 1 is
	     * 0, so the new size is 1.
	     */
	    public void write(int val) {
	        int newCnt = count + 1;
	        if (newCnt > buffer.length) {
	            byte[] newBuffer = new byte[Math.max(buffer.length << 1, newCnt)];
	            System.arraycopy(buffer, 0, newBuffer, 0, count);
	            buffer = newBuffer;
	        }
	        buffer[count] = (byte)val;
	        count = newCnt;
	    }
	    
	    /**
	     * Appends one byte, growing through grow() when full.
	     */
	    public void writeByte(byte val) {
	        int newCnt = count + 1;
	        if (newCnt > buffer.length)
	            grow(newCnt);
	        buffer[count++] = val;
	    }
	    
	    /**
	     * Sets count directly, to a larger or smaller value. When it grows, bytes between the old
	     * count and newSize keep whatever the array held: zeros in freshly grown space, or earlier
	     * data after a truncation. writeValue reserves exact space with this and then fills the
	     * reserved bytes.
	     */
	    public void setSize(int newSize) {
	        if (buffer.length < newSize)
	            grow(newSize);
	        count = newSize;
	    }
	    
	    /**
	     * Appends the int in big-endian order, 4 bytes.
	     */
	    public void writeInt(int val) {
	        putInt(count, val);
	        count += 4;
	    }
	    //Write an int to a specified offset inside the byte array.
	    public void putInt(int pos, int val) {
	        if (pos + 4 > buffer.length)
	            grow(pos + 4);
	        buffer[pos] = (byte)(val >>> 24);
	        buffer[pos+1] = (byte)(val >>> 16);
	        buffer[pos+2] = (byte)(val >>> 8);
	        buffer[pos+3] = (byte)(val);
	    }
	    
	    /**
	     * Appends 2 bytes, high byte first.
	     */
	    public void writeShort(short val) {
	        putShort(count, val);
	        count += 2;
	    }
	    //Write a short to a specified offset inside the byte array.
	    public void putShort(int pos, short val) {
	        if (pos + 2 > buffer.length)
	            grow(pos + 2);
	        buffer[pos] = (byte)(val >>> 8);
	        buffer[pos+1] = (byte)(val);
	    }
	    
	    /**
	     * Appends the UTF-16 code unit as 2 bytes, high byte first.
	     */
	    public void writeChar(char val) {
	        putChar(count, val);
	        count += 2;
	    }
	    //Write a char to a specified offset inside the byte array.
	    public void putChar(int pos, char val) {
	        if (pos + 2 > buffer.length)
	            grow(pos + 2);
	        buffer[pos] = (byte)(val >>> 8);
	        buffer[pos+1] = (byte)(val);
	    }
	    
	    /**
	     * Appends 8 bytes, most significant first.
	     */
	    public void writeLong(long val) {
	        putLong(count, val);
	        count += 8;
	    }
	    // Write a long to a specified offset inside the byte array.
	    public void putLong(int pos, long val) {
	        if (pos + 8 > buffer.length)
	            grow(pos + 8);
	        buffer[pos] = (byte)(val >>> 56);
	        buffer[pos+1] = (byte)(val >>> 48);
	        buffer[pos+2] = (byte)(val >>> 40);
	        buffer[pos+3] = (byte)(val >>> 32);
	        buffer[pos+4] = (byte)(val >>> 24);
	        buffer[pos+5] = (byte)(val >>> 16);
	        buffer[pos+6] = (byte)(val >>> 8);
	        buffer[pos+7] = (byte)(val);
	    }
	    
	    /**
	     * Delegates to ArrayUtil.copyRange on the backing array; start and len are not checked
	     * against count here.
	     */
	    public byte[] slice(int start, int len) {
	        return ArrayUtil.copyRange(buffer, start, len);
	    }
	    
	    /**
	     * Reads the array directly, so any position below the capacity is accepted, even past
	     * count.
	     */
	    public byte byteAt(int pos) {
	        return buffer[pos];
	    }
	    
	    
	    /**
	     * Clamps len to the bytes left before count and returns how many were copied. With count
	     * 10, pos 7 and len 5, it copies 3 and returns 3.
	     */
	    public int copyTo(int pos, byte[] tgt, int off, int len) {
	        if (len > count - pos)
	            len = count - pos;
	        System.arraycopy(buffer, pos, tgt, off, len);
	        return len;
	    }
	    /**
	     * Overwrites the existing bytes from off, then appends whatever is left. With count 10,
	     * off 8 and len 5, bytes 8 and 9 are overwritten and 3 bytes are appended, giving count
	     * 13. When off is past count, setSize(off) first extends count to off, and the gap keeps
	     * whatever the array held.
	     */
	    public void putBytes(int off, byte[] src, int srcOff, int len) throws SQLException {
	        if (off > count) {
	            setSize(off);
	        } else if (off < count){
	            int l = count - off;
	            if (l > len)
	                l = len;
	            System.arraycopy(src, srcOff, buffer, off, l);
	            srcOff += l;
	            len -= l;
	            off +=l;
	        } 
	        if (len > 0) {
	            if (count + len > buffer.length)
	                grow(count + len);
	            System.arraycopy(src, srcOff, buffer, count, len);
	            count += len;
	        }
	    }
	    
	    /**
	     * Big-endian read of the 4 bytes at pos, the reverse of putInt; positions are not checked
	     * against count.
	     */
	    public int getInt(int pos) {
	        return (buffer[pos+3]&0xff)+((buffer[pos+2]&0xff)<<8)+ 
	        ((buffer[pos+1]&0xff)<<16) + ((buffer[pos]&0xff)<<24);
	    }
	    
	    
	    /**
	     * Returns the byte as 0 to 255 instead of a sign-extended value.
	     */
	    public int getUnsignedByte(int pos) {
	        return buffer[pos] & 0xFF;
	    }
	   
	    /**
	     * Little-endian: the loop starts at the highest address, so the byte at pos ends up least
	     * significant. Bytes 0x34 0x12 with len 2 give 0x1234. With len 4 and a top byte of 0x80
	     * or more the result is a negative int.
	     */
	    public int getUnsignedInt(int pos, int len) {
	        int ret = 0;
	        for (int p = pos + len - 1;p >= pos;p--)
	            ret = (ret<<8) + (buffer[p]&0xff);
	        return ret;
	    }  
	    
	    /**
	     * Appends 4 bytes, least significant first; getUnsignedInt(pos, 4) reads them back.
	     */
	    public void writeIntLE(int val) {
	        putIntLE(count, val);
	        count += 4;
	    }
	    /**
	     * Writes the low byte first and shifts val right 8 bits for each of the 4 bytes; count is
	     * unchanged.
	     */
	    public void putIntLE(int pos, int val) {
	        if (pos + 4 > buffer.length)
	            grow(pos + 4);
	        for (int i = 0;i < 4;i++) {
	            buffer[pos+i] = (byte)(val & 0xFF);
	            val = val >>> 8;
	        }
	    }
	  
	    /**
	     * Little-endian like getUnsignedInt, with a long accumulator so up to 8 bytes fit.
	     */
	    public long getUnsignedLong(int pos, int len) {
	        long ret = 0;
	        for (int p = pos + len - 1;p >= pos;p--)
	            ret = (ret<<8) + (buffer[p]&0xff);
	        return ret;
	    }
	    
	    /**
	     * Appends 8 bytes, least significant first.
	     */
	    public void writeLongLE(long val) {
	        putLongLE(count, val);
	        count += 8;
	    }
	    
	    /**
	     * Writes 8 bytes, least significant first, at pos; count is unchanged.
	     */
	    public void putLongLE(int pos, long val) {
	        if (pos + 8 > buffer.length)
	            grow(pos + 8);
	        for (int i = 0;i < 8;i++) {
	            buffer[pos+i] = (byte)(val & 0xFF);
	            val = val >>> 8;
	        }
	    }
	    
	    /**
	     * Appends the low 16 bits of val, low byte first.
	     */
	    public void writeShortLE(int val) {
	        putShortLE(count, val);
	        count += 2;
	    }
	    
	    /**
	     * Shifts bytes pos through count - 1 right by one to open a slot. pos equal to count
	     * appends; positions outside 0 to count throw.
	     */
	    public void insertByte(int pos, byte val) {
	        if (pos > count || pos < 0)
	            throw new IndexOutOfBoundsException("Index: "+pos+", Size: "+count);
	        if (count + 1 > buffer.length)
	            grow(count + 1);
	        System.arraycopy(buffer, pos, buffer, pos + 1, count - pos );
	        buffer[pos] = val;
	        count++;
	    }
	    
	    /**
	     * Inserts the low 16 bits of val in little-endian order through putShortLE, unlike
	     * writeShort and putShort, which are big-endian.
	     */
	    public void insertShort(int pos, int val) {
	        if (pos > count || pos < 0)
	            throw new IndexOutOfBoundsException("Index: "+pos+", Size: "+count);
	        if (count + 2 > buffer.length)
	            grow(count + 2);
	        System.arraycopy(buffer, pos, buffer, pos + 2, count - pos );
	        putShortLE(pos, val);
	        count += 2;
	    }
	    
	    /**
	     * Low byte at pos, next byte at pos + 1; count is unchanged.
	     */
	    public void putShortLE(int pos, int val) {
	        if (pos + 2 > buffer.length)
	            grow(pos + 2);
	        buffer[pos+0] = (byte)(val & 0xFF);
	        buffer[pos+1] = (byte)((val >>> 8) & 0xFF);
	    }
	    
	    /**
	     * Grows capacity if pos is beyond it; count is unchanged even when pos is at or past it.
	     */
	    public void putByte(int pos, byte val) {
	        if (pos + 1 > buffer.length)
	            grow(pos + 1);
	        buffer[pos] = val;
	    }
	    
	    /**
	     * Appends rep copies of val through insertRepeated at the end.
	     */
	    public void writeRepeated(int rep, byte val) {
	        insertRepeated(count, rep, val);
	    }
	    
	    /**
	     * Unlike insertByte, a bad position or a non-positive rep is ignored silently. The tail is
	     * shifted right by rep, and the gap of rep bytes at pos is passed to ArrayUtil.fill with
	     * val.
	     */
	    public void insertRepeated(int pos, int rep, byte val) {
	        if (rep <= 0 || pos > count || pos < 0)
	            return;
	        int newCount = count + rep;
	        if (newCount > buffer.length)
	            grow(newCount);
	        System.arraycopy(buffer, pos, buffer, pos + rep, count - pos);
	        ArrayUtil.fill(buffer, pos, rep, val);
	        count = newCount;
	    }
	    
	    /**
	     * Reverses bytes 0 to count - 1 in place. For count 5 (last 4) i runs from 1 to 0,
	     * swapping 1 with 3 and 0 with 4, and the middle byte stays. For count 0 or 1, (last - 1)
	     * >> 1 is -1, so nothing is swapped.
	     */
	    public void reverse() {
	        final int last = count - 1;
	        for (int i = (last - 1) >> 1; i >= 0; i--) {
	            byte tmp = buffer[i];
	            buffer[i] = buffer[last - i];
	            buffer[last - i] = tmp;
	        }
	    }
	    
	    /**
	     * Removes len bytes at start. A range that reaches or passes the end truncates count to
	     * start. Otherwise the tail moves left: with count 10, start 3 and len 4, bytes 7 to 9
	     * move to 3 to 5 and count becomes 6. A len of 0 or less does nothing.
	     */
	    public void deleteRange(int start, int len) {
	        if (len > 0) {
	            if (start + len >= count) {
	                count = start;
	            } else {
	                System.arraycopy(buffer, start + len, buffer, start, count - start - len);
	                count -= len;
	            }
	        }
	    }
	    
	    
	    /**
	     * Appends the encoding of value at the end of the buffer, with no codec for types that
	     * have no tag.
	     */
	    public final void writeObject(Object value) throws SQLException {
	        writeValue(this, value, null);
	    }
	    /**
	     * col gets the first chance to encode types that have no built-in tag.
	     */
	    public final void writeObject(Object value, ValueCodec col) throws SQLException {
	        writeValue(this, value, col);
	    }
	    // Writes a tag byte followed by the value's payload; containers carry a 3-byte count
	    // and a 4-byte payload length that is filled in last.
	    private static final void writeValue(SerialBuffer bo, Object value, ValueCodec col) throws SQLException {
	        int pos = bo.size();
	        if (value instanceof byte[]) {
	            byte[] byteArray = (byte[])value;
	            if (byteArray.length <= 65536) {
	                // 1 tag byte + 3 count bytes + the raw bytes.
	                bo.setSize(pos + 4 + byteArray.length);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_BYTE_ARRAY;
                    ByteCodec.putInt(byteArray.length, buf, pos, 3);
	                pos+=3;
	                System.arraycopy(byteArray, 0, buf, pos, byteArray.length);
	                return;
	            }
	        } else if (value == null) {
	            bo.writeByte(TAG_NULL);
	            return;
	        } else if (value.getClass().equals((objectArrayClass == null) ? (objectArrayClass = loadClass("[Ljava.lang.Object;")) : objectArrayClass)) {
	            Object[] array = (Object[]) value;
	            if (array.length <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_OBJECT_ARRAY;
                    ByteCodec.putInt(array.length, buf, pos, 3);
	                pos += 3;
	                for (int i = 0; i < array.length;i++) {
	                    writeValue(bo, array[i], col);
	                }
	                // pos is the length field's index, so size() - pos - 4 counts only the element
	                // bytes.
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        } else if (value instanceof String) {
	            String sVal = (String)value;
	            int sLen = sVal.length();
	            // Each char is stored as its 2-byte UTF-16 code unit, high byte first, so "Hi"
	            // takes 1 + 3 + 4 = 8 bytes; a surrogate pair counts as 2 chars.
	            if (sLen <= 65536) {
	                bo.setSize(pos + 4 + (sLen * 2));
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_STRING;
                    ByteCodec.putInt(sLen, buf, pos, 3);
	                pos += 3;
	                for (int i = 0;i < sLen;i++) {
	                    char c = sVal.charAt(i);
	                    buf[pos++] = (byte)(c >>> 8);
	                    buf[pos++] = (byte)c;
	                }
	                return;
	            }
	        } else if (value instanceof Number) {
	            if (value instanceof Integer) {
	                int iVal = ((Integer)value).intValue();
	                bo.setSize(pos + 5);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_INTEGER;
                    ByteCodec.putInt(iVal, buf, pos, 4);
	                return;
	            } else if (value instanceof Double) {
	                long lval = Double.doubleToLongBits(((Double)value).doubleValue());
	                bo.setSize(pos + 9);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_DOUBLE;
                    ByteCodec.putLong(lval, buf, pos, 8);
	                return;
	            } else if (value instanceof Long) {
	                long longVal = ((Long)value).longValue();
	                bo.setSize(pos + 9);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_LONG;
                    ByteCodec.putLong(longVal, buf, pos, 8);
	                return;
	            } else if (value instanceof Short) {
	                short sVal = ((Short)value).shortValue();
	                bo.setSize(pos + 3);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_SHORT;
	                buf[pos++] = (byte)(sVal >>> 8);
	                buf[pos++] = (byte)sVal;
	                return;
	            } else if (value instanceof Byte) {
	                bo.setSize(pos + 2);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_BYTE;
	                buf[pos++] = ((Byte)value).byteValue();
	                return;
	            } else if (value instanceof Float) {
	                int iVal = Float.floatToIntBits(((Float)value).floatValue());
	                bo.setSize(pos + 5);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_FLOAT;
                    ByteCodec.putInt(iVal, buf, pos, 4);
	                return;
	            }
	        } else if (value instanceof Boolean) {
	            // The tag itself carries the value, so a Boolean takes a single byte.
	            bo.setSize(pos + 1);
	            byte[] buf = bo.getBuffer();
	            buf[pos] = (((Boolean)value).booleanValue()) ? TAG_TRUE : TAG_FALSE;
	            return;
	        } else if (value instanceof Date) {
	            if (value instanceof java.sql.Date) {
	                long time = ((java.sql.Date)value).getTime();
	                bo.setSize(pos + 9);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_SQL_DATE;
                    ByteCodec.putLong(time, buf, pos, 8);
	                return;
	            } else if (value instanceof Timestamp) {
	                long time = ((Timestamp)value).getTime();
	                bo.setSize(pos + 9);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_TIMESTAMP;
                    ByteCodec.putLong(time, buf, pos, 8);
	                return;
	            } else if (value instanceof Time) {
	                long time = ((Time)value).getTime();
	                bo.setSize(pos + 9);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_TIME;
                    ByteCodec.putLong(time, buf, pos, 8);
	                return;
	            }
	        } else if (value instanceof int[]) {
	            int[] ints = (int[])value;
	            if (ints.length <= 65536) {
	                // 1 tag byte + 3 count bytes + 4 big-endian bytes per int.
	                bo.setSize(pos + 4 + (ints.length * 4));
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_INT_ARRAY;
                    ByteCodec.putInt(ints.length, buf, pos, 3);
	                pos += 3;
	                for (int i = 0;i < ints.length; i++) {
	                    buf[pos++] = (byte)(ints[i] >>> 24);
	                    buf[pos++] = (byte)(ints[i] >>> 16);
	                    buf[pos++] = (byte)(ints[i] >>> 8);
	                    buf[pos++] = (byte)(ints[i]);
	                }
	                return;
	            }
	        } else if (value instanceof char[]) {
	            char[] chars = (char[])value;
	            if (chars.length <= 65536) {
	                bo.setSize(pos + 4 + (chars.length * 2));
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_CHAR_ARRAY;
                    ByteCodec.putInt(chars.length, buf, pos, 3);
	                pos += 3;
	                for (int i = 0;i < chars.length; i++) {
	                    buf[pos++] = (byte)(chars[i] >>> 8);
	                    buf[pos++] = (byte)(chars[i]);
	                }
	                return;
	            }
	        } else if (value instanceof Character) {
	            char cVal = ((Character)value).charValue();
	            bo.setSize(pos + 3);
	            byte[] buf = bo.getBuffer();
	            buf[pos++] = TAG_CHARACTER;
	            buf[pos++] = (byte)(cVal >>> 8);
	            buf[pos++] = (byte)cVal;
	            return;
	        } else if (value instanceof ObjectList) {
	            ObjectList oArray = (ObjectList)value;
	            if (oArray.size() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_INDEXED_LIST;
                    ByteCodec.putInt(oArray.size(), buf, pos, 3);
	                pos += 3;
	                for (int i = 0;i < oArray.size();i++) {
	                    writeValue(bo, oArray.get(i), col);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        } else if (value instanceof CaseFoldHashMap) {
	            CaseFoldHashMap ht = (CaseFoldHashMap)value;
	            if (ht.getCount() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_OBJECT_MAP;
                    ByteCodec.putInt(ht.getCount(), buf, pos, 3);
	                pos += 3;
	                // writeByte appends after the 8 reserved header bytes, because setSize already
	                // moved count to pos + 4 + 4. The ignore-case flag byte therefore counts in
	                // the patched length, and readValue reads it right after the header.
	                bo.writeByte(ht.isIgnoreCase() ? (byte)1 : (byte)0);
	                Object[] keys = ht.keys();
	                Object[] values = ht.values();
	                for (int i = 0;i < keys.length; i++) {
	                    writeValue(bo, keys[i], col);
	                    writeValue(bo, values[i], col);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        } else if (value instanceof CompactHashMap) {
	            CompactHashMap ht = (CompactHashMap)value;
                if (ht.size() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_INT_KEY_MAP;
                    ByteCodec.putInt(ht.size(), buf, pos, 3);
	                pos += 3;
	                int[] keys = ht.keys();
	                Object[] values = ht.values();
	                for (int i = 0;i < keys.length; i++) {
	                    // Int keys are written with writeInt, big-endian, while values recurse
	                    // through writeValue.
	                    bo.writeInt(keys[i]);
	                    writeValue(bo, values[i], col);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
                }
	        } else if (value instanceof IntHashMap) {
	            IntHashMap ht = (IntHashMap)value;
	            if (ht.getSize() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_OBJ_INT_MAP;
                    ByteCodec.putInt(ht.getSize(), buf, pos, 3);
	                pos += 3;
	                bo.writeByte(ht.isIgnoreCase() ? (byte)1 : (byte)0);
	                Object[] keys = ht.keys();
	                int[] values = ht.values();
	                for (int i = 0;i < keys.length; i++) {
	                    writeValue(bo, keys[i], col);
	                    // Keys recurse through writeValue, while each int value takes 4 big-endian
	                    // bytes.
	                    bo.writeInt(values[i]);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        } else if (value instanceof ColumnIndexMap) {
	            ColumnIndexMap ht = (ColumnIndexMap)value;
	            if (ht.size() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                buf[pos++] = TAG_INT_INT_MAP;
                    ByteCodec.putInt(ht.size(), buf, pos, 3);
	                pos += 3;
	                int[] keys = ht.keys();
	                int[] values = ht.values();
	                for (int i = 0;i < keys.length; i++) {
	                    // Both keys and values are plain 4-byte ints, so every entry takes 8
	                    // bytes.
	                    bo.writeInt(keys[i]);
	                    bo.writeInt(values[i]);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        } else if (value instanceof RedBlackTreeMap) {
	            RedBlackTreeMap ht = (RedBlackTreeMap)value;
                if (ht.size() <= 65536) {
	                bo.setSize(pos + 8);
	                byte[] buf = bo.getBuffer();
	                // Written with TAG_VALUE_MAP; readValue rebuilds a RedBlackTreeMap by putting
	                // each key and value pair back.
	                buf[pos++] = TAG_VALUE_MAP;
                    ByteCodec.putInt(ht.size(), buf, pos, 3);
	                pos += 3;
	                Object[] keys = ht.keys();
	                Object[] values = ht.values();
	                for (int i = 0;i < keys.length; i++) {
	                    writeValue(bo, keys[i], col);
	                    writeValue(bo, values[i], col);
	                }
	                ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	                return;
	            }
	        }
	        // When the codec's accepts returns true, nothing more is written here.
	        if (col != null && col.accepts(bo, value)) {
	            return;
	        }
	        // Fallback layout: TAG_OBJECT, a 4-byte length, then a complete Java serialization
	        // stream. pos is moved to the length field and 4 bytes are reserved, so the
	        // ObjectOutputStream appends after them through this class's write methods. Each such
	        // value carries its own stream header, which is why readValue opens a fresh
	        // ObjectInputStream for each one.
	        bo.writeByte(TAG_OBJECT);
	        pos++;
	        bo.setSize(pos + 4);
	        ObjectOutputStream os = null;
	        try {
	            os = new ObjectOutputStream(bo);
	            os.writeObject(value);
	            os.flush();
	        } catch (IOException e) {
	            // IOException covers values that cannot be serialized, such as
	            // NotSerializableException, and is rethrown as the exception built by
	            // SQLState.transferValueException.
	            throw SQLState.transferValueException(value, "a byte[] object");
	        } finally {
	            try {
	                if (os != null) {
	                    // Closing the ObjectOutputStream also closes this buffer, which inherits
	                    // the no-op OutputStream.close, so the buffer stays usable for the patch
	                    // below.
	                    os.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	        // Patches the length field with only the serialized stream's bytes.
	        ByteCodec.putInt(bo.size() - pos - 4, bo.getBuffer(), pos, 4);
	    }
	    
	    /**
	     * Decodes the value that starts at offset 0. If several values were appended, only the
	     * first is returned; step to later ones with valueSize.
	     */
	    public final Object readObject() throws SQLException {
	        return readValue(buffer, 0, count, null);
	    }
	    
	    
	    /**
	     * Size of the encoding at off with no codec, tag byte included.
	     */
	    public static int valueSize(byte[] data, int off) {
	        return valueSize(data, off, null);
	    }
	    
	    /**
	     * Total encoded bytes from the tag onward: fixed for scalars, derived from the 3-byte
	     * count for arrays and strings, and 8 header bytes plus the stored length for containers.
	     * A String of 2 chars gives 1 + 3 + 2*2 = 8. TAG_OBJECT, and any unknown tag when vcl is
	     * null, fall to the last line's 1 + 4 + stored length.
	     */
	    public static int valueSize(byte[] data, int off, ValueCodec vcl) {
	        switch (data[off]) {
	            case TAG_OBJECT:
	                break;
	                
	            case TAG_NULL:
	            case TAG_TRUE:
	            case TAG_FALSE:
	                return 1;
	                
	            case TAG_BOOLEAN:
	            case TAG_BYTE:
	                return 1+1;
	                
	            case TAG_SHORT:
	            case TAG_CHARACTER:
	                return 1+2;
	                
	            case TAG_FLOAT:
	            case TAG_INTEGER:
	                return 1+4;
	                
	            case TAG_DOUBLE:
                case TAG_LONG:
	            case TAG_SQL_DATE:
	            case TAG_TIMESTAMP:
	            case TAG_TIME:
	                return 1+8;
	                
	            case TAG_BYTE_ARRAY:
	                return 1+3+ByteCodec.getInt(data, off+1, 3);
	                
	            case TAG_STRING:
	            case TAG_CHAR_ARRAY:
	                return 1+3+(ByteCodec.getInt(data, off+1, 3)*2);
	                
	            case TAG_INT_ARRAY:
	                return 1+3+(ByteCodec.getInt(data, off+1, 3)*4);
	                
	            case TAG_OBJECT_ARRAY:
	            case TAG_INDEXED_LIST:
	            case TAG_OBJECT_MAP:
	            case TAG_VALUE_MAP:
	            case TAG_INT_KEY_MAP:
	            case TAG_OBJ_INT_MAP:
	            case TAG_INT_INT_MAP:
	                // The 4-byte length sits after the tag and the 3-byte count, hence off + 4.
	                return 1+3+4+ByteCodec.getInt(data, off+4, 4);
	                
	            default:
	                if (vcl != null)
	                    return vcl.readLength(data, off);
	        }
	        return 1+4+ByteCodec.getInt(data, off+1, 4);
	    }
	    
	    public static Object readValue(byte[] data, int off, int length) throws SQLException {
	        return readValue(data, off, length, null);
	    }
	    /**
	     * length is only consulted when an unknown tag is handed to col.decode. Containers skip
	     * their 4-byte length field and walk the elements one by one with valueSize. off is past
	     * the tag from the switch onward.
	     */
	    public static Object readValue(byte[] data, int off, int length, ValueCodec col) throws SQLException {
	        switch (data[off++]) {
	            case TAG_TRUE:
	                return Boolean.TRUE;
	            case TAG_FALSE:
	                return Boolean.FALSE;
	            case TAG_NULL:
	                return null;
	            case TAG_BOOLEAN:
	                // Any nonzero payload byte reads as true.
	                return (data[off] != 0) ? Boolean.TRUE : Boolean.FALSE;
	            case TAG_INTEGER:
	                return ValueFactory.newInteger(ByteCodec.getInt(data, off, 4));
	            case TAG_DOUBLE:
	                return ValueFactory.newDoubleFromBits(ByteCodec.getLong(data, off, 8));
                case TAG_LONG:
	                return ValueFactory.newLong(ByteCodec.getLong(data, off, 8));
	            case TAG_SQL_DATE:
	                return ValueFactory.newDate(ByteCodec.getLong(data, off, 8));
	            case TAG_TIMESTAMP:
	                return ValueFactory.newTimestamp(ByteCodec.getLong(data, off, 8));
	            case TAG_TIME:
	                return new Time(ByteCodec.getLong(data, off, 8));
				case TAG_STRING:
				    {
					    int len = ByteCodec.getInt(data, off, 3);
					    off += 3;
					    StringBuffer sb = new StringBuffer(len);
					    for (int i = 0; i < len; i++) {
						    // Rebuilds each char from 2 bytes, high byte first, the reverse of the
						    // String writer.
						    char c = (char)((data[off+1] & 0xFF) + ((data[off] & 0xFF)<<8));
						    sb.append(c);
						    off += 2;
					    }
					    return sb.toString();
				    }
				case TAG_CHAR_ARRAY:
				    {
					    int len = ByteCodec.getInt(data, off, 3);
					    off += 3;
					    char[] ret = new char[len];
					    for (int i = 0; i < len; i++) {
						    ret[i] = (char)((data[off+1] & 0xFF) + ((data[off] & 0xFF)<<8));
						    off += 2;
					    }
					    return ret;
				    }
				case TAG_BYTE_ARRAY:
				    {
					    int len = ByteCodec.getInt(data, off, 3);
					    off += 3;
					    byte[] ret = new byte[len];
					    System.arraycopy(data, off, ret, 0, len);
					    return ret;
				    }
	            case TAG_BYTE:
	                return new Byte(data[off]);
	            case TAG_CHARACTER:
	                return new Character((char)((data[off+1] & 0xFF) + ((data[off] & 0xFF)<<8)));
	            case TAG_FLOAT:
	                return new Float(Float.intBitsToFloat(ByteCodec.getInt(data, off, 4)));
	            case TAG_SHORT:
	                return new Short((short)((data[off+1] & 0xFF) + ((data[off] & 0xFF)<<8)));
				case TAG_INT_ARRAY:
				    {
					    int len = ByteCodec.getInt(data, off, 3);
					    off += 3;
					    int[] ret = new int[len];
					    for (int i = 0; i < len; i++) {
						    ret[i] = ByteCodec.getInt(data, off, 4);
						    off += 4;
					    }
					    return ret;
				    }
				// The count comes first and the 4-byte length after it is skipped; each element is
				// then decoded at off and off advances by that element's valueSize.
				case TAG_OBJECT_ARRAY:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    Object[] ret = new Object[len];
	                    int elSize;
	                    off += 4;
	                    for (int i = 0; i < len; i++, off+=elSize, length -= elSize) {
	                        elSize = valueSize(data, off, col);
	                        ret[i] = readValue(data, off, elSize, col);
	                    }
	                    return ret;
	                }
				case TAG_INDEXED_LIST:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    ObjectList ret = ObjectList.ofSize(len);
	                    int elSize;
	                    off += 4;
	                    for (int i = 0; i < len; i++, off+=elSize, length -= elSize) {
	                        elSize = valueSize(data, off, col);
	                        ret.set(i, readValue(data, off, elSize, col));
	                    }
	                    return ret;
	                }
				case TAG_OBJECT_MAP:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    off += 4;
	                    // The byte after the header is the ignore-case flag written by writeValue;
	                    // off++ moves past it before the entries.
	                    CaseFoldHashMap ret = new CaseFoldHashMap(len, data[off++] != 0);
	                    for (int i = 0; i < len; i++) {
	                        int elSize = valueSize(data, off, col);
	                        Object key = readValue(data, off, elSize, col);
	                        off += elSize;
	                        length -= elSize;
	                        elSize = valueSize(data, off, col);
	                        ret.put(key, readValue(data, off, elSize, col));
	                        off += elSize;
	                        length -= elSize;
	                    }
	                    return ret;
	                }
				case TAG_VALUE_MAP:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    off += 4;
	                    RedBlackTreeMap ret = new RedBlackTreeMap();
	                    for (int i = 0; i < len; i++) {
	                        int elSize = valueSize(data, off, col);
	                        Object key = readValue(data, off, elSize, col);
	                        off += elSize;
	                        length -= elSize;
	                        elSize = valueSize(data, off, col);
	                        ret.put(key, readValue(data, off, elSize, col));
	                        off += elSize;
	                        length -= elSize;
	                    }
	                    return ret;
	                }
				case TAG_INT_KEY_MAP:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    off += 4;
	                    CompactHashMap ret = new CompactHashMap(len);
	                    for (int i = 0; i < len; i++) {
	                        // Keys were written with writeInt.
	                        int key = ByteCodec.getInt(data, off, 4);
	                        off += 4;
	                        length -= 4;
	                        int elSize = valueSize(data, off, col);
	                        ret.put(key, readValue(data, off, elSize, col));
	                        off += elSize;
	                        length -= elSize;
	                    }
	                    return ret;
	                }
				case TAG_OBJ_INT_MAP:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    off += 4;
	                    // Reads the ignore-case flag byte here too, then object keys paired with
	                    // 4-byte int values.
	                    IntHashMap ret = new IntHashMap(len, data[off++] != 0);
	                    for (int i = 0; i < len; i++) {
	                        int elSize = valueSize(data, off, col);
	                        Object key = readValue(data, off, elSize, col);
	                        off += elSize;
	                        length -= elSize;
	                        ret.put(key, ByteCodec.getInt(data, off, 4));
	                        off += 4;
	                        length -= 4;
	                    }
	                    return ret;
	                }
				case TAG_INT_INT_MAP:
	                {
	                    int len = ByteCodec.getInt(data, off, 3);
	                    off += 3;
	                    off += 4;
	                    ColumnIndexMap ret = new ColumnIndexMap(len);
	                    for (int i = 0; i < len; i++) {
	                        int key = ByteCodec.getInt(data, off, 4);
	                        off += 4;
	                        length -= 4;
	                        ret.put(key, ByteCodec.getInt(data, off, 4));
	                        off += 4;
	                        length -= 4;
	                    }
	                    return ret;
	                }
	            // Serialized objects leave the switch and are read after it.
	            case TAG_OBJECT:
	                    break;
	            default:
	                // The codec receives the offset of the tag byte (off - 1) and the caller's
	                // length. Without a codec, an unknown tag is read like TAG_OBJECT.
	                if (col != null)
	                    return col.decode(data, off-1, length);
	                break;
	        }
	        // The stream is limited to exactly the stored length, so trailing bytes are never
	        // read.
	        int len = ByteCodec.getInt(data, off, 4);
	        off += 4;
	        ObjectInputStream is = null;
	        ByteArrayInputStream input = null;
	        try {
	            input = new ByteArrayInputStream(data, off, len);
	            is = new ObjectInputStream(input);
	            return is.readObject();
	        } catch (ClassNotFoundException e) {
	            // Both failures are rethrown through SQLState.SQLException with the same numeric
	            // code.
	            throw SQLState.SQLException("Class not found: "+e.toString()+" while reading serialized object", 393216);
	        } catch (IOException e) {
	        	throw SQLState.SQLException(e.toString()+" while reading serialized object", 393216);
	        } finally {
	            try {
	                if (is != null) {
	                    is.close();
	                }
	            } catch (IOException e) {
	            }
	            try {
	                if (input != null) {
	                    input.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	    }
	    /**
	     * Resolves a class by name through Class.forName, used here for the array name of
	     * Object[]. A missing class is rethrown as the unchecked NoClassDefFoundError, so callers
	     * need no checked handling.
	     */
	    static Class loadClass(String name) {
	        try {
	            return Class.forName(name);
	        } catch (ClassNotFoundException e) {
	            throw new NoClassDefFoundError(e.getMessage());
	        }
	    }
}
