/*
 * Holds the shared state and helpers for DBF index files: the store the index lives in, the key
 * and FOR expressions, the key length and the lock. Raw expression text is turned into parsed
 * objects by parseExpression and parseIndexExpressions, and buildKeys then splits the parsed key
 * into named parts with offsets and widths for the ResultMetaData methods. Key inserts and deletes
 * go through calculateKey, which calls the subclass's computeKeyBytes, and hand the bytes to
 * lockHandler, which is released afterwards. Subclasses supply open, seek, evaluate, the key type,
 * the count and the key encoding.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.DbfCursor;
import com.dorlafen.sql.IndexColumn;
import com.dorlafen.sql.ResultMetaData;
import com.dorlafen.sql.SqlParser;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.storage.ResourceLock;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.util.CharSearch;

import java.sql.SQLException;

abstract class DbfIndex extends IndexColumn implements ResultMetaData {

	public byte[] rawBytes;

	public int keyOffset = 0;

	public int size = 0;

	public int keyLength = 0;

	/** The position of the index in its file, 1 for the first tag (0 for a compound file's root). */
	public int ordinal = 0;

	/** The key length as IdxIndexNode names it; see setKeyLength. */
	public int keyWidth = 0;

	/**
	 * The key and FOR expressions as read from the file, and parsed. parseIndexExpressions copies
	 * them to stringValue, label, value and filter, the fields other classes read.
	 */
	protected String statementIndex, statementIndex2;

	/**
	 * The parsed key expression (stateTable) and the parsed FOR expression (stateTable2), or null
	 * when none was parsed; reopen keeps them across a call to open.
	 */
	protected Object stateTable, stateTable2;

	/**
	 * getFile picks files[fileIndex], so both must be set before any file access.
	 */
	protected RandomAccessStore[] files = null;

	protected int fileIndex;

	protected boolean ascending;

	/**
	 * Set once by lockIfNeeded and then kept, so later calls there do nothing.
	 */
	protected LockHandle fileLock;

	protected String charset = null;

	protected short keyType;

	protected DbfIndexBase lockHandler = null;

	/**
	 * Text of the key expression, followed by " AND " and the FOR expression when there is one;
	 * built by buildKeys and returned as the name.
	 */
	private String keyText;

	/**
	 * The key parts accepted by buildKeys, or null before it runs, in which case getColumnCount
	 * reports 0.
	 */
	private Object[] keys;

	protected ColumnArrays keyInfo;

	/**
	 * Maps each key part's text to its position; it stays null until buildKeys builds it for
	 * character keys.
	 */
	private transient IntHashMap keyMap = null;

	/**
	 * Right-aligns value in a buffer of the given length and fills the leading gap with ch; e.g.
	 * {1,2} at length 4 gives {ch,ch,1,2}. A longer value keeps only its first length bytes.
	 */
	protected static final byte[] padLeft(byte[] value, int length, byte ch) {
		byte[] buf = new byte[length];
		int len = value.length <= length ? value.length : length;
		int num = length - len;
		System.arraycopy(value, 0, buf, num, len);
		for (int i = 0; i < num; i++) {
			buf[i] = ch;
		}
		return buf;
	}

	/**
	 * Left-aligns value and fills the tail with ch; e.g. {1,2} at length 4 gives {1,2,ch,ch}. When
	 * value is longer, len becomes 0, so the fill loop never runs and indexing past value.length
	 * cannot happen.
	 */
	protected static final byte[] padRight(byte[] value, int length, byte ch) {
		byte[] buf = new byte[length];
		int len = value.length <= length ? value.length : length;
		System.arraycopy(value, 0, buf, 0, len);
		len = length - len;
		for (int i = 0; i < len; i++) {
			buf[value.length + i] = ch;
		}
		return buf;
	}

	/**
	 * Parse a string to an expression.
	 *
	 * @param statement
	 *            the string
	 * @param dbfCharset
	 *            the charset
	 * @return the result
	 * @throws SQLException
	 *             if parsing fails
	 */
	protected static Object parseExpression(String statement, String dbfCharset)
			throws SQLException {
		try {
			// A '#' at position 0 is left as it is; only later occurrences become " != " before
			// the first parse.
			if (statement.indexOf("#") > 0) {
				statement = StringCodec.replace(statement, "#", " != ");
			}
			return SqlParser.parse(2, statement, 32, dbfCharset);
		} catch (SQLException e) {
			StringBuffer buff2 = new StringBuffer(statement.length());
			char[][] specOperators = new char[][] {};
			// check if there're any special dotted operators,
			// if found, replace them.
			for (int i = 0; i < statement.length(); i++) {
				if (statement.charAt(i) == '.' && i < statement.length() - 2) {
					int j;

					for (j = 0; j < specOperators.length; j++) {
						if (i < statement.length() + 1 - specOperators[j].length) {
							int k;
							for (k = 1; k < specOperators[j].length; k++) {
								// find out if it's a operand
								char ch = statement.charAt(i + k); // to ignore case
								if (ch >= 'a' && ch <= 'z')
									ch -= 'a' - 'A';

								if (ch != specOperators[j][k])
									break;
							}
							if (k == specOperators[j].length)
								// to note it's a operator, not an operand.
								break;
						}
					}
					if (j < specOperators.length) {
						if (specOperators[j].length == 3) {
							if (specOperators[j][1] == 'T')
								buff2.append("true");
							else
								buff2.append("false");
						} else {
							buff2.append(' ');
							buff2.append(specOperators[j], 1, specOperators[j].length - 2);
							buff2.append(' ');
						}
						i += specOperators[j].length - 1;
						continue;
					}
				}
				buff2.append(statement.charAt(i));
			}
			// Each later attempt works on the statement as rewritten by the attempts before it.
			statement = buff2.toString();
			// Translate expression like "!Deleted()" to "NOT Deleted()"
			try {
				return SqlParser.parse(2, statement, 32, dbfCharset);
			} catch (SQLException e1) {
				StringBuffer buff = new StringBuffer(statement.length());
				// Rewrites '!' as " NOT " unless it is followed by '=', so "!DELETED()" becomes "
				// NOT DELETED()" while "!=" stays; a '#' that is not the last character becomes "
				// != ".
				for (int i = 0; i < statement.length(); i++) {
					if (statement.charAt(i) == '!') {
						if (i < statement.length() - 1 && statement.charAt(i + 1) != '=') {
							buff.append(" NOT ");
							continue;
						}
					} else if (statement.charAt(i) == '#' && i < statement.length() - 1) {
						// '#' means not equal, same as '!='
						buff.append(" != ");
						continue;
					}
					buff.append(statement.charAt(i));
				}
				statement = buff.toString();
				try {
					return SqlParser.parse(2, statement, 32, dbfCharset);
				} catch (SQLException e2) {
					try {
						// Swaps the reversed comparison forms, so "A=>B" becomes "A>=B" and "A=<B"
						// becomes "A<=B".
						if (statement.indexOf("=>") > 0) {
							statement = StringCodec.replace(statement, "=>", ">=");
						}
						if (statement.indexOf("=<") > 0) {
							statement = StringCodec.replace(statement, "=<", "<=");
						}

						// turn delimited sections into double-quoted ones
						int start = 0;
						char[] statArray = statement.toCharArray();
						do {
							int start0 = CharSearch.indexOf(statArray, start, new char[] {});
							int end0 = CharSearch.indexOf(statArray, start, new char[] {});
							if (start0 >= end0 || end0 < 0)
								break;

							statArray[end0] = '"';
							statArray[start0] = '"';

							start = end0 + 1;
						} while (start < statArray.length);
						statement = new String(statArray);

						return SqlParser.parse(2, statement, 32, dbfCharset);
					} catch (SQLException e3) {
						try {
							// Tries "->" as a "." qualifier, but the statement itself keeps "->"
							// for the last attempt below.
							return SqlParser.parse(2, StringCodec.replace(statement, "->", "."), 32,
									dbfCharset);
						} catch (SQLException e4) {
							try {
								// A statement with no space is parsed as a quoted string literal,
								// e.g. NAME becomes "NAME".
								if (statement.indexOf(' ') < 0) // only has one word,
																// force to a string
									statement = new StringBuffer().append('"')
											.append(statement).append('"').toString();

								return SqlParser.parse(2, statement, 32, dbfCharset);
							} catch (SQLException e5) {
								// When every rewrite fails, the caller sees the error from the
								// first parse, not from the later rewritten forms.
								throw e; // throw the original
							}
						}
					}
				}
			}
		}
	}

	/**
	 * dataFileNo becomes ordinal, the index's position within its file.
	 */
	protected DbfIndex(RandomAccessStore[] files, int fileIndex, int keyOffset,
			byte[] statement, int dataFileNo, String dbfCharset, short keyType)
			throws SQLException {
		super(true);
		this.files = files;
		this.fileIndex = fileIndex;
		this.keyOffset = keyOffset;
		setIndexName(statement);
		ordinal = dataFileNo;
		this.charset = dbfCharset;
		this.keyType = keyType;
	}

	protected abstract void open() throws SQLException;

	/** Sets the key length, which the index classes read as precision, keyLength or keyWidth. */
	protected void setKeyLength(int length) {
		precision = keyLength = keyWidth = length;
	}

	protected RandomAccessStore getFile() {
		return files[fileIndex];
	}

	/** The same as isUnique: the name IdxIndexNode uses. */
	public boolean allowsDuplicates() {
		return isUnique();
	}

	/** Drops the cached node at the given position, after its page was written directly. */
	protected void touchPage(long pos) {
		removeCachedAt(pos);
	}

	/** A new node block: the same as getCount, the name the node classes use. */
	protected int allocatePage() throws SQLException {
		return getCount();
	}

	/** Drops the cached node at the given position: the same as removeCachedAt. */
	protected void evictNode(long pos) {
		removeCachedAt(pos);
	}

	/**
	 * Turns search key bytes into the form the keys are stored in. Only compact FoxPro indexes
	 * (DbfIndexSpec) pad and translate them; the other formats store the key bytes as they are.
	 */
	protected byte[] encodeField(byte[] data, boolean keyword) throws SQLException {
		return data;
	}

	/**
	 * Only acts for IdxIndexFile when no lock is held yet and ResourceLock says the lock type
	 * needs one; only opCode 1024 takes a lock, a one-byte region at keyCode, and a failure there
	 * is reported with code 721152.
	 */
	protected void lockIfNeeded(int lockType, int opCode, long keyCode)
			throws SQLException {
		if (fileLock == null && ResourceLock.requiresLock(lockType) && this instanceof IdxIndexFile) {
			switch (opCode) {
				case 1024:
					try {
						fileLock = getFile().lockRegion(null, keyCode, 1L, false, 0);
					} catch (SQLException e) {
						throw SQLState
								.SQLException(
										new StringBuffer()
												.append("Failed to lock ")
												.append(getFile())
												.append(
														" since it has been locked by another process")
												.toString(), 721152);
					}
					break;
				default :
					;
			}
		}
	}

	/**
	 * open may reset the expression fields, so the parsed key and FOR expressions are saved first
	 * and written back, also to value and filter, which other classes read.
	 */
	protected void reopen() throws SQLException {
		Object preRowFilter = stateTable;
		Object orderExpr = stateTable2;
		open();
		stateTable = preRowFilter;
		stateTable2 = orderExpr;
		value = stateTable;
		filter = stateTable2;
	}

	protected abstract void evaluate(ExternalSorter os) throws SQLException;

	protected abstract boolean seek(boolean force) throws SQLException;

	protected abstract int getKeyType();

	protected abstract int getCount() throws SQLException;

	protected abstract void setPosition(int position) throws SQLException;

	/**
	 * Rounds the current file length up to a multiple of nodeLength and claims the next node
	 * there; e.g. a length of 1000 with nodeLength 512 gives block 1024, and the byte written at
	 * 1535 grows the file to 1536.
	 */
	synchronized protected int allocate(int nodeLength) throws SQLException {
		int block = (int) getFile().size();
		if (block % nodeLength != 0) {
			block += nodeLength - block % nodeLength;
		}
		// Fails with code 786950 once the new node's end would pass Integer.MAX_VALUE, since
		// positions are kept as int.
		if (block > Integer.MAX_VALUE - nodeLength) {
			throw SQLState.SQLException(new StringBuffer().append("Index file ").append(
					getFile()).append(" can't beyond a maximum file size of 2GB.")
					.toString(), 786950);
		}
		// Extends file by writing a null byte at the end of the new node
		getFile().writeByteAt(block + nodeLength - 1, 0);
		return block;
	}

	/**
	 * Maps a limit code to a maximum file size; 4 and 1024 give 1073741824 bytes, and any code not
	 * listed gives 0.
	 */
	protected long getMaxFileSize(int limit) {
		switch (limit) {
			case 1 :
			case 2 :
			case 32 :
			case 64 :
			case 128 :
			case 512 :
			case 2048 :
				return Integer.MAX_VALUE - 1;
			case 4 :
			case 1024 :
				return 1024 * 1024 * 1024;
			case 8 :
			case 256 :
				return 1000000000;
			case 16 :
				return 4294901759L;
			default :
				return 0L;
		}
	}

	/**
	 * Chunk size for a limit code: 4 and 1024 give 1073741823, the listed codes give 1, and any
	 * other code gives 512.
	 */
	protected int getChunkSize(int limit) {
		switch (limit) {
			case 1 :
			case 2 :
			case 8 :
			case 16 :
			case 32 :
			case 64 :
			case 128 :
			case 256 :
			case 512 :
			case 2048 :
				return 1;
			case 4 :
			case 1024 :
				return 1024 * 1024 * 1024 - 1;
			default :
				return 512;
		}
	}

	protected void parseIndexExpressions(String dbfCharset, boolean isFunctionField)
			throws SQLException {
		try {
			if (statementIndex != null) {
				// This local hides the field statementIndex2; the block below reads the field,
				// which holds the FOR expression.
				String statementIndex2 = statementIndex;
				// For function fields the "FIELD->" qualifier is stripped before parsing, so
				// "FIELD->NAME" parses as "NAME".
				if (isFunctionField && statementIndex2.indexOf("FIELD->") >= 0) {
					statementIndex2 = StringCodec.replace(statementIndex2, "FIELD->", "");
				}
				stateTable = parseExpression(statementIndex2, dbfCharset);
			}
			if (statementIndex2 != null) {
				String statementOrder2 = statementIndex2;
				if (isFunctionField && statementOrder2.indexOf("FIELD->") >= 0) {
					statementOrder2 = StringCodec.replace(statementOrder2, "FIELD->", "");
				}
				stateTable2 = parseExpression(statementOrder2, dbfCharset);
			}
			stringValue = statementIndex;
			label = statementIndex2;
			value = stateTable;
			filter = stateTable2;
		} catch (SQLException e) {
			// The message names the key expression when stateTable is still null, and otherwise
			// the FOR expression; the parser's error is chained behind it.
			SQLException ex = SQLState.SQLException(new StringBuffer().append(
					"Can't parse index expression ").append(
					stateTable == null ? statementIndex : statementIndex2).toString(),
					270336);
			ex.setNextException(e);
			throw ex;
		}
	}

	/**
	 * Computes the key from keyLength and the given string, inserts it with recno through
	 * lockHandler, and always releases lockHandler in the finally block, even when insertKey or
	 * the key calculation throws.
	 */
	synchronized protected boolean tryInsert(Object data, int recno, String versionName)
			throws SQLException {
		try {
			return lockHandler.insertKey(calculateKey(keyLength, data, versionName), recno);
		} finally {
			lockHandler.release();
		}
	}

	/**
	 * The delete counterpart of tryInsert: the same key calculation, with lockHandler released in
	 * every case.
	 */
	synchronized protected boolean removeKey(Object datagramDelete, int currentRecno,
			String user) throws SQLException {
		try {
			return lockHandler.deleteKey(calculateKey(keyLength, datagramDelete, user),
					currentRecno);
		} finally {
			lockHandler.release();
		}
	}

	/**
	 * Wraps a failure from computeKeyBytes in an error that names the key expression and chains
	 * the original exception.
	 */
	protected byte[] calculateKey(int keyType, Object data, String dbfCharset)
			throws SQLException {
		try {
			return computeKeyBytes(keyType, data, dbfCharset);
		} catch (SQLException e1) {
			throw SQLState.setNextException(new StringBuffer().append(
					"Failed to calculate index value for index expression ").append(
					statementIndex).toString(), e1);
		}
	}

	public byte[] readBytes(Object data, String dbfCharset) throws SQLException {
		return computeKey(data, dbfCharset);
	}

	public byte[] computeKey(Object data, String dbfCharset) throws SQLException {
		return computeKeyBytes(keyLength, data, dbfCharset);
	}

	protected abstract byte[] computeKeyBytes(int keyType, Object data, String dbfCharset)
			throws SQLException;

	// ResultMetaData related methods
	// --------------------------------------------------------------------------------------------------
	public String getName2() {
		return keyText;
	}

	public String getName() {
		return getName2();
	}

	/* The index type flags: 1 plain, 2 unique, 4 candidate, 8 binary keys */
	public int getFlags() {
		return type;
	}

	public int getRowCount() {
		return getColumnCount();
	}

	/* Columns correspond to index keys */
	public int getColumnCount() {
		// Key parts are reported as columns, so getRowCount gives the same number.
		return keys == null ? 0 : keys.length;
	}

	public int getTypeAt(int offset) {
		return offset;
	}

	public int findColumnIndex(String col) {
		return lookupColumn(col);
	}

	/**
	 * Returns -1 while keyMap is still null, that is, before buildKeys has run for a character
	 * key.
	 */
	public int lookupColumn(String name) {
		try {
			return keyMap.get(name);
		} catch (NullPointerException e) {
			return -1;
		}
	}

	public int getWidth(int offset) {
		return offset;
	}

	public int getOffset(int startPos) {
		return startPos;
	}

	public DbfCursor getResultData() throws SQLException {
		// Uses at least one column, so an index whose key parts were all rejected still gets a
		// cursor.
		return new DbfCursor(this, getColumnCount() == 0 ? 1 : getColumnCount());
	}
	// ---------------------------------------------------------------------------------------------------------

	protected void buildKeys(ObjectList constList) throws SQLException {
		// keyText is built from the parsed expressions, not from the raw text, so it reflects the
		// parser's form.
		StringBuffer buff = ExprFactory.appendTo(new StringBuffer(), stateTable);
		if (stateTable2 != null) {
			StringBuffer buff2 = ExprFactory.appendTo(new StringBuffer(), stateTable2);
			buff.append(" AND ");
			buff.append(buff2);
		}

		keyText = buff.toString();
		int[] offsets;
		int[] widths;
		// Character keys: split a concatenated key expression into its parts
		if (getKeyType() == 12) {
			ObjectList keyList = new ObjectList();
			collectKeys(keyList, stateTable);

			keys = keyList.toArray();
			keyMap = new IntHashMap(keys.length << 2, true);

			offsets = new int[keys.length];
			widths = new int[keys.length];

			StringBuffer tagName = new StringBuffer();
			int start = 0;
			for (int i = 0; i < keyList.size(); i++) {
				final Object expr = keyList.get(i);

				// The first part that is not a type 12 Constant ends the list, and keys is cut to
				// the parts before it; the loop stops there.
				if (!(expr instanceof Constant)
						|| ((Constant) expr).getSqlType() != 12) {
					keys = ArrayUtil.truncate(keys, i);
					break;
				}

				widths[i] = ExprFactory.getKeyWidth(expr, 1);

				// A part with no positive width ends the list the same way, so offsets stay
				// contiguous.
				if (widths[i] <= 0) {
					keys = ArrayUtil.truncate(keys, i);
					break;
				}

				offsets[i] = start;
				start += widths[i];

				if (i > 0)
					tagName.append('+');
				String name = ExprFactory.appendTo(new StringBuffer(), expr)
						.toString();

				keyMap.put(name, i);

				tagName.append(name);

				// With no FOR expression, each prefix of two or more parts that is not the whole
				// key becomes a DataRecord; for parts A, B and C this adds one record, "A+B", of
				// length 15 in the example above.
				if (i < keyList.size() - 1 && i > 0 && stateTable2 == null) {
					// Register a virtual index for the leading key parts.
					constList.add(new DataRecord(this, start, tagName
							.toString()));
				}
			}

			// Shrink the arrays to the accepted key parts.
			if (keys.length < offsets.length) {
				// Trims offsets and widths to the accepted parts, so all three arrays in keyInfo
				// have the same length.
				offsets = ArrayUtil.copyRange(offsets, 0, keys.length, keys.length);
				widths = ArrayUtil.copyRange(widths, 0, keys.length, keys.length);
			}

			// A key that is function 61 over an aliased column no wider than keyLength also
			// registers a DbfNumericKey; its recno comes from a numeric third argument and is
			// otherwise 0.
			if (stateTable2 == null && stateTable instanceof FuncExpr) {
				FuncExpr fe = (FuncExpr) stateTable;
				if (fe.getFunctionId() == 61
						&& fe.getArgument(0) instanceof AliasedExpression) {

					AliasedExpression alias = (AliasedExpression) fe.getArgument(0);

					if (alias.getInner() instanceof ColumnDef
							&& (((ColumnDef) alias.getInner()).getSize() <= keyLength)) {
						tagName = new StringBuffer();
						String name = ExprFactory.appendTo(tagName, alias).toString();

						int recno = 0;
						if (fe.getArguments().length >= 3 && fe.getArgument(2) instanceof Number)
							recno = ((Number) fe.getArgument(2)).intValue();
						constList.add(new DbfNumericKey(this, recno, name));
					}
				}
			}
		} else {
			// Any other key type is treated as one part covering the whole key, at offset 0 with
			// width keyLength.
			keys = new Object[]{stateTable};

			offsets = new int[]{0};
			widths = new int[]{keyLength};
		}

		keyInfo = new ColumnArrays(new boolean[offsets.length], offsets, widths);

		// The flags start false; for NtxIndexFile with nullFlags[0] set, every part is flagged
		// true.
		if (nullFlags[0] && this instanceof NtxIndexFile) {
			for (int i = 0; i < keyInfo.flags.length; i++)
				keyInfo.flags[i] = true;
		}
	}

	/**
	 * Flattens nested opCode 22 nodes into their leaves, left side first, so a chain over A, B and
	 * C yields A, B, C in order; any other expression is one leaf.
	 */
	private static void collectKeys(ObjectList keyList, Object expr) {
		if (expr instanceof SqlExpression
				&& ((SqlExpression) expr).opCode == 22) {
			collectKeys(keyList, ((SqlExpression) expr).left);
			collectKeys(keyList, ((SqlExpression) expr).right);
		} else
			keyList.add(expr);
	}
}
