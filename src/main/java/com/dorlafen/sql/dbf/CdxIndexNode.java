/*
 * Implements one node of a paged B-tree index whose 512-byte pages are either leaves or non-leaf
 * pages. Leaves hold bit-packed entries (record number, shared-prefix length, trailing-pad length)
 * plus prefix-compressed key bytes packed backwards from the page end. Non-leaf pages hold fixed
 * entries of an encoded key, a 4-byte record number and a child page pointer. Lookups and scans
 * descend through getOrCreateChild, which reuses child nodes cached in the index, and rebuild leaf
 * keys one entry after another because each key depends on the one before it. Inserts and deletes
 * descend the same way, edit a leaf in place and, when a page overflows or empties, split or
 * unlink it and patch the parent entry and the prev/next page chain, keeping edits in header and
 * page until sync writes them. A separate bottom-up path builds the whole tree from sorted keys.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.Bits;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.storage.BlockBuffer;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * The fields parent, index and position used throughout are not declared here and come from
 * DbfIndexBase or its ancestors; index supplies key length, uniqueness, the node cache, page
 * allocation and the file.
 */
class CdxIndexNode
    extends DbfIndexBase
{
    protected static final int KEY_UNIQUE = 0;
    protected static final int KEY_DUPLICATE = 1;
    /**
     * Attribute value 2 selects the leaf layout; loadHeader sizes header and page from it and
     * every read, insert and delete path branches on it.
     */
    protected static final int NODE_LEAF_FLAG = 1 << 1;
    private static final int FLAG_KEY_MASK = 1 << 2;

    /**
     * Position of this node's entry in the page of its parent.
     */
    private int childOffset;

    /*
     The first two bytes of a node header:
     bit 0         1 is the only node of the index, the root.
     bit 1         1 is a leaf node.
     */
    private int attributes = 0;

    /**
     * Neighbour page positions from header bytes 4..8 and 8..12; linkPage treats -1 as no
     * neighbour, and makeRoot and createChild write -1.
     */
    private int prevPage = 0;
    private int nextPage = 0;
    /**
     * In a leaf, the bytes between the end of the last entry and the start of the packed key data
     * (header bytes 12..14); inserts subtract entry plus stored key bytes and deletes add them
     * back.
     */
    private int freeSpace = 0;

    /**
     * A bit mask shows valid bits of a record number.
     */
    private int pointerMask = 0;

    /**
     * Masks for the prefix length and pad length fields, already shifted to their bit offset and
     * spread over two bytes when a field crosses a byte boundary; readBits and writeLengthFields
     * use them.
     */
    private byte[] leftBitMask = null;
    private byte[] rightBitMask = null;

    /**
     * Byte index inside an entry, and bit shift inside that byte, where the prefix length field
     * (left) and the pad length field (right) start; all four are derived from leftBitPos and the
     * field widths.
     */
    private int leftByteOffset;
    private int leftBitShift;
    private int rightByteOffset;
    private int rightBitShift;

    /**
     * Bit width of a record number, which is also the bit position where the
     * shared prefix length field starts.
     */
    private short leftBitPos = 0;

    /**
     * Bit width of the shared prefix length field.
     */
    private short leftBitCount = 0;

    /**
     * Bit width of the trailing pad length field.
     */
    private short rightBitCount = 0;

    /**
     * Decoding state for loadCachedKey: the last rebuilt key, how many entries have been decoded,
     * where that entry's key bytes start in page and where its entry starts. Split code reads
     * several entries in ascending order through it without redecoding from the first each time.
     */
    private transient byte[] cachedKey = null;
    /**
     * The start value and invalidateCache both use 88888, which is above any count a two-byte
     * header field can hold, so the next loadCachedKey restarts from the first entry.
     */
    private transient int cachedIndex = 88888;
    private transient int cachedOffset;
    private transient int cachedPos;

    /** The node header (24 bytes in a leaf, 12 otherwise) and the rest of the 512-byte page. */
    protected byte[] header, page;

    /** The position of this node in the file (IndexNode.position; nodes don't move). */
    private final long offset;

    /** The number of keys in the node. */
    protected int count;

    /**
     * Bytes of a child pointer, or in a leaf the bytes of one entry's record number, duplicate
     * and trail count fields.
     */
    protected short entrySize = 4;

    /** Set when the header or the page changed and must be written back by sync. */
    protected boolean dirty, changed;

    /** Writes the changed header and page of this node back (flushPendingWrites for its buffers). */
    protected final boolean sync() throws SQLException {
        // writeNode receives both flags; they are cleared afterwards so a second sync without new
        // edits passes false for both.
        boolean written = writeNode(header, page, dirty, changed);
        dirty = false;
        changed = false;
        return written;
    }

    protected boolean flushPendingWrites() throws SQLException {
        return sync();
    }

    /**
     * Rereads header and body from file into new arrays, so unsynced edits held in memory are
     * replaced.
     */
    protected void open() throws SQLException {
        loadHeader();
    }

    protected void writeKey(IntList key) throws SQLException {
        collectRecords(key);
    }

    /**
     * Arguments map positionally onto scanKeys: blobChunks become the search keys, valueCount the
     * start condition, value the stop keys and blockSize the compare length.
     */
    protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize)
        throws SQLException {
        scanKeys(procedure, blobChunks, valueCount, value, blockSize);
    }

    protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
        scanWithCriteria(procedure, mark, array);
    }

    protected boolean insertKey(byte[] key, int recno) throws SQLException {
        return tryInsert(key, recno);
    }

    protected boolean deleteKey(byte[] key, int recno) throws SQLException {
        return deleteRecord(key, recno);
    }

    /**
     * Returns the byte offset, inside the parent's page, of the entry whose child pointer equals
     * this node's position, and keeps it in childOffset. Non-leaf entries are key, 4-byte record
     * number and entrySize-byte child pointer, so the pointer sits at keyLength + 4 within each
     * entry.
     */
    private final int locateInParent()
        throws SQLException
    {
        if(parent == null)
            throw SQLState.SQLException(new StringBuffer()
                .append("Please reindex index expression ")
                .append(index.indexName)
                .append(": Failed to find his parent node for a child index node at:")
                .append(offset).toString(),
                143360);

        CdxIndexNode parentNode = (CdxIndexNode)parent;
        // Try the remembered position first.
        if(childOffset < parentNode.count
           && offset == ByteCodec.readInt(parentNode.page,
                     childOffset + index.keyLength + 4,
                     parentNode.entrySize))
            return childOffset;

        // The node position as bytes is matched against each entry's child pointer field;
        // resetting childOffset makes it the running offset, so a hit leaves the found position
        // remembered for the next call.
        byte[] key = ByteCodec.intToBytes((int)offset);
        childOffset = 0;

        for(int i = 0; i < parentNode.count; i++)
        {
            if(ArrayUtil.compareKey(parentNode.page,
                   childOffset + index.keyLength + 4,
                   parentNode.entrySize,
                   key) == 0)
                return childOffset;

            // Stride example: keyLength 10 with a 4-byte pointer gives 10 + 4 + 4 = 18 bytes per
            // entry.
            childOffset += index.keyLength + 4
                + parentNode.entrySize;
        }
        // Reaching here means no entry of the parent points at this node.
        throw SQLState.SQLException(
            new StringBuffer()
            .append("Please reindex index expression ")
            .append(index.indexName)
            .append(": Failed to find a child node at:").append(offset)
            .append(" in his parent node.").toString(),
        143360);
    }

    /**
     * Constructor for reading an existing root from file for inserting or
     * deleting.
     */
    protected CdxIndexNode(DbfIndexSpec index)
        throws SQLException
    {
        // position is set by the superclass constructor and copied into the final offset, which
        // later code uses as this node's page address in the file.
        super(index);
        offset = position;
        loadHeader();
    }

    /**
     * pos is the child's page position and offset the byte offset of the referring entry in
     * parentNode's page. A node already cached for this parent and page is reused; otherwise one
     * is read from file and put in the cache, so later lookups can return the same object with its
     * unsynced edits.
     */
    private static CdxIndexNode getOrCreateChild(CdxIndexNode parentNode,
                                                  int pos, int offset)
        throws SQLException
    {
        DbfIndexBase child = (DbfIndexBase)parentNode.index.getCached(parentNode,
            pos);
        if(child == null)
        {
            child = new CdxIndexNode(parentNode, pos, offset);
            parentNode.index.putCached(child);
        }
        return (CdxIndexNode)child;
    }

    /**
     * Constructor for reading an existing child from file for inserting or
     * deleting.
     */
    private CdxIndexNode(CdxIndexNode parentNode, int pos, int offset)
        throws SQLException
    {
        // super(parentNode, pos) sets position to the child page; the entry offset is kept so
        // locateInParent can try it first.
        super(parentNode, pos);
        this.offset = position;
        this.childOffset = offset;
        loadHeader();
    }

    protected void loadHeader()
        throws SQLException
    {
        // Only the two attribute bytes are read first, because the leaf flag decides how the
        // 512-byte page is split into header and body.
        byte[] small = new byte[2];
        index.getFile().readAt(offset, small);
        attributes = ByteCodec.readUnsigned(small, 0, 2);
        boolean wide = (attributes & NODE_LEAF_FLAG) != 0;

        // Check if a node is leaf according to attributes.
        if(wide)
        {
            // Leaf: 24-byte header and 488-byte body; non-leaf: 12 and 500; both pairs total 512.
            header = new byte[24];
            page = new byte[488];
        }
        else
        {
            header = new byte[12];
            page = new byte[500];
        }
        // readPairAt reads from position; offset equals position for every node, so both reads
        // start at the same page.
        index.getFile().readPairAt(position, header, page);
        // Header fields common to both layouts: bytes 2..4 count, 4..8 previous page, 8..12 next
        // page.
        count = ByteCodec.readUnsigned(header, 2, 2);
        prevPage = ByteCodec.readUnsigned(header, 4, 4);
        nextPage = ByteCodec.readUnsigned(header, 8, 4);
        if(wide)
        {
            // Leaf-only header: free space, record number mask, the two unshifted field masks,
            // record number bit width, prefix field width, pad field width and entry size.
            freeSpace = ByteCodec.readUnsigned(header, 12, 2);
            pointerMask = ByteCodec.readUnsigned(header, 14, 4);
            // Bits mask is recorded by unsigned byte.
            short maskA = ByteCodec.unsignedByte(header[18]);
            short maskB = ByteCodec.unsignedByte(header[19]);
            leftBitPos = ByteCodec.unsignedByte(header[20]);
            leftBitCount = ByteCodec.unsignedByte(header[21]);
            rightBitCount = ByteCodec.unsignedByte(header[22]);
            entrySize = ByteCodec.unsignedByte(header[23]);

            // If left bit pointer is not a multiple of 8, then the related
            // mask may cross 2 bytes.
            leftByteOffset = leftBitPos / 8;
            // Example: leftBitPos 22 and leftBitCount 5 give leftByteOffset 2 and leftBitShift 6;
            // 6 + 5 > 8, so maskA 0x1F becomes 0xC0 in byte 2 and 0x07 in byte 3.
            leftBitShift = leftBitPos % 8;
            if(leftBitShift + leftBitCount > 8)
                leftBitMask = new byte[2];
            else
                leftBitMask = new byte[1];
            leftBitMask[0] = (byte)(maskA << leftBitShift);
            if(leftBitMask.length == 2)
                leftBitMask[1] = (byte)(maskA >>> (8 - leftBitShift));

            // The pad length field starts right after the prefix length field, at bit leftBitPos +
            // leftBitCount of the entry.
            rightByteOffset = (leftBitPos + leftBitCount) / 8;
            rightBitShift = (leftBitPos + leftBitCount) % 8;
            if(rightBitShift + rightBitCount > 8)
                rightBitMask = new byte[2];
            else
                rightBitMask = new byte[1];
            rightBitMask[0] = (byte)(maskB << rightBitShift);
            if(rightBitMask.length == 2)
                rightBitMask[1] = (byte)(maskB >>> (8 - rightBitShift));
        }
    }

    /**
     * Read leftBitCount bits or rightBitCount bits from the byte array.
     */
    private static final int readBits(byte[] mask, byte[] data, int start,
                                      int shift)
    {
      // Bytes are combined highest index first, so the lowest byte is least significant, and
      // masking before the shift drops neighbouring fields. Example with mask {0xC0, 0x07}, shift
      // 6 and data bytes 0x80, 0x02: value 0x280 shifted right by 6 gives 10.
      int value = 0;
      for(int k = mask.length - 1; k >= 0; k--)
        value = (value << 8) | ((mask[k] & data[start + k]) & 0xFF);
      return value >>> shift;
    }

    /**
     * Collect record numbers from the current node and all its children.
     */
    protected final void collectRecords(IntList recordList)
        throws SQLException
    {
        // Appends every positive record number of a leaf in entry order; a non-leaf node recurses
        // into each child in turn, so recordList follows the order of the leaf entries.
        int offset = 0;
        if((attributes & NODE_LEAF_FLAG) != 0)
        {
          // Byte width of a record number, at most an int.
          int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
          if(width > 4)
            width = 4;

          for(int i = 0; i < count; i++)
          {
            int rec = ByteCodec.readUnsigned(page, offset, width) & pointerMask;
            // Avoid to return -1 record number.
            if(rec > 0)
                recordList.add(rec);
            // Leaf entries are a fixed entrySize apart from the start of the body, so entry i
            // begins at i * entrySize.
            offset += entrySize;
          }
        }
        else
        {
          for(int i = 0; i < count; i++)
          {
            // The child pointer is the entrySize-byte field after the key and the 4-byte record
            // number; the entry offset is passed on so the child knows where it is referenced.
            CdxIndexNode child = getOrCreateChild(this,
                ByteCodec.readInt(page, offset + index.keyLength + 4, entrySize),
                offset);

            child.collectRecords(recordList);
            // Get to next slot data.
            offset += index.keyLength + 4 + entrySize;
          }
        }
    }

    /**
     * Create a list of the keys in itself or its children.
     */
    protected AbstractObjectList createRecordList()
        throws SQLException
    {
        // The list receives full key copies from every leaf below this node, in the order the
        // entries appear.
        CircularLinkedList list = new CircularLinkedList();
        collectKeys(list);
        return list;
    }

    private final void collectKeys(AbstractObjectList keys)
        throws SQLException
    {
        int offset = 0;
        if((attributes & NODE_LEAF_FLAG) != 0)
        {
            // keyBuf is reused across entries: its first leftBits bytes are kept from the previous
            // key, which is how the shared prefix is restored, so each key must be copied before
            // it is added.
            byte[] keyBuf = new byte[index.keyLength];
            // Starting one entry before zero lets the loop add entrySize first; pageLen starts at
            // the body end because key bytes are consumed from the end downward.
            int prefixPos = -entrySize;
            int pageLen = page.length;
            int leftBits = 0;
            int rightBits = 0;
            int midLen = 0;
            int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
            if(width > 4)
              width = 4;

            for(int i = 0; i < count; i++)
            {
                prefixPos += entrySize;
                leftBits = readBits(leftBitMask, page,
                                    prefixPos + leftByteOffset, leftBitShift);
                rightBits = readBits(rightBitMask, page,
                                     prefixPos + rightByteOffset, rightBitShift);
                // Bytes stored for this key are the key length minus the shared prefix and the
                // trailing pad; for example keyLength 10, prefix 3 and pad 4 leave 3 stored bytes.
                midLen = index.keyLength - leftBits - rightBits;
                // A negative length means the two length fields together exceed the key length, so
                // the entry cannot be decoded.
                if(midLen < 0)
                  throw SQLState.SQLException(
                         new StringBuffer()
                         .append("Please reindex index expression ")
                         .append(index.indexName)
                         .append(": Found some corrupted information at:")
                         .append(this.offset).toString(),
                         143360);

                // Key bytes are stored from the end of the page backwards.
                pageLen -= midLen;

                // The stored bytes go right after the shared prefix; the remaining positions are
                // the trailing pad and take the index's nullByte.
                for(int k = 0; k < midLen; k++)
                    keyBuf[leftBits + k] = page[pageLen + k];
                for(int k = leftBits + midLen; k < keyBuf.length; k++)
                    keyBuf[k] = ((DbfIndexSpec)index).nullByte;
                // copyOf is needed because the next entry overwrites keyBuf.
                keys.add(ArrayUtil.copyOf(keyBuf));
            }
        }
        else
        {
          for(int i = 0; i < count; i++)
          {
            CdxIndexNode child = getOrCreateChild(this,
                ByteCodec.readInt(page, offset + index.keyLength + 4, entrySize),
                offset);

            child.collectKeys(keys);
            // Get to next slot data.
            offset += index.keyLength + 4 + entrySize;
          }
        }
    }

    /**
     * Pass the record numbers of keys in this node and its children that
     * satisfy the scan conditions to the procedure.
     */
    protected void scanKeys(IndexProcedure proc,
                            byte[][] keys, int startCondition,
                            Object stopKeys, int compareLength)
        throws SQLException
    {
        // Each key is encoded the way non-leaf entries store keys; the second argument is true
        // only when the comparison covers the whole key length. Leaves compare against the raw
        // keys and non-leaf pages against the encoded ones.
        byte[][] encoded = new byte[keys.length][];
        for(int i = 0; i < keys.length; i++)
            encoded[i] = ((DbfIndexSpec)index).encodeField(keys[i],
                compareLength == index.keyLength);

        scanKeyRange(proc, keys, encoded,
            startCondition, stopKeys, compareLength);
    }

    private void scanKeyRange(IndexProcedure proc, byte[][] keys,
                         byte[][] encoded, int startCondition,
                         Object stopKeys, int compareLength)
        throws SQLException
    {
        DbfIndex index = this.index;

        // Compare flags: bit 1 marks a match, bit 2 ends the scan and bit 4
        // skips a child.
        int flagsSeen = 0;
        int offset = 0;
        if((attributes & NODE_LEAF_FLAG) != 0)
        {
            byte[] keyBuf = new byte[index.keyLength];
            int prefixPos = -entrySize;
            int pageLen = page.length;
            int leftBits = 0;
            int rightBits = 0;
            int midLen = 0;
            // lastRight starts at -1 so the first entry is always compared. An entry with no
            // stored bytes whose pad count equals the previous entry's is byte for byte the
            // previous key, so flagsSeen from that comparison still applies.
            int lastRight = -1;
            int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
            if(width > 4)
              width = 4;

            for(int i = 0; i < count; i++)
            {
              prefixPos += entrySize;
              leftBits = readBits(leftBitMask, page,
                                  prefixPos + leftByteOffset, leftBitShift);
              rightBits = readBits(rightBitMask, page,
                                   prefixPos + rightByteOffset, rightBitShift);
              midLen = index.keyLength - leftBits - rightBits;
              // If the key is the same as the last one, reuse its result.
              if(midLen == 0 && lastRight == rightBits)
              {
                // The repeated key matched, so its record number is passed on; pageLen and
                // lastRight need no change because nothing was stored for it.
                if((flagsSeen & 1) != 0)
                {
                  int rec = ByteCodec.readUnsigned(page, prefixPos, width)
                      & pointerMask;
                  // Avoid to return -1 record number.
                  if(rec > 0)
                    proc.add(rec);
                }
                continue;
              }

              // Get pointer to current key data area.
              pageLen -= midLen;
              // Only the stored bytes are copied; the prefix bytes from earlier keys stay in
              // keyBuf.
              System.arraycopy(page, pageLen, keyBuf, leftBits, midLen);
              for(int k = leftBits + midLen; k < keyBuf.length; k++)
                keyBuf[k] = ((DbfIndexSpec)index).nullByte;

              // searchKey gets the raw leaf key and the unencoded search keys; the final argument
              // is false here and true in the non-leaf branch below.
              flagsSeen = searchKey(index, keyBuf, 0, compareLength,
                  keys, startCondition, stopKeys, false);
              // Bit 2 stops this leaf at once; later entries are not examined.
              if((flagsSeen & 2) != 0)
                return;
              if((flagsSeen & 1) != 0)
              {
                int rec = ByteCodec.readUnsigned(page, prefixPos, width)
                      & pointerMask;
                // Avoid to return -1 record number.
                if(rec > 0)
                  proc.add(rec);
              }
              lastRight = rightBits;
            }
        }
        else
        {
          int stride = index.keyLength + 4 + entrySize;
          int startIdx = 0;
          int endIdx = count;
          // When startCondition is 37, the first child to visit is found by binary search for
          // encoded[0] instead of starting at entry 0; a negative result becomes the insertion
          // point through -1 - startIdx.
          if(startCondition == 37)
          {
            startIdx = ArrayUtil.binarySearch(page, 0, count, stride, encoded[0]);
            if(startIdx < 0)
              startIdx = -1 - startIdx;
            // For a unique index searched with a full-length key only that one child can hold it,
            // so the loop ends after it.
            if(index.isUnique() && startIdx < count
                && index.keyLength == encoded[0].length)
              endIdx = startIdx + 1;
            offset = startIdx * stride;
          }

          for(int i = startIdx; i < endIdx; i++)
          {
            // Each entry is tested against the encoded keys; bit 4 skips its child, and bit 2 is
            // checked only after a child has been scanned.
            int flags = searchKey(index, page, offset, compareLength,
                encoded, startCondition, stopKeys, true);
            if((flags & 4) == 0)
            {
              CdxIndexNode child = getOrCreateChild(this,
                  ByteCodec.readInt(page, offset + index.keyLength + 4, entrySize),
                  offset);

              child.scanKeyRange(proc, keys, encoded, startCondition, stopKeys,
                  compareLength);
              if((flags & 2) != 0)
                return;
            }
            offset += stride;
          }
        }
    }

    /**
     * Given some ColumnArrays and MarkedValues pass record numbers in current
     * node and its children that match the values to the procedure.
     */
    protected void scanWithCriteria(IndexProcedure proc, MarkedValues values,
                                    ColumnArrays cols)
        throws SQLException
    {
        // Every chunk of every marked value is encoded once up front so the recursion reuses it;
        // the flag is true when that column's position plus size reaches keyLength.
        byte[][][] encoded = new byte[values.chunks.length][][];
        for(int i = 0; i < values.chunks.length; i++)
        {
          encoded[i] = new byte[values.chunks[i].length][];
          for(int j = 0; j < values.chunks[i].length; j++)
            encoded[i][j] = ((DbfIndexSpec)index).encodeField(
                                values.chunks[i][j],
                                cols.positions[values.types[i]]
                                + cols.sizes[values.types[i]] == index.keyLength);
        }
        scanCriteriaRange(proc, values, cols, encoded);
    }

    private void scanCriteriaRange(IndexProcedure proc, MarkedValues values,
                                   ColumnArrays cols, byte[][][] encoded)
        throws SQLException
    {
        DbfIndex index = this.index;

        int flagsSeen = 0;
        int offset = 0;
        if((attributes & NODE_LEAF_FLAG) != 0)
        {
            byte[] keyBuf = new byte[index.keyLength];
            int prefixPos = -entrySize;
            int pageLen = page.length;
            int leftBits = 0;
            int rightBits = 0;
            int midLen = 0;
            int lastRight = -1;
            int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
            if(width > 4)
              width = 4;

            for(int i = 0; i < count; i++)
            {
                prefixPos += entrySize;
                leftBits = readBits(leftBitMask, page,
                                    prefixPos + leftByteOffset, leftBitShift);
                rightBits = readBits(rightBitMask, page,
                                     prefixPos + rightByteOffset, rightBitShift);
                midLen = index.keyLength - leftBits - rightBits;
                // If the key is the same as the last one, reuse its result.
                if(midLen == 0 && lastRight == rightBits)
                {
                  if((flagsSeen & 1) != 0)
                  {
                    int rec = ByteCodec.readUnsigned(page, prefixPos, width)
                        & pointerMask;
                    // Avoid to return -1 record number.
                    if(rec > 0)
                        proc.add(rec);
                  }
                  continue;
                }

                // Get pointer to current key data area.
                pageLen -= midLen;
                System.arraycopy(page, pageLen, keyBuf, leftBits, midLen);
                for(int k = leftBits + midLen; k < keyBuf.length; k++)
                  keyBuf[k] = ((DbfIndexSpec)index).nullByte;

                // The result is read with the same bit meanings as in scanKeyRange: bit 1 adds the
                // record and bit 2 ends this leaf.
                flagsSeen = evaluateFilterWithBlobs(index, keyBuf, 0, values, cols,
                                                encoded, false);
                if((flagsSeen & 2) != 0)
                  return;
                if((flagsSeen & 1) != 0)
                {
                  int rec = ByteCodec.readUnsigned(page, prefixPos, width)
                        & pointerMask;
                  // Avoid to return -1 record number.
                  if(rec > 0)
                    proc.add(rec);
                }
                lastRight = rightBits;
            }
        }
        else
        {
          // Unlike scanKeyRange there is no binary-search start, so every entry of a non-leaf page
          // is tested.
          int stride = index.keyLength + 4 + entrySize;
          for(int i = 0; i < count; i++)
          {
                int flags = evaluateFilterWithBlobs(index, page, offset,
                                                values, cols, encoded, true);
                if((flags & 4) == 0)
                {
                    CdxIndexNode child = getOrCreateChild(this,
                        ByteCodec.readInt(page, offset + index.keyLength + 4,
                        entrySize), offset);

                    child.scanCriteriaRange(proc, values, cols, encoded);
                    if((flags & 2) != 0)
                      return;
                }
                offset += stride;
          }
        }
    }

    /**
     * Find the record number of a key in the current node and its children.
     *
     * @param key the key to be searched.
     * @return the record number, or 0 if there is no such key.
     */
    protected int findRecord(byte[] key)
        throws SQLException
    {
        // Leaves compare raw keys and non-leaf pages encoded keys, so both forms are made once and
        // passed down.
        return lookupKeyBytes(key, ((DbfIndexSpec)index).encodeField(key, true));
    }

    private int lookupKeyBytes(byte[] key, byte[] encoded)
        throws SQLException
    {
        int offset = 0;
        if((attributes & NODE_LEAF_FLAG) != 0)
        {
          byte[] keyBuf = new byte[index.keyLength];
          int prefixPos = -entrySize;
          int pageLen = page.length;
          int leftBits = 0;
          int rightBits = 0;
          int midLen = 0;

          int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
          if(width > 4)
              width = 4;

          for(int i = 0; i < count; i++)
          {
            prefixPos += entrySize;
            leftBits = readBits(leftBitMask, page,
                                prefixPos + leftByteOffset, leftBitShift);
            rightBits = readBits(rightBitMask, page,
                                 prefixPos + rightByteOffset, rightBitShift);
            midLen = index.keyLength - leftBits - rightBits;

            pageLen -= midLen;
            for(int k = 0; k < midLen; k++)
              keyBuf[leftBits + k] = page[pageLen + k];
            for(int k = leftBits + midLen; k < keyBuf.length; k++)
              keyBuf[k] = ((DbfIndexSpec)index).nullByte;

            // Leaf keys are in ascending order, so a larger key means the search key is not in
            // this leaf.
            int cmp = ArrayUtil.compareKey(keyBuf, 0, index.keyLength, key);
            if(cmp > 0)
              return 0;
            // On equality the masked record number of the first matching entry is returned.
            if(cmp == 0)
              return ByteCodec.readUnsigned(page, prefixPos, width) & pointerMask;
          }
          return 0;
        }

        // Each non-leaf entry's key is the last key of its child, as bulkLoad builds the tree, so
        // the first entry not below encoded leads to the child that can hold it.
        int stride = index.keyLength + 4 + entrySize;
        int endIdx = count;
        int pos = ArrayUtil.binarySearch(page, 0, count, stride, encoded);
        if(pos < 0)
          pos = -1 - pos;

        // In a unique index only one child needs a look; otherwise equal keys may continue into
        // following children.
        if(index.isUnique() && pos < count)
          endIdx = pos + 1;
        offset = pos * stride;
        for(int i = pos; i < endIdx; i++)
        {
          int cmp = ArrayUtil.compareKey(page, offset, index.keyLength, encoded);
          // Entries below the search key are skipped; an equal entry may have duplicates spilling
          // into the next child, so the loop goes on, while a greater entry is the last candidate
          // and ends the search.
          if(cmp >= 0)
          {
            CdxIndexNode child = getOrCreateChild(this,
                ByteCodec.readInt(page, offset + index.keyLength + 4, entrySize),
                offset);

            int result = child.lookupKeyBytes(key, encoded);
            if(result > 0)
              return result;

            if(cmp > 0)
              break;
          }
          offset += stride;
        }
        return 0;
    }

    /**
     * Return the number of repetitions of a byte at the end of an byte array.
     */
    private static final int countTrailingBytes(byte[] data, byte value)
    {
        // Counts from the end. Example: bytes {0x41, 0x42, v, v} with value v give 2; an array
        // made only of v gives its length; an empty array gives 0.
        int i;
        for(i = data.length - 1; i >= 0; i--)
            if(data[i] != value)
                break;
        return (data.length - 1) - i;
    }

    /**
     * Return the longest common prefix length of two byte arrays in an
     * initial length.
     */
    private static final int commonPrefixLength(byte[] a, byte[] b, int max)
    {
        // Compares up to max bytes, so max must not exceed either length. Example: the bytes of
        // ABC and ABD with max 3 give 2.
        int i;
        for(i = 0; i < max; i++)
            if(a[i] != b[i])
                break;
        return i;
    }

    /**
     * Write a record number into an entry and add its shared prefix length
     * and trailing pad length fields.
     */
    private static void writeBitFields(
        byte[] buf, int off, int value, int prefixLen, int padLen,
        int width,
        byte[] maskA, int posA, int shiftA, byte[] maskB, int posB,
        int shiftB)
    {
        // Stores the record number low byte first, zero-fills the rest of width bytes, then ORs
        // both length fields in at their byte and bit offsets, relying on the record number not
        // reaching into the length bits. Example: prefixLen 5 with shiftA 6 sets 0x40 in byte posA
        // and 0x01 in byte posA + 1.
        int k = 0;
        while(value > 0)
        {
            buf[off + k] = (byte)(value & 0xFF);
            value >>>= 8;
            k++;
        }

        for(; k < width; k++)
            buf[off + k] = 0;
        buf[off + posA] |= (byte)((prefixLen << shiftA) & 0xFF);
        if(maskA.length == 2)
            buf[off + posA + 1] |= (byte)(prefixLen >>> (8 - shiftA));
        buf[off + posB] |= (byte)((padLen << shiftB) & 0xFF);
        if(maskB.length == 2)
            buf[off + posB + 1] |= (byte)(padLen >>> (8 - shiftB));
    }

    /**
     * Rewrites only the two length fields of the entry at off and keeps its record number: in the
     * byte at leftByteOffset just the prefix bits are cleared, and every later byte of the entry
     * holds only length bits, so it is zeroed.
     */
    private void writeLengthFields(byte[] buf, int off,
                                   int leftVal, int rightVal)
    {
        // Reset the length bits only in the first shared byte to keep the
        // record number.
        buf[off + leftByteOffset] &= (0xFF ^ leftBitMask[0]);
        for(int k = leftByteOffset + 1; k < entrySize; k++)
            buf[off + k] = 0;
        // Same placement as writeBitFields, using this node's shifted masks to decide whether a
        // second byte is touched.
        buf[off + leftByteOffset] |= (byte)((leftVal << leftBitShift) & 0xFF);
        if(leftBitMask.length == 2)
            buf[off + leftByteOffset + 1] |= (byte)(leftVal >>> (8 - leftBitShift));
        buf[off + rightByteOffset] |= (byte)((rightVal << rightBitShift) & 0xFF);
        if(rightBitMask.length == 2)
            buf[off + rightByteOffset + 1] |= (byte)(rightVal >>> (8 - rightBitShift));
    }

    /**
     * Widen the record number field of every entry by some bytes.
     * @param extra the byte count added to every entry.
     */
    private void shiftRecords(int extra)
    {
        // Entries are rewritten from the last to the first into the wider stride, ending at
        // (entrySize + extra) * count - 1; no new slot starts before its old one, so walking
        // backward keeps unread bytes of earlier entries intact. Key data at the body end does not
        // move; the growth comes out of free space.
        int pos = (entrySize + extra) * count - 1;

        // With the length fields starting on a byte boundary, each entry becomes: record bytes,
        // extra zero bytes as new high record bytes, then the unchanged length bytes.
        if(leftBitShift == 0)
            for(int i = (count - 1) * entrySize; i >= 0; i -= entrySize)
            {
                for(int k = entrySize - 1; k >= leftByteOffset; k--)
                    page[pos--] = page[i + k];
                for(int k = 0; k < extra; k++)
                    page[pos--] = 0;

                for(int k = leftByteOffset - 1; k >= 0; k--)
                    page[pos--] = page[i + k];
            }
        else
        {
            // The byte shared by the record number and the length fields is
            // split into its two parts.
            byte maskLow = (byte)((1 << (leftBitShift)) - 1);
            // When one byte holds both the top record bits and the first length bits, its low part
            // stays as the last old record byte and its high part moves extra bytes up, with extra
            // - 1 zero bytes between. Example: leftBitShift 4 gives maskLow 0x0F and maskHigh
            // 0xF0.
            byte maskHigh = (byte)(~maskLow);

            for(int i = (count - 1) * entrySize; i >= 0; i -= entrySize)
            {
                for(int k = entrySize - 1; k > leftByteOffset; k--)
                    page[pos--] = page[i + k];
                page[pos--] = (byte)(page[i + leftByteOffset] & maskHigh);
                for(int k = 0; k < extra - 1; k++)
                    page[pos--] = 0;

                page[pos--] = (byte)(page[i + leftByteOffset] & maskLow);
                for(int k = leftByteOffset - 1; k >= 0; k--)
                    page[pos--] = page[i + k];
            }
        }
        // Every existing entry grew by extra bytes, so count * extra bytes of free space are used;
        // the caller accounts for the new entry's share.
        freeSpace -= (count * extra);
        ByteCodec.writeField(freeSpace, header, 12, 2);
        // The length fields move up by whole bytes, so leftBitShift keeps its value while both
        // byte offsets grow by extra.
        leftBitPos += extra * 8 ;
        header[20] = (byte)leftBitPos;
        // Example: leftBitPos 20 widened by one byte becomes 28 and the mask 0x0FFFFFFF; at 32 or
        // more the mask keeps all bits.
        pointerMask = -1 >>> (leftBitPos >= 32 ? 0 : (32 - leftBitPos));
        ByteCodec.writeField(pointerMask, header, 14, 4);

        entrySize += extra;
        header[23] = (byte)entrySize;
        // The unshifted field masks in header bytes 18 and 19 are unchanged; the shifted copies
        // are rebuilt from them as loadHeader does.
        int maskAVal = ByteCodec.readInt(header, 18, 1);
        int maskBVal = ByteCodec.readInt(header, 19, 1);
        leftByteOffset = leftBitPos / 8;
        leftBitShift = leftBitPos % 8;
        if(leftBitShift + leftBitCount > 8)
            leftBitMask = new byte[2];
        else
            leftBitMask = new byte[1];
        leftBitMask[0] = (byte)(maskAVal << leftBitShift);
        if(leftBitMask.length == 2)
            leftBitMask[1] = (byte)(maskAVal >>> (8 - leftBitShift));

        rightByteOffset = (leftBitPos + leftBitCount) / 8;
        rightBitShift = (leftBitPos + leftBitCount) % 8;
        if(rightBitShift + rightBitCount > 8)
            rightBitMask = new byte[2];
        else
            rightBitMask = new byte[1];
        rightBitMask[0] = (byte)(maskBVal << rightBitShift);
        if(rightBitMask.length == 2)
            rightBitMask[1] = (byte)(maskBVal >>> (8 - rightBitShift));
    }

    /**
     * Called before a split rewrites the page, so no later lookup continues from stale decoding
     * state.
     */
    private void invalidateCache()
    {
        cachedIndex = 88888;
    }

    /**
     * Returns where the key bytes of the target-th entry (counting from one) start in page,
     * decoding up to it if needed.
     */
    private int getCachedOffset(int target)
    {
        if(cachedIndex != target)
            loadCachedKey(target);

        return cachedOffset;
    }

    /**
     * Rebuild the key of the given entry, continuing from the cached entry
     * when possible, and return a copy of it.
     */
    private byte[] loadCachedKey(int target)
    {
        // Afterwards cachedKey holds the key of the target-th entry counting from one, index
        // target - 1, and cachedPos points at that entry. Example: target 3 from the start decodes
        // entries 0, 1 and 2.
        if(cachedIndex != target)
        {
            int start;
            if(target < cachedIndex)
            {
                // Start at the first entry.
                start = target;
                // Going backward is impossible because each key depends on its predecessors, so a
                // smaller target restarts at the body start.
                cachedPos = -entrySize;
                cachedOffset = page.length;
                if(cachedKey == null)
                    cachedKey = new byte[index.keyLength];
            }
            else
            {
                // Moving forward continues after the cachedIndex entries already decoded, stepping
                // on from the last of them.
                start = target - cachedIndex;
                cachedPos = (cachedIndex - 1) * entrySize;
            }

            for(int i = 0; i < start; i++)
            {
              cachedPos += entrySize;
              int leftBits = readBits(leftBitMask, page,
                                      cachedPos + leftByteOffset, leftBitShift);
              int rightBits = readBits(rightBitMask, page,
                                       cachedPos + rightByteOffset, rightBitShift);
              int midLen = index.keyLength - leftBits - rightBits;

              cachedOffset -= midLen;
              for(int k = 0; k < midLen; k++)
                cachedKey[leftBits + k] = page[cachedOffset + k];
              for(int k = leftBits + midLen; k < cachedKey.length; k++)
                cachedKey[k] = ((DbfIndexSpec)index).nullByte;
            }
            cachedIndex = target;
        }

        // A copy is returned so later decoding into cachedKey does not change keys already handed
        // out.
        byte[] copy = new byte[cachedKey.length];
        for(int i = 0; i < cachedKey.length; i++)
          copy[i] = cachedKey[i];
        return copy;
    }

    /**
     * Record number of the target-th entry (counting from one), read at cachedPos and masked as in
     * the scan loops.
     */
    private int getRecordNumber(int target)
    {
        if(cachedIndex != target)
            loadCachedKey(target);
        int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
        if(width > 4)
          width = 4;

        return ByteCodec.readUnsigned(page, cachedPos, width) & pointerMask;
    }

    /**
     * Inserts into a leaf: finds the entry the new key goes before while tracking the previous key
     * and the following key, then lets insertIntoNode store it, widen record fields or split.
     */
    private boolean insertKey(byte[] key, byte[] encoded, int recNo)
        throws SQLException
    {
      if(key.length > index.keyLength)
        throw SQLState.SQLException(
            new StringBuffer()
            .append("An unknown error when insert: keyLength is ")
            .append(index.keyLength)
            .append(" but the value length is ")
            .append(key.length).toString(),
            139264);

      int flagMask;
      if(index.isUnique())
          flagMask = 34;
      else
          flagMask = 34;

      int insertPos = -1;
      // newKey rebuilds the key before the insertion point, the source of the new key's shared
      // prefix; scratch ends holding the key at the insertion point, the one that will follow.
      byte[] newKey = new byte[index.keyLength];
      int prevRight = 0;
      byte[] scratch = new byte[index.keyLength];
      int prefixPos = -entrySize;
      int pageLen = page.length;
      int midLen = 0;
      int leftBits = 0;
      int rightBits = 0;
      int i;
      for(i = 0; i < count; i++)
      {
        prefixPos += entrySize;
        leftBits = readBits(leftBitMask, page,
                            prefixPos + leftByteOffset, leftBitShift);
        rightBits = readBits(rightBitMask, page,
                             prefixPos + rightByteOffset, rightBitShift);
        midLen = index.keyLength - leftBits - rightBits;

        if(midLen < 0)
          throw SQLState.SQLException(
                 new StringBuffer()
                 .append("Please reindex index expression ")
                 .append(index.indexName)
                 .append(": Found some corrupted information at:")
                 .append(offset).toString(),
                 143360);

         // Get pointer to current key data area.
         pageLen -= midLen;

         for(int k = 0; k < midLen; k++)
           scratch[leftBits + k] = page[pageLen + k];
         for(int k = leftBits + midLen; k < scratch.length; k++)
           scratch[k] = ((DbfIndexSpec)index).nullByte;

         int cmp = ArrayUtil.compareBytes(scratch, key);
         // When bit 1 of Bits.ordinaryResult for this comparison is set, the scan stops here,
         // except for an equal key in a non-unique index whose record number is not above recNo.
         if((Bits.ordinaryResult(cmp, flagMask) & 1) != 0)
         {
             // In a unique index an equal result, or one of the two extreme int results, is a
             // duplicate; index type 2 returns false and any other type throws.
             if((cmp == 0 || cmp == Integer.MAX_VALUE
                 || cmp == Integer.MIN_VALUE)
                 && index.isUnique())
             {
                 // No exception for duplicates in this uniqueness mode.
                 if(index.type == 2)
                     return false;
                 throw SQLState.SQLException(
                       new StringBuffer()
                       .append("Failed to insert a duplicate key of Record ")
                       .append(recNo).toString(),
                       143360);
             }

             // Equal keys of a non-unique index are ordered by record number.
             if(cmp == 0 && !index.isUnique())
             {
                 // Equal keys stay ordered by record number: the new entry goes before the first
                 // equal entry with a larger one.
                 int byteCount = leftBitPos / 8;
                 int extraByte = leftBitPos % 8 == 0 ? 0 : 1;
                 if(recNo < (ByteCodec.readUnsigned(page, prefixPos,
                       byteCount + extraByte) & pointerMask))
                     break;
             }
             else
               break;
         }

         // An entry becomes the previous key only once it has been passed; its stored bytes are
         // copied into newKey at the prefix offset.
         for(int k = 0; k < midLen; k++)
             newKey[leftBits + k] = scratch[leftBits + k];
         for(int k = 0; k < rightBits - prevRight; k++)
             newKey[leftBits + midLen + k] = ((DbfIndexSpec)index).nullByte;

         prevRight = rightBits;
      }

      // Append after the last entry.
      if(i == count)
      {
          // Past the last entry, prefixPos points at the free slot and the zeros mean no following
          // key has to be adjusted.
          prefixPos += entrySize;
          midLen = 0;
          leftBits = 0;
          rightBits = 0;
      }

      // pageLen, prefixPos, midLen, leftBits and rightBits describe the entry at index i, the one
      // the new key goes before, when i < count.
      insertIntoNode(i, key, encoded, recNo,
                     newKey, scratch,
                     pageLen, prefixPos, midLen, leftBits, rightBits);
      // Marks header and page for writing by a later sync.
      dirty = true;
      changed = true;
      return true;
    }

    private void insertIntoNode(int pos, byte[] key, byte[] encoded, int recNo,
                                byte[] newKey, byte[] scratch,
                                int pageLen, int prefixPos, int midLen,
                                int leftBits, int rightBits)
        throws SQLException
    {
      DbfIndex index = this.index;
      // doubleCount trailing nullByte bytes are not stored but recorded in the pad field.
      int doubleCount = countTrailingBytes(key,
                                           ((DbfIndexSpec)index).nullByte);
      // The first entry shares no prefix with a previous key.
      int common = pos == 0 ? 0
                   : commonPrefixLength(newKey, key,
                                        key.length - doubleCount);
      // Bytes the new key stores; for example ACB after AAA with no pads has common 1 and tail 2.
      int tail = key.length - common - doubleCount;
      if(tail < 0)
        throw SQLState.SQLException(
                   new StringBuffer()
                   .append("Please reindex index expression ")
                   .append(index.indexName)
                   .append(": Found some corrupted information at:")
                   .append(offset).toString(),
                   143360);
      // Space needed is one entry plus the stored bytes, before the adjustments below.
      int need = entrySize + tail;
      // Each extra record byte widens every entry including the new one, so count + 1 bytes are
      // added per byte. Example: leftBitPos 16 and recNo 70000 (17 bits) need one more byte.
      int bitsNeeded = bitLength(recNo);
      int extraSlots = 0;

      // Widen the record number field by whole bytes until recNo fits.
      while(bitsNeeded > leftBitPos)
      {
          bitsNeeded -= 8;
          extraSlots ++;
          need += (count + 1);
      }

      // The following key may share a longer prefix with the new key.
      int fix = 0;
      if(pos < count)
      {
          // If the new key shares more leading bytes with the following key than that key shared
          // with its old predecessor, fix of its bytes no longer need storing. Example: old
          // predecessor AAA, following ACC stored with prefix 1; new key ACB shares 2, so fix is 1
          // and ACC keeps 1 stored byte.
          fix = commonPrefixLength(key, scratch, scratch.length - rightBits)
                - leftBits;
          if(fix != 0)
          {
              leftBits += fix;
              midLen -= fix;
              need -= fix;
          }
      }

      // With enough room the key is stored in place; otherwise the node splits below.
      if(freeSpace >= need)
      {
        if(extraSlots > 0)
        {
            // shiftRecords already took count * extraSlots from freeSpace and changed entrySize,
            // so prefixPos moves by the growth of the pos entries before it and need keeps only
            // the new entry's share.
            shiftRecords(extraSlots);
            prefixPos += pos * extraSlots;
            need -= (count * extraSlots);
        }

        if(pos < count)
        {
            // The following entry still sits at prefixPos, so its new prefix length is written
            // before the entries move up one slot.
            if(fix != 0)
                writeLengthFields(page, prefixPos, leftBits, rightBits);
            NumericCodec.moveBytes(page, prefixPos, prefixPos + entrySize,
                count * entrySize - prefixPos);

            // Key data begins after all entries and free space.
            int end = freeSpace + count * entrySize;
            // Key data begins at freeSpace + count * entrySize; the bytes of all keys after the
            // insertion point lie between there and pageLen and shift by tail - fix to open room.
            NumericCodec.moveBytes(page, end, end + fix - tail,
                pageLen - end);

            // The following key's bytes, now midLen after fix, go directly below the new key's
            // bytes, and the new key's bytes end where the following key's old bytes ended.
            ArrayUtil.copyBytes(scratch, leftBits, page,
                pageLen + fix - tail, midLen);
        }

        // The new entry is written at prefixPos with the current, possibly widened, entry layout.
        writeBitFields(page, prefixPos,
            recNo, common, doubleCount,
            entrySize, leftBitMask, leftByteOffset,
            leftBitShift, rightBitMask, rightByteOffset, rightBitShift);

        ArrayUtil.copyBytes(key, common, page,
            pageLen + fix - tail + midLen, tail);

        // count and freeSpace are kept in memory and in the header together.
        count++;
        ByteCodec.writeField(count, header, 2, 2);
        freeSpace -= need;
        ByteCodec.writeField(freeSpace, header, 12, 2);
    }
    else
    {
        // Split the node.
        int split = pos;
        // The split index is never 0 or count and stays near the insertion point. Example with
        // count 30: pos 25 gives 20, pos 12 gives 15, pos 5 gives 10.
        if(split == 0)
          split++;
        else
        if(split == count)
          split--;
        else
        {
          if(split > count * 2 / 3)
            split = count * 2 / 3;
          else
          if(split > count / 3)
            split = count / 2;
          else
            split = count / 3;
        }
        // The left part keeps entries 0..split-1; goLeft says whether the new key belongs there.
        int rightCount = count - split;
        boolean goLeft = pos < split;

        byte[] newPage = new byte[page.length];
        // loadCachedKey(split) yields entry split - 1, the last key of the left part, encoded as
        // non-leaf entries store keys; its record number and key-byte start come from the same
        // cached position.
        byte[] leftKey = index.encodeField(loadCachedKey(split), true);

        int leftRec = getRecordNumber(split);
        int leftOff = getCachedOffset(split);
        // Entry split, the first of the right part, loses its shared prefix, so its full key and
        // key-byte start are needed.
        byte[] nextKey = loadCachedKey(split + 1);

        int nextOff = getCachedOffset(split + 1);
        int nextDouble = countTrailingBytes(nextKey,
                                            ((DbfIndexSpec)index).nullByte);

        // Entry count - 1 is the last key; its bytes are the lowest in the body.
        byte[] rightKey = index.encodeField(loadCachedKey(count), true);
        int rightOff = getCachedOffset(count);
        int rightRec = getRecordNumber(count);

        // The page is about to be split and possibly replaced, so the cached decoding state must
        // not be reused.
        invalidateCache();

        // The first key of the right half is stored whole.
        int nextTail = nextKey.length - nextDouble;
        // The new right page gets the first right key whole at its end and the right entries
        // copied from its start; that first entry's prefix becomes 0 and its pad count is kept.
        ArrayUtil.copyBytes(nextKey, 0, newPage, newPage.length - nextTail,
                          nextTail);
        // Copy entries of the right half.
        ArrayUtil.copyBytes(page, split * entrySize, newPage, 0,
            rightCount * entrySize);
        writeLengthFields(newPage, 0,
                          0, nextDouble);
        // Key bytes of the other right entries lie between rightOff and nextOff and keep their
        // order directly below the first key.
        ArrayUtil.copyBytes(page, rightOff, newPage,
            newPage.length - nextTail - (nextOff - rightOff),
            nextOff - rightOff);

        // Free space of the right part is the body minus its entries, the first key and the other
        // copied key bytes; the left part keeps its bytes from leftOff to the end, so its free
        // space is leftOff minus its entries.
        int newFree = newPage.length - rightCount * entrySize
                      - nextTail -
                      (nextOff - rightOff);
        int newLeftFree = leftOff - split * entrySize;

        // For a root both halves go to new pages so the root's own page can become the non-leaf
        // root; otherwise this node keeps its page and is evicted from the index's cache.
        int newPageOff = index.allocatePage();
        int newRightOff;
        if(parent == null)
            newRightOff = index.allocatePage();
        else
        {
            newRightOff = (int)offset;
            index.evictNode(offset);
        }
        // A split node is no longer the only node.
        if((attributes & 1) != 0)
        {
            // Bit 0 is cleared in memory and header before the halves are written, so both carry
            // the cleared value.
            attributes &= 0xfffe;
            ByteCodec.writeField(attributes, header, 0, 2);
        }

        if(goLeft)
        {
          // Left part stays in this node: the old next page's prev link now points at the new
          // right page, and the header is first filled for the new page and written, then refilled
          // for this node.
          linkPage(nextPage, newPageOff, true);

          // The new page takes the right half.
          ByteCodec.writeField(rightCount, header, 2, 2);
          ByteCodec.writeField(newRightOff, header, 4, 4);
          ByteCodec.writeField(newFree, header, 12, 2);
          index.getFile().writePairAt(newPageOff, header, newPage);

          count = split;
          ByteCodec.writeField(count, header, 2, 2);
          ByteCodec.writeField(prevPage, header, 4, 4);
          nextPage = newPageOff;
          ByteCodec.writeField(nextPage, header, 8, 4);
          freeSpace = newLeftFree;
          ByteCodec.writeField(freeSpace, header, 12, 2);
        }
        else
        {
          // The new page takes the left half.
          linkPage(prevPage, newPageOff, false);

          // Right part stays: the old previous page now links forward to the new left page, which
          // receives this node's current body; then this node takes newPage.
          ByteCodec.writeField(split, header, 2, 2);
          ByteCodec.writeField(newRightOff, header, 8, 4);
          ByteCodec.writeField(newLeftFree, header, 12, 2);
          index.getFile().writePairAt(newPageOff, header, page);

          count = rightCount;
          ByteCodec.writeField(count, header, 2, 2);
          prevPage = newPageOff;
          ByteCodec.writeField(prevPage, header, 4, 4);
          ByteCodec.writeField(nextPage, header, 8, 4);
          freeSpace = newFree;
          ByteCodec.writeField(freeSpace, header, 12, 2);
          page = newPage;
        }
        // Root split: the new key goes into the half this node now holds, that half is written to
        // newRightOff, and the node is rebuilt as a non-leaf root over the two halves.
        if(parent == null)
        {
            // Inserting before writePairAt makes the written half include the new key.
            insertKey(key, encoded, recNo);
            index.getFile().writePairAt(newRightOff, header, page);
            // After the swap newRightOff holds the left half and newPageOff the right half in both
            // cases, matching makeRoot's child order.
            if(!goLeft)
            {
                int swap = newPageOff;
                newPageOff = newRightOff;
                newRightOff = swap;
            }
            // When the new key lands at the split index or after the last entry, its encoded form
            // and record number become the separator for that side.
            if(pos == split)
            {
                leftKey = encoded;
                leftRec = recNo;
            }
            else
            if(pos == count)
            {
                rightKey = encoded;
                rightRec = recNo;
            }
            // makeRoot rewrites this node in memory; the dirty flags set afterwards in insertKey
            // get it written at its own page.
            makeRoot(this, leftKey, 0, leftRec, newRightOff,
                     rightKey, 0, rightRec, newPageOff);
        }
        else
        {
            // The parent entry of this node is found before the parent changes.
            int parentPos = locateInParent();
            CdxIndexNode parentNode = (CdxIndexNode)parent;
            // Left part stays here: this node's parent entry takes the left part's last key and
            // record, and a new entry for the right page, keyed by the old last key, follows it.
            // Otherwise a new entry for the left page goes before this node's entry, whose key
            // stays the overall last key.
            if(goLeft)
            {
                if(pos == split)
                {
                    leftKey = encoded;
                    leftRec = recNo;
                }
                ArrayUtil.copyBytes(leftKey, parentNode.page, parentPos,
                                    index.keyLength);
                ByteCodec.writeInt(leftRec, parentNode.page,
                                   parentPos + index.keyLength, 4);
                parentNode.insertChildAt(
                    parentPos + index.keyLength + 4 + parentNode.entrySize,
                    rightKey, rightRec, newPageOff);
            }
            else
                parentNode.insertChildAt(parentPos, leftKey, leftRec,
                                         newPageOff);
            // The parent is written before the new key goes into this node.
            parentNode.sync();
            // goLeft chose the halves so the new key belongs to the part this node kept.
            insertKey(key, encoded, recNo);
        }
    }
  }

    /**
     * Insert an entry into a non-leaf node at the specified offset, splitting
     * the node if it is full.
     * @param off int The insert offset.
     * @param key byte[]
     * @param recNo int
     * @param child int The page of the child node.
     */
  private void insertChildAt(int off, byte[] key, int recNo, int child)
      throws SQLException
  {
    // Adds a non-leaf entry (key, 4-byte record number, child pointer) at byte offset off, keeping
    // the entries in order.
    DbfIndex index = this.index;
    int stride = index.keyLength + 4 + entrySize;

    // Capacity check; for example stride 18 in a 500-byte body fits 27 entries.
    if(((page.length) / stride) > count)
    {
        // Entries from off to the end shift up one stride to open the slot.
        NumericCodec.moveBytes(page, off, off + stride, count * stride - off);

        ArrayUtil.copyBytes(key, page, off,
            index.keyLength);
        ByteCodec.writeInt(recNo, page, off + index.keyLength, 4);
        ByteCodec.writeInt(child, page, off + index.keyLength + 4, entrySize);
        count++;
        ByteCodec.writeField(count, header, 2, 2);
    }
    else
    {
        byte[] newPage = new byte[page.length];
        // Split index from the entry index of off, chosen as in insertIntoNode.
        int splitAt = off / stride;
        if(splitAt == 0)
            splitAt++;
        else
        if(splitAt == count)
            splitAt--;
        else
        {
            if(splitAt > count * 2 / 3)
                splitAt = count * 2 / 3;
            else
            if(splitAt > count / 3)
                splitAt = count / 2;
            else
                splitAt = count / 3;
        }

        // One more entry for the inserted one.
        int restCount = count + 1 - splitAt;
        // Either way the left part ends with splitAt entries and the new page takes restCount.
        if(off < splitAt * stride)
        {
            // The new entry stays in this node.
            int splitOff = (splitAt - 1) * stride;
            // Entries from splitAt - 1 on go to the new page; the earlier entries from off shift
            // up to admit the new one, pushing entry splitAt - 1 out.
            ArrayUtil.copyBytes(page, splitOff, newPage, 0,
                restCount * stride);

            NumericCodec.moveBytes(page, off, off + stride, splitOff - off);

            ArrayUtil.copyBytes(key, page, off,
                index.keyLength);
            ByteCodec.writeInt(recNo, page, off + index.keyLength, 4);
            ByteCodec.writeInt(child, page, off + index.keyLength + 4, entrySize);
        }
        else
        {
            // The new entry goes to the new node.
            int splitOff = splitAt * stride;
            // New page: entries from splitAt up to off, then the new entry, then the rest after
            // off.
            ArrayUtil.copyBytes(page, splitOff, newPage, 0, off - splitOff);

            ArrayUtil.copyBytes(key, newPage, off - splitOff,
                index.keyLength);
            ByteCodec.writeInt(recNo, newPage,
                off - splitOff + index.keyLength, 4);
            ByteCodec.writeInt(child, newPage,
                off - splitOff + index.keyLength + 4, entrySize);

            ArrayUtil.copyBytes(page, off, newPage,
                off - splitOff + stride, count * stride - off);
        }

        // A split node is no longer the only node.
        if((attributes & 1) != 0)
        {
            attributes &= 0xfffe;
            ByteCodec.writeField(attributes, header, 0, 2);
        }
        // As for leaves, a root hands its left part to a new page too, while a non-root keeps its
        // page and is evicted from the cache.
        int newPageOff = index.allocatePage();
        int rightOff;
        if(parent == null)
            rightOff = index.allocatePage();
        else
        {
            rightOff = (int)offset;
            index.evictNode(offset);
        }

        // The new page is written with this header changed to its count and previous link, keeping
        // this node's next link; then the old next page is linked back to it.
        ByteCodec.writeField(restCount, header, 2, 2);
        ByteCodec.writeField(rightOff, header, 4, 4);
        index.getFile().writePairAt(newPageOff, header, newPage);
        linkPage(nextPage, newPageOff, true);

        // This node keeps splitAt entries and links forward to the new page; the previous page is
        // pointed at rightOff, which for a non-root is this node's own page.
        count = splitAt;
        ByteCodec.writeField(count, header, 2, 2);
        ByteCodec.writeField(prevPage, header, 4, 4);
        nextPage = newPageOff;
        ByteCodec.writeField(nextPage, header, 8, 4);
        linkPage(prevPage, rightOff, false);

        if(parent == null)
        {
            // The last entry of each part supplies its key and record; leftKeyNew and rightKeyNew
            // hold the record numbers of those two entries.
            index.getFile().writePairAt(rightOff, header, page);
            int splitOff = (splitAt - 1) * stride;
            int leftKeyNew = ByteCodec.readInt(page,
                splitOff + index.keyLength, 4);
            int restOff = (restCount - 1) * stride;
            int rightKeyNew = ByteCodec.readInt(newPage,
                restOff + index.keyLength, 4);
            // makeRoot copies the key bytes straight from the two pages at those offsets.
            makeRoot(this, page, splitOff, leftKeyNew, rightOff,
                     newPage, restOff, rightKeyNew, newPageOff);
        }
        else
        {
            int splitOff = (splitAt - 1) * stride;
            int leftKeyNew = ByteCodec.readInt(page,
                splitOff + index.keyLength, 4);
            int parentOff = locateInParent();
            CdxIndexNode parentNode = (CdxIndexNode)parent;
            // This node's parent entry takes the left part's last key and record; a new entry for
            // the new page, with its last key, follows it and may split the parent in turn.
            ArrayUtil.copyBytes(page, splitOff, parentNode.page, parentOff,
                index.keyLength);
            ByteCodec.writeInt(leftKeyNew, parentNode.page,
                parentOff + index.keyLength, 4);
            int restOff = (restCount - 1) * stride;
            int rightKeyNew = ByteCodec.readInt(newPage, restOff + index.keyLength,
                                                4);
            parentNode.insertChildAt(
                parentOff + index.keyLength + 4 + parentNode.entrySize,
                ArrayUtil.copyRange(newPage, restOff, index.keyLength),
                rightKeyNew, newPageOff);
        }
    }
    // Unlike the leaf path, this method writes the node at once through sync.
    dirty = true;
    changed = true;
    sync();
  }

/**
 * Point the previous or next link of a page to another page.
 */
private boolean linkPage(int oldPage, int newPage, boolean isNext)
    throws SQLException
{
    // -1 means no neighbour, and nothing is written.
    if(oldPage == -1)
        return false;

    // Byte 4 of a page header is its previous link and byte 8 its next link, so isNext true makes
    // the following page point back to newPage and false makes the preceding page point forward to
    // it.
    index.getFile().writeIntRawAt(
        oldPage + (isNext ? 4 : 8), newPage);
    // The cached node for oldPage is evicted since its file bytes changed.
    index.evictNode(oldPage);
    return true;
}

    /**
     * Get the number of binary bits of a positive integer.
     */
    protected static final int bitLength(int value)
    {
        // Halves until zero. Example: 5 gives 3 bits and 65536 gives 17; zero or negative values
        // give 0.
        int bits = 0;
        while(value > 0)
        {
            bits ++;
            value /= 2;
        }
        return bits;
    }

    /**
     * Return an int with the low bits set to 1.
     */
    private static final int maskOfBits(int bits)
    {
        // Example: 4 bits give 0x0F; 0 gives 0.
        int mask = 0;
        for(int k = 0; k < bits; k++)
        {
            mask <<= 1;
            mask++;
        }
        return mask;
    }

    /**
     * Write the header of a leaf node.
     * @param buf byte[]
     * @param attrs int
     * @param count int
     * @param freeSpace int
     * @param prev int
     * @param next int
     * @param lengthBits int bit width of the prefix and pad length fields
     * @param entryBytes int
     */
    protected static final void initHeader(
        byte[] buf, int attrs,
        int count, int freeSpace, int prev, int next,
        int lengthBits, int entryBytes
        )
    {
        // Leaf header: the shared first 12 bytes, free space, then layout bytes 14..23 derived
        // from the entry width and the length field width.
        writeHeaderWords(buf, attrs, count, prev, next);
        ByteCodec.writeField(freeSpace, buf, 12, 2);

        // Record number width is the entry bits minus both length fields, each lengthBits wide.
        // Example: entryBytes 3 and lengthBits 4 give 24 - 8 = 16 bits, so pointerMask 0xFFFF and
        // masks 0x0F.
        buf[20] = (byte)(entryBytes * 8 - lengthBits * 2);
        buf[21] = (byte)lengthBits;
        buf[22] = buf[21];
        buf[23] = (byte)entryBytes;

        ByteCodec.writeField(
            -1 >>> (buf[20] >= 32 ? 0 : (32 - buf[20])), buf, 14, 4);
        buf[18] = (byte)maskOfBits(lengthBits);
        buf[19] = buf[18];
    }

    /**
     * Turn a node into a non-leaf root holding two entries.
     */
    private static final void makeRoot(CdxIndexNode node,
                                       byte[] leftKey, int leftFrom,
                                       int leftRec, int leftChild,
                                       byte[] rightKey, int rightFrom,
                                       int rightRec, int rightChild)
    {
        DbfIndex index = node.index;
        // A leaf turned into a root switches to the 12/500 non-leaf layout and clears every
        // leaf-only field; a non-leaf root keeps its arrays.
        if(node.header.length == 24)
        {
            node.header = new byte[12];
            node.page = new byte[500];
            node.freeSpace = 0;
            node.pointerMask = 0;
            node.leftBitPos = 0;
            node.leftBitCount = 0;
            node.rightBitCount = 0;
            node.leftByteOffset = 0;
            node.leftBitShift = 0;
            node.rightByteOffset = 0;
            node.rightBitShift = 0;
            node.leftBitMask = null;
            node.rightBitMask = null;
            node.entrySize = 4;
        }
        // Value 1: the root, and not a leaf.
        node.attributes = 1;
        ByteCodec.writeField(node.attributes, node.header, 0, 2);
        node.count = 2;
        ByteCodec.writeField(node.count, node.header, 2, 2);
        node.prevPage = -1;
        ByteCodec.writeField(node.prevPage, node.header, 4, 4);
        node.nextPage = -1;
        ByteCodec.writeField(node.nextPage, node.header, 8, 4);

        // Two consecutive entries, each a key, a 4-byte record number and an entrySize-byte child
        // pointer.
        int pos = 0;
        ArrayUtil.copyBytes(leftKey, leftFrom, node.page, pos, index.keyLength);
        pos += index.keyLength;
        ByteCodec.writeInt(leftRec, node.page, pos, 4);
        pos += 4;
        ByteCodec.writeInt(leftChild, node.page, pos, node.entrySize);
        pos += node.entrySize;
        ArrayUtil.copyBytes(rightKey, rightFrom, node.page, pos, index.keyLength);
        pos += index.keyLength;
        ByteCodec.writeInt(rightRec, node.page, pos, 4);
        ByteCodec.writeInt(rightChild, node.page, pos + 4, node.entrySize);
    }

    protected static final void writeHeaderWords(byte[] buf, int attrs, int count,
                                       int prev, int next)
    {
        // Set the attributes, node count, previous and next page offsets.
        ByteCodec.writeField(attrs, buf, 0, 2);
        ByteCodec.writeField(count, buf, 2, 2);
        ByteCodec.writeField(prev, buf, 4, 4);
        ByteCodec.writeField(next, buf, 8, 4);
    }

    /*
     * Write a new empty leaf page and return it as a child of this node.
     */
    private CdxIndexNode createChild(int pos)
        throws SQLException
    {
        // One 512-byte buffer: initHeader fills the first 24 bytes and the zeroed rest is the
        // empty body with 488 free bytes; entries are 3 bytes with prefix and pad fields each
        // bitLength(keyLength) wide.
        byte[] buf = new byte[512];
        initHeader(buf, 2, 0,
                   488, -1, -1,
                   bitLength(index.keyLength), 3);

        int newPos = index.allocatePage();
        index.getFile().writeAt(newPos, buf);

        // pos is the entry offset in this node where the caller will insert the child's entry.
        return getOrCreateChild(this, newPos, pos);
    }

    /**
     * Build the whole index from sorted keys.
     */
    protected void bulkLoad(ExternalSorter sorter)
      throws SQLException
    {
        buildIndex(((DbfIndexSpec)index).nullByte, this, sorter, index.keyLength);
        index.seek(false);
    }

    private static final void buildIndex(
        byte nullByte, CdxIndexNode root, ExternalSorter sorter, int keyLen)
        throws SQLException
    {
        // Builds leaves left to right, writing each full one and keeping its last key, record and
        // page in blocks, then packs those entries into non-leaf levels until a single page,
        // written at the root's position, remains.
        DbfIndexSpec spec = (DbfIndexSpec)root.index;
        // buf serves both as the sorter tail, with the record number in its first 4 bytes, and as
        // a non-leaf entry of key, record and 4-byte child page.
        byte[] buf = new byte[keyLen + 8];
        BlockBuffer blocks = new BlockBuffer(buf.length,
            sorter.getConfig(), 500);

        int flags = 2;
        int bitsTotal = bitLength(keyLen);
        // Smallest entry width leaving at least 6 record bits. Example: keyLen 10 gives 4-bit
        // length fields and 16 - 8 = 8, so 2 bytes; keyLen 100 gives 7-bit fields and 16 - 14 < 6,
        // so 3 bytes.
        int level = 2;
        while(level * 8 - bitsTotal * 2 < 6)
          level++;

        // One prepared leaf page for every record number width.
        byte[][] pages = new byte[7 - level][];
        byte[][] leftMasks = new byte[pages.length][];
        byte[][] rightMasks = new byte[pages.length][];
        int[] lens = new int[pages.length];
        int[] lefts = new int[pages.length];
        int[] leftBytes = new int[pages.length];
        int[] leftShifts = new int[pages.length];
        int[] rightBytes = new int[pages.length];
        int[] rightShifts = new int[pages.length];
        // Layouts for entry widths from level up to 6 bytes, each with masks and offsets computed
        // as loadHeader does; idx selects the one in use for the current page.
        for(int p = 0; p < pages.length; p++)
        {
            pages[p] = new byte[512];
            initHeader(pages[p], flags, 0, 488,
                       -1, -1, bitsTotal, level + p);
            byte[] hdr = pages[p];
            ByteCodec.readUnsigned(hdr, 14, 4);
            short ma = ByteCodec.unsignedByte(hdr[18]);
            short mb = ByteCodec.unsignedByte(hdr[19]);
            short pa = ByteCodec.unsignedByte(hdr[20]);
            short pb = ByteCodec.unsignedByte(hdr[21]);
            short ca = ByteCodec.unsignedByte(hdr[22]);
            short cb = ByteCodec.unsignedByte(hdr[23]);
            int lb, ls, rb, rs;
            byte[] lm, rm;

            lb = pa / 8;
            ls = pa % 8;
            if(ls + pb > 8)
                lm = new byte[2];
            else
                lm = new byte[1];
            lm[0] = (byte)(ma << ls);
            if(lm.length == 2)
                lm[1] = (byte)(ma >>> (8 - ls));

            rb = (pa + pb) / 8;
            rs = (pa + pb) % 8;
            if(rs + ca > 8)
                rm = new byte[2];
            else
                rm = new byte[1];
            rm[0] = (byte)(mb << rs);
            if(rm.length == 2)
                rm[1] = (byte)(mb >>> (8 - rs));

            leftMasks[p] = lm;
            rightMasks[p] = rm;
            lens[p] = cb;
            lefts[p] = pa;
            leftBytes[p] = lb;
            leftShifts[p] = ls;
            rightBytes[p] = rb;
            rightShifts[p] = rs;
        }

        // Leaves are chained by allocating the next page before writing the current one, so the
        // current header can already name it.
        int prevLeaf = -1, nextLeaf = -1;
        byte[] keyA = new byte[keyLen];
        byte[] keyB = new byte[keyLen];
        int lastRec = 0;
        // fill counts entries on the current page and freeLeft its remaining space; keyA holds the
        // last stored key and keyB the key being placed.
        int fill = 0;
        int freeLeft = 488;
        int idx = 0;

        for(int n = 0; n < sorter.getFieldCount(); n++)
        {
          // Each sorted item gives a key and a tail whose first 4 bytes are the record number.
          sorter.readRecordTo(n, keyB, 0);
          sorter.readTail(n, buf);
          int rec = ByteCodec.readInt(buf, 0, 4);
          // A wider record number needs a page with a wider record field.
          int recBits = bitLength(rec);
          if(recBits > lefts[idx])
          {
            // A record number too wide for the current layout moves to the next layout with enough
            // record bits.
            do
            {
              idx++;
            }
            while(lefts[idx] < recBits);

            freeLeft = 488;

            if(fill > 0)
            {
              // Restart the current page with the wider layout.
              ArrayUtil.fill(pages[idx], 24, 488);
              // Entries already placed used the narrower layout, so the counter rewinds to the
              // page's first item and the loop increment reads it again; the whole page is rebuilt
              // in the wider layout.
              n -= fill;
              n--;
              fill = 0;
              continue;
            }
          }

          // Same compression as insertIntoNode: trailing nullByte bytes go to the pad field, and
          // the first key on a page shares nothing.
          int doubleCount = countTrailingBytes(keyB, nullByte);
          int common = fill == 0 ? 0 :
                       commonPrefixLength(keyA, keyB,
                           keyB.length - doubleCount);
          int tailLen = keyB.length - common - doubleCount;

          // Entry i sits at 24 + i * entry width after the header; key bytes fill downward from
          // the end of the free region, at 24 + entries + freeLeft - tailLen.
          if(freeLeft >= lens[idx] + tailLen)
          {
            writeBitFields(pages[idx], 24 + fill * lens[idx],
                rec, common, doubleCount, lens[idx],
                leftMasks[idx], leftBytes[idx], leftShifts[idx],
                rightMasks[idx], rightBytes[idx], rightShifts[idx]);
            ArrayUtil.copyBytes(keyB, common, pages[idx],
                24 + fill * lens[idx] + freeLeft - tailLen,
                tailLen);
            freeLeft -= (lens[idx] + tailLen);
            fill++;

            // Swapping keeps the just-stored key in keyA as the next prefix source without
            // copying.
            byte[] swap = keyA;
            keyA = keyB;
            keyB = swap;
            lastRec = rec;
          }
          else
          {
            // The page is full: write it and record its last key for the
            // upper level.
            int leafPos;
            // A page allocated earlier as nextLeaf is used now and evicted from the cache, since
            // it is about to be written.
            if(nextLeaf == -1)
              leafPos = spec.allocatePage();
            else
            {
              leafPos = nextLeaf;
              spec.evictNode((long)leafPos);
            }
            nextLeaf = spec.allocatePage();
            // Header of the finished leaf: its count, free space and both links.
            initHeader(pages[idx], flags, fill, freeLeft,
                       prevLeaf, nextLeaf, bitsTotal, lens[idx]);
            spec.getFile().writeAt(leafPos, pages[idx]);
            prevLeaf = leafPos;
            ArrayUtil.fill(pages[idx], 24, 488);
            // The finished leaf's last key, encoded, with its record and page, becomes one entry
            // for the level above.
            System.arraycopy(spec.encodeField(keyA, true), 0, buf, 0, keyLen);
            ByteCodec.writeInt(lastRec, buf, keyLen, 4);
            ByteCodec.writeInt(leafPos, buf, keyLen + 4, 4);
            blocks.append(buf);

            // The current item did not fit, so the next page starts with the narrowest layout and
            // the item is read again.
            fill = 0;
            freeLeft = 488;
            idx = 0;
            // Retry the current key on the new page.
            n--;
          }
        }

        // Write the rest part.
        int lastPos;
        if(nextLeaf == -1)
        {
          // A single leaf is the root.
          lastPos = (int)root.offset;
          // No page was completed, so the only leaf is written at the root's position with root
          // value 1 added to the leaf flag.
          flags |= 1;
        }
        else
        {
          // Otherwise the last leaf goes to the page allocated for it, ends the chain and adds its
          // own entry above.
          lastPos = nextLeaf;
          nextLeaf = -1;
          System.arraycopy(spec.encodeField(keyA, true), 0, buf, 0, keyLen);
          ByteCodec.writeInt(lastRec, buf, keyLen, 4);
          ByteCodec.writeInt(lastPos, buf, keyLen + 4, 4);
          blocks.append(buf);
        }
        // Header of the last leaf.
        initHeader(pages[idx], flags, fill, freeLeft,
                   prevLeaf, nextLeaf,
                   bitsTotal, lens[idx]);
        spec.getFile().writeAt(lastPos, pages[idx]);

        // Build upper levels until a single root remains.
        if(blocks.getCount() > 0)
        {
            // Each pass turns the entries appended since the previous pass into one level of
            // non-leaf pages, appending an entry per page for the next level; the loop ends when a
            // level appended nothing, which happens exactly when it fit on one page.
            int upperFlags = 0;
            byte[] pageBuf = new byte[512];
            writeHeaderWords(pageBuf, upperFlags, 0, -1, -1);
            // Example: keyLen 10 gives 18-byte entries and 500 / 18 = 27 per page.
            int perPage = 500 / buf.length;
            int end;
            for(int start = 0; (end = blocks.getCount()) > start; start = end)
            {
                int prevUp = -1, nextUp = -1, filled = 0;
                ArrayUtil.fill(pageBuf, 12, 500);
                for(int r = start; r < end; r++)
                {
                    blocks.readBlock(r, buf);
                    // A full page is written and the entry read just before, its last entry, is
                    // appended with this page as child; r steps back so the current entry starts
                    // the next page.
                    if(perPage > filled)
                    {
                        ArrayUtil.copyBytes(buf, 0, pageBuf,
                            12 + filled * buf.length, buf.length);
                        filled++;
                    }
                    else
                    {
                        int upPos;
                        if(nextUp == -1)
                            upPos = spec.allocatePage();
                        else
                        {
                            upPos = nextUp;
                            spec.evictNode((long)upPos);
                        }

                        // The next page is allocated now so this header can link to it.
                        nextUp = spec.allocatePage();

                        writeHeaderWords(pageBuf, upperFlags, filled, prevUp, nextUp);
                        spec.getFile().writeAt(upPos, pageBuf);
                        prevUp = upPos;
                        ArrayUtil.fill(pageBuf, 12, 500);

                        // The last entry of the full page goes to the next
                        // level.
                        blocks.readBlock(r - 1, buf);
                        ByteCodec.writeInt(upPos, buf, keyLen + 4, 4);
                        blocks.append(buf);
                        filled = 0;
                        r--;
                    }
                }

                int upLast;
                // One page on this level becomes the root at the root's position, and upperFlags
                // keeps root value 1 from here on.
                if(nextUp == -1)
                {
                    // A single page on this level is the root.
                    upLast = (int)root.offset;
                    upperFlags |= 1;
                }
                else
                {
                    // With several pages, the last goes to the preallocated page, and buf, still
                    // holding its last entry, is appended with that page as child.
                    upLast = nextUp;
                    nextUp = -1;
                    ByteCodec.writeInt(upLast, buf, keyLen + 4, 4);
                    blocks.append(buf);
                }

                writeHeaderWords(pageBuf, upperFlags, filled, prevUp, nextUp);
                spec.getFile().writeAt(upLast, pageBuf);
            }
        }
        // blocks is released once every level has been written.
        blocks.release();
    }

    /**
     * Insert a key.
     *
     * @param key byte[] the key to be inserted.
     * @param recNo int the record number the key is associated with.
     * @return false if a duplicate key was ignored.
     */
    protected boolean tryInsert(byte[] key, int recNo)
        throws SQLException
    {
        // The encoded form is computed once for the non-leaf searches below.
        return insertRecord(key, ((DbfIndexSpec)index).encodeField(key, true), recNo);
    }

    private boolean insertRecord(byte[] key, byte[] encoded, int recNo)
        throws SQLException
    {
        // Leaves insert directly; non-leaf nodes pick a child and recurse.
        if((attributes & NODE_LEAF_FLAG) != 0)
            return insertKey(key, encoded, recNo);

        // Non-leaf node logic.
        int stride = index.keyLength + 4 + entrySize;
        int pos, flag;

        // Unique indexes search on the key alone; others place the record number after the key in
        // a stride-sized buffer so equal keys are ordered by record number, as in the leaves.
        if(index.isUnique())
        {
            pos = ArrayUtil.searchUnique(page, 0, count, stride, encoded);
            flag = 0;
        }
        else
        {
            // Search with the record number appended to the key.
            byte[] padded = ArrayUtil.copyPadded(encoded, 0, encoded.length, stride);
            ByteCodec.writeInt(recNo, padded, index.keyLength, 4);

            pos = ArrayUtil.searchRecords(page, 0, count, stride, padded);
            flag = 1;
        }
        // A negative result becomes the insertion point and sets flag to 1.
        if(pos < 0)
        {
            pos = -1 - pos;
            flag = 1;
        }

        int off = pos * stride;
        // An empty non-leaf node gets a new leaf, filled with this key and written, then
        // referenced by an entry at offset 0.
        if(count == 0)
        {
            // The first element creates a new leaf.
            CdxIndexNode node = createChild(0);
            node.insertRecord(key, encoded, recNo);
            node.sync();
            insertChildAt(off, encoded, recNo, (int)node.offset);
            return true;
        }

        // When the unique search returns count with flag still 0, the last entry is used instead,
        // its record number set to recNo and written.
        if(pos == count && flag == 0)
        {
            pos--;
            off -= stride;
            ByteCodec.writeInt(recNo, page, off + index.keyLength, 4);
            changed = true;
            sync();
        }
        CdxIndexNode node;
        // For a key after every entry, each last entry's key and record are raised to the new key
        // down the rightmost path, keeping each entry's key the last key of its child, until a
        // leaf or empty node is reached.
        if(pos >= count)
        {
            // The key is larger than all: raise the last key down to a leaf.
            node = this;
            do
            {
                int lastIdx = node.count - 1;
                int lastOff = lastIdx * (index.keyLength + 4 + node.entrySize);
                ArrayUtil.copyBytes(encoded, node.page,
                    lastOff, node.index.keyLength);
                ByteCodec.writeInt(recNo, node.page,
                    lastOff + index.keyLength, 4);
                node.changed = true;
                node.sync();
                node = getOrCreateChild(node, ByteCodec.readInt(node.page,
                           lastOff + index.keyLength + 4, node.entrySize),
                                        lastOff);
            }
            while(node.count > 0 && (node.attributes & NODE_LEAF_FLAG) == 0);
        }
        else
            node = getOrCreateChild(this,
                ByteCodec.readInt(page, off + index.keyLength + 4, entrySize),
                off);

        // The child is synced after its insert, since the leaf path only marks itself dirty.
        boolean inserted = node.insertRecord(key, encoded, recNo);
        node.sync();
        return inserted;
    }

    /**
     * Deletes the entry for key with record recNo from a leaf, rebuilding keys during the scan and
     * recompressing the following key so the page stays decodable.
     */
    private boolean deleteKey(byte[] key, byte[] encoded, int recNo)
        throws SQLException
    {
      int flagMask = index.isUnique() ? 34 : 32;

      int insertPos = -1;
      byte[] newKey = new byte[index.keyLength];
      int prevRight = 0;
      byte[] scratch = new byte[index.keyLength];
      int prefixPos = -entrySize;
      int pageLen = page.length;
      int midLen = 0;
      int width = leftBitPos / 8 + (leftBitPos % 8 == 0 ? 0 : 1);
      if(width > 4)
          width = 4;

      int i;
      for(i = 0; i < count; i++)
      {
          prefixPos += entrySize;

          int leftBits = readBits(leftBitMask, page,
                                  prefixPos + leftByteOffset, leftBitShift);
          int rightBits = readBits(rightBitMask, page,
                                   prefixPos + rightByteOffset, rightBitShift);
          midLen = index.keyLength - leftBits - rightBits;
          pageLen -= midLen;

          for(int k = 0; k < midLen; k++)
            scratch[leftBits + k] = page[pageLen + k];
          for(int k = leftBits + midLen; k < scratch.length; k++)
            scratch[k] = ((DbfIndexSpec)index).nullByte;

          int cmp = ArrayUtil.compareBytes(scratch, key);
          // Keys are ascending, so reaching a larger key means no entry for this pair exists.
          if(cmp > 0)
            return false;
          // Equal keys differ by record number, and only the exact pair is removed.
          if(cmp == 0
             && (ByteCodec.readUnsigned(page, prefixPos, width) & pointerMask) == recNo)
            break;

          // newKey follows the key before the removed entry and is used below for the following
          // key's new prefix.
          for(int k = 0; k < midLen; k++)
            newKey[leftBits + k] = scratch[leftBits + k];
          for(int k = 0; k < rightBits - prevRight; k++)
            newKey[leftBits + midLen + k] = ((DbfIndexSpec)index).nullByte;
          prevRight = rightBits;
      }
      // Ignore to delete a non-existed key.
      if(i == count)
          return false;

      // removedLen starts as the stored bytes of the removed key and becomes the total number of
      // bytes freed.
      int removedLen = midLen;

      // The next key takes over the data it shared with the removed key.
      if(i < count - 1)
      {
          int savedMid = midLen;
          int savedPageLen = pageLen;
          // Entries after the removed one move down a slot, the last slot is zeroed, and prefixPos
          // now names the following entry.
          NumericCodec.moveBytes(page, prefixPos + entrySize, prefixPos,
              (count - i - 1) * entrySize);
          ArrayUtil.fill(page, (count - 1) * entrySize, entrySize);

          // The following key's bytes lie directly below the removed key's; rebuilding over
          // scratch works because its leftBits prefix is shared with the removed key still in
          // scratch.
          int leftBits = readBits(leftBitMask, page,
                                  prefixPos + leftByteOffset, leftBitShift);
          int rightBits = readBits(rightBitMask, page,
                                   prefixPos + rightByteOffset, rightBitShift);
          int nextMid = index.keyLength - leftBits - rightBits;
          int nextPos = pageLen - nextMid;

          for(int k = 0; k < nextMid; k++)
            scratch[leftBits + k] = page[nextPos + k];
          for(int k = leftBits + nextMid; k < scratch.length; k++)
            scratch[k] = ((DbfIndexSpec)index).nullByte;

          // The first key has no previous key to share a prefix with.
          int commonLen;
          if(i == 0)
              commonLen = 0;
          else
              commonLen = commonPrefixLength(newKey, scratch,
                  scratch.length - rightBits);

          // The following key's stored length becomes dropLen after sharing commonLen with its new
          // predecessor, and the rest of the space both keys used is freed. Example: ABC, removed
          // ABD and following ABE with one stored byte each give dropLen 1, tailNew 2 and 1 byte
          // freed.
          int tailNew = removedLen + nextMid;
          int dropLen = index.keyLength - commonLen - rightBits;
          removedLen = tailNew - dropLen;
          // All key bytes below the following key move up by the freed amount, then the following
          // key's bytes are written to end where the removed key's bytes ended.
          NumericCodec.moveBytes(page, count * entrySize,
              count * entrySize + removedLen, nextPos - count * entrySize);
          ArrayUtil.copyBytes(scratch, commonLen, page,
                              savedPageLen + savedMid - dropLen, dropLen);
          // The length fields now describe the new prefix; the pad count is unchanged.
          writeLengthFields(page, prefixPos, commonLen, rightBits);
      }

      // The removed entry slot also becomes free space.
      removedLen += entrySize;
      count--;
      ByteCodec.writeField(count, header, 2, 2);
      freeSpace += removedLen;
      ByteCodec.writeField(freeSpace, header, 12, 2);

      // Remove an empty node from its parent and from the page chain.
      if(parent != null && count == 0)
      {
          // An emptied non-root leaf is cut out of the page chain in both directions, dropped from
          // the cache and its parent entry removed, which may empty the parent in turn.
          linkPage(prevPage, nextPage, false);
          linkPage(nextPage, prevPage, true);

          int parentPos = locateInParent();
          index.setPosition((int)offset);
          index.removeCached(this);
          ((CdxIndexNode)parent).removeAt(parentPos);
          ((CdxIndexNode)parent).sync();
      }

      dirty = true;
      changed = true;
      return true;
    }

    /**
     * Removes the non-leaf entry at byte offset pos by moving later entries down one stride; an
     * emptied non-root node leaves its chain and its parent the same way as an emptied leaf.
     */
    private void removeAt(int pos)
        throws SQLException
    {
        int stride = index.keyLength + 4 + entrySize;
        NumericCodec.moveBytes(page, pos + stride, pos,
           (count - 1) * stride - pos);
        count--;
        ByteCodec.writeField(count, header, 2, 2);

        // Remove an empty node from its parent and from the page chain.
        if(parent != null && count == 0)
        {
            linkPage(prevPage, nextPage, false);
            linkPage(nextPage, prevPage, true);

            int parentPos = locateInParent();
            index.setPosition((int)offset);
            index.removeCached(this);
            ((CdxIndexNode)parent).removeAt(parentPos);
            ((CdxIndexNode)parent).sync();
        }

      dirty = true;
      changed = true;
    }

    /**
     * Delete a specified record.
     * @param key byte[] the key to be deleted.
     * @param recNo int the record number to find the key in the index.
     * @return boolean True if the key of the record was found and deleted.
     */
    protected boolean deleteRecord(byte[] key, int recNo)
        throws SQLException
    {
      // The record number is passed both as an int and as bytes, and the encoded key serves the
      // non-leaf searches.
      return deleteFromNode(key,
                            ((DbfIndexSpec)index).encodeField(key, true),
                            ByteCodec.intToBytes(recNo),
                            recNo);
    }

    private boolean deleteFromNode(byte[] key, byte[] encoded, byte[] recBytes,
                                   int recNo)
        throws SQLException
    {
      // Leaves remove directly; non-leaf nodes descend as lookupKeyBytes does.
      if((attributes & NODE_LEAF_FLAG) != 0)
          return deleteKey(key, encoded, recNo);

      // Non-leaf node logic.
      int stride = index.keyLength + 4 + entrySize;
      // First entry whose key is not below encoded; in a unique index only that one is tried.
      int pos = ArrayUtil.binarySearch(page, 0, count, stride, encoded);
      int endIdx = count;
      if(pos < 0)
        pos = -1 - pos;
      if(index.isUnique() && pos < count)
        endIdx = pos + 1;
      int off = pos * stride;

      // Continue the scanning if equals.
      for(int i = pos; i < endIdx; i++)
      {
        // Duplicates of a key may spread over several children, so a failed delete in one child
        // tries the next while the entry key stays equal; a greater entry is the last one tried.
        int cmp = ArrayUtil.compareAt(page, off, encoded);
        if(cmp >= 0)
        {
          CdxIndexNode node = getOrCreateChild(this,
              ByteCodec.readInt(page, off + index.keyLength + 4, entrySize), off);

          // The child is written only when the delete succeeded in it.
          if(node.deleteFromNode(key, encoded, recBytes, recNo))
          {
              node.sync();
              return true;
          }

          if(cmp > 0)
            return false;
        }
        off += stride;
      }
      return false;
  }
}
