/*
 * Reads and maintains an index file whose 512-byte header holds the root block number, a block
 * count, the key length, two node-size fields, key flags, a uniqueness marker and the key
 * expression text. open parses the header, derives the node block size and hands node work to an
 * IndexNode. getCount and setPosition hand out new blocks or reuse one pending block, and seek
 * writes the header back once it has changed. encodeValue turns column values into fixed-length
 * key bytes for the nodes to compare.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.util.DateUtils;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

class IndexConfig
    extends DbfIndex {

  /**
   * Read from header offsets 0x12 and 0xe; their product plus 8 gives the size of a node block
   * before rounding.
   */
  protected int cellCount = 0;
  protected int cellSize = 0;
  /**
   * Header byte 0x10, which getKeyType uses to choose the key type.
   */
  private byte flags;

  /**
   * 512 while the header is being read, then the rounded node size.
   */
  protected int blockSize;
  /**
   * Set when rawBytes holds header changes not yet written, and cleared by seek.
   */
  private boolean dirty = false;

  /**
   * Header field at offset 4, rewritten by getCount as the number of blocks in use.
   */
  private int recordCount;

  final static int ZERO_OFFSET = 0;

  /**
   * One released block offset kept for reuse by getCount; ZERO_OFFSET means none is pending.
   */
  private int pendingBlock = ZERO_OFFSET;

  // the entry length and the entries per node (cellCount, cellSize) as IndexNode names them
  protected int entryLength, entriesPerNode;

  // 2 for a unique index, 1 otherwise: the index type, kept in type as well
  private int keyFormat;

  protected long getDataLength() {
    return 0;
  }

  protected int getHeaderSize() {
    return 512;
  }

  protected IndexConfig(RandomAccessStore[] parent,
                      int columns,
                      String file,
                      short codePage) throws SQLException {
    super(parent, columns, 0, null, 1, file,
          codePage);
    open();
  }

  protected void open() throws SQLException {
    blockSize = 512;
    rawBytes = new byte[blockSize];

    getFile().readAt(keyOffset, rawBytes);
    // The header stores the root as a block number, so it is multiplied back into a byte offset;
    // block 3 gives offset 1536.
    size = ByteCodec.readIntLE(rawBytes, 0, 4) *
        blockSize;
    recordCount = ByteCodec.readIntLE(rawBytes, 4, 4);
    setKeyLength(ByteCodec.readIntLE(rawBytes, 0xc, 2));
    cellSize = ByteCodec.readIntLE(rawBytes, 0xe, 2);
    flags = rawBytes[0x10];
    cellCount = ByteCodec.readIntLE(rawBytes, 0x12, 4);
    // Header byte 0x17 equal to 0x40 marks a unique index.
    if (rawBytes[0x17] == (byte) 0x40) {
      keyFormat = 2;
    }
    else {
      keyFormat = 1;
    }
    type = keyFormat;
    nullFlags = new boolean[] {false};
    // A single key part that spans the whole key length and is not nullable.
    indices = new int[] {keyLength};
    // the header text is zero-terminated
    int i = 24;
    for (; i < 512 && rawBytes[i] != (byte) 0; i++) {
      ;
    }
    if (i > 24) {
      // The text from offset 24 up to the first zero byte is the key expression, which is parsed
      // next.
      statementIndex = new String(rawBytes, 24, i - 24);
    }
    parseIndexExpressions(charset, false);
    // round the block size up to a multiple of 512
    blockSize = 8 + cellCount * cellSize;
    if (blockSize % 512 != 0)
      blockSize = (blockSize + 512) / 512 * 512;
    if (blockSize != 512)
      rawBytes = Arrays.copyOf(rawBytes, blockSize);
    entryLength = cellCount;
    entriesPerNode = cellSize;
    lockHandler = new IndexNode(this, blockSize);
  }

  protected int getKeyType() {
    int keyType;
    // The column type comes from stateTable. Flag 0 keeps NUMERIC and treats every other type as
    // VARCHAR. Flag 1 keeps DATE and treats every other type as NUMERIC. Any other flag means
    // VARCHAR.
    switch (flags) {
      case (byte) 0x00:
        keyType = TypeUtil.jdbcTypeOf(
            stateTable);
        if (keyType != Types.NUMERIC)
          keyType = Types.VARCHAR;
        break;
      case (byte) 0x01:
        keyType = TypeUtil.jdbcTypeOf(
            stateTable);
        if (keyType != Types.DATE)
          keyType = Types.NUMERIC;
        break;
      default:
        keyType = Types.VARCHAR;
        break;
    }
    return keyType;
  }

  protected int getBlockSize() {
    return blockSize;
  }

  protected int getPageSize() {
    return blockSize;
  }

  /**
   * Makes the node at the given offset the root; the header stores it as a block number.
   */
  protected void setRootAddress(long address) {
    size = (int) address;
    ByteCodec.writeIntLE(size / blockSize, rawBytes, 0, 4);
    dirty = true;
  }

  protected synchronized int getCount() throws SQLException {
    int ret;
    // A pending block is reused only when the index is not being built in ascending order.
    // Otherwise a new block is appended and the count updated: a new block at offset 2048 with
    // 512-byte blocks makes the count 2048 / 512 + 1 = 5.
    if (pendingBlock != 0 && ! ascending) {
      ret = pendingBlock;
      pendingBlock = 0;
    }
    else {
      ret = allocate(blockSize);
      recordCount = ret / blockSize + 1;
      ByteCodec.writeIntLE(recordCount, rawBytes, 4, 4);
      dirty = true;
    }
    return ret;
  }

  protected synchronized void setPosition(int offset) throws SQLException {
    // Remembers one block offset for the next getCount; a later call replaces an earlier one.
    if (pendingBlock != offset) {
      pendingBlock = offset;
    }
  }

  protected synchronized boolean seek(boolean cacheWritten) throws SQLException {
    boolean ret = false;
    if (dirty) {
      // Only the header part of rawBytes goes to disk; the method returns true when something was
      // written.
      getFile().writeAt(keyOffset, Arrays.copyOf(rawBytes, getHeaderSize()));
      dirty = false;
      ret = true;
    }
    return ret;
  }

  protected void evaluate(ExternalSorter es) throws
      SQLException {
    ( (IndexNode) lockHandler).buildFrom(es);
  }

  protected byte[] computeKeyBytes(int length, Object value, String charset) throws
      SQLException {
    // The key type comes from the header flags and column type, not from the value's own class.
    return encodeValue(getKeyType(), value, length,
              charset);
  }

  private static final byte[] encodeValue(
    int type, Object value, int maxLen, String charset) throws
  SQLException {
    // A null value gets a fixed placeholder pattern for its type family in an array of maxLen
    // bytes.
    if (value == null) {
      byte[] result = new byte[maxLen];
      switch (type) {
        case Types.BIT:
          result[0] = 70;
          break;
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case 1112:
          result[0] = (byte) 0x80;
          break;
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
          for (int i = 0; i < maxLen; i++) {
            result[i] = 32;
          }
          break;
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
          result[0] = 52;
          result[1] = 1;
          break;
      }
      return result;
    }

    switch (type) {
      case Types.BIT:
      {
        byte[] bitBytes = new byte[1];
        // A BIT key is a single byte holding one of two fixed values.
        if (ValueConverter.toBoolean(value)) {
          bitBytes[0] = 84;
        }
        else {
          bitBytes[0] = 70;
        }
        return bitBytes;
      }
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      {
        int intVal = ValueConverter.toInt(value,
            charset);
        // flip the sign bit so that encoded keys sort bytewise
        int intValSigned;
        // For example, 5 becomes 0x80000005 and -1 (0xFFFFFFFF) becomes 0x7FFFFFFF, so negatives
        // come below non-negatives when bytes are compared unsigned. Integer keys are always 4
        // bytes, whatever maxLen is.
        if (intVal >= 0) {
          intValSigned = intVal | 0x80000000;
        }
        else {
          intValSigned = intVal & 0x7fffffff;
        }
        return ByteCodec.intToBytes(intValSigned);
      }
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      {
        byte[] b0 = ValueConverter.toBytes(value,
            charset);
        // The bytes are cut or padded with byte value 32 to exactly maxLen; 3 bytes with maxLen 5
        // gain 2 padding bytes.
        if (b0.length == maxLen) {
          return b0;
        }
        byte[] b1 = new byte[maxLen];
        int len = b0.length <= maxLen ?
            b0.length : maxLen;
        for (int i = 0; i < len; i++) {
          b1[i] = b0[i];
        }
        for (int i = len; i < maxLen; i++) {
          b1[i] = 32;
        }
        return b1;
      }
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      {
        // The value must be a Number. The packed double gets the integer-style flip: its top bit
        // is set when clear, and every byte is inverted when it is already set.
        double doubleVal = ((Number) value).doubleValue();
        byte[] fixedBytes = NumericCodec.packDouble(
            doubleVal);
        if ( (fixedBytes[0] & 0x80) == 0) {
          fixedBytes[0] |= 0x80;
        }
        else {
          for (int i = 0; i < fixedBytes.length; i++) {
            fixedBytes[i] ^= 0xff;
          }
        }
        return fixedBytes;
      }
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
      {
        // Dates are keyed by Julian day, encoded as numbers are, so that the nodes (which compare
        // key bytes) keep them in date order.
        return encodeValue(Types.DOUBLE, ValueConverter.doubleObject(DateUtils.toJulianDay(
            ValueConverter.toSqlDate(value, charset, null))), maxLen, charset);
      }
      case 1112:
      {
        // Money values give their own long, and other values are converted to a scaled long; the
        // result is then sign-flipped into 8 bytes as integers are.
        long longVal = value instanceof Money ?
            ( (Money) value).getValue() :
            ValueConverter.toScaledLong(value,
                charset);
        long longValSigned;
        if (longVal >= 0) {
          longValSigned = longVal | 0x8000000000000000L;
        }
        else {
          longValSigned = longVal & 0x7fffffffffffffffL;
        }
        return ByteCodec.longToBytes(longValSigned);
      }
      default:
      {
        // Types not covered above, such as bit-less binary forms outside this list, raise an
        // SQLException that names the value's class and the type code.
        throw SQLState.SQLException("Failed to transfer class " +
                                    value.getClass().getName() +
                                    ": " + value +
                                    " to byte[] because data type is " + type +
                                    ".",
                                    139264);
      }
    }
  }
}
