/*
 * Growable char buffer with a separate count of used chars. Append and insert methods extend the
 * count, and grow reallocates whenever a write would pass the array's end. toString, hashCode and
 * toCharArray read only the first count chars. getBuffer and ensureCapacity hand out the internal
 * array, which any later growth replaces.
 */
package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Minimal char buffer
 */
public final class CharBuilder implements Marker {

    private char[] buffer;
    private int count;

    public char[] ensureCapacity(int capacity) {
        if (buffer.length < capacity) {
            grow(capacity);
        }
        // May return a new array after growth, so callers must use the returned reference rather
        // than an earlier getBuffer result.
        return buffer;
    }

    public char[] getBuffer() {
        return buffer;
    }

    public CharBuilder() {
        this(16);
    }

    public CharBuilder(int initialCapacity) {
        buffer = new char[initialCapacity];
    }

    public CharBuilder(String str) {
        this(str.length() + 16);
        appendString(str);
    }

    public int getCount() {
        return count;
    }

    private void grow(int minimumCapacity) {
        // Roughly doubles: length 16 gives 34. If that is still below the request, the request
        // wins, so 16 needing 100 gives 100. A negative result means int overflow and is capped at
        // Integer.MAX_VALUE.
        int newCapacity = (buffer.length + 1) * 2;
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        }
        else if (minimumCapacity > newCapacity) {
            newCapacity = minimumCapacity;
        }
        char[] newBuffer = new char[newCapacity];
        // Only the first count chars are copied; anything written past count, as by setCharAt, is
        // lost.
        System.arraycopy(buffer, 0, newBuffer, 0, count);
        buffer = newBuffer;
    }

    public void setCount(int newCount) {
        if (buffer.length < newCount) {
            grow(newCount);
        }
        // Raising count exposes whatever the buffer holds there, which is zeros in freshly grown
        // space.
        count = newCount;
    }

    public void appendString(String str) {
        if (str == null) {
            // A null string is appended as the four characters "null".
            str = String.valueOf(str);
        }
        int len = str.length();
        int newCount = count + len;
        if (newCount > buffer.length) {
            grow(newCount);
        }
        str.getChars(0, len, buffer, count);
        count = newCount;
    }

    public void append(char[] src) {
        int len = src.length;
        int newcount = count + len;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        System.arraycopy(src, 0, buffer, count, len);
        count = newcount;
    }

    public void appendRange(char[] src, int srcBegin, int srcLength) {
        if (srcLength > 0) {
            int newcount = count + srcLength;
            if (newcount > buffer.length) {
                grow(newcount);
            }
            System.arraycopy(src, srcBegin, buffer, count, srcLength);
            count = newcount;
        }
    }

    public void appendChar(char ch) {
        int newcount = count + 1;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count++] = ch;
    }

    public void insertString(int i, String str) {
        if (i < 0 || i > count) {
            // Insertion at count is allowed and acts as an append.
            throw new StringIndexOutOfBoundsException();
        }
        if (str == null) {
            str = String.valueOf(str);
        }
        int len = str.length();
        int newcount = count + len;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        // Shifts the tail right by len before copying the string into the gap.
        System.arraycopy(buffer, i, buffer, i + len, count - i);
        str.getChars(0, len, buffer, i);
        count = newcount;
    }

    public void insertChar(int i, char ch) {
        int newcount = count + 1;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        // Shifts the tail right by one to open a slot at i.
        System.arraycopy(buffer, i, buffer, i + 1, count - i);
        buffer[i] = ch;
        count = newcount;
    }

    public void reset() {
        count = 0;
    }

    public void reverse() {
        int n = count - 1;
        // Swaps pairs from the middle outward: count 5 gives n=4 and swaps 1-3 then 0-4, leaving
        // index 2 in place; count 0 or 1 runs no swap.
        for (int j = (n - 1) >> 1; j >= 0; --j) {
            char temp = buffer[j];
            buffer[j] = buffer[n - j];
            buffer[n - j] = temp;
        }
    }

    public String toString() {
        return new String(buffer, 0, count);
    }

    public int hashCode() {
        return ValueConverter.hashChars(buffer, 0, count);
    }

    public char[] toCharArray() {
        return ArrayUtil.copyRange(buffer, 0, count);
    }

    public char charAt(int index) {
        return buffer[index];
    }

    public void setCharAt(int i, char ch) {
        if (i + 1 > buffer.length) {
            grow(i + 1);
        }
        // Grows the array if needed but leaves count unchanged.
        buffer[i] = ch;
    }

    public void removeRange(int i, int len) {
        if (len > 0) {
            // A range reaching the end just truncates, so count 10, i 7, len 5 gives count 7.
            // Otherwise count 10, i 3, len 4 moves chars 7-9 to 3-5 and count becomes 6.
            if (i + len >= count) {
                count = i;
            }
            else {
                System.arraycopy(buffer, i + len, buffer, i, count - i - len);
                count -= len;
            }
        }
    }

    public void appendLine(String str) {
        appendString(str);
        // Lines end with a carriage return followed by a line feed.
        appendChar('\r');
        appendChar('\n');
    }

    public void appendRepeated(char ch, int count0) {
        insertRepeated(count, ch, count0);
    }

    public void insertRepeated(int i, char ch, int count0) {
        // A non-positive repeat count or an out-of-range position is ignored without error.
        if (count0 <= 0 || i > count || i < 0) {
            return;
        }
        int newcount = count + count0;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        System.arraycopy(buffer, i, buffer, i + count0, count - i);
        for (int j = 0; j < count0; ++j) {
            buffer[i + j] = ch;
        }
        count = newcount;
    }

    public byte[] getBytes(String encoding) throws SQLException {
        return StringCodec.encode(toString(), encoding);
    }
}
