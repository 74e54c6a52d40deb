/*
 * Holds fixed-size blocks in a memory window of blockCount blocks and spills full windows to a
 * temporary store opened on the first flush, so every appended block stays readable by index.
 * Appends fill data from used. When the window is full it is written at firstBlock*blockSize, and
 * the window restarts at the next block. Reads copy from memory until the store exists. After that
 * they flush pending writes and reload the window, starting at the requested block, whenever that
 * block lies outside it.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

public class BlockBuffer {
	/**
     * Number of blocks appended so far
     */
    protected transient int count;
    /**
     * Settings used to open the backing temporary file
     */
    private ConnectionSettings storage;
    /**
     * Backing temporary file, opened on the first flush
     */
    private RandomAccessStore file = null;
    private int blockSize;
    private byte[] data;

    private int blockCount;
    /**
     * The position within data where the data block end
     */
    private int used = 0;
    private boolean dirty = false;
    private int firstBlock = 0;
    public int getCount() {
    	return count;
    }
    public BlockBuffer(BlockBuffer buf) {
    	this(buf.blockSize,buf.storage,buf.blockCount);
    }
    public BlockBuffer(int blockSize, ConnectionSettings storage,int blocks) {
        this.blockSize = blockSize;
        this.storage=storage;
        this.blockCount = blocks;
        this.data = new byte[blockSize*blocks];
    }
    public void append(byte[] b) throws SQLException {
    	appendAt(b,0);
    }
    private void appendAt(byte[] b, int offset) throws SQLException {
		// flush when the buffer is full
		if (used == data.length) {
	    	flush();
	    	used=0;
	    	firstBlock=count;
		}
		// Copies exactly blockSize bytes, so b must hold that many bytes from offset onward.
		System.arraycopy(b, offset, data, used, blockSize);
		used += blockSize;
		count++;
		dirty = true;
    }
    private void flush() throws SQLException {
		if (dirty) {
	    	if (file == null) file = StoreFactory.openTemp("Dorlafen",storage);
            file.writeRangeAt(firstBlock*blockSize,data,0,used);
            dirty = false;
		}
    }
    public void readBlock(int block, byte[] buf) throws SQLException {
    	readBlockRange(block,0,buf,0,buf.length);
    }
    private void readBlockRange(int block, int blPos,byte[] buf, int pos,
    		   int len) throws SQLException {
        if (file == null) {
            System.arraycopy(data, block*blockSize + blPos, buf, pos, len);
        } else {
        	flush();
    		// Reloads when block is outside the window. For example, blockSize 512, firstBlock 8
    		// and used 2048 cover blocks 8 to 11, so block 12 reads up to one window from offset
    		// 6144.
    		if (firstBlock > block || firstBlock + used / blockSize <= block) {
                used = file.readRangeAt(block * blockSize, data, 0, data.length);
                firstBlock = block;
    		}
    		System.arraycopy(data, (block - firstBlock) * blockSize + blPos, buf, pos,len);
        }
    }
    protected void finalize() {
    	release();
    }
    public void release() {
		if (file != null) {
		    try {
		    	file.close();
		    } catch (SQLException e) {}
		    file = null;
		}
		storage=null;
		data=null;
    }
}
