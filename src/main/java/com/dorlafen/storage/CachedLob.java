/*
 * Wraps a RandomAccessStore with a cache of fixed-size blocks, keyed by block index (offset /
 * blockSize). Reads go through readCached, which fetches aligned blocks from the delegate and
 * keeps only full ones. Writes patch any cached blocks they overlap, may add new full blocks, and
 * then write through to the delegate. One position field is set by seek and advanced by read and
 * write, so seek must come before either. Truncate and close clear the cache, so blocks from
 * before a truncate are not reused.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class CachedLob extends DelegatingResource {
    private com.dorlafen.global.PageCache cache;
    private int blockSize;
    private static final int MAX_BLOCKS = 350;
    /**
     * The initial -1 is not a usable offset: readCached would compute a negative index into a
     * block, so seek has to set this first.
     */
    private long position = -1L;
    /**
     * Scratch block that writePairAt reuses to join key and data into a single write.
     */
    private byte[] buffer;

    public CachedLob(RandomAccessStore database, int blockSize) throws SQLException {
        super(database);
        this.cache = new com.dorlafen.global.PageCache(497, 350);
        this.blockSize = blockSize;
        this.buffer = new byte[blockSize];
    }

    protected void closeImpl() throws SQLException {
        super.closeImpl();
        this.cache.clear();
    }

    public void writePairAt(long lob, byte[] key, byte[] data) throws SQLException {
        this.beginOp();

        try {
            this.seek(lob);
            // A pair that fits in one block is joined in the buffer and sent as one write, e.g.
            // blockSize 512, key 8 and data 100 give one 108-byte write. A larger pair takes two
            // writes that together advance position by the same total.
            if (key.length + data.length <= this.blockSize) {
                System.arraycopy(key, 0, this.buffer, 0, key.length);
                System.arraycopy(data, 0, this.buffer, key.length, data.length);
                this.write(this.buffer, 0, key.length + data.length);
            } else {
                this.write(key, 0, key.length);
                this.write(data, 0, data.length);
            }
        } finally {
            // endOp runs in finally, so the operation is closed even when a write throws.
            this.endOp();
        }

    }

    public void seek(long lob) throws SQLException {
        this.position = lob;
    }

    public int read(byte[] buf, int off, int len) throws SQLException {
        // Position advances only on a positive count, so a -1 at the end leaves it where it was.
        int r = this.readCached(this.position, buf, off, len);
        if (r > 0) {
            this.position += (long)r;
        }

        return r;
    }

    // Updates blocks already cached (and caches new full blocks while the cache is small), then writes through.
    public void write(byte[] buf, int off, int len) throws SQLException {
        int p = off;
        int l = len;
        // Rounds position down to its block start, e.g. blockSize 512 and position 1300 give 1024.
        long pos = this.position / (long)this.blockSize * (long)this.blockSize;
        if (pos != this.position) {
            // Bytes left in that first block, 512 - 276 = 236 in the example, capped by len.
            int space = this.blockSize - (int)(this.position - pos);
            if (space > len) {
                space = len;
            }

            int index = (int)(pos / (long)this.blockSize);
            byte[] block = (byte[])this.cache.get(index);
            // A partial head block is only patched when already cached; it is never added, since
            // the rest of its bytes are not known here.
            if (block != null) {
                System.arraycopy(buf, p, block, (int)(this.position - pos), space);
            }

            l -= space;
            p += space;
            pos += (long)this.blockSize;
        }

        while(l > 0) {
            int space = this.blockSize;
            if (space > l) {
                space = l;
            }

            int index = (int)(pos / (long)this.blockSize);
            byte[] block = (byte[])this.cache.get(index);
            if (block != null) {
                System.arraycopy(buf, p, block, 0, space);
            } else if (space == this.blockSize && this.cache.size() < 50) {
                block = new byte[this.blockSize];
                System.arraycopy(buf, p, block, 0, space);
                this.cache.put(index, block);
            }

            l -= space;
            p += space;
            pos += (long)this.blockSize;
        }

        // The delegate is seeked explicitly because readCached moves it to block starts.
        this.delegate.seek(this.position);
        this.delegate.write(buf, off, len);
        this.position += (long)len;
    }

    protected void truncateImpl(long length) throws SQLException {
        this.cache.clear();
        super.truncateImpl(length);
    }

    // Reads through the block cache; only complete blocks are cached, and reading continues into the next block.
    private int readCached(long lob, byte[] buf, int off, int len) throws SQLException {
        // Aligned block start and index, e.g. blockSize 512 and lob 1300 give p 1024 and index 2.
        long p = lob / (long)this.blockSize * (long)this.blockSize;
        int index = (int)(p / (long)this.blockSize);
        byte[] block = (byte[])this.cache.get(index);
        boolean cached = true;
        int l;
        if (block == null) {
            block = new byte[this.blockSize];
            this.delegate.seek(p);
            l = this.delegate.read(block, 0, this.blockSize);
            // Only a complete block is cached; a short read near the end is used once and also
            // stops the recursion below.
            if (l == this.blockSize) {
                this.cache.put(index, block);
            } else {
                if (l < 0) {
                    return -1;
                }

                cached = false;
            }
        } else {
            l = this.blockSize;
        }

        // Valid bytes from lob to the end of the block's data, 1024 + 512 - 1300 = 236 in the
        // example; zero or less means lob is at or past the end.
        int offBlock = (int)(p + (long)l - lob);
        if (offBlock <= 0) {
            return -1;
        }
        if (offBlock >= len) {
            offBlock = len;
        }

        System.arraycopy(block, (int)(lob - p), buf, off, offBlock);
        // A request spanning blocks continues at the next block, but only after a full one; a -1
        // from that call leaves the count as it is.
        if (offBlock < len && cached) {
            l = this.readCached(lob + (long)offBlock, buf, off + offBlock, len - offBlock);
            if (l > 0) {
                offBlock += l;
            }
        }

        return offBlock;
    }
}
