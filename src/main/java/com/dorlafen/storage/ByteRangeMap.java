/*
 * Records a logical byte sequence as (offset, length) pieces of a store, merging a piece that
 * starts exactly where the previous one ends. Reads turn a logical position into store offsets by
 * walking the pieces in order. copyFrom builds a map for a slice of another map by the same walk.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

//Maps a logical byte sequence onto (offset, length) ranges of an underlying store.
public class ByteRangeMap {

    private com.dorlafen.global.LongList offsets = new com.dorlafen.global.LongList(16);
    private com.dorlafen.global.LongList lengths = new com.dorlafen.global.LongList(16);
    /**
     * Sum of all accepted lengths, which is the logical size.
     */
    private int total;
    private byte[] scratch = new byte[1];
    /**
     * The logical start of the piece at cursor, kept between reads so that forward reads resume
     * there instead of rescanning from the first piece.
     */
    private int lastEnd = 0;
    private int cursor = 0;

    public int size() { return total; }

    public void add(long offset, long length) {
        // Zero or negative lengths add nothing.
        if(length > 0) {
            if(lengths.size() > 0) {
                int i = offsets.size() - 1;
                long lastOffset = offsets.get(i);
                long lastLength = lengths.get(i);
                // Merges adjacent ranges: last (100, 20) followed by add(120, 30) becomes (100,
                // 50), while add(130, 5) would start a new piece.
                if(lastLength == (offset - lastOffset)) {
                    lengths.set(i, lastLength + length);
                    total += length;
                    return;
                }
            }
            offsets.add(offset);
            lengths.add(length);
            total += length;
        }
    }

    //Adds the ranges of the given map that cover len bytes starting at from.
    public void copyFrom(ByteRangeMap source, long from, long len) {
        if(len > 0) {
            int srcOffset = 0;
            for(int i = 0; i < source.lengths.size() && srcOffset <= (from + len); i++) {
                if(srcOffset + source.lengths.get(i) >= from) {
                    // For source pieces (1000,10),(500,10) with from=12, len=5: the first piece
                    // ends at 10 < 12 and is skipped; the second gives pos 500+2=502, rep 10-2=8
                    // capped to 5, so (502,5) is added.
                    long pos = source.offsets.get(i) + from - srcOffset;
                    long rep = source.lengths.get(i) - (from - srcOffset);
                    if(rep > len) rep = len;
                    add(pos, rep);
                    len -= rep;
                    if(len <= 0) return;
                    from += rep;
                }
                srcOffset += source.lengths.get(i);
            }
        }
    }

    public synchronized int readByte(long from, RandomAccessStore valueSource) throws SQLException {
        // Yields the byte as 0..255, or -1 when nothing was copied because from lies past every
        // piece; the one-byte scratch buffer is shared, hence synchronized.
        return 0 < readRange(from, scratch, 0, 1, valueSource) ? (scratch[0] & 0xFF) : -1;
    }

    //Reads from the store; the last visited range is remembered to speed up forward reads.
    public synchronized int readRange(long from, byte[] data, int offset, int len, RandomAccessStore valueSource) throws SQLException {
        int copied = 0;
        if(len > 0) {
            // A read that starts before the remembered piece restarts the walk from the first
            // piece.
            if(lastEnd > from) {
                lastEnd = 0;
                cursor = 0;
            }
            while(cursor < lengths.size() && lastEnd <= from + len) {
                if(lastEnd + lengths.get(cursor) >= from) {
                    long pos = offsets.get(cursor) + from - lastEnd;
                    // Bytes left in the current piece from the position on, capped below to the
                    // remaining len.
                    int rep = (int) (lengths.get(cursor) - (from - lastEnd));
                    if(rep > len) rep = len;
                    valueSource.readRangeAt(pos, data, offset, rep);
                    copied += rep;
                    len -= rep;
                    if(len <= 0) return copied;
                    offset += rep;
                    from += rep;
                }
                lastEnd += lengths.get(cursor++);
            }
        }
        return copied;
    }

}
