package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

/**
 * File layout: a 256-byte header holding readable text, then at HEADER_OFFSET (128) the magic byte
 * followed by ints for data offset, block size and block count. Records then follow in fixed-size
 * blocks numbered from 1.
 */
public class LargeObjectFile {
	private static final byte[] HEADER_TEXT = ("Dorlafen's Large Object File\r\n"
			+ "Please don't modify manually any byte, otherwise it's possible to lose data!\r\n").getBytes();
	private static final byte MAGIC = (byte) 29;
	/**
	 * Also used as the data offset, so block 1 starts right after the header.
	 */
	private static final int MAGIC_BLOCK_SIZE = 256;
	private static final int MIN_HEADER_DATA = 16 * 4;
	private static final int HEADER_OFFSET = 128;

	private RandomAccessStore storage = null;
	private StorageFile handle = null;
	// where the first block starts: always equals to MAGIC_BLOCK_SIZE
	private int dataOffset;
	// the size of one block
	private int blockSize;
	// current referenced blocks count
	private int blockCount;
	// number of blocks needed to cover MIN_HEADER_DATA bytes
	private int minBlocks;
	// the buffer used to read block headers
	private byte[] headerBuffer = new byte[20];

	public StorageFile getHandle() {
		return handle;
	}

	private int allocateBlocks(int dataLength) {
		int blockNo = blockCount;
		// Rounds up to whole blocks: with blockSize 64, 130 bytes take 3 blocks. Blocks are only
		// appended, never reused until resetBlocks().
		blockCount += dataLength / blockSize;
		if (dataLength % blockSize != 0)
			blockCount++;
		return blockNo;
	}

	protected void finalize() throws SQLException {
		close();
	}

	public synchronized void close() throws SQLException {
		if (storage != null) {
			// update blockCount
			storage.writeIntAt(HEADER_OFFSET + 9, blockCount);
			// close it
			storage.close();
			storage = null;
			handle = null;
		}
	}

	protected LockHandle lockHeader(boolean shared, int timeout) throws SQLException {
		try {
			// A 4-byte lock on the start of the file serializes block allocation between
			// processes.
			return storage.lockRegion(null, 0, 4, shared, timeout);
		} catch (SQLException e) {
			throw SQLState.SQLException("Large Object File " + storage + " has been locked by another process",
					721152);
		}
	}

	public LargeObjectFile(StorageFile file, int mode, int share, ConnectionSettings context) throws SQLException {
		handle = file;
		// open the underlying file
		storage = StoreFactory.open(file, mode, share, context);
		// read the header
		storage.readAt(HEADER_OFFSET, headerBuffer);
		// parse it
		dataOffset = ByteCodec.getInt(headerBuffer, 1, 4);
		blockSize = ByteCodec.getInt(headerBuffer, 5, 4);
		blockCount = ByteCodec.getInt(headerBuffer, 9, 4);
		// validate it
		if (headerBuffer[0] != MAGIC || dataOffset != MAGIC_BLOCK_SIZE || blockSize < 1 || blockCount <= 0)
			throw SQLState.SQLException("Dorlafen doesn't know that kind large object file.",
					786689);
		// the initial block size
		minBlocks = 0;
		// Smallest block count whose bytes reach MIN_HEADER_DATA (64): blockSize 20 gives 4.
		do {
			minBlocks++;
		} while (minBlocks * blockSize < MIN_HEADER_DATA);
	}

	public synchronized void setMode(int mode) throws SQLException {
		storage.setMode(mode);
	}

	public static final byte[] createHeader(int blockSize) throws SQLException {
		// guard
		if (blockSize <= 20)
			blockSize = MIN_HEADER_DATA;
		// the header text, magic, data offset, block size, block count
		byte[] headerBuffer = new byte[MAGIC_BLOCK_SIZE];
		// fill the text header
		ArrayUtil.copyInto(HEADER_TEXT, headerBuffer, 0);
		// the magic value, indicates the format
		headerBuffer[HEADER_OFFSET] = MAGIC;
		// the data offset
		ByteCodec.putInt(MAGIC_BLOCK_SIZE, headerBuffer, HEADER_OFFSET + 1, 4);
		// the block size
		ByteCodec.putInt(blockSize, headerBuffer, HEADER_OFFSET + 5, 4);
		// the initial block count
		ByteCodec.putInt(1, headerBuffer, HEADER_OFFSET + 9, 4);
		// return the header bytes
		return headerBuffer;
	}

	public StorageFile createLob(int mode, ConnectionSettings context) throws SQLException {
		// create a new disk file as the blob storage
		StorageFile lobFile = handle.createTempSibling("TMPL", handle.getExtension());
		// make the first empty block-list here
		StoreFactory.writeBytes(lobFile, createHeader((short) blockSize), mode, context);
		// the lobFile instead
		return lobFile;
	}

	private long blockOffset(int blockNo) {
		// Block 1 maps to dataOffset, so block 0 would map before the data area; readBytes rejects
		// it.
		return dataOffset + (long) (blockNo - 1) * blockSize;
	}

	/**
	 * Read the whole object that starts at the given block and return it as buffer.
	 * 
	 * @return the read data or null if no data here
	 */
	public byte[] readBytes(int blockNo) throws SQLException {
		if (blockNo < 1) // 0 is the null or root block
			return null;
		// else read the data
		SerialBuffer sb = new SerialBuffer();
		readInto(sb, blockNo);
		return sb.toByteArray();
	}

	public synchronized void readInto(SerialBuffer buffer, int blockNo) throws SQLException {
		// read the block header
		long offset = blockOffset(blockNo);
		storage.readAt(offset, headerBuffer);
		// The low 3 bits give the byte width of the stored length and the next 3 bits the width of
		// the logical length; bit 0x80 marks zipped data and 0x40 a chained record.
		byte dataLength = (byte) (headerBuffer[0] & 7);
		byte readLength = (byte) ((headerBuffer[0] >>> 3) & 7);
		boolean zipped = (headerBuffer[0] & 0x80) != 0;
		boolean spread = (headerBuffer[0] & 0x40) != 0;
		// bytes 2-3 hold the record type
		ByteCodec.getShort(headerBuffer, 2, 2);
		int index = 4;
		int dataSize = ByteCodec.getInt(headerBuffer, index, dataLength);
		index += dataLength;
		int readSize = ByteCodec.getInt(headerBuffer, index, readLength);
		int totalRead;
		index += readLength; // the data now
		// Chained records keep the next block number in the 4 bytes before the data; 0 ends the
		// chain.
		if (spread) // 4 bytes for chaining
			index += 4;
		totalRead = readBlock(storage, offset + index, zipped, //
				buffer.ensureCapacity(readSize), 0, //
				dataSize);
		if (spread) { // follow the chained blocks
			while ((blockNo = ByteCodec.getInt(headerBuffer, index - 4, 4)) > 0) {
				offset = blockOffset(blockNo);
				// read block header with flags
				int neededRead = 13; // 1 + 4 + 4 + 4
				storage.readRangeAt(offset, headerBuffer, 0, neededRead);
				dataLength = (byte) (headerBuffer[0] & 7);
				zipped = (headerBuffer[0] & 0x80) != 0;
				index = 2;
				dataSize = ByteCodec.getInt(headerBuffer, index, dataLength);
				index += 4; // there is no readable block size
				// read and unzip
				totalRead += readBlock(storage, //
						offset + index, //
						zipped, //
						buffer.getBuffer(), //
						totalRead, //
						dataSize);
			}
		}
		buffer.setSize(totalRead);
	}

	private static int readBlock(RandomAccessStore file, //
			long offset, //
			boolean zipped, //
			byte[] buffer, int off, int len) throws SQLException {
		if (zipped) {
			byte[] dataBuffer = new byte[len];
			// read all in
			file.readRangeAt(offset, dataBuffer, 0, len);
			// unzip it here
			return ByteCodec.inflate(dataBuffer, buffer, off);
		} else {
			// Returns the end offset in the destination, not just the count read.
			return off + file.readRangeAt(offset, buffer, off, len);
		}
	}

	private static final int byteLength(int i) {
		// need how many bytes to store a value
		int l = 0;
		// Unsigned bytes needed: 0 needs 0 bytes, 255 needs 1, 256 needs 2. A zero length
		// therefore stores no length bytes.
		while (i > 0) {
			i >>>= 8;
			l++;
		}
		return l;
	}

	public synchronized int writeRecord(int type, byte[] data, int off, int len, boolean zip, int timeout) throws SQLException {
		LockHandle lock = lockHeader(false, timeout);
		try {
			return writeBlock(type, data, off, len, zip);
		} finally {
			LockHandle.release(lock);
		}
	}

	private int writeBlock(int type, byte[] data, int off, int len, boolean zip) throws SQLException {
		int logicLength = len, realLength = len;
		boolean zipped = false;
		// zip it
		if (zip && len > MIN_HEADER_DATA) {
			byte[] dataBuffer = ByteCodec.deflate(data, off, realLength, new byte[1024]);
			// keep the compressed data only when it stays below this limit
			if (dataBuffer.length < len + blockSize / 3) {
				realLength = dataBuffer.length;
				zipped = true;
				data = dataBuffer;
				off = 0;
			}
		}
		int byteCount = byteLength(realLength);
		int byteLength = byteLength(logicLength);
		// header record: 13bytes max
		// byte 0: byte count of the stored length + byte count of the logical
		// length + block flags
		headerBuffer[0] = (byte) (byteCount + (byteLength << 3));
		if (zipped)
			headerBuffer[0] |= 0x80;
		// the bit flags
		headerBuffer[1] = (byte) 0x00;
		// store the type value
		ByteCodec.putInt(type, headerBuffer, 2, 2);
		// the length
		int index = 4; // the offset to store length of data, read
		ByteCodec.putInt(realLength, headerBuffer, index, byteCount);
		index += byteCount;
		// store the logical length value
		ByteCodec.putInt(logicLength, headerBuffer, index, byteLength);
		index += byteLength;
		// allocate block
		int blockNo = allocateBlocks(index + realLength);
		// write the block header
		long offset = blockOffset(blockNo);
		storage.writeRangeAt(offset, headerBuffer, 0, index);
		// write to storage bytes block
		storage.writeRangeAt(offset + index, data, off, realLength);
		// return block index
		return blockNo;
	}

	public synchronized int resetBlocks() throws SQLException {
		blockCount = 1;
		storage.writeIntAt(HEADER_OFFSET + 9, blockCount);
		// Cuts the file back to the end of the header; earlier block numbers become invalid.
		storage.truncate(dataOffset);
		return 1;
	}

}
