package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.StringCodec;
import com.dorlafen.storage.RandomAccessStore;

import java.sql.SQLException;

/**
 * Index whose header page is read from and written to a store.
 */
class PageFile extends IndexBase {

    /** Header page of this index. */
    public byte[] pageData;

    /** Position of the header page in the store. */
    public int pageNumber = 0;
    
    public int rootPage = 0;
    
    protected IdxIndexPage pageTable = null;

    /** Indicates that there is no free slot. */
    static final int NO_PAGE = -1;

    /** Size of key + 4. */
    protected int entrySize = 0;

    /** Number of entries that fit in a page. */
    protected int entryCount = 0;

    /** Contains the flags for this node. */
    protected int flags = 0;

    protected int pageType = 0;

    /** Has the header been changed, but not yet written? */
    private boolean dirty = false;

    private int freeSlot = 0;
    private int dataEnd = 0;

    /** Removes the entry of a key and record. */
    protected boolean checkMatch(Object key, int src, String destination) throws SQLException {
        // The key is turned into its index form before the entry is removed.
        return pageTable.delete(readBytes(key, destination), src);
    }
    
    /**
     * Adds an entry to this node. 
     */
    protected boolean checkValue(Object l, int u, String dummyObject) throws SQLException {
        return pageTable.insert(readBytes(l, dummyObject), u);
    }

    /** Scans this node for records that match a condition. */
    public IntList searchIndex(SqlExpression ex,
            byte[][] unique) throws SQLException {
        IntList result = new IntList(5);
        pageTable.scanWithCondition(result, ex, unique);
        return result;
    }

    public int findPosition(byte[] s) throws SQLException {
        return pageTable.lookup(s);
    }

    /**
     * Allocates a block with size <code>size</code> at the end of the store.
     * The position of the block in the file will be a multiple of <code>size</code>.
     * The last byte of the block is set to 0x00 to make sure it exists. 
     */
    protected synchronized int allocate(int size) throws SQLException {
        // Rounds the end of the store up to the next multiple of size; with a store of 1000 bytes
        // and a size of 512, the block starts at 1024.
        int pos = (int)index.size();
        if(pos % size != 0)
            pos += size - pos % size;
        // Writing the last byte grows the store to cover the whole block.
        index.writeByteAt(pos + size - 1, 0);
        return pos;
    }

    /** Returns the free slot, or a newly allocated block if there is none. */
    protected synchronized int allocateSlot() throws SQLException {
        // With no free slot a new block of columnId bytes is taken and the new end is kept in
        // header bytes 8 to 11.
        if(freeSlot == NO_PAGE) {
            int pos = allocate(columnId);
            dataEnd = pos + columnId;
            ByteCodec.putInt(dataEnd, pageData, 8, 4);
            dirty = true;
            return pos;
        } else {
            int f = freeSlot;
            // The free slot is used once; the header bytes 4 to 7 are cleared along with it.
            freeSlot = NO_PAGE;
            ByteCodec.putInt(freeSlot, pageData, 4, 4);
            dirty = true;
            return f;
            
        }
    }

    protected synchronized void setFreeSlot(int newFree) {
        if(freeSlot != newFree) {
            freeSlot = newFree;
            ByteCodec.putInt(freeSlot, pageData, 4, 4);
            dirty = true;
        }
    }

    /**
     * The header is written only when changed; force has no effect.
     */
    protected synchronized boolean flushIfDirty(boolean force) throws SQLException {
        if(dirty) {
            index.writeAt(pageNumber, pageData);
            dirty = false;
            return true;
        }
        return false;
    }

    public void setListener(ExternalSorter line) throws SQLException {
        IdxIndexPage.bulkLoad(pageTable, line, precision);
        flushIfDirty(false);
    }
    
    /**
     * A null parent means the key definition read from the header is applied here.
     */
    protected PageFile(RandomAccessStore index, int pageNumber, byte[] parent, String name) throws SQLException {
        super(index, true);
        this.pageNumber = pageNumber;
        setIndexName(parent);
        prepareIndex(name);
        if(parent == null)
            setIndexName(stringValue);
    }

    /**
     * Reads and initializes all access information from the header page.
     */
    protected void prepareIndex(String fileIdentifier) throws SQLException {
        // The header is 512 bytes: root page, free slot and end at 0, 4 and 8, key length at 12,
        // flags at 14, page type at 15, key text from 16, filter text from 236 and page size at
        // 457.
        pageData = new byte[512];
        index.readAt(pageNumber, pageData);
        rootPage = ByteCodec.getInt(pageData, 0, 4);
        freeSlot = ByteCodec.getInt(pageData, 4, 4);
        dataEnd = ByteCodec.getInt(pageData, 8, 4);
        precision = ByteCodec.getInt(pageData, 12, 2);
        entrySize = precision + 4;
        flags = pageData[14];
        // Flag 4 wins over flag 1 when both are set.
        if ((flags & 4) != 0)
            type = 4;
        else if ((flags & 1) != 0)
            type = 2;
        else
            type = 1;
        // A free slot of 0 in the header means there is none.
        if (freeSlot == 0)
            freeSlot = NO_PAGE;
        // Check the type of the node
        pageType = pageData[15];
        
        nullFlags = new boolean[]{false};
        indices = new int[]{precision};
        
        int i = 16;
        // The key text ends at the first zero byte or at byte 236.
        while (i < 236 && pageData[i] != 0x00)
            i++;
        if (i > 16)
            stringValue = StringCodec.decode(pageData, 16, i - 16, fileIdentifier);
        // The filter text is read only when flag 8 is set.
        if ((flags & 8) != 0) {
            i = 236;
            while (i < 456 && pageData[i] != 0x00)
                i++;
            if (i > 236)
                label = StringCodec.decode(pageData, 236, i - 236, fileIdentifier);
        }
        columnId = ByteCodec.getInt(pageData, 457, 2);
        // Twelve bytes of each page are not used for entries; a 512-byte page with a key of 8
        // holds (512 - 12) / 12 = 41 entries.
        entryCount = (columnId - 12) / entrySize;
        // Reset the end position when it is missing or lies beyond the store.
        int size = (int)index.size();
        // An end past the store by more than one page is set back to the store size.
        dataEnd = (dataEnd == 0 || dataEnd > size + columnId) ? size : dataEnd;

        parseIndexExpression(fileIdentifier);
        pageTable = new IdxIndexPage(this);
    }
}
