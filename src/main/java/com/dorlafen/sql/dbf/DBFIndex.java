/*
 * Manages the index files attached to one DBF table: it opens every index file of a table, keeps
 * their entries in a file-by-file array and two flat lists, and keeps their keys in step with
 * inserts, deletes and updates of records. Each key change first locks the affected index files,
 * evaluates each index's filter and key expressions against the row loaded into the shared row
 * cursor, and then inserts or removes the key. On failure it undoes the keys already changed.
 * Static helpers work out index file names and types, write empty headers in the NTX, NDX, MDX,
 * CDX/IDX layouts for create and reindex, and keep the table's CGP list of index files up to date.
 * A command-line entry adds existing index files to that list.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.TaggedValueCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.AbstractFileCache;
import com.dorlafen.sql.ByteRowCursor;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnMetaData;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.ExpressionBinder;
import com.dorlafen.sql.KeyedValueMap;
import com.dorlafen.sql.ScrollCursor;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.util.DateUtils;
import com.dorlafen.util.ShortCodec;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

/**
 * One instance serves one opened table. The constructor opens and registers every index. close
 * releases the file handles, after which the other instance methods can no longer be used.
 */
public class DBFIndex extends AbstractFileCache {
	/**
	 * The values 0 to 4 are positions in DEFAULT_EXTENSIONS and in any array built by
	 * getDefaultExtensions, so indexTypeOf can return a matching position directly as a type.
	 */
	protected static final int
		TYPE_CDX = 0,
		TYPE_MDX = 1,
		TYPE_NTX = 2,
		TYPE_NDX = 3,
		TYPE_IDX = 4,
		TYPE_NONE = 5, //no file extension
		TYPE_UNKNOWN = 6; //unrecognized file extension

	/**
	 * The order must stay in line with the TYPE_ constants above, because extensions[indexType] is
	 * used to append a file extension in createIndex.
	 */
	protected static final String[] DEFAULT_EXTENSIONS =
		{ "CDX", "MDX", "NTX", "NDX", "IDX" };
	/**
	 * The extension of the sibling file that lists the table's extra index files. addIndexes,
	 * createIndex and dropIndex update it through writeEntries and removeFrom.
	 */
	private static final String PRIMARY_INDEX_NAME = "CGP";
	/**
	 * fileHandles, indexFiles and indexes are parallel arrays, all indexed by the position of the
	 * index file. indexes[i] holds every index entry read from file i, and an entry's fileIndex
	 * points back to its file.
	 */
	protected RandomAccessStore[] fileHandles = null;
	protected StorageFile[] indexFiles = null;
	protected transient DbfIndex[][] indexes = null;
	/**
	 * The row cursor on which every index's key and filter expressions are bound (see
	 * ExpressionBinder.registerIndexKey in openIndexes). Callers load a row into it with setRow
	 * under synchronized(indexLock) before evaluating, because all indexes share this one cursor.
	 */
	protected ByteRowCursor indexLock = null;
	/**
	 * Every index entry of every file, in opening order. Record inserts, deletes and updates run
	 * over this list.
	 */
	private ObjectList allIndexes = new ObjectList(20);
	//used to cache the unique index.
	private ObjectList uniqueIndexes = new ObjectList(2);
	/**
	 * Holds the codePageId given to the constructor. It is passed as the mode argument whenever an
	 * index file is locked.
	 */
	private int dataFileId;
	//filter expressions of the indexes, keyed by their position in the key map
	protected CompactHashMap expressionTags;
	
	/**
	 * Arguments from position 2 onward are index file names resolved against the table file. Names
	 * that are not plain files are reported on standard output and skipped, and the CGP list is
	 * written only when at least one file was found.
	 */
	protected static void addIndexes(StorageFile parent, String[] sqlEngineProperties) throws SQLException {
		final int blockSize = 4096;
        ObjectList comming = new ObjectList(10);
        int numAdded = 0;
        
        for (int i = 2; i < sqlEngineProperties.length; i++) {
			StorageFile indexFile = parent.resolveChildName(sqlEngineProperties[i]);
			if (indexFile.isPlainFile()) {
				comming.add(indexFile);
				numAdded++;
			} else {
				System.out.println("A warning: " + indexFile + " doesn't exist.");
			}
		}
		if (numAdded > 0)
			writeEntries(comming, findPrimaryIndexFile(parent), blockSize, null);
	}
	
    /**
     * Expects a directory, a table name and one or more index file names. With fewer than three
     * arguments it prints the usage text and returns, and every exception is printed instead of
     * being thrown.
     */
    public static void main(String[] sqlEngineProperties) {
    	try {
           int blockSize = 4096, fileHandleCacheSize = 500;
           
    	   switch(sqlEngineProperties.length) {
    	   case 0: case 1: case 2:
			   System.out.println("Use it to supply existent index files");
			   System.out.println("Useage: java com.dorlafen.sql.dbf.DBFIndex dbfTablePath tableName indexFileFullName1 [indexFileFullName2 ...]");
			   System.out.println("An example: java com.dorlafen.sql.dbf.DBFIndex dbffiles test1 fff1.idx sss.cdx");
			   return;
    	   default:
	           ConnectionSettings settings = new ConnectionSettings(0, null, null, null);
	           StorageFile parent = new DiskStorageFile(new File(sqlEngineProperties[0]), settings);
			   // The table name is resolved to a file with the dbf extension inside the given
			   // directory. A missing table stops the run before any list file is touched.
			   parent = parent.resolveUri(sqlEngineProperties[1], "dbf");
	    	   if (!parent.isPlainFile())
	    		   throw SQLState.SQLException(parent+" doesn't exist or isn't a file.", 212992);
			   addIndexes(parent, sqlEngineProperties);
			   break;
    	   }
    		
    	} catch (Exception ex) {
    		// Only the exception's toString is printed, so the tool always exits normally.
    		System.out.println(ex.toString());
    	}
    }
	/**
	 * With null properties the shared DEFAULT_EXTENSIONS array itself is returned, so callers must
	 * not change it. Otherwise a copy is returned, with each entry overridden by its
	 * Default…Extension property when that property is set.
	 */
	protected static String[] getDefaultExtensions(Properties cs) {
		if (cs == null)
	        return DEFAULT_EXTENSIONS;
		final String[] r = new String[DEFAULT_EXTENSIONS.length];
		System.arraycopy(DEFAULT_EXTENSIONS, 0, r, 0, DEFAULT_EXTENSIONS.length);
		String k = cs.getProperty("DefaultCDXExtension");
		if (k != null)
			r[0] = k;
		k = cs.getProperty("DefaultMDXExtension");
		if (k != null)
			r[1] = k;
		k = cs.getProperty("DefaultNTXExtension");
		if (k != null)
			r[2] = k;
		k = cs.getProperty("DefaultNDXExtension");
		if (k != null)
			r[3] = k;
		k = cs.getProperty("DefaultIDXExtension");
		if (k != null)
			r[4] = k;
		return r;
   }
	/**
	 * Returns the first sibling of the table file that exists, trying the extensions front to back
	 * when isAscendant is true and back to front otherwise. For example, if both T.CDX and T.IDX
	 * exist, the ascending search returns T.CDX and the descending one returns T.IDX. Returns null
	 * when none exist.
	 */
	protected static final StorageFile findIndexFile(StorageFile parent, boolean isAscendant, String[] defaultExtensions, int indexType) throws SQLException {
		StorageFile result = null;
		
		if (isAscendant) {
			for (int i = 0; i < defaultExtensions.length; i++) {
				result = parent.sibling(defaultExtensions[i]);
				if (result.isPlainFile())
					return result;
			}
		} else {
			for (int i = defaultExtensions.length-1; i >= 0; i--) {
				result = parent.sibling(defaultExtensions[i]);
				if (result.isPlainFile())
					return result;
			}
		}
		return null;
	}
	
	/**
	 * The list file always sits next to the table, with the table's stem and the CGP extension.
	 */
	protected static StorageFile findPrimaryIndexFile(StorageFile storageFile) throws SQLException {
		return storageFile.sibling(PRIMARY_INDEX_NAME);
	}

	/**
	 * Appends the index files to the file list (the CGP file) of a table: writeFileList, under the
	 * name the index code uses. Returns the number of files written.
	 */
	protected static int writeEntries(ObjectList files, StorageFile listFile, int fileMode, String encoding) throws SQLException {
		return writeFileList(files, listFile, fileMode, encoding);
	}
	
	/**
	 * Builds metadata rows from the open indexes. With uniqueOnly set, entries with neither bit 2
	 * nor bit 4 are skipped. type 52 keeps only entries with bit 4 and returns 6-slot rows. type
	 * 51 keeps only entries without bit 4 and returns the 13-slot rows of indexInfoRow. Any other
	 * type throws as soon as one entry passes the filter, but with no entries the result is an
	 * empty list.
	 */
	protected ObjectList getIndexInfo(int type, boolean uniqueOnly) throws SQLException {
		ObjectList result = new ObjectList(indexes.length*4);

		for (int i = 0; i < indexes.length; i++) {
			for (int j = 0; j < indexes[i].length; j++) {
				// type bits: 2 and 4 mark the unique and primary indexes
				if (!(uniqueOnly && ((indexes[i][j].type & 2) == 0) && ((indexes[i][j].type & 4) == 0)))
					switch(type) {
					// Slot 3 takes the key expression, slot 4 the ordinal and slot 5 the index
					// name. Slots 0 to 2 are left null for the caller to fill.
					case 52:
						// This continue applies to the inner loop over the file's entries, so the
						// entry adds no row.
						if ((indexes[i][j].type & 4) == 0)
							continue;
						Object[] row = new Object[6];
						row[3] = indexes[i][j].value.toString();
						row[4] = new Short((short)indexes[i][j].ordinal);
						row[5] = indexes[i][j].getStringValue(null);
						result.add(row);
						break;
					case 51:
						if ((indexes[i][j].type & 4) == 0) {
							result.add(indexInfoRow(indexes[i][j]));
						}
						break;
					default:
						throw SQLState.SQLException("Internal Error in getIndexInfo: "+type, 393216);
					}
			}
		}
        return result;
	}
	/**
	 * Slots 0 to 2, 10 and 11 stay null. The layout matches the 13 columns of JDBC
	 * DatabaseMetaData.getIndexInfo, which has NON_UNIQUE in slot 3, TYPE in slot 6 and
	 * FILTER_CONDITION in slot 12.
	 */
	private static final Object[] indexInfoRow(DbfIndex idx) throws SQLException {
		Object[] row = new Object[13];

		// Slot 3 holds the negation of isUnique, so a unique index gives FALSE.
		row[3] = idx.isUnique() ? Boolean.FALSE : Boolean.TRUE;
		row[4] = idx.getFile().toString();
		row[5] = idx.getStringValue(null);
		// The constant 3 is the value of DatabaseMetaData.tableIndexOther.
		row[6] = new Short((short)3);
		row[7] = new Short((short)idx.ordinal);
		row[8] = idx.value.toString();
		// The first null flag decides the direction: true gives "D", otherwise "A".
		row[9] = idx.nullFlags[0] ? "D" : "A";
		
		row[12] = idx.label;
		return row;
	}
	//**************** methods for using indexes ***************
	public synchronized void close() throws SQLException {
		// The index arrays are dropped before the handles are closed. Handles already closed are
		// null and are skipped, and fileHandles is nulled at the end, so a second call does
		// nothing.
		indexes = null;
		if (fileHandles != null) {
			for (int i = 0; i < fileHandles.length; i++) {
				if (fileHandles[i] != null) {
					fileHandles[i].close();
					fileHandles[i] = null;
				}
			}
			fileHandles = null;
			indexFiles = null;
		}  
	}
	//0 means the key length is computed from the key expression
	private static final int keyLengthForType(int sqlType, int indexType) throws SQLException {
		// Maps the key expression's SQL type to a fixed key width. A result of 0 makes createIndex
		// fall back to ExprFactory.exprWidth. Types not listed throw instead of guessing a width.
		switch(sqlType) {
		case Types.BIT:
			return 1;
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
			return 4;
		case Types.BIGINT:
		case 1112:
			return 8;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR: 
		case Types.VARCHAR:
			return 0;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return 8;
		default:
			throw SQLState.SQLException("Failed to get key length for data type: "+sqlType+".", 139264);
		}
	}
	/**
	 * Switches every open handle to the new file mode. The per-index locking step runs only when
	 * the table currently holds a table lock, and then uses that lock's id.
	 */
	protected synchronized void updateKeys(int fileMode, DbfTable dbTable) throws SQLException {
		for (int i = 0; i < indexFiles.length; i++)
			fileHandles[i].setMode(fileMode);
		if (dbTable.tableLock == null)
			return;
		for (int i = 0; i < indexFiles.length; i++)
			for (int j = 0; j < indexes[i].length; j++)
				indexes[i][j].lockIfNeeded(fileMode, dbTable.getLockType(), dbTable.tableLock.getLockId());
	}
	
	/**
	 * Matching ignores case and scans from the last extension to the first, so with duplicate
	 * custom extensions the highest position wins. For example, "idx" gives 4 (TYPE_IDX), a null
	 * suffix gives TYPE_NONE, and "DCX" gives TYPE_CDX only when no configured extension already
	 * equals it.
	 */
	private static final int indexTypeOf(String suffix, String[] defaultExtensions) {
		if (suffix == null)
			return TYPE_NONE;
		for (int i = defaultExtensions.length-1; i >= 0; i--) {
			if (defaultExtensions[i].equalsIgnoreCase(suffix))
				return i;
		}
		if ("DCX".equalsIgnoreCase(suffix))
			return TYPE_CDX; //a DCX file is read as a CDX file
		return TYPE_UNKNOWN;
	}
	/**
	 * Stores the indexFiles array as given and sizes the handle and entry arrays to match it. If
	 * opening any index fails, close releases the handles opened so far before the exception is
	 * rethrown.
	 */
	protected DBFIndex(DbfTable dbTable, KeyedValueMap mi, StorageFile[] indexFiles, String[] defaultExtensions, int fileMode, int codePageId, ConnectionSettings cs)
					throws SQLException {
		this.dataFileId = codePageId;
		this.indexLock = new ByteRowCursor(dbTable);
		this.indexFiles = indexFiles;
		fileHandles = new RandomAccessStore[indexFiles.length];
		indexes = new DbfIndex[indexFiles.length][];
		try {
			openIndexes(dbTable, mi, defaultExtensions, fileMode, codePageId, cs);
		} catch (SQLException ex) {
			close();
			throw ex;
		}
	}
	/**
	 * For each file, in order: it opens a cached handle, reads the file's entries by type, locks
	 * each entry if the table is locked, binds its expressions to indexLock, and records it in
	 * allIndexes and, for bit 4 entries, in uniqueIndexes. When mi is given, each index is also
	 * entered in mi under its name, and the columns its keys use are collected for a second pass.
	 */
	private void openIndexes(DbfTable dbTable, KeyedValueMap mi, String[] defaultExtensions, int fileMode, int codePageId, ConnectionSettings cs)
			throws SQLException {
		expressionTags = null;
		final ObjectList comming = new ObjectList();
		
		for (int i = 0; i < indexFiles.length; i++) {
			int indexType = indexTypeOf(indexFiles[i].getExtension(), defaultExtensions);

			// The whole handle array is passed on with the file position, because the entry
			// classes read through fileHandles[i].
			fileHandles[i] = StoreFactory.openWithCache(indexFiles[i], fileMode, codePageId, cs, 2048);
			indexes[i] = createIndexEntries(indexType, dbTable, fileHandles, i);
			for (int j = 0; j < indexes[i].length; j++) {
				if (dbTable.tableLock != null)
					indexes[i][j].lockIfNeeded(fileMode, dbTable.getLockType(), dbTable.tableLock.getLockId());
				ExpressionBinder.registerIndexKey(indexLock, dbTable, indexFiles[i].toString(), this, indexes[i][j], indexes[i][j].value, indexes[i][j].filter);
				if (indexes[i][j] instanceof DbfIndexSpec)
					((DbfIndexSpec)indexes[i][j]).updateNullBytes(codePageId);
				this.allIndexes.add(indexes[i][j]);
				// Bit 4 marks the entries that insertRecordKeys checks for duplicate keys.
				if ((indexes[i][j].type & 4) != 0)
					this.uniqueIndexes.add(indexes[i][j]);
				//save table index key alias names
				if (mi != null) {
					final DbfIndex idx = indexes[i][j];
					idx.buildKeys(comming);
					if (idx.filter != null) {
						if (expressionTags == null)
							expressionTags = new CompactHashMap();
						// The key is mi.size() taken before the index is put, which is the
						// position the index is about to take in mi. The value is the filter
						// expression turned back into text.
						expressionTags.put(mi.size(), ExprFactory.appendExpression(new StringBuffer(), idx.filter).toString());
					}
					// An index whose name is already in mi goes through KeyedValueMap.put under
					// the same name.
					mi.put(idx.getName(), idx);
				}
			}
		}
		//add the columns collected from the indexes that the key map doesn't have yet
		if (mi != null && comming.size() > 0) {
			// Column records gathered by buildKeys are added only when mi has no entry under that
			// column name, so an index name put above takes precedence over a column of the same
			// name.
			for (int i = 0; i < comming.size(); i++) {
				DataRecord bi = (DataRecord)comming.get2(i);
				if (mi.indexOf(bi.getColumnName()) < 0) {
					mi.put(bi.getColumnName(), bi);
				}
			}
			
		}
	}
	
	/**
	 * IDX files are read with the same class as CDX files. The result is null for any type other
	 * than the five known ones.
	 */
	private static DbfIndex[] createIndexEntries(int indexType, DbfTable fDb, RandomAccessStore[] fileHandles, int fileIndex) throws SQLException {
		DbfIndex[] r = null;
		
		// CDX and IDX files may hold several entries, and so may MDX files through openChildren.
		// NDX and NTX files always give exactly one entry.
		if (indexType == TYPE_CDX || indexType == TYPE_IDX) {
			r = DbfIndexSpec.loadIndexes(fileHandles, fileIndex, fDb.getEncoding(), fDb.codePageId);
		} else if (indexType == TYPE_MDX) {
			r = DbfIndexTag.openChildren(fileHandles, fileIndex, fDb.getEncoding(), fDb.codePageId);
		} else if (indexType == TYPE_NDX) {
			r = new DbfIndex[] {new IndexConfig(fileHandles, fileIndex, fDb.getEncoding(), fDb.codePageId)}; 
		} else if (indexType == TYPE_NTX) {
			r = new DbfIndex[] {new NtxIndexFile(fileHandles, fileIndex, fDb.getEncoding(), fDb.codePageId)}; 
		}
		return r;
	}
	/**
	 * Returns null, not an empty instance, when the table has no index files, so callers have to
	 * check for null.
	 */
	protected static final DBFIndex openIndex(DbfTable dbTable, KeyedValueMap mi, boolean onlySetup, String[] defaultExtensions, short positionIndexedFlag, int fileMode, int codePageId, ConnectionSettings cs) throws SQLException {
		final ObjectList indexFiles = new ObjectList();
		DbfRowScanner.collectIndexes(indexFiles, dbTable, defaultExtensions, positionIndexedFlag, codePageId, cs, false);
		
		if (indexFiles.size() == 0)
			return null;
		StorageFile[] arrFiles = new StorageFile[indexFiles.size()];
		
		indexFiles.copyInto(arrFiles);
		return new DBFIndex(dbTable, mi, arrFiles, defaultExtensions, fileMode, codePageId, cs);
	}
	
	/**
	 * Writes a 512-byte tag header and a 512-byte empty root node together at offset 0. Bit 1 of
	 * byte 14 marks a primary or type-bit-2 model, bit 4 a type-bit-4 model and bit 8 a filter.
	 * The key expression starts at byte 16 and the filter text at byte 236, each limited to 220
	 * encoded bytes, and either limit throws before anything is written.
	 */
	private static final void writeCdxTagHeader(RandomAccessStore file, boolean primary, ColumnDescriptor indexModel, int fileMode, String fileEncoding)
			throws SQLException {
		final byte[] header = new byte[512];
		
		TaggedValueCodec.putInt(512, header, 0, 4);
		TaggedValueCodec.putInt(-1, header, 4, 4);
		TaggedValueCodec.putInt(1024, header, 8, 4);
		TaggedValueCodec.putInt(indexModel.precision, header, 12, 2);
		if (primary || (indexModel.type&2) != 0)
			header[14] |= 1;
		else if ((indexModel.type&4) != 0)
			header[14] |= 4;
		if (indexModel.filter != null)
			header[14] |= 8;
		header[15] = (byte)1;
		final byte[] theValues = StringCodec.encodeString(indexModel.stringValue, fileEncoding);
		if (theValues.length > 220)
			throw SQLState.SQLException("the length of "+indexModel.stringValue+" expression is over 220 bytes limitation.", 139264);
		ArrayUtil.copyBytes(theValues, header, 16);
		if (indexModel.filter != null) {
			final byte[] firstLetter = StringCodec.encodeString(indexModel.label, fileEncoding);
			if (firstLetter.length > 220)
				throw SQLState.SQLException("the length of "+indexModel.label+" expression is over 220 bytes limitation.", 139264);
			ArrayUtil.copyBytes(firstLetter, header, 236);
		}
		final byte[] mi = new byte[512];
		
		// The root node is built in its own buffer so that writePairAt can store header and node
		// as one 1024-byte write.
		CdxIndexNode.writeHeaderWords(mi, 3, 0, -1, -1);
		file.writePairAt(0L, header, mi);
	}
	//create the MDX file header with one tag per index model
   private static final void writeCdxFile(boolean primary, RandomAccessStore storageFile, String tableName, boolean productionIndex, ColumnDescriptor[] idc, short positionIndexedFlag, boolean virtualCat, String fileEncoding)
   	   throws SQLException {
	   // Builds a multi-tag file: a 512-byte file header at offset 0, then 512-byte blocks of
	   // 32-byte tag entries, and then through writeMdxTag two blocks per tag for its header and
	   // two for its first key block.
	   final byte[] header = new byte[512];
	   
	   header[0] = 2;
	   Date today = new Date(DateUtil.currentMillis());
	   // The year is stored as year%100 plus 100, the month and day as they are. The same three
	   // bytes are copied to bytes 44 to 46 further down.
	   TaggedValueCodec.putNumber(DateUtils.getYear(today)%100+100, header, 1, 1);
	   TaggedValueCodec.putNumber(DateUtils.getMonth(today), header, 2, 1);
	   TaggedValueCodec.putNumber(DateUtils.getDayOfMonth(today), header, 3, 1);
	   final byte[] tableBytes = StringCodec.encodeString(tableName, fileEncoding);
	   
	   // At most 8 bytes of the encoded table name are copied.
	   ArrayUtil.copyBytes(tableBytes, header, 4, 8);
	   int blockSize = 512;
	   int maxTagLength = 0;
	   // The block size follows the longest key precision: up to 32 gives 512, 33 to 64 gives
	   // 1024, 65 to 100 gives 2048, and above 100 gives 4096. For example, tags of precision 10
	   // and 40 give 1024.
	   for (int i = 0; i < idc.length; i++) {
		   if (maxTagLength < idc[i].precision)
			   maxTagLength = idc[i].precision;
	   }
	   
	   if (maxTagLength > 32) {
		   if (maxTagLength > 64) {
			   if (maxTagLength > 100) {
				   blockSize = 4096;
			   } else {
				   blockSize = 2048;
			   }
		   } else {
			   blockSize = 1024;
		   }
	   }
	   TaggedValueCodec.putNumber(blockSize, header, 20, 2);
	   final int tagCount = idc.length;
	   final int VALUE_PAIR_TAG_NAME = 32;
	   final int VALUE_TAG_LENGTH = 2;
	   TaggedValueCodec.putNumber(4, header, 22, 2);
	   header[24] = primary ? (byte)1 : (byte)0; 
	   header[25] = (byte)48;
	   TaggedValueCodec.putNumber(VALUE_PAIR_TAG_NAME, header, 26, 1);
	   TaggedValueCodec.putNumber(tagCount, header, 28, 1);
	   header[30] = (byte)(tagCount+1);
	   header[31] = (byte)positionIndexedFlag;
	   // Stores the number of the first free block after all tags. Each tag takes 2 header blocks
	   // and 2 key blocks after the 4 leading blocks, so 3 tags give 4+3*4 = 16.
	   TaggedValueCodec.putInt(4+tagCount*(2+VALUE_TAG_LENGTH), header, 32, 4);
	   header[44] = header[1];
	   header[45] = header[2];
	   header[46] = header[3];
	   int offset = 0;
	   storageFile.writeAt(offset, header);
	   // The same buffer is reused for the tag-entry blocks, which is why it is cleared right
	   // after the file header is written.
	   ArrayUtil.clearBuffer(header);

	   header[17] = 1;
	   //tag entries of 32 bytes each, following the first block
	   int pairStartOffset = 32;
	   // Block numbers, in units of blockSize. Tag i gets its header at block 4+2i and its first
	   // key block at block 4+2n+2i, where n is the number of tags. For example, with 3 tags the
	   // headers sit at blocks 4, 6 and 8 and the key blocks at 10, 12 and 14.
	   int offsetPointerWithinPage = 4;
	   int tagExpressionStartOffset2 = offsetPointerWithinPage+idc.length*2;
	   for (int i = 0; i < idc.length; i++) {
		   // Once 512 bytes of entries are filled, the block is flushed at the next 512-byte
		   // offset and entries continue at the start of a cleared block.
		   if (pairStartOffset >= header.length) {
			   offset += header.length;
			   storageFile.writeAt(offset, header);
			   ArrayUtil.clearBuffer(header);
			   pairStartOffset = 0;
		   }
		   TaggedValueCodec.putInt(offsetPointerWithinPage, header, pairStartOffset, 4);
		   
		   // The entry starts with the tag's header block number, followed by up to 11 bytes of
		   // the tag name.
		   final byte[] theName = ValueConverter.toBytes(idc[i].getStringValue(fileEncoding), fileEncoding);
		   ArrayUtil.copyBytes(theName, header, pairStartOffset+4, 11);
		   int sqlType = TypeUtil.typeOf(idc[i].value);
		   DbfColumnInfo trueMappings = null;
		   
		   // A key that is a plain column, reached through an AliasedExpression, sets 0x10 in the
		   // entry. That column is also needed below for the '+' and '@' types.
		   if (idc[i].value instanceof AliasedExpression && ((AliasedExpression)idc[i].value).getInner() instanceof DbfColumnInfo) {
			   trueMappings = (DbfColumnInfo)((AliasedExpression)idc[i].value).getInner();
			   header[pairStartOffset+15] = (byte)0x10;
		   }
		   header[pairStartOffset+19] = 2;
		   //the key type character and its width
		   int theCdxType = 'C', theCdxWidth = 10;
		   
		   // Picks the key type character and width. For example, an INTEGER column gives 'I' with
		   // width 4 when virtualCat is set ('+' if the column auto-increments) and 'N' with width
		   // 12 otherwise. A TIMESTAMP gives '@' with width 8 only for a virtualCat column, and
		   // otherwise 'D' with width 8.
		   switch(sqlType) {
		   case Types.TINYINT:
		   case Types.INTEGER:
		   case Types.SMALLINT:
		   	   if (virtualCat) {
		   		   theCdxType = 'I';
		   		   if (trueMappings != null && trueMappings.isAutoIncrement())
		   			   theCdxType = '+';
		   		   theCdxWidth = 4;
		   		   break;
		   	   }
		   	   //fall through
		   case Types.BIGINT:
		   case Types.NUMERIC:
		   case Types.DECIMAL:
		   case Types.FLOAT:
		   case Types.REAL:
		   case Types.DOUBLE:
		   case 1112:
		   	   theCdxType = 'N';
		   	   theCdxWidth = 12;
		   	   break;
		   case Types.LONGVARBINARY:
		   case Types.VARBINARY:
		   case Types.BINARY:
		   case Types.LONGVARCHAR:
		   case Types.CHAR: 
		   case Types.VARCHAR:
			   theCdxType = 'C';
			   theCdxWidth = idc[i].precision;
			   break;
		   case Types.TIME:
		   case Types.TIMESTAMP:
		   	   if (virtualCat && trueMappings != null) {
		   		   theCdxType = '@';
		   		   theCdxWidth = 8;
		   		   break;
		   	   }
		   	   //fall through
		   case Types.DATE:
		   	   theCdxType = 'D';
		   	   theCdxWidth = 8;
		   	   break;
		   // Types not listed keep the starting values 'C' and width 10.
		   default:
			   break;
		   }
		   header[pairStartOffset+20] = (byte)theCdxType;
		   pairStartOffset += VALUE_PAIR_TAG_NAME;
		   // Each tag's blocks are written right away, while its entry is still in the current
		   // buffer. Both block counters then move on by two blocks.
		   writeMdxTag(storageFile, offsetPointerWithinPage, tagExpressionStartOffset2, VALUE_TAG_LENGTH, blockSize, productionIndex, idc, i, (byte)theCdxType, theCdxWidth, positionIndexedFlag, fileEncoding);
		   offsetPointerWithinPage += VALUE_TAG_LENGTH;
		   tagExpressionStartOffset2 += VALUE_TAG_LENGTH;
	   }
	   // Flushes the last entry block. The loop below then writes zeroed 512-byte blocks while
	   // offset is still at most 1024. For example, from offset 512 it writes blocks at 1024 and
	   // 1536 and then stops.
	   offset += header.length;
	   storageFile.writeAt(offset, header);
       ArrayUtil.clearBuffer(header);
	   while(offset <= 1024) {
		   offset += 512;
		   storageFile.writeAt(offset, header);
	   }
   }
   
   /**
    * Writes one header block and one empty block of blockSize bytes. A type-bit-4 model throws,
    * and so does a key expression longer than 488 encoded bytes.
    */
   private static final void writeNdxHeader(RandomAccessStore storageFile, int blockSize, boolean primary, ColumnDescriptor indexModel, byte bits, int keyLength, String fileEncoding) throws SQLException {
	   final byte[] header = new byte[blockSize];
	   TaggedValueCodec.putInt(1, header, 0, 4);
	   TaggedValueCodec.putInt(2, header, 4, 4);
	   TaggedValueCodec.putInt(1, header, 8, 4);

	   // Keys longer than 100 bytes are cut to 100 in the header.
	   if (keyLength > 100)
		   keyLength = 100;
	   TaggedValueCodec.putInt(keyLength, header, 12, 2);
	   //keys are aligned to 4 bytes, plus 8 bytes of pointers
	   final int keyLength2 = (keyLength/4*4 == keyLength) ? keyLength : keyLength/4*4+4, keyWidth = keyLength2 + 8;
	   // Each key is padded to a multiple of 4 and given 8 more bytes. For example, blockSize 512
	   // and keyLength 10 give keyLength2 12, keyWidth 20 and (512-4)/20 = 25 keys per block.
	   TaggedValueCodec.putInt((blockSize-4)/keyWidth, header, 14, 2); //max keys
		
	   header[16] |= bits;
	   TaggedValueCodec.putInt(keyWidth, header, 18, 4);
	   // A primary or type-bit-2 model sets byte 23 to 64.
	   if (primary || (indexModel.type&2) != 0)
	   		header[23] = (byte)64;
	   else if ((indexModel.type&4) != 0)
	   		throw SQLState.SQLException("NDX index files can't support PRIMARY KEY", 270337);
	   final int VALUE_EXPRESSION_OFFSET = 24;
	   final byte[] theValues = StringCodec.encodeString(indexModel.stringValue, fileEncoding);
	   if (theValues.length > 488)
		   throw SQLState.SQLException("the length of "+indexModel.stringValue+" expression is over 488 bytes limitation.", 139264);
	   ArrayUtil.copyBytes(theValues, header, VALUE_EXPRESSION_OFFSET);
	   // The empty block at offset blockSize is written from the same cleared buffer.
	   storageFile.writeAt(0L, header);
	   ArrayUtil.clearBuffer(header);
	   storageFile.writeAt(blockSize, header);
   }
   /**
    * Writes the header block of one MDX tag and its first key block.
    */
   private static final void writeMdxTag(RandomAccessStore storageFile, int offsetScaleValueStartOffset, int tagExpressionStartOffset, int keyWidth, int size, boolean productionIndex, ColumnDescriptor[] col, int colIndex, byte codeCDX, int defaultLength, short positionIndexedFlag, String fileEncoding) throws SQLException {
	   // newHeader spans two blocks. Bytes 0 to 259 are header fields, and the filter text, when
	   // present, starts at byte 762, which keeps within 1024 bytes for size 512 at up to 262
	   // bytes.
	   final ColumnDescriptor ic = col[colIndex];
	   byte[] newHeader = new byte[size*2];
	   
	   TaggedValueCodec.putInt(tagExpressionStartOffset, newHeader, 0, 4);
	   TaggedValueCodec.putInt(2, newHeader, 4, 4);
	   newHeader[8] |= 0x10;
	   // A primary or type-bit-2 model sets bit 0x40 in byte 8 and again in byte 23 below. A
	   // type-bit-4 model throws at the first of these checks.
	   if (productionIndex || (ic.type&2) != 0)
		   newHeader[8] |= 0x40;
	   else if ((ic.type&4) != 0)
		   throw SQLState.SQLException("MDX index files can't support PRIMARY KEY", 270337);
	   if (ic.nullFlags[0])
		   newHeader[8] |= 8;
	   newHeader[9] |= codeCDX;
	   newHeader[11] = (byte)positionIndexedFlag;
	   // Keys are capped at 100 bytes, padded to a multiple of 4 and given 4 more bytes. With size
	   // 512, keyWidth 2 and a width of 10, keyWidth2 is 16 and the key count is (1024-12)/16 =
	   // 63.
	   if (defaultLength > 100)
			defaultLength = 100;
		TaggedValueCodec.putInt(defaultLength, newHeader, 12, 2);
		final int keyLength2 = (defaultLength/4*4 == defaultLength) ? defaultLength : defaultLength/4*4+4, keyWidth2 = keyLength2 + 4;
		// Here keyWidth is a number of blocks per node (2 from writeCdxFile), not a key size, so
		// size*keyWidth is the node's size in bytes.
		TaggedValueCodec.putInt(((size*keyWidth - 8 - 4) / keyWidth2), newHeader, 14, 2); //max keys
		TaggedValueCodec.putInt(keyWidth2, newHeader, 18, 2);
		newHeader[20] = 4;
		if (productionIndex || (ic.type&2) != 0)
			newHeader[23] |= 0x40;
		else if ((ic.type&4) != 0)
			throw SQLState.SQLException("MDX and NDX index files can't support PRIMARY KEY", 270337);
		final int VALUE_EXPRESSION_OFFSET = 24;
		final byte[] theValues = StringCodec.encodeString(ic.stringValue, fileEncoding);
		if (theValues.length > 220)
			throw SQLState.SQLException("the length of "+ic.stringValue+" expression is over "+220+" bytes limitation.", 139264);
		ArrayUtil.copyBytes(theValues, newHeader, VALUE_EXPRESSION_OFFSET);
		
		if (ic.filter != null) {
			final byte[] firstLetter = StringCodec.encodeString(ic.label, fileEncoding);
			if (firstLetter.length > 262)
				throw SQLState.SQLException("the length of "+ic.stringValue+" for "+ic.label+" expression is over 262 bytes limitation.", 139264);
			newHeader[245] = (byte)0x1;
			ArrayUtil.copyBytes(firstLetter, newHeader, 762);
		}
		newHeader[246] = 1;
		newHeader[480] = (byte)0x1;
		TaggedValueCodec.putInt(tagExpressionStartOffset, newHeader, 248, 4);
		TaggedValueCodec.putInt(tagExpressionStartOffset, newHeader, 252, 4);
		Date today = new Date(DateUtil.currentMillis());
		TaggedValueCodec.putNumber(DateUtils.getYear(today)%100+100, newHeader, 257, 1);
    	TaggedValueCodec.putNumber(DateUtils.getMonth(today), newHeader, 258, 1);
    	TaggedValueCodec.putNumber(DateUtils.getDayOfMonth(today), newHeader, 259, 1);
		
    	// Block numbers are turned into byte offsets by multiplying by size. The tag header goes
    	// to its own block and a zeroed node goes to its key block.
    	storageFile.writeAt(offsetScaleValueStartOffset*size, newHeader);
		// When keyWidth is 2 the node is exactly as large as newHeader, so the cleared buffer is
		// reused. Otherwise a zeroed buffer of the node's size is allocated.
		if (keyWidth == 2)
			ArrayUtil.clearBuffer(newHeader);
		else
			newHeader = new byte[size*keyWidth];
		storageFile.writeAt(tagExpressionStartOffset*size, newHeader);
    }
   
   /**
    * Writes a 1024-byte header at offset 0 and one 1024-byte empty node at offset 1024.
    * bitFlagsOfIndex is written unchanged at byte 16.
    */
   private static final void writeNtxHeader(RandomAccessStore storageFile, String tableName, boolean productionIndex, ColumnDescriptor indexModel, final int bitFlagsOfIndex, String fileEncoding) throws SQLException {
	   final byte[] header = new byte[1024];
	   	
	   header[0] = 6;
	   header[2] = 1;
	   TaggedValueCodec.putInt(1024, header, 4, 4);
	   // Each node entry takes the key plus 8 bytes, and each slot adds 2 more. For example,
	   // precision 10 gives 18 and 20.
	   final int INTERNAL_NODE_KEY_SIZE = indexModel.precision;
	   final int TOTAL_NODE_KEY_SIZE = (INTERNAL_NODE_KEY_SIZE + 8);
	   final int NTX_BLOCK_FULL_SIZE = 2 + TOTAL_NODE_KEY_SIZE;
	   TaggedValueCodec.putInt(TOTAL_NODE_KEY_SIZE, header, 12, 2);
	   TaggedValueCodec.putInt(INTERNAL_NODE_KEY_SIZE, header, 14, 2);
	   TaggedValueCodec.putInt(bitFlagsOfIndex, header, 16, 2);

	   // Precision 10 gives (1022/20 - 1) >> 1 = (51-1) >> 1 = 25, so a node holds 50 keys. A slot
	   // wider than 204 bytes, that is a precision above 194, leaves fewer than 2 half keys and
	   // throws.
	   final int halfKeyCount = (1022 / NTX_BLOCK_FULL_SIZE - 1) >> 1;
	   if (halfKeyCount < 2)
		   throw SQLState.SQLException("Key length "+indexModel.precision+"is too long", 270337);
	   final int maxKeyCount = halfKeyCount << 1;
	   TaggedValueCodec.putInt(maxKeyCount, header, 18, 2);
	   TaggedValueCodec.putInt(halfKeyCount, header, 20, 2);
			
	   final int VALUE_EXPRESSION_OFFSET = 22;
	   final byte[] theValues = StringCodec.encodeString(indexModel.stringValue, fileEncoding);
	   if (theValues.length > 256)
		   throw SQLState.SQLException("the length of "+indexModel.stringValue+" expression is over "+256+" bytes limitation.", 139264);
	   ArrayUtil.copyBytes(theValues, header, VALUE_EXPRESSION_OFFSET);
		
	   // The unique flag sits right after the 256-byte expression area, the descending flag 2
	   // bytes later, and the filter text 2 bytes after that (byte 282).
	   final int VALUE_OFFSET_INDEX_OPTION = 22+256;
	   if (productionIndex || (indexModel.type&2) != 0)
		   header[VALUE_OFFSET_INDEX_OPTION] = 1;
	   else if ((indexModel.type&4) != 0)
		   throw SQLState.SQLException("NTX index files can't support PRIMARY KEY", 270337);		
		
		final int VALUE_OFFSET_DESCENDING = VALUE_OFFSET_INDEX_OPTION + 2;
		// A true first null flag is written as the descending marker.
		if (indexModel.nullFlags[0])
			header[VALUE_OFFSET_DESCENDING] = 1;
		final int VALUE_EXPRESSION_OFFSET2 = VALUE_OFFSET_DESCENDING + 2;
		if (indexModel.filter != null) {
			final byte[] firstLetter = StringCodec.encodeString(indexModel.label, fileEncoding);
			if (firstLetter.length > 256)
				throw SQLState.SQLException("the length of "+indexModel.label+" expression is over "+256+" bytes limitation.", 139264);
	   		ArrayUtil.copyBytes(firstLetter, header, VALUE_EXPRESSION_OFFSET2);
		}
		
		// Up to 12 bytes of the index name are stored at byte 538, after the 256-byte filter area.
		final byte[] expressionKeys = ValueConverter.toBytes(indexModel.getStringValue(fileEncoding), fileEncoding);
		ArrayUtil.copyBytes(expressionKeys, header, 538, 12);
		
		storageFile.writeAt(0L, header);
		
		ArrayUtil.clearBuffer(header);
		final byte[] theNode = new byte[1024];
		
		// fillSlots prepares the empty node for maxKeyCount entries of TOTAL_NODE_KEY_SIZE bytes.
		// The header buffer has been cleared, but only theNode is written here.
		BTreeNode.fillSlots(theNode, maxKeyCount, TOTAL_NODE_KEY_SIZE);
		storageFile.writeAt(header.length, theNode);
   }
    	
   /**
    * Builds a compound file. At offset 0 goes a directory tag with 10-byte keys, whose root node
    * is at 1024. Each tag i then gets 1536 bytes from 1536*(i+1): a 1024-byte header and a
    * 512-byte root. Each tag's name is then inserted into the directory's key tree, pointing at
    * the tag's offset.
    */
   private static final void writeMdxFile(RandomAccessStore storageFile, boolean productionIndex, ColumnDescriptor[] theTagModels, String fileEncoding, short positionIndexedFlag) throws SQLException {
		final ColumnDescriptor indexModel = new ColumnDescriptor();
		indexModel.precision = 10;
		writeTagRecord(0, storageFile, productionIndex, indexModel, true, 1024, fileEncoding);

		// A DbfIndexSpec over the one handle is used only to insert the directory keys through its
		// lockHandler.
		final DbfIndexSpec inode = new DbfIndexSpec (new RandomAccessStore[] {storageFile}, 0, 0, null, null, 0, fileEncoding, positionIndexedFlag);
		final byte[] key = new byte[indexModel.precision];
		
		for (int i = 0; i < theTagModels.length; i++) {
			final byte[] mi2 = ValueConverter.toBytes(theTagModels[i].getStringValue(fileEncoding), fileEncoding);
			// A name is cut to 10 bytes and padded with zeros. Zeroing the rest matters because
			// the key buffer is reused, so a short name after a long one would otherwise keep the
			// long name's trailing bytes.
			int length = (mi2.length <= indexModel.precision) ? mi2.length : indexModel.precision;
				
			for (int j = 0; j < length; j++)
				key[j] = mi2[j];
			for (int j = length; j < indexModel.precision; j++)
				key[j] = 0;
			// For example, tag 0 is written at 1536 with its root at 2560, and tag 1 at 3072 with
			// its root at 4096. The size argument is where the root node sits.
			final int newOffset = 1536 * (i+1);
			writeTagRecord(newOffset, storageFile, productionIndex, theTagModels[i], false, newOffset+1024, fileEncoding);
			inode.lockHandler.insertKey(key, newOffset);
		}
		// Key inserts may be held back until this flush, so it must run before the file is closed.
		inode.lockHandler.flushPendingWrites();
   }
	/**
	 * Writes a 1024-byte tag header and a 512-byte empty root at offset2. size is stored in the
	 * first 4 bytes and is where the root lies (offset2+1024 when called from writeMdxFile).
	 * newFile selects the directory-tag layout and ignores the model's expressions.
	 */
	private static final void writeTagRecord(int offset2, RandomAccessStore storageFile, boolean productionIndex, ColumnDescriptor indexModel, boolean newFile, int size, String fileEncoding) throws SQLException {
	    final byte[] header = new byte[1024];
	    
	   // A key that is a nullable column (nullBit >= 0), reached through an AliasedExpression,
	   // counts as binary. It sets bit 2 below and, except for DbfIndexSpec models, one more key
	   // byte.
	   final boolean binaryIndex = indexModel.value != null && 
	   		indexModel.value instanceof AliasedExpression && 
	   		((AliasedExpression)indexModel.value).getInner() instanceof DbfColumnInfo && 
	   		((DbfColumnInfo)((AliasedExpression)indexModel.value).getInner()).tableDef.nullBit >= 0;
	   TaggedValueCodec.putInt(size, header, 0, 4);
	   TaggedValueCodec.putInt(0, header, 4, 4);
	   TaggedValueCodec.putInt(0, header, 8, 4);
	   if (binaryIndex && !(indexModel instanceof DbfIndexSpec)) {
	       // Keys of nullable columns take one extra byte (the null marker), except for DbfIndexSpec
	       // models.
	       TaggedValueCodec.putInt(indexModel.precision+((binaryIndex) ? 1 : 0), header, 12, 2);
	   } else {
	       TaggedValueCodec.putInt(indexModel.precision, header, 12, 2);
	   }
	   if (newFile) {
		   header[14] = (byte)-32;
		   header[15] = 1;
		   header[504] = 1;
		   header[506] = 1;
		   header[510] = 1;
	   } else {
		   // Byte 14 starts at 32. It then gets 0x40 for any tag not at offset 0, 1 for primary or
		   // type bit 2, else 4 for type bit 4, 2 for a binary key and 8 for a filter.
		   header[14] = (byte)32;
		   if (offset2 != 0)
		   	   header[14] |= 0x40;
	   	   if (productionIndex || (indexModel.type&2) != 0)
			   header[14] |= 1;
		   else if ((indexModel.type&4) != 0)
		   	   header[14] |= 4;
		   if (binaryIndex)
		       header[14] |= 2;
		   if (indexModel.filter != null)
			   header[14] |= 8;
		   header[15] = 2;
		   // Type bit 8 turns value 2 into 5 in byte 15. The same bit selects the IndexPage root
		   // layout below.
		   if ((indexModel.type&8) != 0)
			   header[15] = 5;
		   // When any bit beyond the base 32 is set, the bytes ShortCodec makes from
		   // encryptionType (or from 0 for other models) are copied at byte 494.
		   if (header[14] != 32) {
			   final byte[] values = ShortCodec.toBytes(((indexModel instanceof DbfIndexSpec) ? ((DbfIndexSpec)indexModel).encryptionType : (short)0));
			   ArrayUtil.copyBytes(values, header, 494, 7);
		   }
		   if (indexModel.nullFlags[0])
			   header[502] |= 1;
		   // The key expression starts at byte 512. Its length plus 1 is stored at bytes 504 and
		   // 510, and anything over 511 encoded bytes throws.
		   final byte[] theValues = StringCodec.encodeString(indexModel.stringValue, fileEncoding);
		   if (theValues.length > 511)
			   throw SQLState.SQLException("the length of "+indexModel.stringValue+" expression is over "+511+" bytes limitation.", 139264);
		   int splitValue = theValues.length+1;
			   
		   TaggedValueCodec.putInt(splitValue, header, 510, 2);
		   TaggedValueCodec.putInt(splitValue, header, 504, 2);
		   ArrayUtil.copyBytes(theValues, header, 512);
		   // For example, a 9-byte expression gives splitValue 10, so the filter text goes to byte
		   // 522 and may take up to 501 bytes. Its length plus 1 goes to byte 506, and without a
		   // filter byte 506 holds 1.
		   if (indexModel.filter != null) {
			   //the filter expression follows the key expression
			   final byte[] firstLetter = StringCodec.encodeString(indexModel.label, fileEncoding);
			   if (firstLetter.length > 511-splitValue)
				   throw SQLState.SQLException("the length of "+indexModel.stringValue+" for "+indexModel.label+" expression is over "+510+" bytes limitation.", 139264);
			   ArrayUtil.copyBytes(firstLetter, header, 512+splitValue);
			   TaggedValueCodec.putInt(firstLetter.length+1, header, 506, 2);
		   } else {
			   TaggedValueCodec.putInt(1, header, 506, 2);
		   }
	    }
		    
	   	final byte[] rootNode = new byte[512];
	   	// Type bit 8 selects the IndexPage (bitmap) page layout; every other tag gets a CdxIndexNode root
	   	// with 488 free bytes.
	   	if ((indexModel.type&8) != 0)
	   		IndexPage.initPageHeader(rootNode, 3, null, 0, -1, -1);
	   	else
	   		CdxIndexNode.initHeader(rootNode, 3, 0, 488, -1, -1, CdxIndexNode.bitLength(indexModel.precision), 3);
	   	// Header and root are written together in one call, giving 1536 bytes from offset2.
	   	storageFile.writePairAt(offset2, header, rootNode);
   }
   /**
    * Rebuilds the selected index files, or every index file when fileNames is null, and returns
    * how many were handled. The table is switched to lock state 1 and validated first. After the
    * rewrite the files are reopened through indexFilesUpdate, and the previous mode is restored
    * last.
    */
   protected static final int reindexTable(DbfTable table, String dbfIndexFile, ObjectList fileNames, String[] defaultExtensions, short positionIndexedFlag, int oldFileMode, int codePageId, ConnectionSettings cs) throws SQLException {
	   DBFIndex dbIndex = table.getOrCreateIndex(defaultExtensions, positionIndexedFlag, cs);
	    
	   // Having no index files counts as 0 files rebuilt when none were named. Naming files for a
	   // table without indexes throws.
	   if (dbIndex == null || dbIndex.indexFiles.length == 0) {
		   if (fileNames == null)
			   return 0;
		   throw SQLState.SQLException("Failed to reindex "+dbfIndexFile+" because it hasn't any index files.", 393216);
	   }
	   int[] positionIndexes;
	   StorageFile[] indexes;
	   
	   if (fileNames == null) {
		   positionIndexes = new int[dbIndex.indexFiles.length];
		   indexes = new StorageFile[positionIndexes.length];
		   for (int i = 0; i < positionIndexes.length; i++) {
			   positionIndexes[i] = i;
			   indexes[i] = dbIndex.indexFiles[i];
		   } 
	   } else {
		   positionIndexes = new int[fileNames.size()];
		   indexes = new StorageFile[positionIndexes.length];
		   for (int i = 0; i < fileNames.size(); i++) {
			   int j = 0;
			   for (j = 0; j < dbIndex.indexFiles.length; j++) {
				   // A name matches when resolving it against an index file gives back that same
				   // file, which ties each name to its position in indexFiles. Any name that
				   // matches none throws before anything is locked.
				   if (dbIndex.indexFiles[j].equals(dbIndex.indexFiles[j].resolveChildName((String)fileNames.get2(i)))) {
					   positionIndexes[i] = j;
					   indexes[i] = dbIndex.indexFiles[j];
					   break;
				   }
			   }
			   if (j >= dbIndex.indexFiles.length)
				   throw SQLState.SQLException("Failed to reindex "+fileNames.get2(i)+" because it isn't an index file of "+dbfIndexFile+".", 393216);
		   }
	   }
	   table.setLockState(oldFileMode, 1);
	   table.validate(1);
	   // positionIndexedFlag and virtualCat are filled from the table's codePageId and
	   // extendedHeader.
	   dbIndex.rebuildIndexes(dbfIndexFile, positionIndexes, codePageId, table.getEncoding(), table.codePageId, table.extendedHeader);
	   //reopen the rebuilt index files
	   table.indexFilesUpdate(indexes, defaultExtensions, positionIndexedFlag, codePageId, cs);
	   table.setLockState(1, oldFileMode);
	   return positionIndexes.length;
   }
   /**
    * Truncates each selected file to zero and writes empty headers again in the layout given by
    * the class of its first entry. No keys are written here. Files that opened with no entries are
    * left as they are.
    */
   protected final void rebuildIndexes(String dbfIndexFile, int[] positionIndexes, int codePageId, String fileEncoding, short positionIndexedFlag, boolean virtualCat) throws SQLException {
	   for(int i = 0; i < positionIndexes.length; i++) {
		   int j = positionIndexes[i];
		   
		   if (indexes[j].length > 0) {
			   // NTX keeps the entry's nodeSize as the header flags. A DbfIndexTag file gets a
			   // full multi-tag header again, with every entry of the file, marked primary when
			   // its stem equals the table name.
			   if (indexes[j][0] instanceof NtxIndexFile) {
			   	   fileHandles[j].truncate(0L);
			   	   writeNtxHeader(fileHandles[j], dbfIndexFile, false, indexes[j][0], ((NtxIndexFile)indexes[j][0]).nodeSize, fileEncoding);
			   } else if (indexes[j][0] instanceof DbfIndexTag) {
			   	   fileHandles[j].truncate(0L);
			   	   writeCdxFile(indexFiles[j].getStem().equalsIgnoreCase(dbfIndexFile), fileHandles[j], dbfIndexFile, false, indexes[j], positionIndexedFlag, virtualCat, fileEncoding);
			   } else if (indexes[j][0] instanceof IndexConfig) {
			   	   fileHandles[j].truncate(0L);
			   	   // Numeric and date keys are written with option 1 and an 8-byte key. Any other
			   	   // type keeps the entry's own precision.
			   	   int indexOption = 0, indexKeyLength = indexes[j][0].precision;
			   	   
			   	   switch(indexes[j][0].getKeyType()) {
			   	   case Types.TINYINT:
			   	   case Types.BIGINT:
			   	   case Types.NUMERIC:
			   	   case Types.DECIMAL:
			   	   case Types.INTEGER:
			   	   case Types.SMALLINT:
			   	   case Types.FLOAT:
			   	   case Types.REAL:
			   	   case Types.DOUBLE:
			   	   case 1112:
			   		   indexOption = 1;
			   		   indexKeyLength = 8;
			   		   break;
			   	   case Types.DATE:
			   	   case Types.TIME:
			   	   case Types.TIMESTAMP:
			   		   indexOption = 1;
			   		   indexKeyLength = 8;
			   		   break;
			   	   default:
			   		   break;
			   	   }
			   	   writeNdxHeader(fileHandles[j], ((IndexConfig)indexes[j][0]).blockSize, false, indexes[j][0], (byte)indexOption, indexKeyLength, fileEncoding);
			   } else if (indexes[j][0] instanceof DbfIndexSpec) {
			   	   fileHandles[j].truncate(0L);
			   	   // An entry with a string value is rewritten as a compound file with all of the
			   	   // file's entries. Otherwise only a single tag record is written, at the entry's
			   	   // keyOffset with its size.
			   	   if (indexes[j][0].getStringValue(fileEncoding) != null) {
			   	   	   writeMdxFile(fileHandles[j], false, indexes[j], fileEncoding, positionIndexedFlag);
			   	   } else {
			   		   writeTagRecord(indexes[j][0].keyOffset, fileHandles[j], false, indexes[j][0], false, indexes[j][0].size, fileEncoding);
			   	   }
			   	   
			   } else if (indexes[j][0] instanceof IdxIndexFile) {
			   	   fileHandles[j].truncate(0L);
			   	   writeCdxTagHeader(fileHandles[j], false, indexes[j][0], codePageId, fileEncoding);
			   }
		   }
	   }
   }
   
	/**
	 * Combines the tags already in storageFile with newIndexModels, matching them by name without
	 * regard to case. Mode 3 adds and mode 4 removes. Returns the merged array when the number of
	 * tags changed, and null when nothing changed. When the file yields no entry list, the new
	 * models are returned unchanged.
	 */
	private static final ColumnDescriptor[] mergeIndexDefinitions(int sqlMode, boolean ignoreIfExists, DbfTable table, int indexType, StorageFile storageFile, ColumnDescriptor[] newIndexModels, int fileMode, ConnectionSettings cs) throws SQLException {
		RandomAccessStore[] f = new RandomAccessStore[1];
		// The file is opened only to read its entries, and the finally block closes it on every
		// path.
		f[0] = StoreFactory.open(storageFile, 1, fileMode, cs);
		try {
			DbfIndex[] oldIndexes = createIndexEntries(indexType, table, f, 0);
			if (oldIndexes == null)
				return newIndexModels;
			final ObjectList oldIndexModels = new ObjectList();
			
			// Null entries are skipped, so the list can be shorter than oldIndexes. That
			// difference also counts as a change in the size test below.
			for (int i = 0; i < oldIndexes.length; i++)
				if (oldIndexes[i] != null) {
					final ColumnDescriptor indexModel = new ColumnDescriptor();
					
					indexModel.copyFrom(oldIndexes[i]);
					oldIndexModels.add(indexModel);
				}
			//sqlMode 3 adds the new index models, 4 removes them
			for (int i = 0; i < newIndexModels.length; i++) {
				for (int j = 0; j < oldIndexModels.size(); j++) {
					ColumnDescriptor oldIndexModel = (ColumnDescriptor)oldIndexModels.get2(j);
					// For example, with old tags A and B, adding C compares it with A (not the
					// last, so the loop continues) and then with B (the last, so C is appended),
					// giving size 3. Adding A with ignoreIfExists stops at the match and leaves
					// the size at 2, so null is returned.
					if (newIndexModels[i].getStringValue(cs.charSet).equalsIgnoreCase(oldIndexModel.getStringValue(cs.charSet))) {
						if (sqlMode == 3) {
							if (ignoreIfExists)
								break;
							throw SQLState.SQLException("Failed to add index "+newIndexModels[i].getStringValue(cs.charSet)+" into "+storageFile+" because it exists.", 274193);
						}
						// Mode 4 removes only the first tag that matches and leaves the rest.
						if (sqlMode == 4){
							oldIndexModels.deleteAt(j);
							break;
						}
					} else if (sqlMode == 3) {
						// Appended tags join the list that later new models are compared against,
						// so a name repeated within newIndexModels is also treated as existing.
						if (j+1 == oldIndexModels.size()) {
							oldIndexModels.add(newIndexModels[i]);
							break;
						}
						continue;
					}
				}
			}
			if (oldIndexModels.size() != oldIndexes.length) {
				newIndexModels = new ColumnDescriptor[oldIndexModels.size()];
				oldIndexModels.copyInto(newIndexModels);
				return newIndexModels;
			}
			return null;
		} finally {
			f[0].close();
			f[0] = null;
		}
	}
	/**
	 * Creates one index file, or adds tags to an existing CDX/MDX file, and registers it with the
	 * table. The labelled block works out the file name and type, stopping early for TYPE_NONE and
	 * TYPE_UNKNOWN. Returns 0 when ignoreExisting skips the work, and otherwise 1, plus the count
	 * from writeEntries when the file is not the production index.
	 */
	protected static final int createIndex(boolean ignoreExisting, DbfTable table, String dbfIndexFile, boolean productionIndex, int indexType, String fileExtension, String[] extensions, short positionIndexedFlag, 
											String expressionList2, boolean virtualCat, ColumnDescriptor[] theTagModels, int fileMode, ConnectionSettings cs) throws SQLException {
		fileNameResolved: {
		if (expressionList2 == null) {
			if (theTagModels.length == 1) {
				expressionList2 = theTagModels[0].getStringValue(cs.charSet);
				// A name with a dot four characters from the end counts as having an extension and
				// is used as it is. Otherwise the extension for indexType is appended, so a single
				// tag named NAME with TYPE_NTX and the default extensions becomes NAME.NTX.
				if (expressionList2.length() < 5 || expressionList2.charAt(expressionList2.length()-4) != '.') {
					switch(indexType) {
					case TYPE_IDX:
					case TYPE_NDX:
					case TYPE_NTX:
					case TYPE_MDX:
					case TYPE_CDX:
						break;
					case TYPE_NONE:
						indexType = TYPE_UNKNOWN;
						break fileNameResolved;
					case TYPE_UNKNOWN:
				    	expressionList2 = expressionList2+fileExtension;
						break fileNameResolved;
				    default: 
				    	indexType = TYPE_IDX;
				    	break;
					}
					expressionList2 = expressionList2+"."+extensions[indexType];
				}
				
			} else {
				// Several tags without a file name go into a file named after the table. Any type
				// other than MDX becomes CDX.
				if (indexType == TYPE_MDX) {
					expressionList2 = dbfIndexFile+"."+extensions[TYPE_MDX];
				} else {
					expressionList2 = dbfIndexFile+"."+extensions[TYPE_CDX];
					indexType = TYPE_CDX;
				}
			}
		} else {
			// A given name with a three-letter extension decides the type whenever that extension
			// is recognized. For example, cust.ntx requested as CDX is created as NTX.
			int index = expressionList2.lastIndexOf('.');
			if (index == expressionList2.length() - 4 && expressionList2.length() >= 5) {
				int possibleIndexType = indexTypeOf(expressionList2.substring(index+1), extensions);
				
				if (possibleIndexType != indexType && possibleIndexType != TYPE_UNKNOWN && possibleIndexType != TYPE_NONE)
					indexType = possibleIndexType;
			} else {
				// Without an extension, CDX, MDX, NTX and IDX keep their type. Other codes become
				// IDX and share the NDX rule, under which more than one tag switches to CDX. NONE
				// keeps the bare name, and UNKNOWN appends fileExtension.
				switch(indexType) {
				case TYPE_CDX:
				case TYPE_MDX:
				case TYPE_NTX:
				case TYPE_IDX:
					break;
			    default: 
			    	indexType = TYPE_IDX;
			    	//fall through
				case TYPE_NDX:
			    	if (theTagModels.length > 1)
			    		indexType = TYPE_CDX;
			    	break;
				case TYPE_NONE:
					indexType = TYPE_UNKNOWN;
					break fileNameResolved;
				case TYPE_UNKNOWN:
			    	expressionList2 = expressionList2+fileExtension;
					break fileNameResolved;
				}
				expressionList2 = expressionList2+"."+extensions[indexType];
			}
		}
		}
		// The name is resolved against the table file, so a bare name ends up next to the table.
		StorageFile storageFile = table.getStorageFile().resolveChildName(expressionList2);
		if (storageFile.exists()) {
			// Single-index types cannot take more tags. For CDX and MDX the existing tags are
			// merged in, and a null result means every tag already existed.
			if (indexType != TYPE_CDX && indexType != TYPE_MDX) {
				if (ignoreExisting)
					return 0;
				throw SQLState.SQLException("Failed to create index "+storageFile+" because it exists.", 274193);
			}
			theTagModels = mergeIndexDefinitions(3, ignoreExisting, table, indexType, storageFile, theTagModels, fileMode, cs);
			if (theTagModels == null)
				return 0;
		}
		// The type is still unknown only when the name was left without a default extension. It is
		// then read from the file's actual extension, and NDX there is written as MDX.
		if (indexType == TYPE_UNKNOWN) {
			indexType = indexTypeOf(storageFile.getExtension(), extensions);
			if (indexType == TYPE_NDX)
				indexType = TYPE_MDX;
		}
		int valueBytesLength = 0;
		//fill in the key length of every index model
		for (int i = 0; i < theTagModels.length; i++) {
			// Models without a key length are first bound to the table's columns so that their SQL
			// type can be read. A numeric NTX key takes its width from the column and its decimals
			// for the NTX header flags, from the last such model.
			if (theTagModels[i].precision == 0) {
				theTagModels[i].convertStreams();
				ExpressionBinder.registerIndexKey(null, table, expressionList2, null, null, theTagModels[i].value, theTagModels[i].filter);
				int sqlType = TypeUtil.typeOf(theTagModels[i].value);
				theTagModels[i].precision = keyLengthForType(sqlType, indexType);
				if (indexType == TYPE_NTX && sqlType == Types.NUMERIC) {
					final ColumnDef nf = ColumnMetaData.toColumn(theTagModels[i].value, cs.charSet);
					theTagModels[i].precision = nf.getWidth();
					valueBytesLength = nf.getDecimals();
				}
				// Character and binary keys come back as 0 from keyLengthForType and get the width
				// of the expression instead.
				if (theTagModels[i].precision == 0) {
					theTagModels[i].precision = ExprFactory.exprWidth(theTagModels[i].value, 1);
				}
			}
			// Keys over 100 bytes are accepted only for CDX, and only up to 240. This runs before
			// the file is created, so a rejected key leaves no new file.
			if (theTagModels[i].precision > 100) {
				if (indexType != TYPE_CDX) {
					throw SQLState.SQLException("Failed to create index "+storageFile+" because the length of "+theTagModels[i].value+" expression is "+theTagModels[i].precision+" and beyond 100 bytes limitation.", 139264);
				}
				if (theTagModels[i].precision > 240)
					throw SQLState.SQLException("Failed to create index "+storageFile+" because the length of "+theTagModels[i].value+" expression is "+theTagModels[i].precision+" and beyond 240 bytes limitation.", 139264);	
			}
		}
		//create the storeFile first in absence.
		StoreFactory.writeBytes(storageFile, null, fileMode, cs);
		// writeBytes with null content creates the file if it is missing, and truncate then clears
		// any old content. When tags were merged, the whole file is written again from
		// theTagModels.
		RandomAccessStore f = StoreFactory.open(storageFile, 1, fileMode, cs);
		f.truncate(0L);
		// A CDX or MDX file with the table's stem becomes the production index. It is flagged on
		// the table instead of being added to the CGP list.
		boolean joinFirstTag = (indexType == TYPE_CDX || indexType == TYPE_MDX) && storageFile.getStem().equalsIgnoreCase(dbfIndexFile);
		//write header
		if (indexType == TYPE_NTX)
			writeNtxHeader(f, dbfIndexFile, virtualCat, theTagModels[0], valueBytesLength, cs.charSet);
		else if (indexType == TYPE_MDX)
			writeCdxFile(joinFirstTag, f, dbfIndexFile, virtualCat, theTagModels, table.codePageId, table.extendedHeader, cs.charSet);
		else if (indexType == TYPE_NDX) {
			final int sqlType = TypeUtil.typeOf(theTagModels[0].value);
			int indexOption = 0, indexKeyLength = 10;
			
			switch(sqlType) {
		   	   case Types.TINYINT:
		   	   case Types.BIGINT:
		   	   case Types.NUMERIC:
		   	   case Types.DECIMAL:
		   	   case Types.INTEGER:
		   	   case Types.SMALLINT:
		   	   case Types.FLOAT:
		   	   case Types.REAL:
		   	   case Types.DOUBLE:
		   	   case 1112:
		   		   indexOption = 1;
		   		   indexKeyLength = 8;
		   		   break;
		   	   case Types.LONGVARBINARY:
		   	   case Types.VARBINARY:
		   	   case Types.BINARY:
		   	   case Types.LONGVARCHAR:
		   	   case Types.CHAR: 
		   	   case Types.VARCHAR:
		   		   indexKeyLength = theTagModels[0].precision;
		   		   break;
		   	   case Types.DATE:
		   	   case Types.TIME:
		   	   case Types.TIMESTAMP:
		   		   indexOption = 1;
		   		   indexKeyLength = 8;
		   		   break;
		   	   default:
		   		   break;
				}
					
			writeNdxHeader(f, 512, virtualCat, theTagModels[0], (byte)indexOption, indexKeyLength, cs.charSet);
		} else if (indexType != TYPE_CDX && theTagModels.length <= 1) {
			// This branch is reached only for IDX or a still unrecognized type with at most one
			// tag. productionIndex chooses the full tag record layout over the short CDX tag
			// header.
			if (indexType != TYPE_CDX && !productionIndex)
				writeCdxTagHeader(f, virtualCat, theTagModels[0], fileMode, cs.charSet);
			else
				writeTagRecord(0, f, virtualCat, theTagModels[0], false, 1024, cs.charSet);
		} else {
			// Reached for CDX and for any type given several tags. It writes with the table's
			// encoding and codePageId, where the other branches use cs.charSet.
			writeMdxFile(f, virtualCat, theTagModels, table.getEncoding(), table.codePageId);
		}
		f.close();
		//add it into managed index list
		int retCode = 1;
		
		if (joinFirstTag) {
			table.setProductionIndex(true);
		} else {
			ObjectList comming = new ObjectList(10);
			comming.add(storageFile);
			retCode += writeEntries(comming, findPrimaryIndexFile(table.getStorageFile()), fileMode, null);
		}
		StorageFile[] newIndexes = new StorageFile[1];
		newIndexes[0] = storageFile;
		// Errors from reopening the indexes are reported with the file name and chained to the
		// original exception.
		try {
			table.indexFilesUpdate(newIndexes, extensions, positionIndexedFlag, fileMode, cs);
			return retCode;
		} catch (SQLException ex) {
			throw SQLState.setNextException("Failed to create index "+storageFile+" because "+ex.getMessage(), ex);
		}
	}
	
	/**
	 * Deletes one index file, or every index file of the table when neither a name nor a file list
	 * is given, and returns how many files were removed. A named file is also taken off the CGP
	 * list. Afterwards the production flag is cleared once the table's cdx file is gone.
	 */
	protected static final int dropIndex(boolean ignoreNotExists, DbfTable table, String dbfIndexFile, String indexName, ObjectList indexFiles, String[] extensions, short positionIndexedFlag, int fileMode, ConnectionSettings cs) throws SQLException {
		ObjectList al = new ObjectList(5);
		String drop = indexName;
		
		// The file list decides the default name. One entry gives that entry plus .IDX, several
		// give the table name plus .CDX, and no list collects all existing index files through
		// collectIndexes.
		if (drop == null) {
			if (indexFiles == null) {
				DbfRowScanner.collectIndexes(al, table, extensions, positionIndexedFlag, fileMode, cs, true);
			} else if (indexFiles.size() == 1) {
				drop = (String)indexFiles.get2(0)+".IDX";
			} else {
				drop = dbfIndexFile+".CDX";
			}
		} else if (drop.length() < 5 || drop.charAt(drop.length()-4) != '.') {
			// A name without a three-letter extension gets .CDX when a list of other than one file
			// is given, and .IDX otherwise.
			if (indexFiles != null && indexFiles.size() != 1) {
				drop = drop+".CDX";
			} else {
				drop = drop+".IDX";
			}
		}
		if (drop != null) {
			StorageFile storageFile = table.getStorageFile().resolveChildName(drop);
			if (!storageFile.exists()) {
				if (ignoreNotExists)
					return 0;
				throw SQLState.SQLException("Failed to drop index from "+storageFile+" because it doesn't exist.", 393216);
			}
			// Removing a named tag, or one of several, from a compound file is refused. This check
			// runs after the existence check.
			if (indexFiles != null && (indexName != null || indexFiles.size() != 1))
				throw SQLState.SQLException("Now DBF can't remove one index name from a compound index file", 393216);
			al.add(storageFile);
			// The file leaves the CGP list before it is deleted below.
			removeFrom(findPrimaryIndexFile(table.getStorageFile()), storageFile, fileMode, cs.charSet);
		}
		for (int i = 0; i < al.size(); i++)
			((StorageFile)al.get2(i)).delete();
		// resolveChild(dbfIndexFile, "cdx") is the table's own compound file, whose presence keeps
		// the production flag.
		if (table.hasProductionIndex() && !table.getStorageFile().resolveChild(dbfIndexFile, "cdx").isPlainFile())
			table.setProductionIndex(false);
		return al.size();
	}
	/**
	 * Locks the range of idx's file given by its getMaxFileSize and getChunkSize. When
	 * idx.ascending is set, it also checks whether the file header changed since it was cached and
	 * reopens the affected entries if so. Any SQLException on this path, including one from
	 * reopening, is reported as a lock held by another process.
	 */
	protected LockHandle lockIndexFile(DbfIndex idx, int fileMode, boolean dbfWriter, int positionMode) throws SQLException {
		try {
			RandomAccessStore index = idx.getFile();
			
			LockHandle retCode = index.lockRegion(null, idx.getMaxFileSize(fileMode), idx.getChunkSize(fileMode), dbfWriter, positionMode);
			if (idx.ascending) {
				synchronized(this) {
					//reload the cached header when another process changed the file
					boolean sync = true;
					// For CDX-style entries the header is cached on the parent when there is one.
					// The 4-byte value at offset 8 is compared before and after rereading the
					// first 16 bytes.
					if (idx.lockHandler instanceof CdxIndexNode) {
						DbfIndex f = ((DbfIndexSpec)idx).parent;
						if (f == null)
							f = idx;
						int newValue = TaggedValueCodec.getInt(f.rawBytes, 8, 4);
						index.readRangeAt(0L, f.rawBytes, 0, 16);
						sync = newValue != TaggedValueCodec.getInt(f.rawBytes, 8, 4);
					} else if (idx instanceof NtxIndexFile) {
						 // For NTX files only byte 2 of the header is compared. Other kinds skip
						 // both checks and are always reopened.
						 byte oldState = idx.rawBytes[2];
						 index.readRangeAt(0L, idx.rawBytes, 0, 16);
						 sync = oldState != idx.rawBytes[2];
					}
					if (sync)
					{
						if (idx instanceof DbfIndexSpec || idx instanceof DbfIndexTag) {
							DbfIndex parent = null;
							if (idx instanceof DbfIndexSpec) {
								parent = ((DbfIndexSpec)idx).parent;
							} else {
								parent = ((DbfIndexTag)idx).parentTag;
							}
							// A change seen through a parent reopens the parent and every entry of
							// the same file, since they share one header.
							if (parent != null) {
								parent.open();
								for (int k = 0; k < indexes[idx.fileIndex].length; k++)
									indexes[idx.fileIndex][k].reopen();
								sync = false;
							}
						}
						if (sync)
							idx.reopen();
					}
				}
			}
			return retCode;
		} catch (SQLException ex) {
			throw SQLState.SQLException(
        			"Index file "+idx.getFile()+" has been locked by another process", 
        			721152);
		}
	}
	
	/**
	 * Locks each distinct file once. A later key whose file already has a non-null lock gets null
	 * in its slot. For example, keys A and B on file 1 and C on file 2 give [lockA, null, lockC].
	 * If any lock fails, those already held are released before rethrowing.
	 */
	private LockHandle[] lockIndexFiles(ObjectList keys, int positionMode) throws SQLException {
		LockHandle[] r = new LockHandle[keys.size()];
		
		for (int i = 0; i < keys.size(); i++) {
			RandomAccessStore index = ((DbfIndex)keys.get2(i)).getFile();
			
			int j = 0;
			for (; j < i; j++) {
				//a file that is already locked isn't locked again
				if (r[j] == null || index != ((DbfIndex)keys.get2(j)).getFile()) continue;
				else break;
			}
			if (j == i) {
				try {
					r[i] = lockIndexFile((DbfIndex)keys.get2(i), dataFileId, false, positionMode);
				} catch (SQLException ex) {
					LockHandle.releaseAll(r);
					throw ex;
				}
			}
		}
		return r;
	}
	/**
	 * The record numbers idx holds for the search keys under the operator (Bits.ordinaryResult
	 * codes; value is the LIKE pattern of 38), in key order. width bytes of each key are compared:
	 * the key length, or less for the leading part of a character key. The file is locked shared
	 * (lockRegion's flag) meanwhile.
	 */
	IntList findKeys(DbfIndex idx, byte[][] keys, int opCode, Object value, int width, int positionMode) throws SQLException {
		IntList rows = new IntList(16);
		// The lock is held only while keys are read and is released in finally, even when
		// readValues throws.
		LockHandle lock = lockIndexFile(idx, dataFileId, true, positionMode);
		try {
			// Reads through idx's lockHandler are serialized per index.
			synchronized (idx) {
				idx.lockHandler.readValues(rows, keys, opCode, value, width);
			}
		} finally {
			LockHandle.release(lock);
		}
		return rows;
	}
	protected void removeRecordKeys(int tRowID, byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		removeKeysInList(allIndexes, tRowID, tableData, firstDataFileOffset, dataFileSize, positionMode, fileEncoding);
	}
	/**
	 * Locks every file, then removes the row's key from each index in list order. If one fails,
	 * keys are inserted back into the indexes before it, and any failures there are chained onto
	 * the original exception. The files are always unlocked in finally.
	 */
	private synchronized void removeKeysInList(ObjectList keys, int tRowID, byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		LockHandle[] fl = lockIndexFiles(keys, positionMode);
		int errorPosition = 0;
		try {
			for (errorPosition = 0; errorPosition < keys.size(); errorPosition++)
				deleteKey((DbfIndex)keys.get2(errorPosition), tRowID, tableData, firstDataFileOffset, dataFileSize, fileEncoding);
		} catch (SQLException ex) {
			//put back the keys that were already removed
			SQLException chain = ex;
			// Only positions below errorPosition are restored, because the failing index itself is
			// taken to be unchanged.
			for (int k = 0; k < errorPosition; k++) {
				try {
					insertKey((DbfIndex)keys.get2(k), tRowID, tableData, firstDataFileOffset, dataFileSize, fileEncoding);
				} catch (SQLException innerEx) {
					chain.setNextException(innerEx);
					chain = innerEx;
				}
			}
			throw ex;
		} finally {
			LockHandle.releaseAll(fl);
		}
	}
	protected void addRecordKeys(int tRowID, byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		addKeysInList(allIndexes, tRowID, tableData, firstDataFileOffset, dataFileSize, positionMode, fileEncoding);
	}
	/**
	 * Mirrors removeKeysInList: on a failed insert, the keys already inserted into earlier indexes
	 * are removed again, with secondary failures chained. The file locks are released in finally.
	 */
	synchronized void addKeysInList(ObjectList keys, int tRowID, byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		LockHandle[] fl = lockIndexFiles(keys, positionMode);
		int errorPosition = 0;
		try {
			for (; errorPosition < keys.size(); errorPosition++)
				insertKey((DbfIndex)keys.get2(errorPosition), tRowID, tableData, firstDataFileOffset, dataFileSize, fileEncoding);
		} catch (SQLException ex) {
			//remove the keys that were already inserted
			SQLException chain = ex;
			for (int k = 0; k < errorPosition; k++) {
				try {
					deleteKey((DbfIndex)keys.get2(k), tRowID, tableData, firstDataFileOffset, dataFileSize, fileEncoding);
				} catch (SQLException innerEx) {
					chain.setNextException(innerEx);
					chain = innerEx;
				}
			}
			throw ex;
		} finally {
			LockHandle.releaseAll(fl);
		}
	}
	/**
	 * Returns false without touching the index when the row fails the index's filter. The row is
	 * loaded and evaluated while holding indexLock. The insert itself, tryInsert, runs after that
	 * lock is released.
	 */
	protected  boolean insertKey(DbfIndex k, int tRowID, byte[] tableData, int firstDataFileOffset, int dataFileSize, String fileEncoding) throws SQLException {
		final Object expression = k.filter;
		Object theKeyValue;
		
		synchronized(this.indexLock) {
			this.indexLock.setRow(tRowID, tableData, firstDataFileOffset, dataFileSize);
			if (expression != null) {
				if (!ExprFactory.evalBoolean(expression, 1, fileEncoding))
					return false;
			}
			theKeyValue = ExprFactory.evaluate(k.value, 1, fileEncoding);
		}
		// theKeyValue was computed before the cursor was released, so another thread loading a
		// different row cannot change it.
		return k.tryInsert(theKeyValue, tRowID, fileEncoding);
	}
	/**
	 * Evaluates filter and key against the old row image, so it removes the key the record had
	 * before the change.
	 */
	private boolean deleteKey(DbfIndex k, int tRowID, byte[] oldTableData, int oldTableFileOffset, int oldTableFileOffsetSize, String fileEncoding) throws SQLException {
		final Object expression = k.filter;
		Object theKeyValue;
		
		synchronized(this.indexLock) {
			this.indexLock.setRow(tRowID, oldTableData, oldTableFileOffset, oldTableFileOffsetSize);
			if (expression != null) {
				if (!ExprFactory.evalBoolean(expression, 1, fileEncoding))
					return false;
			}
			theKeyValue = ExprFactory.evaluate(k.value, 1, fileEncoding);
		}
		return k.removeKey(theKeyValue, tRowID, fileEncoding);
	}
	protected void replaceRecordKeys(int tRowID, byte[] oldTableData, int oldTabOffset, int oldTabSize, byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		replaceKeysInList(allIndexes, tRowID, oldTableData, oldTabOffset, oldTabSize, 
				tableData, firstDataFileOffset, dataFileSize, positionMode, fileEncoding);
	}
	/**
	 * Unlike add and remove, a failure here is not rolled back. Indexes before the failing one
	 * keep their new keys.
	 */
	protected synchronized void replaceKeysInList(ObjectList keys, int tRowID, byte[] oldTableData, int oldTabOffset, int oldTabSize, 
				byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, String fileEncoding) throws SQLException {
		LockHandle[] fl = lockIndexFiles(keys, positionMode);
		
		try {
			for (int i = 0; i < keys.size(); i++)
				replaceKey((DbfIndex)keys.get2(i), tRowID, oldTableData, oldTabOffset, oldTabSize, 
						tableData, firstDataFileOffset, dataFileSize, fileEncoding);
		} finally {
			LockHandle.releaseAll(fl);
		}
	}
	/**
	 * Each index goes through delete then insert, and any failure becomes a corrupted-index
	 * exception with the cause chained. A row that fails the old filter but passes the new one
	 * gets only the insert.
	 */
	private void replaceKey(DbfIndex key, int tRowID, byte[] oldTableData, int oldTabOffset, int oldTabSize, 
							byte[] tableData, int firstDataFileOffset, int dataFileSize, String fileEncoding) throws SQLException {
		try {
			deleteKey(key, tRowID, oldTableData, oldTabOffset, oldTabSize, fileEncoding);
			insertKey(key, tRowID, tableData, firstDataFileOffset, dataFileSize, fileEncoding);
		} catch (SQLException ex) {
			SQLException chain = SQLState.SQLException("Failed to update Record "+tRowID+
					" because of corrupted index file:"+ex.getMessage(), 143360);
			chain.setNextException(ex);
			throw chain;
		}
	}
	
	/**
	 * Checks only the indexes with type bit 4 and adds no keys. Each one is locked and checked on
	 * its own through insertKeyChecked.
	 */
	protected void insertRecordKeys(CursorResultSet sr, int tRowID, byte[] oldTableData, int oldTabOffset, int oldTabSize, 
			byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, int indexOffsetFile, String fileEncoding) 
		throws SQLException {
		for (int i = 0; i < uniqueIndexes.size(); i++) {
			insertKeyChecked(sr, (DbfIndex)uniqueIndexes.get2(i), tRowID, oldTableData, oldTabOffset, oldTabSize, tableData, firstDataFileOffset, dataFileSize, positionMode, indexOffsetFile, fileEncoding);
		}
	}
	//throws when the new key of the row is already used by another record
	private void insertKeyChecked(CursorResultSet sr, DbfIndex k, int tRowID, byte[] oldTableData, int oldTabOffset, int oldTabSize, 
			byte[] tableData, int firstDataFileOffset, int dataFileSize, int positionMode, int indexOffsetFile, String fileEncoding) throws SQLException {
		final LockHandle fd = lockIndexFile(k, dataFileId, false, positionMode);
		try {
			// A new row image that fails the filter has no key in this index, so there is nothing
			// to check.
			Object theKeyValue;
			synchronized(this.indexLock) {
				this.indexLock.setRow(tRowID, tableData, firstDataFileOffset, dataFileSize);
				if (k.filter != null) {
					if (!ExprFactory.evalBoolean(k.filter, indexOffsetFile, fileEncoding))
						return;
				}
				theKeyValue = ExprFactory.evaluate(k.value, indexOffsetFile, fileEncoding);
			}
			//an unchanged key needs no check
			if (oldTableData != null) {
				// When the old row's key (under the same filter) equals the new key, the record
				// keeps its own key and the search is skipped.
				synchronized(this.indexLock) {
					this.indexLock.setRow(tRowID, oldTableData, oldTabOffset, oldTabSize);
					if (k.filter == null || (ExprFactory.evalBoolean(k.filter, indexOffsetFile, fileEncoding))) {
						if (ValueConverter.valuesEqual(theKeyValue, ExprFactory.evaluate(k.value, indexOffsetFile, fileEncoding)))
							return;
					}
				}
			}
			// The key is encoded to the index's precision and looked up with the search method of
			// the handler type. A result of 0 means no record was found.
			final byte[] theBytes = k.calculateKey(k.precision, theKeyValue, fileEncoding);
			int i;
			if (k instanceof DbfIndexSpec) {
				i = ((CdxIndexNode)k.lockHandler).findRecord(theBytes);
			} else if (k instanceof IdxIndexFile) {
				i = ((IdxIndexNode)k.lockHandler).findValue(theBytes);
			} else {
				i = ((DbfIndexNode)k.lockHandler).findRecord(theBytes);
			}
			// A scrolling cursor may replace the found record number with one from its cache.
			if (sr instanceof ScrollCursor)
				i = ((ScrollCursor)sr).fetchFromCache(i, theBytes, theKeyValue, this.indexLock, k, indexOffsetFile, fileEncoding);
			// Finding the record itself is allowed, so an update that keeps its key passes. Any
			// other record number is a duplicate.
			if (i != 0 && i != tRowID)
				throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record "+i, 143360);
		} finally {
			LockHandle.release(fd);
		}
	}
}
