/*
 * Reads and maintains a multi-tag index file. One header object, built with no parent, holds the
 * file header and a table of tag entries. Each tag is a child object that reads its own block at
 * the offset that table gives. openChildren builds the header object first and then the tags,
 * which copy its record length and item size. Tags pass block allocation and release to the header
 * object, which keeps a single pending position and a block counter in its header image, and seek
 * writes the parent's image before the tag's own. Key values are turned into key bytes according
 * to their SQL type.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.util.NumericCodec;
import com.dorlafen.util.DateUtils;
import com.dorlafen.global.StringCodec;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.storage.RandomAccessStore;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Index file format: dBase
 * 
 * 
 */
class DbfIndexTag extends DbfIndex {
  /**
   * Block counter mirrored at tag bytes 4-7; getCount adds keyBlockFactor to it and setPosition
   * subtracts it.
   */
  private int pageCount;

  /**
   * Read from tag bytes 248-251 in open; setFirstRecord keeps this field and rawBytes in step.
   */
  protected int firstRecord;

  /**
   * Same as firstRecord, at tag bytes 252-255.
   */
  protected int lastRecord;
  
  /**
   * Record length in bytes: read from header bytes 20-21 by the header object and copied from the
   * parent by each tag. Tag block sizes and stored record numbers are scaled by it.
   */
  protected int recordLength;
  
  /**
   * Byte 0 of the file header; the value 0x03 selects where the tag table starts and how long each
   * tag name may be.
   */
  protected int dbfVersion;
  
  /**
   * From header bytes 22-23; copied to each tag and handed to MdxIndexPage.
   */
  protected short itemSize;

  protected int indexOffset = 0;

  protected int keyFlags = 0;

  /**
   * Null only for the header object built by openChildren; each tag reaches file-level allocation
   * and the header write through it.
   */
  protected DbfIndex parentTag = null;

  /**
   * Keeps its initial value when tag byte 9 matches none of the type characters handled in open.
   */
  private int keyTypeCode = -80298029;

  /**
   * Tag names from the tag table, up to 33 bytes each when dbfVersion is 0x03 and 11 otherwise,
   * ending at the first zero byte.
   */
  private byte[][] keyFields;

  /**
   * Byte offset of each tag's block: the record number stored in the table times recordLength,
   * e.g. 4 × 512 = 2048.
   */
  private int[] keyOffsets;

  /**
   * Records per tag block, so a tag block spans recordLength * keyBlockFactor bytes and each
   * allocation or release moves pageCount by this amount.
   */
  private int keyBlockFactor = 2;

  /* Set when the file header needs to be written back */
  private boolean headerDirty = false;

  /**
   * Header bytes 32-35; set after each fresh allocation to the allocated block's record number
   * plus keyBlockFactor.
   */
  private int nodeIndexCount;
  
  /**
   * Link value meaning that no pending position is held.
   */
  final static int NO_LINK = 0;

  /**
   * Header bytes 36-39: one position handed back by setPosition and reused by the next getCount
   * when not ascending; a later setPosition replaces it.
   */
  private int pendingRecord = NO_LINK;

  // 2 for a unique tag, 1 otherwise: the index type, kept in type as well
  private int lengthSize;

  /**
   * Maps a type code to a byte limit: codes 4 and 1024 share the smaller value, the other listed
   * codes share the larger one, and any other code gives 0.
   */
  protected long getMaxFileSize(int type){
    switch(type){
      case 4:
      case 1024:
        return 1073741824L;
      case 1:
      case 2:
      case 8:
      case 16:
      case 32:
      case 64:
      case 128:
      case 256:
      case 512:
      case 2048:
        return 4026531838L;
    }
    return 0L;
  }
  
  /**
   * Codes 4 and 1024 get the large chunk value, the other listed codes get 1, and any unlisted
   * code falls back to 1024.
   */
  protected int getChunkSize(int type){
    switch(type){
      case 1:
      case 2:
      case 8:
      case 16:
      case 32:
      case 64:
      case 128:
      case 256:
      case 512:
      case 2048:
        return 1;
      case 4:
      case 1024:
        return 1073741823;
    }
    return 1024;
  }

  /**
   * The field and the header image must change together, because seek writes only rawBytes to
   * disk.
   */
  private void advanceCount(int i) {
    pageCount += i;
    ByteCodec.writeIntLE(pageCount, rawBytes, 4, 4);
    headerDirty = true;
  }

  protected void setFirstRecord(int firstRecord) {
    this.firstRecord = firstRecord;
    ByteCodec.writeIntLE(this.firstRecord, rawBytes, 248, 4);
    headerDirty = true;
  }

  protected void setLastRecord(int lastRecord) {
    this.lastRecord = lastRecord;
    ByteCodec.writeIntLE(this.lastRecord, rawBytes, 252, 4);
    headerDirty = true;
  }

  /**
   * Keeps the root as a byte offset in size but as a record number in header bytes 0-3; e.g.
   * offset 3072 with recordLength 512 is written as 6, and an offset that is not a multiple of
   * recordLength is truncated by the integer division.
   */
  protected void setRootOffset(int offset) {
    size = offset;
    ByteCodec.writeIntLE(size / recordLength, rawBytes, 0, 4);
    headerDirty = true;
  }

  /**
   * E.g. 512-byte records give 1024-byte blocks.
   */
  protected int getBlockSize() {
    return recordLength * keyBlockFactor;
  }

  protected int getPageSize() {
    return getBlockSize();
  }

  /**
   * With a parent, recordLength and itemSize must be copied before open, because the tag branch of
   * open sizes its buffer from recordLength.
   */
  protected DbfIndexTag(RandomAccessStore[] files, int fileSeq, int keyOffset,
      DbfIndexTag parent, byte[] keyName, int position, String indexFile, short openMode)
      throws SQLException {
    super(files, fileSeq, keyOffset, keyName, position, indexFile, openMode);
    if(parent != null){
      this.parentTag = parent;
      this.recordLength = parent.recordLength;
      this.itemSize = parent.itemSize;
    }
    open();    
  }

  protected void open() throws SQLException {
    if (parentTag == null) {
      byte[] page = new byte[512];
      // keyOffset is 0 for the header object built by openChildren, so this reads the start of the
      // file.
      getFile().readAt(keyOffset, page);
      // rawBytes keeps the 512-byte header image that seek writes back; page is reused below for
      // the tag table.
      rawBytes = ArrayUtil.subArray(page, 0, 512);
      dbfVersion = page[0];
      recordLength = ByteCodec.readUnsigned(page, 20, 2);
      itemSize = ByteCodec.readShort(page, 22, 2);
      // count is the size in bytes of one tag-table entry and fileNum is the number of entries.
      int count = ByteCodec.readUnsigned(page, 26, 1);
      int fileNum = ByteCodec.readUnsigned(page, 28, 1);
      nodeIndexCount = ByteCodec.readIntLE(page, 32, 4);
      pendingRecord = ByteCodec.readIntLE(rawBytes, 36, 4);
      // Grows the buffer when the table is longer than 512 bytes, e.g. 48 entries of 32 bytes need
      // 1536.
      if (page.length < count * fileNum)
        page = new byte[count * fileNum];
      // The tag table begins 555 bytes past the header for version 0x03 and 544 bytes past it
      // otherwise.
      getFile().readAt(keyOffset + (dbfVersion==0x03?555:544), page);
      int pos = 0;
      keyFields = new byte[fileNum][];
      keyOffsets = new int[fileNum];
      // Each entry starts with a 4-byte record number followed by the zero-terminated name; pos
      // steps by the entry size, not by the bytes read.
      for (int i = 0; i < fileNum; i++) {
        int offsetValue = ByteCodec.readIntLE(page, pos, 4);
        keyOffsets[i] = offsetValue * recordLength;
        keyFields[i] = ArrayUtil.extractUntil(page, pos + 4, dbfVersion==0x03?33:11,
            (byte) 0);
        pos += count;
      }
    } else {
      // A tag's image is one whole block, so seek rewrites the whole block.
      rawBytes = new byte[recordLength * keyBlockFactor];
      getFile().readAt(keyOffset, rawBytes);
      // The root is stored as a record number and kept in size as a byte offset, the inverse of
      // setRootOffset.
      size = ByteCodec.readIntLE(rawBytes, 0, 4)*recordLength;
      pageCount = ByteCodec.readIntLE(rawBytes, 4, 4);
      if ( (rawBytes[8] & 0x40) != 0)
        lengthSize = 2;
      else
        lengthSize = 1;
      // A byte that matches no case leaves keyTypeCode at its initial value; '+' and 'I' both map
      // to INTEGER.
      switch (rawBytes[9]) {
        case 'N':
          keyTypeCode = Types.NUMERIC;
          break;
        case 'C':
          keyTypeCode = Types.VARCHAR;
          break;
        case '@':
          keyTypeCode = Types.TIMESTAMP;
          break;
        case 'D':
          keyTypeCode = Types.DATE;
          break;
        case '+':
          keyTypeCode = Types.INTEGER;
          break;
        case 'I':
          keyTypeCode = Types.INTEGER;
          break;
      }
      setKeyLength(ByteCodec.readIntLE(rawBytes, 12, 2));
      keyFlags = ByteCodec.readIntLE(rawBytes, 14, 2);
      indexOffset = ByteCodec.readIntLE(rawBytes, 18, 2);
      // Flag bit 0x40 or a nonzero byte 23 marks a unique tag.
      if( lengthSize !=2 && rawBytes[23] != 0) lengthSize =2;
      type = lengthSize;
      // The key expression is zero-terminated text in bytes 24-243.
      int j = 24;
      while (j < 244 && rawBytes[j] != 0)
        j++;
      if (j > 24) statementIndex = StringCodec.decode(rawBytes, 24, j - 24, charset);
      // Byte 245 equal to 1 marks a second expression, stored zero-terminated in bytes 762-1023.
      if (rawBytes[245] == 1) {
        int j2 = 762;
        while (j2 < 1024 && rawBytes[j2] != 0)
          j2++;
        if (j2 > 762) statementIndex2 = StringCodec.decode(rawBytes, 762, j2 - 762, charset);
      }
      firstRecord = ByteCodec.readIntLE(rawBytes, 248, 4);
      lastRecord = ByteCodec.readIntLE(rawBytes, 252, 4);
      // Bit 0x08 of byte 8 fills nullFlags[0].
      nullFlags = new boolean[]{ (rawBytes[8] & 0x08) != 0 };
      indices = new int[]{keyLength };
      parseIndexExpressions(charset,false);
      lockHandler = new MdxIndexPage(this,keyBlockFactor,recordLength,itemSize);
    }
  }

  protected int getKeyType() {
    return keyTypeCode;
  }

  /**
   * Returns one tag per table entry, in table order, numbered from 1; the header object is not in
   * the array but stays reachable as each tag's parentTag.
   */
  protected static DbfIndex[] openChildren(RandomAccessStore[] files, int fileSeq, String indexFile,
      short openMode) throws SQLException {
    DbfIndexTag siblingIndex = new DbfIndexTag(files, fileSeq, 0, null, null, 0, indexFile,
        openMode);
    DbfIndex[] childIndex = new DbfIndex[siblingIndex.keyOffsets.length];
    for (int i = 0; i < siblingIndex.keyOffsets.length; i++) {
      childIndex[i] = new DbfIndexTag(files, fileSeq, siblingIndex.keyOffsets[i],
          siblingIndex, siblingIndex.keyFields[i], i + 1, indexFile, openMode);
    }
    return childIndex;
  }

  /**
   * Hands out a block position. The header object reuses pendingRecord when it is set and the
   * index is not ascending, clearing the link. Otherwise it allocates recordLength bytes and
   * records the new end in nodeIndexCount; e.g. position 5120 with recordLength 512 stores 10 + 2
   * = 12. A tag raises its own pageCount and asks the parent, so all tags share one allocator.
   */
  protected synchronized int getCount() throws SQLException {
    if (parentTag == null) {      
      int position;
      if (pendingRecord != NO_LINK && !ascending) {
        position = pendingRecord;
        pendingRecord = NO_LINK;
        ByteCodec.writeIntLE(pendingRecord, rawBytes, 36, 4);
        headerDirty = true;
      } else {
        position = allocate(recordLength);
        nodeIndexCount = ((position / recordLength) + keyBlockFactor);
        ByteCodec.writeIntLE(nodeIndexCount, rawBytes, 32, 4);
        headerDirty = true;
      }
      return position;
    } else {
      advanceCount(keyBlockFactor);
      return parentTag.getCount();
    }
  }

  /**
   * Inverse of getCount: a tag lowers its pageCount by keyBlockFactor and passes the position up.
   * The header object keeps the position as pendingRecord and skips the write when that value is
   * already stored.
   */
  protected synchronized void setPosition(int position) throws SQLException {
    if (parentTag == null) {
      if(pendingRecord != position) {
        pendingRecord = position;
        ByteCodec.writeIntLE(pendingRecord, rawBytes, 36, 4);
        headerDirty = true;
      }
    } else {
      advanceCount( -keyBlockFactor);
      parentTag.setPosition(position);
    }
  }
  
  /**
   * Writes the parent first, then this object's image if it is dirty, and returns true if either
   * one wrote its header. When ascending and write are both set, tag byte 20 is incremented
   * (wrapping as a byte) and only that byte is written at once, before the full-image check.
   */
  protected synchronized boolean seek(boolean write) throws SQLException {
    boolean headerDirty2 = false;
    if (parentTag != null) {
      headerDirty2 = parentTag.seek(write);
      if (ascending && write) {
        rawBytes[20]++;
        getFile().writeRangeAt(keyOffset + 20, rawBytes, 20, 1);
      }
    }
    if (headerDirty) {
      getFile().writeAt(keyOffset, rawBytes);
      headerDirty = false;
      return true;
    }
    return headerDirty2;
  }

  /**
   * Builds no tree from the sorted run; the method returns without writing.
   */
  protected void evaluate(ExternalSorter sort) throws SQLException {
  }
  

  /**
   * The dbfType argument is used as the key length in bytes.
   */
  protected byte[] computeKeyBytes(int dbfType, Object value, String charsetName)
      throws SQLException {
    return convertKeyValue(getKeyType(), value, dbfType, charsetName);
  }
  
  /**
   * A null value gives a buffer of length bytes whose fill depends on the type; types not listed
   * for null give all zero bytes.
   */
  private final static byte[] convertKeyValue(int sqlType, Object value,
      int length, String charsetName) throws SQLException {
    if (value == null) {
      byte[] buffer = new byte[length];
      switch (sqlType) {
        case Types.BIT:
          buffer[0] = 'F';
          break;
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
          for (int i = 0; i < length; i++)
            buffer[i] = 0x20;
          break;
        // The numeric null key, '4' followed by 0x01, matches the first two bytes numberToKey
        // produces for zero.
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case 1112:
          buffer[0] = '4';
          buffer[1] = 0x01;
          break;
      }
      return buffer;
    }
    switch (sqlType) {
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        // Text is truncated or right-padded with spaces to exactly length bytes; e.g. "AB" with
        // length 4 gives A, B, space, space.
        byte[] buffer2 = ValueConverter.toBytes(value, charsetName); 
        if(buffer2.length == length) return buffer2;
        byte[] buffer3 = new byte[length];
        int len2 = (buffer2.length <= length) ? buffer2.length : length;
        for (int i = 0; i < len2; i++)
          buffer3[i] = buffer2[i];
        for (int i = len2; i < length; i++)
          buffer3[i] = 0x20;
        return buffer3;
      case Types.BIT:
        byte[] buffer4 = new byte[1];
        buffer4[0] = ValueConverter.toBoolean(value) ? (byte) 'T' : (byte) 'F';
        return buffer4;
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        byte[] buffer5 = new byte[length];
        int iv = ValueConverter.toInt(value, charsetName);
        int ii;
        // Flips the sign bit: 5 becomes 0x80000005 and -1 becomes 0x7FFFFFFF, so negative values
        // fall below 0x80000000, the key for zero.
        if (iv >= 0) {
          ii = iv | 0x80000000;
        } else {
          ii = iv & 0x7FFFFFFF;
        }
        ByteCodec.putInt(ii, buffer5, 0,length);
        return buffer5;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        // Same truncation and space padding as for text.
        byte[] buffer6 = ValueConverter.toBytes(value, charsetName); 
        if(buffer6.length == length) return buffer6;
        byte[] buffer7 = new byte[length];
        int len3 = (buffer6.length <= length) ? buffer6.length : length;
        for (int i = 0; i < len3; i++)
          buffer7[i] = buffer6[i];
        for (int i = len3; i < length; i++)
          buffer7[i] = 0x20;
        return buffer7;
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case 1112:
        return numberToKey(ValueConverter.toDouble(value, charsetName, null));
      case Types.DATE:
      case Types.TIME:
        // A date becomes its Julian day number packed as a double, with the byte order then
        // reversed into fb.
        byte[] by = NumericCodec.packDouble(DateUtils.toJulianDay(ValueConverter.
            toSqlDate(value, charsetName, null)));
        byte[] fb = new byte[by.length];
        for (int i = 0; i < by.length; i++)
          fb[i] = by[by.length - 1 - i];
        return fb;
      case Types.TIMESTAMP:
        return DbfTable.timestampToKey(ValueConverter.toSqlTimestamp(value,charsetName,null));
      // Other types throw, naming the value's class and the type code.
      default:
        throw SQLState.SQLException("Failed to transfer class "
            + value.getClass().getName() + ": " + value
            + " to byte[] because data type is " + sqlType + ".",
            139264);
    }
  }

  /**
   * Encodes |value| as a 12-byte key. Byte 0 is '4' plus the count of integer digits. Byte 1 is
   * 0xFD for negatives, or else 8 × (packed bytes up to the last nonzero one) + 1. Bytes 2-11 hold
   * 20 significant digits. For 12.5, digits 1 and 2 end at index 1023 and 5 sits at 1024, giving
   * '6', 17, 0x12, 0x50 and then zeros. Zero yields '4', 1.
   */
  private final static byte[] numberToKey(double value) {
    boolean neg = false;
    if (value < 0) {
      neg = true;
      value = -value;
    }
    double n = value % 1;
    // Scratch digit buffer: integer digits end at index 1023 going left, and fraction digits start
    // at 1024 going right.
    byte[] vn = new byte[2112];
    int i = 256 * 4;
    long z = (long) (value - n);
    int x = i - 1;
    while (z != 0 && x >= 0) {
      vn[x--] = (byte) (z % 10);
      z /= 10;
    }
    // Each fraction digit comes from scaling by 10; the loop stops when the fraction reaches 0 or
    // the buffer ends.
    while (n > 0 && i < vn.length) {
      n = n * 10;
      vn[i++] = (byte) n;
      if (vn[i - 1] >= 1)
        n -= vn[i - 1];
    }
    // x1 finds the first nonzero digit and x2 = 1024 - x1 is the decimal exponent, negative below
    // 0.1 (0.05 gives -1); an all-zero buffer sets both to 0.
    int x1 = 0;
    while (x1 < vn.length && vn[x1] == 0)
      x1++;
    int x2;
    if (x1 == vn.length) {
      x2 = x1 = 0;
    } else {
      x2 = (256 * 4) - x1;
    }
    // Rounds to 20 significant digits when the 21st is 5 or more, carrying left. If the carry
    // passes the first digit, the digit before it becomes 1 and x1 and x2 shift by one; e.g.
    // twenty 9s followed by a 5 become 1 with the exponent raised.
    if (vn[x1 + 20] >= 5) {
        int j = 19;
        do {
          vn[x1 + j]++;
          if (vn[x1 + j] >= 10) {
            vn[x1 + j] = 0;
            j--;
            continue;
          }
          if(j<0){
            x1--;
            x2++;
          }
          break;
      }
      while(true);
    }
    byte[] vn2 = new byte[12];
    // Packs vn[x1..x1+19] into ten bytes, with the earlier digit in the upper nibble.
    for (i = 0; i < 2 * 10; i += 2) {
      vn2[2 + i / 2] = (byte)( (vn[x1 + i] << 4) + vn[x1 + i + 1]);
    }
    vn2[0] = (byte) ('4' + x2);
    // Negative keys get 0xFD in byte 1 and keep the same digits as the positive value.
    if (neg) {
      vn2[1] = (byte) 0xFD;
    } else {
      int i2 = 9;
      while (i2 >= 0 && vn2[2 + i2] == 0)
        i2--;
      vn2[1] = (byte) ( (i2 + 1) * 8 + 1);
    }
    return vn2;
  }
}
