/*
 * Stores serialized objects and raw byte arrays in a temporary random-access file that is created
 * on the first write. Records are appended at filePos, and the caller gets back locations for
 * later reads. There are two layouts. Length-prefixed records have their position returned, or
 * written negated into a caller's 4-byte slot. Indexed records have a marker, position and length
 * written into a 12-byte entry in the caller's array. Writers lock writeBuffer and then file, and
 * readers lock readBuffer and then file, so each shared buffer and the file pointer stay held
 * across seek and read or write. An optional page cache keyed by int position sits in front of
 * object reads.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.WorkerPool;
import com.dorlafen.global.PageCache;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BlockFile {

	private transient WorkerPool session;
    private transient ConnectionSettings location;

    /**
     * Next write offset. Every append seeks here and then advances it by the bytes written, so
     * records lie back to back. It is only read and changed while writeBuffer is locked.
     */
    private transient long filePos = 0;
    /**
     * Scratch buffers for deserializing and serializing. Each one is only used while its own
     * monitor is held.
     */
    private transient SerialBuffer readBuffer;
    private transient SerialBuffer writeBuffer;
    private transient RandomAccessFile file = null;
    private transient boolean cacheEnabled;
    private transient PageCache cache;

    public BlockFile(WorkerPool ses, ConnectionSettings cfg, boolean enabled) {
    	session = ses;
        location = cfg;
        cacheEnabled = enabled;
        readBuffer = new SerialBuffer();
        writeBuffer = new SerialBuffer();
    }

    /**
     * Opens the temporary file at most once. The unlocked null test skips the monitor once the
     * file exists, and the second test inside it stops two racing callers from each creating a
     * file. The cache, when enabled, is built at the same time, sized from the configured cache
     * size.
     */
    public void ensureOpen() throws SQLException {
        if (file == null) {
            synchronized (this) {
                if (file == null) {
                	StorageFile f = StoreFactory.createTemp("Dorlafen", location);
                    try {
                        file = new RandomAccessFile(((DiskStorageFile) f).file, "rw");
                    } catch (IOException ioe) {
                    	throw SQLState.SQLException(ioe.toString(),393216);
                    }
                    if (cacheEnabled) {
                        cache = new PageCache(1024, location.cacheSize);
                    }
                }
            }
        }
    }
    protected void finalize() {
        close();
    }
    /**
     * Drops the settings, closes the file while ignoring close errors, and turns the cache off so
     * later lookups skip it.
     */
    public void close() {
        location = null;

        if (file != null) {
            try {
                file.close();
            } catch (IOException ioe) {
            }

            file = null;
        }

        if (cache != null) {
            cache = null;
            cacheEnabled = false;
        }
    }
 // Write to file routines --------------------------------------------------
    public void appendObject(Object obj, byte[] reference,int target) throws SQLException {
        ensureOpen();

        synchronized (writeBuffer) {
            // Reserves four bytes for the length prefix, serializes after them, then back-fills
            // the prefix. For example, an object serialized to 20 bytes gives a 24-byte record
            // with prefix 20.
            writeBuffer.setSize(4);

            writeBuffer.writeObject(obj);
            writeBuffer.putInt(0, writeBuffer.size() - 4);
            // The caller's slot gets the negated start offset, that of the prefix, as a 4-byte
            // number before the write. filePos only advances once the write succeeds.
            ByteCodec.writeNumber((int) -filePos, reference, target, 4);

            synchronized (file) {
                try {
                    file.seek(filePos);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException ioe) {
                	throw SQLState.SQLException(ioe.toString(),393216);
                }
            }

            filePos += writeBuffer.size();
        }
    }
    /**
     * Writes the 4-byte length prefix from writeBuffer, then the caller's bytes directly, so data
     * is never copied into writeBuffer.
     */
    public void appendRaw(byte[] data,byte[] reference,int target) throws SQLException {
        ensureOpen();

        synchronized (writeBuffer) {
            writeBuffer.putInt(0, data.length);
            synchronized (file) {
                try {
                	file.seek(filePos);
                    file.write(writeBuffer.getBuffer(), 0, 4);
                } catch(IOException ioe) {
                    throw SQLState.SQLException(ioe.toString(),393216);
                }
            }

            // Taken before filePos steps past the prefix, so the stored location is that of the
            // length prefix, which is what readLength expects.
            ByteCodec.writeNumber((int) -filePos, reference, target, 4);
            filePos += 4;

            synchronized (file) {
                try {
                	file.seek(filePos);
                    file.write(data, 0, data.length);
                } catch (IOException ioe) {
                	throw SQLState.SQLException(ioe.toString(),393216);
                }
            }

            filePos += data.length;
        }
    }
 // Read routines from file -------------------------------------------------
    /**
     * Reads a record's 4-byte length prefix. It uses readBuffer under the readBuffer lock, so it
     * cannot race other reads on this buffer.
     */
    private int readLength(int position) throws SQLException {
        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    file.seek(position);
                    file.read(readBuffer.ensureCapacity(4), 0, 4);

                    return readBuffer.getInt(0);
                } catch (IOException ioe) {
                	throw SQLState.SQLException(ioe.toString(),393216);
                }
            }
        }
    }
    /**
     * Checks the cache but never stores into it. On a miss it reads the prefix, then the len bytes
     * after it, and deserializes while still holding the readBuffer lock. Requires the file to be
     * open, which only the append methods arrange through ensureOpen.
     */
    public Object readObject(int position) throws SQLException {
        if (cacheEnabled) {
            Object obj = cache.get(position);

            if (obj != null) {
                return obj;
            }
        }

        int len = readLength(position);

        position += 4;

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                	file.seek(position);
                    file.read(readBuffer.ensureCapacity(len), 0, len);
                } catch (IOException ioe) {
                	throw SQLState.SQLException(ioe.toString(),393216);
                }
            }

            // Limits deserialization to exactly this record's len bytes, whatever the buffer's
            // capacity.
            readBuffer.setSize(len);

            return readBuffer.readObject();
        }
    }
    /**
     * Same read as readObject, but a miss also stores the result in the cache.
     */
    public Object readCachedObject(int position) throws SQLException {
        if (cacheEnabled) {
            Object obj = cache.get(position);

            if (obj != null) {
                return obj;
            }
        }

        int len = readLength(position);

        position += 4;

        synchronized (readBuffer) {
        	synchronized (file) {
                try {
                    file.seek(position);
                    file.read(readBuffer.ensureCapacity(len), 0, len);
                } catch (IOException ioe) {
                	throw SQLState.SQLException(ioe.toString(),393216);
                }
            }

            readBuffer.setSize(len);

            if (cacheEnabled) {
                Object obj = readBuffer.readObject();

                // -- Cache under the position of the length prefix, as looked up above
                cache.put(position - 4, obj);

                return obj;
            } else {
                return readBuffer.readObject();
            }
        }
    }
    /**
     * Copies a length-prefixed record body into a fresh array of exactly its length. Only the file
     * lock is held for the body, since no shared buffer is involved.
     */
    public byte[] readBytes(int position) throws SQLException {
        int len = readLength(position);

        byte[] is = new byte[len];

        position += 4;

        synchronized (file) {
            try {
                file.seek(position);
                file.read(is, 0, len);
            } catch (IOException ioe) {
    	    throw SQLState.SQLException(ioe.toString(),393216);
            }
        }

        return is;
    }
    /**
     * Reads the record body into the caller's buffer at offset and returns its length. The caller
     * must leave room for len bytes from offset.
     */
    public int readInto(int position, byte[] buffer, int offset) throws SQLException {
        int len = readLength(position);

        position += 4;

        synchronized (file) {
            try {
                file.seek(position);
                file.read(buffer, offset, len);
            } catch (IOException ioe) {
		        throw SQLState.SQLException(ioe.toString(),393216);
            }
        }

        return len;
    }
 // Indexed write to file ---------------------------------------------------
    public void appendIndexedObject(Object obj, byte[] data,
                                    int target) throws SQLException {
        ensureOpen();

        synchronized (writeBuffer) {
            // No prefix is reserved, because the length travels in the index entry instead.
            writeBuffer.setSize(0);
            writeBuffer.writeObject(obj);
            synchronized (file) {
                try {
                	file.seek(filePos);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                }
            }

            // Entry layout is marker -1 at target, an 8-byte file position at target+1, and a
            // 3-byte length at target+9, twelve bytes in all. For example, 100 bytes written at
            // filePos 4096 store 4096 and 100, and filePos becomes 4196.
            data[target] = -1;
            ByteCodec.writeNumber(filePos, data, target + 1, 8);
            ByteCodec.writeNumber(writeBuffer.size(), data, target + 9, 3);

            filePos += writeBuffer.size();
        }
    }
    /**
     * Writes source unchanged and fills the same 12-byte entry. writeBuffer is locked only so that
     * this append and the others take turns on filePos.
     */
    public void appendIndexedRaw(byte[] source, byte[] data,
                                 int target) throws SQLException {
        ensureOpen();

        synchronized (writeBuffer) {
            synchronized (file) {
                try {
                	file.seek(filePos);
                    file.write(source, 0, source.length);
                } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                }
            }

            data[target] = -1;
            ByteCodec.writeNumber(filePos, data, target + 1, 8);
            ByteCodec.writeNumber(source.length, data, target + 9, 3);

            filePos += source.length;
        }
    }
 // Indexed read from file --------------------------------------------------
    public Object readIndexedObject(byte[] data,
                                    int source) throws SQLException {
        // Decodes the file position from the entry at source, skipping the marker byte.
        long position = ByteCodec.readLong(data, source + 1, 8);

        // The cache takes int keys, so positions at or above Integer.MAX_VALUE bypass it.
        if (cacheEnabled && position < Integer.MAX_VALUE) {
            Object obj = cache.get((int) position);

            if (obj != null) {
                return obj;
            }
        }

        int len         = ByteCodec.readInt(data, source + 9, 3);
        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    file.seek(position);
                    file.read(readBuffer.ensureCapacity(len), 0, len);
                } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                }
            }

            readBuffer.setSize(len);

            return readBuffer.readObject();
        }
    }
    public Object readIndexedCachedObject(byte[] data,
                                          int source) throws SQLException {
        // Like readIndexedObject, but a miss fills the cache under the record's data position, the
        // same key the lookup uses.
        long position = ByteCodec.readLong(data, source + 1, 8);

        if (cacheEnabled && position < Integer.MAX_VALUE) {
            Object obj = cache.get((int) position);

            if (obj != null) {
                return obj;
            }
        }

        int len = ByteCodec.readInt(data, source + 9, 3);
        synchronized (readBuffer) {
            synchronized (file) {
                try {
                	file.seek(position);
                    file.read(readBuffer.ensureCapacity(len), 0, len);
                } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                }
            }

            readBuffer.setSize(len);


            if (cacheEnabled && position < Integer.MAX_VALUE) {
                Object obj = readBuffer.readObject();

                cache.put((int) position, obj);

                return obj;
            } else {
                return readBuffer.readObject();
            }
        }
    }
    public byte[] readIndexedBytes(byte[] data,
                                   int source) throws SQLException {


        // -- After the marker byte, 8 bytes hold a long which stores the
        // -- location of the object in the file.
        // -- The next three bytes represent a 24 bit int storing the length
        // -- of the object.
        long position = ByteCodec.readLong(data, source + 1, 8);
        int len       = ByteCodec.readInt(data, source + 9, 3);


        // -- Create a new byte array with the length of the object we want
        byte[] bytes = new byte[len];

        synchronized (file) {
            try {
                file.seek(position);
                file.read(bytes, 0, bytes.length);
            } catch (IOException ioe) {
	            throw SQLState.SQLException(ioe.toString(),393216);
            }
        }

        return bytes;
    }
    /**
     * Here position is the entry's offset within data, not a file offset. The file offset comes
     * from the entry itself.
     */
    public int readIndexedInto(byte[] data, int position, byte[] buffer,
                               int offset) throws SQLException {
        long fpos = ByteCodec.readLong(data, position + 1, 8);
        int len   = ByteCodec.readInt(data, position + 9, 3);

        synchronized (file) {
            try {
                file.seek(fpos);
                file.read(buffer, offset, len);
            } catch (IOException e) {
	            throw SQLState.SQLException(e.toString(),393216);
            }
        }

        return len;
    }
    /**
     * Grows buffer to hold at least target+len bytes, then reads the record into it starting at
     * target.
     */
    public int readIndexedIntoBuffer(byte[] data, int source, SerialBuffer buffer,
                                     int target) throws SQLException {
        long position = ByteCodec.readLong(data, source + 1, 8);
        int len       = ByteCodec.readInt(data, source + 9, 3);
        synchronized (file) {
            try {
                file.seek(position);
                file.read(buffer.ensureCapacity(target + len), target, len);
            } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
            }
        }

        return len;
    }
 // Random read from file ---------------------------------------------------
    public Object readAt(long position) throws SQLException {

        // -- If we are caching objects, check the cache for this object and
        // -- return its value.
        if (cacheEnabled && position < Integer.MAX_VALUE) {
            Object obj = cache.get((int) position);

            if (obj != null) {
                return obj;
            }
        }
        synchronized (readBuffer) {
            int avail;
            synchronized (file) {

                // -- Read the first 512 bytes from the object at this
                // -- position.
                try {
                	file.seek(position);
                    // Reads up to 512 bytes in one call, which covers the prefix and, for small
                    // records, the whole body. avail is the count the read returned.
                    avail = file.read(readBuffer.ensureCapacity(512), 0, 512);
                } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                }
            }

            // -- First four bytes are always the object size in bytes
            int size = ByteCodec.readInt(readBuffer.getBuffer(), 0, 4);

            // -- If avail is greater than the number of bytes we need then
            // -- just parse those bytes
            if (size + 4 > avail) {

                // -- There are more bytes then we read so read them now.
                synchronized (file) {
                    try {
                    	// Fetches the remainder into the buffer right after what was already read.
                    	// For example, size 1000 with avail 512 reads 492 more bytes from
                    	// position+512 into offset 512, giving all 1004.
                    	file.seek(position + avail);
                        file.read(readBuffer.ensureCapacity(size + 4),
                                         avail, size + 4 - avail);
                    } catch (IOException e) {
		            throw SQLState.SQLException(e.toString(),393216);
                    }
                }
            }
            // -- Cache this object
            if (cacheEnabled && position < Integer.MAX_VALUE) {
                // Deserializes size bytes straight from the buffer array, starting after the
                // 4-byte prefix.
                Object obj = SerialBuffer.readValue(readBuffer.getBuffer(),
                                                    4, size);

                cache.put((int) position, obj);

                return obj;
            } else {
                return SerialBuffer.readValue(readBuffer.getBuffer(), 4, size);
            }
        }
    }
 // -------------------------------------------------------------------------
    /**
     * Appends the given object, preceded by its length, to this file and
     * returns the file position at which it was written.
     */
    public long append(Object obj) throws SQLException {
        ensureOpen();

        synchronized (writeBuffer) {
            writeBuffer.setSize(4);
            writeBuffer.writeObject(obj);
            writeBuffer.putInt(0, writeBuffer.size() - 4);

            // Captured before the write, so the returned position points at the length prefix, the
            // offset that readAt and readObject take.
            long position = filePos;

            synchronized (file) {
                try {
                	file.seek(filePos);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException e) {
    		        throw SQLState.SQLException(e.toString(),393216);
                }
            }
            filePos += writeBuffer.size();

            return position;
        }
    }
}
