/*
 * Reads and maintains a single-key index file made of 1024-byte pages, with the header page at
 * offset 0. open loads the header image into rawBytes, and seek writes it back when it has
 * changed. getCount and setPosition pop and push pages on a free list whose head is header bytes
 * 8-11 and whose links sit in the first four bytes of each free page. evaluate builds the whole
 * tree bottom-up from a sorted run: leaves are written in order and each overflow entry is pushed
 * up into a per-level list, so the last page written becomes the root. Key values are turned into
 * key bytes according to their SQL type.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.util.ByteArrayList;
import com.dorlafen.util.DateUtils;
import com.dorlafen.util.NumericCodec;
import com.dorlafen.global.StringCodec;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.storage.RandomAccessStore;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Index file format: clipper.ntx
 * @see DbfTable
 * @see DbfIndex
 * @see DbfIndexTag
 *
 */
class NtxIndexFile extends DbfIndex implements DescendingKeyIndex {

  /**
   * Offset 0 is the header page; the same value serves as the empty free-list link and as this
   * index's keyOffset.
   */
  final static int NO_PAGE = 0;

  /**
   * Every page, the header included, is this many bytes, and page offsets are multiples of it.
   */
  protected final static int PAGE_SIZE = 1024;

  /**
   * Size of one stored entry: a 4-byte page link, a 4-byte record number, then the key; e.g. key
   * length 10 gives 18.
   */
  protected int keyLength2 = 0;

  /**
   * Header bytes 18-19: keys per page, which buildTree uses for page capacity and tree height.
   */
  protected int maxKeys = 0;

  /**
   * Header bytes 16-17; passed to toScaledBigDecimal for NUMERIC keys.
   */
  protected int nodeSize = 0;

  /**
   * Holds its initial value until getKeyType first derives the type from stateTable.
   */
  private int keyType2 = -80298029;

  /* Set when the file header needs to be written back */
  private boolean headerDirty = false;

  /**
   * Head of the free-page list, mirrored at header bytes 8-11; NO_PAGE when the list is empty.
   */
  private int rootPage = 0;

  // 2 for a unique index, 1 otherwise: the index type, kept in type as well
  private int lengthSize;

  protected int getBlockSize() {
    return PAGE_SIZE;
  }

  protected int getPageSize() {
    return getBlockSize();
  }

  protected int getKeyType() {
    // Resolved on the first call and cached after that.
    if (keyType2 == -80298029) keyType2 = TypeUtil.getSqlType(stateTable);
    return keyType2;
  }
  
  /**
   * Pops the free list when it is not empty and the index is not ascending, reading the next link
   * from the popped page's first four bytes into header bytes 8-11. A link that is not
   * page-aligned, is at or below 1024, or is at or past the end of the file empties the list; e.g.
   * in a 4096-byte file 2048 is kept and 1024 is dropped. Otherwise a new page is allocated.
   */
  protected synchronized int getCount() throws SQLException {
    if (rootPage != NO_PAGE && !ascending) {
      int count = rootPage;
      getFile().readRangeAt(rootPage, rawBytes, 8, 4);
      rootPage = ByteCodec.readIntLE(rawBytes, 8, 4);
      // check page number
      if (rootPage != NO_PAGE) { 
        if (rootPage % PAGE_SIZE != 0 || rootPage <= PAGE_SIZE 
            || rootPage >= getFile().size()) { 
          rootPage = NO_PAGE;
          ByteCodec.writeIntLE(rootPage, rawBytes, 8, 4);
        }
      }
      headerDirty = true;
      return count;
    } else return allocate(PAGE_SIZE); // for only one page
  }

  /**
   * Pushes a freed page: the current head is written into the page's first four bytes, and then
   * the page becomes the head. The header write is left to seek.
   */
  protected synchronized void setPosition(int position) throws SQLException {
    getFile().writeRangeAt(position, rawBytes, 8, 4);
    rootPage = position;
    ByteCodec.writeIntLE(rootPage, rawBytes, 8, 4);
    headerDirty = true;
  }

  /**
   * When ascending and write are both set, header byte 2 is incremented (wrapping as a byte) and
   * that one byte is written at once. The whole header is rewritten only if it is dirty, and the
   * return value tells whether it was.
   */
  protected synchronized boolean seek(boolean write) throws SQLException {
    if (ascending && write) {
      rawBytes[2]++;
      getFile().writeRangeAt(keyOffset + 2, rawBytes, 2, 1);
    }
    if (headerDirty) {
      getFile().writeAt(keyOffset, rawBytes);
      headerDirty = false;
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the tree from the sorted run; keyLength is passed, but buildTree sizes entries from
   * keyLength2.
   */
  protected void evaluate(ExternalSorter sort) throws SQLException {
    buildTree(this, sort, keyLength );
  }

  /**
   * Adds ele, with its page link set to offset, to the list at this level. If that list already
   * holds max entries, they fill node instead: the link after the last key points to the page at
   * offset, node is written at offset + 1024, and ele, now linking to that new page, is pushed one
   * level up. Returns the offset of the last page written, which callers use as the base for the
   * next page.
   */
  private final static int writeNodeTree(ByteArrayList[] tree, int level,
      NtxIndexFile idx, int offset, byte[] node, byte[] ele, int max) throws SQLException {
    if (tree[level].size() == max) {
      for (int j = 0; j < max; j ++) {
        // Slot j's position in the page comes from the 2-byte offset table that starts at byte 2.
        int loc = ByteCodec.readIntLE(node, 2 + (j << 1), 2);
        ArrayUtil.copy(tree[level].get(j), 0, node, loc, idx.keyLength2 );
      }
      int lastOffset = offset;
      offset += node.length;
      BTreeNode.writeCount(node , max);
      // Slot max holds only the rightmost child link; it is cleared after the write so node can be
      // reused.
      int x = ByteCodec.readIntLE(node, 2 + (max << 1), 2);
      ByteCodec.writeIntLE(lastOffset, node, x, 4);
      idx.getFile().writeAt(offset, node);
      tree[level].removeRange(0, max );
      ArrayUtil.zero(node, x, 4);
      ByteCodec.writeIntLE(offset, ele, 0, 4);
      offset = writeNodeTree(tree, level + 1, idx, offset, node, ele, max );
    } else {
      ByteCodec.writeIntLE(offset, ele, 0, 4);
      tree[level].add(ArrayUtil.duplicate(ele));
    }
    return offset;
  }

  /**
   * Builds the tree in one pass over the sorted run, writing pages at rising offsets starting at
   * 1024, right after the header. When a leaf is full, the current entry is not stored in it;
   * writeNodeTree pushes it up as a separator linking to that leaf. The remaining level lists are
   * flushed afterwards, lowest first, and the last page written becomes the root.
   */
  private final static void buildTree(NtxIndexFile index, ExternalSorter sort,
      int len) throws SQLException {
    // create tree
    int max = index.maxKeys;
    int d = max;
    int height = 1;
    int i = 0;
    int pn = 0;
    // Height is the smallest h with max^h at least the record count; e.g. max 10 and 250 records
    // give d = 10, 100, 1000 and height 3, hence two upper-level lists.
    while (d < sort.getFieldCount()) {
      d *= max;
      height++;
    }
    ByteArrayList[] tree = new ByteArrayList[height - 1];
    for (i = 0; i < tree.length; i++) {
      tree[i] = new ByteArrayList(200);
    }
    byte[] ele = new byte[index.keyLength2];
    byte[] page2 = new byte[ele.length ];
    byte[] node = new byte[PAGE_SIZE];
    // node is a blank template with the slot-offset table laid out; node2 is the working copy,
    // reset from node before each upper-level page.
    BTreeNode.fillSlots(node, max, page2.length );
    byte[] node2 = new byte[PAGE_SIZE];
    System.arraycopy(node, 0, node2, 0,  node.length );
    int lastOffset = 0;

    for (d = 0; d < sort.getFieldCount(); d++) {
      int max2 = max;
      // With more than two upper levels, and the first list past half full but not over max, a
      // leaf takes one key fewer.
      if (tree.length > 2 && tree[0].size() > (max / 2) + 1
          && tree[0].size() <= max) max2 = max - 1;
      // When nullFlags[0] is set, the run is read from its last record backward.
      if (index.nullFlags[0]) {
        // Entry layout: key at byte 8, record number at byte 4 with its byte order reversed, and
        // child link at byte 0.
        sort.readRecordTo(sort.getFieldCount() - 1 - d, page2, 8);
        sort.readTailTo(sort.getFieldCount() - 1 - d, page2, 4);
      } else {
        sort.readRecordTo(d, page2, 8);
        sort.readTailTo(d, page2, 4);
      }      
      ArrayUtil.reverse(page2, 4, 4);
      // The entry goes into leaf slot pn while there is room.
      if (max2 > pn) {
        ArrayUtil.copy(page2, 0, node2, ByteCodec.readIntLE(node2, 2 + (pn << 1), 2),
            page2.length );
        pn++;
      } else {
        // A full leaf is written right after the last page, and the current entry becomes its
        // separator. The entry's link bytes are zeroed after the push, so the next leaf entries
        // carry no child link.
        int x = lastOffset + node2.length ;
        BTreeNode.writeCount(node2, pn);
        index.getFile().writeAt(x, node2);
        lastOffset = writeNodeTree(tree, 0, index, x, node2, page2, max );
        pn = 0;
        ArrayUtil.zero(page2, 0, 4);
      }
    }
    //write last record
    {
      // Writes the final leaf, which may be only partly filled, with pn keys.
      int x = lastOffset + node2.length ;
      lastOffset = x;
      BTreeNode.writeCount(node2, pn);
      index.getFile().writeAt(lastOffset, node2);
      // Each level list is emptied into pages of up to max keys. The link after a full page's last
      // key points to the page written next, and the last page of a level links to lastOffset, the
      // page written just before it.
      for (i = 0; i < tree.length; i++) {
        x = lastOffset; //forward
        System.arraycopy(node, 0, node2, 0,  node.length );
        int k = 0; //page key count
        for (int l = 0; l < tree[i].size(); l++) {
          if (max > k) {
            int loc = ByteCodec.readIntLE(node2, 2 + (k << 1), 2);
            ArrayUtil.copy(tree[i].get(l), 0, node2, loc, page2.length );
            k++;
          } else {
            int loc = ByteCodec.readIntLE(node2, 2 + (k << 1), 2);
            //push next page
            x += node2.length ;
            ByteCodec.writeIntLE(x + node2.length, node2, loc, 4);
            BTreeNode.writeCount(node2, k);
            index.getFile().writeAt(x, node2);
            k = 0;
            // l-- revisits the entry that did not fit, which then starts the next page.
            l--;
          }
        }
        int loc = ByteCodec.readIntLE(node2, 2 + (k << 1), 2);
        //push next page
        ByteCodec.writeIntLE(lastOffset, node2, loc, 4);
        x += node2.length ;
        BTreeNode.writeCount(node2, k);
        index.getFile().writeAt(x, node2);
        lastOffset = x;
        tree[i].clear();
      }
      // root page offset
      ByteCodec.writeIntLE(lastOffset, index.rawBytes, 4, 4);
      // reset rootPage
      ByteCodec.writeIntLE(NO_PAGE, index.rawBytes, 8, 4);
      // A rebuilt file has no free pages, so the list head is cleared in both the field and the
      // header before the header page is rewritten.
      index.rootPage = NO_PAGE;
      index.getFile().writeAt(index.keyOffset, index.rawBytes);
    }
  }

  /**
   * The header sits at offset 0 (NO_PAGE) with position 1, and open runs at once.
   */
  protected NtxIndexFile(RandomAccessStore[] f, int fileSeq, String fn, short mask)
      throws SQLException {
    super(f, fileSeq, NO_PAGE, null, 1, fn, mask);
    open();
  }

  protected void open() throws SQLException {
    rawBytes = new byte[PAGE_SIZE];
    getFile().readAt(keyOffset, rawBytes);
    // size is the root page offset, which buildTree later updates in header bytes 4-7.
    size = ByteCodec.readIntLE(rawBytes, 4, 4); // root page offset
    rootPage = ByteCodec.readIntLE(rawBytes, 8, 4);
    setKeyLength(ByteCodec.readIntLE(rawBytes, 14, 2)); // Basic Key Length
    keyLength2 = 4 + 4 + keyLength;
    nodeSize = ByteCodec.readIntLE(rawBytes, 16, 2);
    maxKeys = ByteCodec.readIntLE(rawBytes, 18, 2);
    int j = 22;
    // The key expression is a zero-terminated string in bytes 22..277 of the header.
    while (j < 278 && rawBytes[j] != 0)
      j++;
    if (j > 22) statementIndex = StringCodec.decode(rawBytes, 22, j - 22, charset);
    // Bit 0 of byte 278 marks a unique index.
    if ( (rawBytes[278] & 0x01) != 0)
      lengthSize = 2;
    else
      lengthSize = 1;
    type = lengthSize;
    // Bit 0 of byte 280 fills nullFlags[0], which makes buildTree read the sorted run backward.
    nullFlags = new boolean[]{ (rawBytes[280] & 0x01) != 0 };
    indices = new int[]{keyLength };
    j = 282;
    // The FOR expression is a zero-terminated string in bytes 282..537 of the header.
    while (j < 538 && rawBytes[j] != 0)
      j++;
    if (j > 282) statementIndex2 = StringCodec.decode(rawBytes, 282, j - 282, charset);
    // Index name: up to 12 bytes from byte 538, ending at the first zero byte.
    setIndexName(ArrayUtil.extractUntil(rawBytes, 538, 12, (byte) 0));
    parseIndexExpressions(charset, false);
    lockHandler = new BTreeNode(this);
  }

  /**
   * dbfType is used as the key length, and nodeSize goes along for NUMERIC scaling.
   */
  protected byte[] computeKeyBytes(int dbfType, Object value, String charsetName)
      throws SQLException {
    return convertKeyValue(getKeyType(), value, dbfType, nodeSize, charsetName);
  }

  /**
   * A null value gives length bytes: spaces for text and binary, ASCII '0' characters for dates
   * and times, and zero bytes for other types.
   */
  private final static byte[] convertKeyValue(int sqlType, Object value,
      int length, int length2, String charsetName) throws SQLException {
    if (value == null) {
      byte[] buffer = new byte[length];
      switch (sqlType) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
          for (int i = 0; i < length; i++)
            buffer[i] = 0x20;
          break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          for (int i = 0; i < length; i++)
            buffer[i] = 0x30;
          break;
      }
      return buffer;
    }
    switch (sqlType) {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        // Truncated or right-padded with spaces to exactly length bytes.
        byte[] buffer5 = ValueConverter.toBytes(value, charsetName); 
        if(buffer5.length == length) return buffer5;
        byte[] buffer6 = new byte[length];
        int len5 = (buffer5.length <= length) ? buffer5.length : length;
        for (int i = 0; i < len5; i++)
          buffer6[i] = buffer5[i];
        for (int i = len5; i < length; i++)
          buffer6[i] = 0x20;
        return buffer6;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        byte[] buffer2 = ValueConverter.toBytes(value, charsetName); 
        if(buffer2.length == length) return buffer2;
        byte[] buffer3 = new byte[length];
        int len2 = (buffer2.length <= length) ? buffer2.length : length;
        for (int i = 0; i < len2; i++)
          buffer3[i] = buffer2[i];
        for (int i = len2; i < length; i++)
          buffer3[i] = 0x20;
        return buffer3;
      case Types.BIGINT:
      case 1112:
        // Money values use their stored long. The sign bit is flipped as for INTEGER, giving 8
        // bytes; e.g. 0 becomes 0x8000000000000000 and -1 becomes 0x7FFFFFFFFFFFFFFF.
        long lv = (value instanceof Money)? ((Money) value).getValue():
          ValueConverter.toLong(value, charsetName);
        if (lv >= 0)
          lv |= 0x8000000000000000L;
        else
          lv &= 0x7FFFFFFFFFFFFFFFL;
        return ByteCodec.longToBytes(lv);
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        int iv = ValueConverter.toInt(value, charsetName);
        int ii;
        // The same sign flip on 4 bytes: 3 becomes 0x80000003 and -1 becomes 0x7FFFFFFF.
        if (iv >= 0) {
          ii = iv | 0x80000000;
        } else {
          ii = iv & 0x7FFFFFFF;
        }
        return ByteCodec.intToBytes(ii);
      case Types.BIT:
        byte[] buffer4 = new byte[1];
        buffer4[0] = ValueConverter.toBoolean(value) ? (byte) 'T' : (byte) 'F';
        return buffer4;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // The key characters are the decimal text of the scaled value.
        byte[] digits = StringCodec.encode(
            ValueConverter.toScaledBigDecimal(value, length2, charsetName).toString(), charsetName);
        boolean negative = digits[0] == '-';
        // Each digit of a negative value maps to a character whose byte value falls as the digit
        // rises, from ',' for '0' down to '#' for '9', so larger magnitudes give lower bytes;
        // other characters such as '.' stay as they are.
        if (negative) {
          digits = ArrayUtil.subArray(digits, 1, digits.length - 1);
          // negative values store each digit complemented
          for (int i = 0; i < digits.length; i++) {
            switch (digits[i]) {
              case '0':
                digits[i] = ',';
                break;
              case '1':
                digits[i] = '+';
                break;
              case '2':
                digits[i] = '*';
                break;
              case '3':
                digits[i] = ')';
                break;
              case '4':
                digits[i] = '(';
                break;
              case '5':
                digits[i] = '\'';
                break;
              case '6':
                digits[i] = '&';
                break;
              case '7':
                digits[i] = '%';
                break;
              case '8':
                digits[i] = '$';
                break;
              case '9':
                digits[i] = '#';
                break;
            }
          }
        }
        byte[] padded;
        // Shorter text is left-padded to length with '0', or with ',' (the mapped '0') for
        // negatives, and text longer than length throws; e.g. with length 5, "12" becomes "00012"
        // and "-12" becomes ",,,+*".
        if (digits.length == length) {
          padded = digits;
        } else {
          if (digits.length >= length)
            throw SQLState.SQLException(
                "Overflow Error: Can't set a numeric value in NTX index file!", 139264);
          padded = new byte[length];
          int fill = padded.length - digits.length;
          int pad = negative ? ',' : '0';
          for (int i = 0; i < fill; i++)
            padded[i] = (byte) pad;
          for (int i = 0; i < digits.length; i++)
            padded[fill + i] = digits[i];
        }
        return padded;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        byte[] buffer = NumericCodec.packDouble(ValueConverter.toDouble(value, charsetName, null));
        // Non-negative values get the top bit of byte 0 set, and negative values have every byte
        // inverted, which clears that bit, so each negative key starts below each non-negative
        // one.
        if ((buffer[0] & 0x80) == 0)
          buffer[0] |= 0x80; // set sign bit
        else {
          for (int i = 0; i < buffer.length; i++)
            buffer[i] ^= 0xFF;
        }
        return buffer;
      // DATE, TIME and TIMESTAMP all pass through toSqlDate and DateUtils.toBytes.
      case Types.DATE:
        return DateUtils.toBytes(ValueConverter.toSqlDate(value,
            charsetName, null));
      case Types.TIME:
      case Types.TIMESTAMP:
        return DateUtils.toBytes(ValueConverter.toSqlDate(value,
            charsetName, null));
      // Other types throw, naming the value's class and the type code.
      default:
        throw SQLState.SQLException("Failed to transfer class "
            + value.getClass().getName() + ": " + value
            + " to byte[] because data type is " + sqlType + ".",
            139264);
    }
  }
  
}
