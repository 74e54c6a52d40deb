/*
 * Reads and maintains one index tag whose header sits in a 512 byte block, and turns column values
 * into byte keys whose unsigned byte order matches the index order. open() parses the header
 * fields and the key and FOR expressions that follow in the next block, then picks the node class
 * that serves as both `tree` and `lockHandler`. loadIndexes looks at the first byte and the flag
 * byte of a file to choose between a header index, the tags of a compound index or a single index.
 * Tags of a compound index hand block allocation, pointer updates and header write-back to their
 * parent, so all tags share the root's state. computeKeyBytes, toBytes and translateBytes build
 * keys; reverseTranslate maps sort-table bytes back.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.sql.common.Money;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

// Index tag whose header is stored in a 512 byte block; also opens compound index files.
class DbfIndexSpec extends DbfIndex {

  static final int NOT_SET = -1;

  /**
   * Size of the header block and of the expression block read right after it; getBlockLength, and
   * so getPageSize, return it.
   */
  protected static final int BLOCK_SIZE = 512;

  protected static final int RECORD_LIMIT = 500;

  protected static final int HEADER_LIMIT = 488;

  // index type flags
  protected static final short FLAG_BIT7 = 0x0080;

  protected static final short FLAG_BIT6 = 0x0040;

  protected static final short FLAG_BIT5 = 0x0020;

  // /////////////////////////////////////////////////
  // Parent

  // set for the tags of a compound index, null otherwise
  protected DbfIndex parent = null;

  // /////////////////////////////////////////////////
  // Header attributes

  protected short indexFlags;

  /**
   * Collation id read at header offset 494; it picks the pad bytes in updateNullBytes and the sort
   * table kept in defaultValue.
   */
  protected short encryptionType;

  // byte[] or byte[][] translation table, Boolean.TRUE or the collation table
  protected Object defaultValue;

  /**
   * Set from bit 0x02 of header byte 14; when true, toBytes puts a 0x80 marker byte before each
   * non-null key and leaves null keys all zero.
   */
  private boolean hasMemo;

  // /////////////////////////////////////////////////
  // Transient data

  // option flags of header byte 14
  protected int tableFlags = 0;

  // header byte 15
  protected int fieldFlags = 0;

  /**
   * Sentinel meaning "not computed yet"; getKeyType replaces it on first use, and open sets
   * VARCHAR directly for a compound root.
   */
  private int cachedType = -80298029;

  // pad byte of key values
  protected byte nullByte;

  /**
   * Pad byte for blank keys; encodeField turns trailing nullByte values into this byte.
   */
  private byte blankByte;

  // header needs to be written back
  private boolean dirty = false;

  // block pointer of header offset 4
  private int blockPointer = 0;

  // the header block: the same array as rawBytes, read at headerPos (keyOffset)
  protected byte[] header;

  /**
   * File offset of the header block, taken from keyOffset; the expression block lies at headerPos
   * + BLOCK_SIZE.
   */
  protected int headerPos;

  // the index type (1 plain, 2 unique, 4 candidate, 8 binary keys), kept in type as well
  protected int keyFormat;

  // the key and FOR expressions of the header, kept in statementIndex and statementIndex2 as well
  protected String expressionText, filterText;

  // the root node: the same object as lockHandler
  protected DbfIndexBase tree;

  protected RandomAccessStore getStore() {
    return getFile();
  }

  // /////////////////////////////////////////////////////////////

  // @return the maximum size for the given type.
  protected long getMaxFileSize(final int type) {
    // Type codes are grouped into four size limits, e.g. code 1 gives 2 * 1024^3 - 2 = 2147483646
    // bytes; an unknown code gives 0.
    switch (type) {
      case 1:
      case 2:
      case 32:
      case 64:
      case 128:
      case 2048:
        return 1024L * 1024L * 1024L * 2L - 2L;
      case 4:
      case 1024:
        return 1024L * 1024L * 1024L;
      case 8:
      case 16:
      case 256:
        return 999999999L;
      case 512:
        return 1024L * 1024L * 1024L - 2L;
    }
    return 0L; // unknown
  }

  // @return the chunk size for the given type.
  protected int getChunkSize(final int type) {
    // Same grouping as getMaxFileSize except that 512 joins the chunk size 1 group; an unknown
    // code gives 1024 rather than 0.
    switch (type) {
      case 1:
      case 2:
      case 32:
      case 64:
      case 128:
      case 512:
      case 2048:
        return 1;
      case 4:
      case 1024:
        return 0x3FFFFFFF;
      case 8:
      case 16:
      case 256:
        return 2;
    }
    return 1024;
  }

  protected int getPageSize() {
    return getBlockLength();
  }

  protected int getBlockLength() {
    return BLOCK_SIZE;
  }

  // //////////////////////////////////////////////////////////////
  //
  // reading header
  //
  // //////////////////////////////////////////////////////////////

  protected int getKeyType() {
    // Computed once from stateTable; a RECNO() key that would be INTEGER is treated as DOUBLE, so
    // record numbers go through the floating point branch of toBytes.
    if (cachedType == -80298029) {
      cachedType = com.dorlafen.sql.common.TypeUtil.typeOf(stateTable);
      if (cachedType == Types.INTEGER && "RECNO()".equalsIgnoreCase(expressionText)) {
        cachedType = Types.DOUBLE;
      }
    }
    return cachedType;
  }

  // ///////////////////////////////////////////////////////////////////

  protected void updateNullBytes(final int type) {
    // Both pad bytes come from the collation and key type; the two calls differ only in the
    // boolean argument.
    nullByte = com.dorlafen.util.CollationTables.getPadByte(encryptionType, getKeyType(), true);
    blankByte = com.dorlafen.util.CollationTables.getPadByte(encryptionType, getKeyType(), false);
    // For type 2048 both pad bytes become zero, and when translation entry 32 (the space
    // character) holds 0x11 it is changed to zero on a copy, so the array defaultValue pointed to
    // stays unchanged.
    if (type == 2048) {
      blankByte = nullByte = 0;
      if (defaultValue instanceof byte[]) {
        final byte[] defaults = (byte[]) defaultValue;
        if (defaults[32] == 0x11) {
          final byte[] out = ArrayUtil.copy(defaults);
          out[32] = 0x0;
          defaultValue = out;
        }
      } else if (defaultValue instanceof byte[][]) {
        final byte[][] defaults = (byte[][]) defaultValue;
        if (defaults[32][0] == 0x11) {
          // Only the outer array is copied here; row 32 is cloned on its own before the change,
          // and every other row is still the same array.
          final byte[][] out = new byte[defaults.length][];
          for (int i1 = 0; i1 < out.length; i1++) {
            out[i1] = defaults[i1];
          }
          out[32] = ArrayUtil.copy(out[32]);
          out[32][0] = 0x0;
          defaultValue = out;
        }
      }
    }
  }

  // -------------------------------------------------
  // The tags of a compound index delegate to their parent.

  // Hands out the block pointer of the header once, then allocates new blocks.
  protected synchronized int getCount() throws SQLException {
    // When not ascending and a pointer is held, the pointer from header offset 4 is returned once,
    // -1 is written in its place and the header is marked for write-back; e.g. pointer 1024 is
    // returned first, then each later call allocates a fresh 512 byte block.
    if (parent == null) {
      final int result;
      if (blockPointer != -1 && !ascending) {
        result = blockPointer;
        blockPointer = -1;
        ByteCodec.writeIntLE(blockPointer, header, 4, 4);
        dirty = true;
      } else {
        result = allocate(BLOCK_SIZE);
      }
      return result;
    }
    return parent.getCount();
  }

  /**
   * Only the in-memory pointer changes; neither header offset 4 nor the dirty flag is touched
   * here.
   */
  protected synchronized void setPosition(final int pos) throws SQLException {
    if (parent == null) {
      if (blockPointer != pos) {
        blockPointer = pos;
      }
    } else {
      parent.setPosition(pos);
    }
  }

  // -------------------------------------------------

  // Writes the header back when it changed.
  protected synchronized boolean seek(final boolean isLast) throws SQLException {
    // A compound tag defers to its parent; a standalone ascending index on its last call
    // increments the big-endian counter at offset 8 and writes those four bytes at once. The
    // result is true when this object rewrote its whole header, otherwise the parent's result.
    boolean seekResult = false;
    if (parent != null) {
      seekResult = parent.seek(isLast);
    } else if (ascending && isLast) {
      // counter at header offset 8
      ByteCodec.writeIntBE(ByteCodec.readIntBE(header, 8, 4) + 1, header, 8, 4);
      getStore().writeRangeAt(headerPos + 8, header, 8, 4);
    }

    if (dirty) {
      getStore().writeAt(headerPos, header);
      dirty = false;
      return true;
    }
    return seekResult;
  }

  /**
   * Needs `tree` to be a CdxIndexNode, which open only creates when keyFormat lacks bit 8.
   */
  protected void evaluate(final ExternalSorter sorter) throws SQLException {
    ((CdxIndexNode) tree).bulkLoad(sorter);
  }

  // //////////////////////////////////////////////////////////////
  //
  // analyze Index table properties
  //
  // //////////////////////////////////////////////////////////////

  protected DbfIndexSpec(final RandomAccessStore[] streams, final int id, final int pos,
      final DbfIndex parent, final byte[] elements, final int number, final String options,
      final short blockLength) throws SQLException {
    super(streams, id, pos, elements, number, options, blockLength);
    this.parent = parent;
    // open reads at headerPos and checks parent, so both must be set before it runs.
    headerPos = keyOffset;

    open();

    // With no tag name bytes (a root or a single index) the key expression text becomes the index
    // name.
    if (elements == null) {
      setIndexName(expressionText);
    }
  }

  // reads the header block and the expression block
  protected void open() throws SQLException {
    // header and rawBytes are one array, so edits made through header are seen through rawBytes.
    rawBytes = header = new byte[BLOCK_SIZE];
    getStore().readAt(headerPos, header);
    // Little-endian fields: offset 0 size, 4 block pointer, 12 two-byte key length; bytes 14 and
    // 15 hold the option and field flags.
    size = ByteCodec.readIntLE(header, 0, 4);

    blockPointer = ByteCodec.readIntLE(header, 4, 4);
    setKeyLength(ByteCodec.readIntLE(header, 12, 2));
    tableFlags = header[14];

    // Bit 0x04 wins over 0x01, so option byte 0x05 gives keyFormat 4.
    if ((tableFlags & 0x4) != 0) {
      keyFormat = 4;
    } else if ((tableFlags & 0x1) != 0) {
      keyFormat = 2;
    } else {
      keyFormat = 1;
    }
    hasMemo = (tableFlags & 0x0002) != 0;
    // Only the highest of bits 0x80, 0x40 and 0x20 is kept; with none set, indexFlags keeps its
    // earlier value.
    if ((tableFlags & 0x80) != 0) {
      indexFlags = FLAG_BIT7;
    } else if ((tableFlags & 0x40) != 0) {
      indexFlags = FLAG_BIT6;
    } else if ((tableFlags & FLAG_BIT5) != 0) {
      indexFlags = FLAG_BIT5;
    }

    // A standalone index with pointer 0 is treated as having none, so getCount allocates instead
    // of returning block 0.
    if (parent == null && blockPointer == 0) {
      blockPointer = -1;
    }

    fieldFlags = header[15];
    // Field flags 5 on a plain index add bit 8, giving keyFormat 9, which makes open build an
    // IndexPage.
    if (fieldFlags == 5 && keyFormat == 1) {
      keyFormat |= 8;
    }
    type = keyFormat;

    if ((indexFlags & FLAG_BIT7) == 0) {
      // indexFlags holds at most one bit, so this skips only a tag flagged 0x20 alone; such a tag
      // keeps a null defaultValue and translateBytes leaves its bytes unmapped.
      if ((indexFlags & FLAG_BIT5) == 0 || (indexFlags & FLAG_BIT6) != 0) {
        encryptionType = com.dorlafen.util.CollationTables.readCollationId(header, 494, charset);
        switch (encryptionType) {
          case 0x2:
            // Collation 2 stores Boolean.TRUE instead of a table; toBytes then gives null string
            // keys a fixed six-byte value, and translateBytes hands such keys to SortKeys.encode.
            defaultValue = Boolean.TRUE;
            break;
          default:
            defaultValue = com.dorlafen.util.CollationTables.getSortTable(encryptionType);
        }
      }
      // One key column, so one null flag from bit 0x01 of byte 502 and one length.
      nullFlags = new boolean[] { (header[502] & 0x01) != 0 };
      indices = new int[] { keyLength };

      // Each stored length counts one terminating byte, hence the length - 1 below, and the filter
      // starts after the full expression length; e.g. lengths 9 and 5 take expression bytes 0-7
      // and filter bytes 9-12.
      final int filterLength = ByteCodec.readIntLE(header, 506, 2);
      final int expressionLength = ByteCodec.readIntLE(header, 510, 2);

      // the key expression and the filter follow in the next block
      final byte[] block = new byte[BLOCK_SIZE];
      getStore().readAt(headerPos + BLOCK_SIZE, block);
      if (expressionLength > 1) {
        expressionText = com.dorlafen.global.StringCodec.decode(block, 0, expressionLength - 1, charset);
        if (filterLength > 1) {
          filterText = com.dorlafen.global.StringCodec.decode(block, expressionLength, filterLength - 1, charset);
        }
      }

      statementIndex = expressionText;
      statementIndex2 = filterText;
      // Runs after both statement fields are set, since it gets only the charset and a flag.
      parseIndexExpressions(charset, true);
    } else {
      // root of a compound index
      cachedType = Types.VARCHAR;
      nullFlags = new boolean[] { false };
      indices = new int[] { keyLength };
    }

    // evaluate and loadIndexes cast `tree` to CdxIndexNode, so they work only on the non-binary
    // branch.
    if ((keyFormat & 8) != 0) {
      lockHandler = tree = new IndexPage(this);
    } else {
      lockHandler = tree = new CdxIndexNode(this);
    }
  }

  // /////////////////////////////////////////////////////////////////
  //
  // static methods
  //
  // /////////////////////////////////////////////////////////////////

  // Opens every index of the file; a compound index yields one entry per tag.
  protected static DbfIndex[] loadIndexes(final RandomAccessStore[] streams, final int id,
      final String options, final short blockLength) throws SQLException {
    // A first byte of 'R' or 0x81 selects a DbfIndexHeader; otherwise byte 14 holds the option
    // flags.
    final byte headerByte = (byte) streams[id].readByteAt(0L);
    if (headerByte == 'R' || headerByte == (byte) 0x81) {
      final DbfIndex[] specs = new DbfIndex[1];
      specs[0] = new DbfIndexHeader(streams, id, 0, null, 1, options, blockLength);
      return specs;
    } else {
      final int tableFlags = streams[id].readByteAt(14L);
      if ((tableFlags & FLAG_BIT7) != 0) {
        // compound index file
        final DbfIndexSpec root = new DbfIndexSpec(streams, id, 0, null, null, 0, options,
            blockLength);
        // The root's node lists the tags: createKey gives their header positions and
        // createRecordList their names in the same order, and tags are numbered from 1. A root
        // with no tags falls through to the single-index branch.
        final IntList keyList = root.tree.createKey();
        if (keyList != null && keyList.size() > 0) {
          final DbfIndex[] specs = new DbfIndex[keyList.size()];
          final AbstractObjectList records = ((CdxIndexNode) root.tree).createRecordList();
          for (int i1 = 0; i1 < specs.length; i1++) {
            final byte[] raw = (byte[]) records.get(i1);
            final byte[] decoded = ArrayUtil.truncateAt(raw, 0, raw.length, (byte) 0);
            specs[i1] = new DbfIndexSpec(streams, id, keyList.lookup(i1), root, decoded,
                i1 + 1, options, blockLength);
          }
          return specs;
        }
      }

      // single index
      final DbfIndex[] specs = new DbfIndex[1];
      // Flags 0x40 or 0x20 select this class; any other value opens an IdxIndexFile.
      if ((tableFlags & FLAG_BIT6) != 0 || (tableFlags & FLAG_BIT5) != 0) {
        specs[0] = new DbfIndexSpec(streams, id, 0, null, null, 1, options, blockLength);
      } else {
        specs[0] = new IdxIndexFile(streams, id, 0, null, 1, options, blockLength);
      }
      return specs;
    }
  }

  // ///////////////////////////////////////////////////
  // translate method
  // ///////////////////////////////////////////////////

  protected byte[] computeKeyBytes(final int type, final Object value, final String encoding)
      throws SQLException {
    // The `type` parameter hides the field and here is the key length; e.g. "AB" with length 5 and
    // pad byte 0x20 becomes "AB   ", or "   AB" for an STR() key.
    byte[] bytes = toBytes(keyFormat, getKeyType(), value, type, encoding, hasMemo,
        defaultValue, nullByte);
    switch (getKeyType()) {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        // For an STR() key the key is padded on the left with spaces, otherwise on the right
        // with the null pad byte, after trailing zeros are removed.
        boolean eqFlag = false;
        if (stateTable instanceof FuncExpr) {
          final FuncExpr function = (FuncExpr) stateTable;
          // 61 is STR()
          eqFlag = function.getOperator() == 61;
        }
        final byte[] padded = ArrayUtil.trimRight(bytes, (byte) 0);
        if (eqFlag) {
          bytes = padLeft(padded, type, (byte) 0x20);
        } else {
          bytes = padRight(padded, type, nullByte);
        }
        break;
    }
    return bytes;
  }

  // //////////////////////////////////////////////////////////
  //
  // public method
  //
  // //////////////////////////////////////////////////////////

  protected byte[] encodeField(byte[] data, final boolean keyword) throws SQLException {
    // Changes data only when keyword is true, the two pad bytes differ and the key is a string or
    // binary type; a non-STR key keeps its length, e.g. {'A',0,0} with pad bytes 0 and 0x20
    // becomes {'A',0x20,0x20}.
    if (keyword) {
      if (nullByte != blankByte) {
        if (data != null) {
          switch (getKeyType()) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
              boolean right = false;
              if (stateTable instanceof FuncExpr) {
                final FuncExpr function = (FuncExpr) stateTable;
                right = function.getOperator() == 61;
              }
              if (right) {
                data = padLeft(data, data.length, (byte) 0x20);
              } else {
                // replace the trailing pad bytes
                data = padBytes(data, data.length, nullByte, blankByte);
              }
              break;
          }
        }
      }
    }
    return data;
  }

  // Copies src into len bytes, fills the rest with padByte and turns trailing trimByte into padByte.
  protected final static byte[] padBytes(final byte[] src, final int len,
      final byte trimByte, final byte padByte) {
    // Example: src {'A',0,0}, len 5, trimByte 0, padByte 0x20 fills indexes 3-4, then turns
    // indexes 2 and 1 into 0x20, giving "A    "; a longer src is cut to len.
    final byte[] dest = new byte[len];
    final int copied = (src.length <= len) ? src.length : len;
    System.arraycopy(src, 0, dest, 0, copied);
    // A new array is already zero, so a zero pad needs no fill.
    if (padByte != 0 && len > copied) {
      ArrayUtil.fillRange(dest, copied, len - copied, padByte);
    }
    int last = copied - 1;
    if (trimByte != padByte) {
      for (; last >= 0 && dest[last] == trimByte; last--) {
        dest[last] = padByte;
      }
    }
    return dest;
  }

  // converts a value to its sortable key bytes
  private final static byte[] toBytes(final int blmodelLen, final int dataType, Object value,
      final int length, final String encoding, final boolean hasMemo, final Object nullBytes,
      final byte nullByte) throws SQLException {
    // A null value gives all zeros of the key length when hasMemo is set. Otherwise string types
    // get nullByte fill or, under the Boolean.TRUE marker, the six-byte value whatever the length;
    // date types get 0x80 in the first byte; other types stay zero.
    if (value == null) {
      byte[] out = new byte[length];
      if (!hasMemo) {
        switch (dataType) {
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
            if (nullBytes == Boolean.TRUE) {
              out = new byte[] { 7, 2, 1, 1, 1, 1 };
            } else {
              ArrayUtil.fill(out, nullByte);
            }
            break;
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            out[0] = (byte) 0x80;
            break;
        }
      }
      return out;
    }

    switch (dataType) {
      case Types.BIT: {
        final byte[] out = new byte[length];
        int pos = 0;
        if (hasMemo) {
          out[pos++] = (byte) 0x80;
        }
        // Only a blmodelLen of exactly 8 stores 1 or 0; any other value stores 'T' or 'F'.
        switch (blmodelLen) {
          case 8:
            if (ValueConverter.toBoolean(value)) {
              out[pos] = 1;
            }
            break;
          default:
            if (ValueConverter.toBoolean(value)) {
              out[pos] = 'T';
            } else {
              out[pos] = 'F';
            }
        }
        return out;
      }

      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT: {
        final int number = ValueConverter.toInt(value, encoding);
        final int key;
        // flip the sign bit so that the bytes sort in numeric order
        if (number >= 0) {
          key = number | 0x80000000;
        } else {
          key = number & 0x7fffffff;
        }
        if (hasMemo) {
          final byte[] result = new byte[5];
          result[0] = (byte) 0x80;
          ByteCodec.writeIntBE(key, result, 1, 4);
          return result;
        }
        return ByteCodec.intToBytes(key);
      }

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR: {
        byte[] out = ValueConverter.toBytes(value, encoding);
        // A null conversion gives one zero byte under hasMemo, or an empty key otherwise; with the
        // marker the length passed on is one less to leave room for it.
        if (out == null) {
          if (hasMemo) {
            return new byte[1];
          } else {
            out = ProtocolConstants.EMPTY_BYTES;
          }
        }
        out = translateBytes(out, nullBytes, hasMemo ? length - 1 : length);
        if (hasMemo) {
          final byte[] result = new byte[out.length + 1];
          result[0] = (byte) 0x80;
          ArrayUtil.copyInto(out, result, 1);
          return result;
        } else {
          return out;
        }
      }

      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE: {
        final byte[] out = com.dorlafen.util.NumericCodec.packDouble(
            ValueConverter.toDouble(value, encoding, null));
        // Setting the sign bit of a positive value and inverting every bit of a negative one makes
        // larger negatives sort lower as unsigned bytes.
        if ((out[0] & 0x80) == 0) {
          // positive
          out[0] = (byte) (out[0] | 0x80);
        } else {
          // negative
          for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ~out[i];
          }
        }

        if (hasMemo) {
          final byte[] result = new byte[9];
          result[0] = (byte) 0x80;
          ArrayUtil.copyInto(out, result, 1);
          return result;
        } else {
          return out;
        }
      }

      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP: {
        long x = DateUtil.toMillis(ValueConverter.toUtilDate(value, encoding));
        // A zero time is left as 0 and ends as 0x8000000000000000 after the step below.
        if (x != 0L) {
          if (dataType == Types.TIMESTAMP) {
            // Example: 12:00:00 gives seconds 43200 and tms 43200 * 116480 / 86399 = 58240, so
            // rounded 5824; a last digit above 7 rounds up, so 58248 gives 5825.
            final long seconds = x % 86400000L / 1000L;
            final long tms = seconds * 116480L / 86399L;
            final long rounded = (tms % 10L > 7L) ? tms / 10L + 1L : tms / 10L;
            x = ((x / 86400000L) << 31) + (4702495534168932352L + (seconds * 24855L + rounded));
          } else {
            x = ((x / 86400000L) << 31) + 4702495534168932352L;
          }
        }

        // Same order-preserving rule as the floating point keys: non-negative values get the sign
        // bit, negative values are inverted.
        if (x >= 0L) {
          x = x | 0x8000000000000000L;
        } else {
          x = ~x;
        }

        if (hasMemo) {
          final byte[] result = new byte[9];
          result[0] = (byte) 0x80;
          ByteCodec.writeLongBE(x, result, 1, 8);
          return result;
        } else {
          return ByteCodec.longToBytes(x);
        }
      }

      // BIGINT and money
      case Types.BIGINT:
      // Types.OTHER + 1 is the code taken for money; a Money value supplies its raw long, and the
      // sign flip matches the INTEGER case on 64 bits.
      case Types.OTHER + 1: {
        long y = value instanceof Money ? ((Money) value).getValue()
            : ValueConverter.toLong(value, encoding);
        if (y >= 0L) {
          y = y | 0x8000000000000000L;
        } else {
          y = y & 0x7fffffffffffffffL;
        }

        if (hasMemo) {
          final byte[] result = new byte[9];
          result[0] = (byte) 0x80;
          ByteCodec.writeLongBE(y, result, 1, 8);
          return result;
        } else {
          return ByteCodec.longToBytes(y);
        }
      }

      default:
        // Any other key type is rejected here.
        throw SQLState.SQLException("Failed to transfer class "
            + value.getClass().getName() + ": " + value + " to byte[] because data type is "
            + dataType + ".", 139264);
    }
  }

  // maps the bytes through the sort table
  private static byte[] translateBytes(byte[] data, final Object table, final int param) {
    // With no table the input array comes back unchanged.
    if (table == null) {
      return data;
    }
    // skip trailing blanks
    int end = data.length - 1;
    while (end >= 0) {
      if (data[end] == 0x20) {
        end--;
      } else {
        break;
      }
    }

    // The one-byte table rewrites data in place, but only up to the last non-space byte, so
    // trailing spaces stay 0x20.
    if (table instanceof byte[]) {
      final byte[] map = (byte[]) table;
      for (; end >= 0; end--) {
        data[end] = map[data[end] & 0xFF];
      }
      return data;
    }

    // The two-byte table maps every byte, trailing spaces included, into an array twice as long;
    // e.g. "AB" gives {m[A][0], m[B][0], m[A][1], m[B][1]}.
    if (table instanceof byte[][]) {
      final byte[][] map = (byte[][]) table;
      final byte[] out = new byte[data.length << 1];
      int pos = 0;
      for (int k = 0; k < data.length; k++) {
        out[pos++] = map[data[k] & 0xFF][0];
      }
      for (int k = 0; k < data.length; k++) {
        out[pos++] = map[data[k] & 0xFF][1];
      }
      return out;
    }
    // Tables that are neither array form, such as Boolean.TRUE, go to SortKeys.encode with the
    // length limit.
    return SortKeys.encode(data, param);
  }

  // maps key bytes back through the sort table
  protected static byte[] reverseTranslate(byte[] data, final Object table) {
    // With no table only the trailing zero bytes are removed.
    if (table == null) {
      return ArrayUtil.trimRight(data, (byte) 0);
    }
    if (table instanceof byte[]) {
      final byte[] map = (byte[]) table;
      final byte[] out = new byte[data.length];
      for (int idx = 0; idx < data.length; idx++) {
        // Each byte maps back to the lowest index whose weight equals it; a byte with no match
        // stays zero and is trimmed if trailing.
        for (int candidate = 0; candidate < map.length; candidate++) {
          if (data[idx] == map[candidate]) {
            out[idx] = (byte) candidate;
            break;
          }
        }
      }
      return ArrayUtil.trimRight(out, (byte) 0);
    }
    if (table instanceof byte[][]) {
      final byte[][] map = (byte[][]) table;
      // The key holds all primary weights first, then all secondary weights; each pair maps back
      // to the lowest byte value with both weights, and a pair with no match decodes to zero.
      final int half = data.length >> 1;
      final byte[] out = new byte[half];
      for (int idx = 0; idx < half; idx++) {
        for (int candidate = 0; candidate < map.length; candidate++) {
          if (map[candidate][0] == data[idx] && map[candidate][1] == data[half + idx]) {
            out[idx] = (byte) candidate;
            break;
          }
        }
      }
      return ArrayUtil.trimRight(out, (byte) 0);
    }
    // Keys built by SortKeys.encode are decoded by the same helper.
    return SortKeys.decode(data);
  }
}
