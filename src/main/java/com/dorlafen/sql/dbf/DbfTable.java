package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.AbstractCacheTable;
import com.dorlafen.sql.AbstractConnection;
import com.dorlafen.sql.AbstractTableCursor;
import com.dorlafen.sql.BaseTable;
import com.dorlafen.sql.Bits;
import com.dorlafen.sql.ColumnMetaData;
import com.dorlafen.sql.ConditionUtil;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.CursorRow;
import com.dorlafen.sql.FieldDescriptor;
import com.dorlafen.sql.FilterSpec;
import com.dorlafen.sql.FixedRecordBuffer;
import com.dorlafen.sql.JoinedRows;
import com.dorlafen.sql.KeyedValueMap;
import com.dorlafen.sql.QueryNode;
import com.dorlafen.sql.ReadOnlyBlob;
import com.dorlafen.sql.ReadOnlyClob;
import com.dorlafen.sql.ResultMetaData;
import com.dorlafen.sql.RowBuffer;
import com.dorlafen.sql.SingleOperatorMatcher;
import com.dorlafen.sql.ScrollCursor;
import com.dorlafen.sql.Subquery;
import com.dorlafen.sql.Transaction;
import com.dorlafen.sql.ValueHolder;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ResourceLock;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.ObjectCache;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;
import com.dorlafen.util.CodePage;
import com.dorlafen.util.DateUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A dBase, FoxBASE, FoxPro or Visual FoxPro table file. It reads the header and the field
 * descriptors, decodes and encodes the fixed-length records with their delete flag, keeps memo
 * values in the memo file, maps the language driver mark to a charset and takes the file locks of
 * the locking dialect. One instance per file is pooled and shared by every cursor on it; the file
 * itself is opened by awaitOpen. Its index files (DBFIndex) open with the first cursor that asks
 * for them; from then on every write keeps their keys, and a query can read through them
 * (indexConditions).
 * <p>
 * Layout: a 32-byte header (68 for dBase 7) with the version byte, the date of the last update,
 * the record count, header length and record length (little-endian), the table flags at 28 and
 * the language driver at 29; 32-byte field descriptors (48 for dBase 7) ending with 0x0D, then the
 * 263-byte backlink for Visual FoxPro; the records, each starting with ' ' or '*'; and 0x1A.
 */
final class DbfTable extends AbstractCacheTable {

    private static final ObjectCache pool = new ObjectCache(new DBFTableFactory());

    /**
     * The locking dialects of the lockType property: the code kept in ConnectionSettings.lockType,
     * the offset of the header lock and the direction in which record locks go from there, one
     * byte per record. The table lock takes the header byte and the bytes of records 1 to
     * LOCKED_RECORDS. DbfIndex also locks index files for code 1024.
     */
    private static final String[] DIALECT_NAMES = {"VFP", "FOXPRO", "CLIPPER", "DBASE"};
    private static final int[] DIALECT_CODES = {0, 0, 1024, 2048};
    private static final long[] DIALECT_BASES = {0x7FFFFFFEL, 0x7FFFFFFEL, 1000000000L, 0x40000000L};
    private static final int[] DIALECT_DIRECTIONS = {-1, -1, 1, 1};
    /** The last record the table lock covers: more than a file of 2 GB can hold. */
    private static final int LOCKED_RECORDS = 0x3FFFFFFF;

    /**
     * Language driver marks (header byte 29) and the code pages they stand for; the first mark of
     * a code page is the one written.
     */
    private static final int[] LANGUAGE_DRIVERS = {
        0x01, 437, 0x02, 850, 0x03, 1252, 0x57, 1252, 0x58, 1252, 0x59, 1252, 0x64, 852, 0x65, 866,
        0x66, 865, 0x67, 861, 0x6A, 737, 0x6B, 857, 0x6C, 863, 0x24, 860, 0x78, 950, 0x79, 949,
        0x7A, 936, 0x7B, 932, 0x7C, 874, 0x7D, 1255, 0x7E, 1256, 0x86, 737, 0x87, 852, 0x88, 857,
        0x97, 10029, 0x98, 10006, 0xC8, 1250, 0xC9, 1251, 0xCA, 1254, 0xCB, 1253, 0xCC, 1257};

    private final int storeOpts;
    private final int lockWait;
    private final String defaultCharset;

    /** The mode the file is open in; a writing mode once any holder asked for one. */
    private int openMode;
    private RandomAccessStore raf;
    /** The cryptKey raf was opened or last checked with, which needs no check again. */
    private byte[] checkedKey;
    private DbfMemoFile memo;
    private boolean deletesVisible;
    private int lockDialect;

    private int version;
    private int recordCount;
    private int headerLength;
    private int recordLength;
    /** Header byte 28: 1 structural or production index, 2 memo, 4 database container. */
    private int tableFlags;
    /** Header byte 29, the language driver mark. */
    short codePageId;
    /** dBase 7: 68-byte header and 48-byte field descriptors. */
    boolean extendedHeader;
    private boolean vfp;
    private String charset;
    private DbfColumn[] fields = new DbfColumn[0];
    /** The hidden _NullFlags field of Visual FoxPro, or null. */
    private DbfColumn nullFlagsField;
    private Object[] lastAutoValues = new Object[0];

    /** Whether the index files were looked for since the table was opened. */
    private boolean indexChecked;
    /** The index files of the table (the production index and those the CGP file lists), or null. */
    private DBFIndex index;

    /** The lock on the whole table while it is open exclusively. */
    TableLock tableLock;

    /**
     * @param state the store options of StoreFactory.open
     * @param charset the charset of the connection, used when the table names none
     */
    DbfTable(String key, StorageFile file, int openMode, int state, String charset, int lockWait,
             int closeDelay) throws SQLException {
        super(key, file, openMode, 0, lockWait, closeDelay, MAX_SIZE);
        this.openMode = openMode;
        this.storeOpts = state;
        this.lockWait = lockWait;
        this.defaultCharset = charset;
        // the table name of the lock messages (getTableName)
        name = getName();
    }

    protected ObjectCache getPool() {
        return pool;
    }

    static void clearCache() {
        pool.clear();
    }

    /**
     * Takes the pooled table of the file, loading it when absent. The caller runs awaitOpen and
     * gives it back with releaseLock.
     */
    static DbfTable openTable(int storeOpts, StorageFile file, int openMode, ConnectionSettings cfg) throws SQLException {
        DbfTable table = (DbfTable) pool.acquire(file.getUrlPrefix(), storeOpts, file, openMode, cfg);
        if (table == null)
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + cfg.lockTimeout
                    + " msecs to open table " + file + ".", 721152);
        return table;
    }

    /**
     * Opens the file on first use: reads the header and the field descriptors, the long names of a
     * table in a database container and the memo file.
     */
    synchronized void awaitOpen(ConnectionSettings cfg) throws SQLException {
        checkOpen();
        deletesVisible = cfg.trace;
        byte[] key = cfg.cryptHolder == null ? null : cfg.cryptHolder.bytes;
        if (raf != null) {
            if (!java.util.Arrays.equals(key, checkedKey))
                StoreFactory.checkCryptKey(raf, cfg);
            checkedKey = key;
            return;
        }
        lockDialect = cfg.lockType;
        raf = StoreFactory.open(handle, openMode, storeOpts, cfg);
        checkedKey = key;
        try {
            readHeader();
            if (vfp && getFileType() != 2)
                loadLongNames(cfg);
            if (hasMemo())
                openMemo(cfg);
            if (isExclusive(openMode))
                lockTable();
        } catch (SQLException e) {
            closeFiles();
            throw e;
        }
    }

    /** Gives a hold back (LockableObject.releaseLock); a negative delay closes the table at once. */
    void release(int flags, int delay) throws SQLException {
        releaseLock(flags, delay);
    }

    /**
     * Makes the file fit the mode a new holder asks for (writing, exclusive) and re-reads the
     * header when another program changed it.
     */
    public synchronized boolean validate(int mode) throws SQLException {
        checkOpen();
        boolean upgrade = ResourceLock.requiresLock(mode) && !ResourceLock.requiresLock(openMode)
                || isExclusive(mode) && !isExclusive(openMode);
        if (upgrade)
            openMode = mode;
        if (raf != null) {
            if (upgrade) {
                raf.setMode(openMode);
                if (memo != null)
                    memo.resize(openMode);
                if (index != null)
                    index.updateKeys(openMode, this);
            }
            if (isExclusive(openMode) && tableLock == null)
                lockTable();
            refreshHeader();
        }
        return true;
    }

    /**
     * Switches the table from one lock mode to another; leaving an exclusive mode gives the table
     * lock back.
     */
    synchronized void setLockState(int oldMode, int newMode) throws SQLException {
        validate(newMode);
        if (!isExclusive(newMode) && tableLock != null) {
            LockHandle.release(tableLock);
            tableLock = null;
            if (isExclusive(openMode))
                openMode = newMode;
        }
    }

    private static boolean isExclusive(int mode) {
        return mode == 0 || mode == 1;
    }

    /** Closes the files; the pool calls this when the table is closed. */
    public synchronized void reopen() throws SQLException {
        super.reopen();
        closeFiles();
    }

    private void closeFiles() throws SQLException {
        try {
            closeIndex();
            LockHandle.release(tableLock);
        } finally {
            tableLock = null;
            try {
                if (memo != null)
                    memo.close();
            } finally {
                memo = null;
                RandomAccessStore store = raf;
                raf = null;
                if (store != null)
                    store.close();
            }
        }
    }

    private RandomAccessStore store() throws SQLException {
        RandomAccessStore store = raf;
        if (store == null)
            throw SQLState.SQLException("Failed to access table " + getName() + " for it has been closed.", 393216);
        return store;
    }

    // ---- header ---------------------------------------------------------------------------------

    private void readHeader() throws SQLException {
        byte[] head = new byte[32];
        raf.readFullyAt(0, head, 0, 32);
        version = head[0] & 0xFF;
        extendedHeader = version == 0x04 || version == 0x8C;
        vfp = version == 0x30 || version == 0x31 || version == 0x32;
        recordCount = ByteCodec.readIntLE(head, 4, 4);
        headerLength = ByteCodec.readIntLE(head, 8, 2);
        recordLength = ByteCodec.readIntLE(head, 10, 2);
        tableFlags = head[28] & 0xFF;
        codePageId = (short) (head[29] & 0xFF);
        charset = charsetOf(codePageId);
        if (charset == null)
            charset = defaultCharset;

        byte[] all = new byte[headerLength];
        raf.readFullyAt(0, all, 0, headerLength);
        int size = extendedHeader ? 48 : 32;
        int nameLength = extendedHeader ? 32 : 11;
        ObjectList list = new ObjectList();
        nullFlagsField = null;
        int offset = 1;
        for (int pos = extendedHeader ? 68 : 32; pos + size <= headerLength && all[pos] != 0x0D; pos += size) {
            int end = pos;
            while (end < pos + nameLength && all[end] != 0)
                end++;
            byte[] name = new byte[end - pos];
            System.arraycopy(all, pos, name, 0, name.length);
            byte type = all[pos + nameLength];
            int length = all[pos + nameLength + 5] & 0xFF;
            int decimals = all[pos + nameLength + 6] & 0xFF;
            if (extendedHeader) {
                length = all[pos + 33] & 0xFF;
                decimals = all[pos + 34] & 0xFF;
            }
            // Character fields longer than 255 keep the high byte of the length in the decimals.
            if (type == 'C' && !extendedHeader) {
                length |= decimals << 8;
                decimals = 0;
            }
            DbfColumn f = new DbfColumn(list.size(), offset);
            f.textBytes = name;
            f.fieldType = type;
            if (vfp) {
                f.fieldFlags = all[pos + 18];
                f.nextAutoValue = ByteCodec.readIntLE(all, pos + 19, 4);
                f.autoStep = all[pos + 23] & 0xFF;
            } else if (extendedHeader) {
                f.hasIndex = all[pos + 37] != 0;
                f.nextAutoValue = ByteCodec.readIntLE(all, pos + 40, 4);
                f.autoStep = 1;
            } else {
                f.hasIndex = all[pos + 31] != 0;
            }
            offset += length;
            if (type == '0' && (f.fieldFlags & 0x01) != 0) {
                f.setLength(length);
                nullFlagsField = f;
                continue;
            }
            describe(f, length, decimals);
            list.add(f);
        }
        DbfColumn[] read = new DbfColumn[list.size()];
        list.copyInto(read);
        // _NullFlags bits go to the fields in order: the length bit of a V or Q field, then the
        // null bit of a nullable one.
        int bit = 0;
        for (int i = 0; i < read.length && nullFlagsField != null; i++) {
            if (read[i].fieldType == 'V' || read[i].fieldType == 'Q')
                read[i].varLengthBit = bit++;
            if ((read[i].fieldFlags & 0x02) != 0)
                read[i].nullBit = bit++;
        }
        fields = read;
        lastAutoValues = new Object[read.length];
        buildTemplate();
    }

    /** Sets the column definition of a field from its descriptor. */
    private void describe(DbfColumn f, int length, int decimals) {
        byte type = upper(f.fieldType);
        int sqlType = DbfColumnInfo.toSqlType(type, extendedHeader, (short) version);
        if (sqlType == -80298029)
            sqlType = 12;
        f.setColumnName(StringCodec.decode(f.textBytes, charset));
        f.setType(sqlType);
        f.setLength(length);
        f.setDisplaySize(length);
        f.setScale(decimals);
        f.setPrecision((type == 'N' || type == 'F') && decimals > 0 ? length - 1 : type == 'I' ? 10 : length);
        f.setNullable(!vfp || (f.fieldFlags & 0x02) != 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls);
        f.setAutoIncrement(vfp ? (f.fieldFlags & 0x0C) == 0x0C : type == '+');
        f.binaryField = DbfColumnInfo.isBinaryType(type, vfp, (short) version, length);
        f.storedInMemo = type == 'M' || type == 'G' || type == 'P' || type == 'W'
                || type == 'B' && sqlType == -4 || type == '0';
    }

    private static byte upper(byte type) {
        return type >= 'a' && type <= 'z' ? (byte) (type - 32) : type;
    }

    /** The blank record that appends start from: no value in any field. */
    private void buildTemplate() {
        byte[] rec = new byte[recordLength];
        rec[0] = ' ';
        for (int i = 0; i < fields.length; i++)
            blank(rec, fields[i]);
        if (nullFlagsField != null) {
            for (int i = 0; i < fields.length; i++)
                if (fields[i].nullBit >= 0)
                    setBit(rec, 0, fields[i].nullBit, true);
        }
        templateBytes = rec;
    }

    /** Re-reads the record count, and the whole header when its layout changed. */
    private void refreshHeader() throws SQLException {
        byte[] head = new byte[12];
        raf.readFullyAt(0, head, 0, 12);
        if ((head[0] & 0xFF) != version || ByteCodec.readIntLE(head, 8, 2) != headerLength
                || ByteCodec.readIntLE(head, 10, 2) != recordLength) {
            readHeader();
        } else {
            recordCount = ByteCodec.readIntLE(head, 4, 4);
        }
    }

    /** Reads the long field names of a table that belongs to a database container. */
    private void loadLongNames(ConnectionSettings cfg) throws SQLException {
        StorageFile dbc = handle.getOwner();
        if (dbc == null) {
            int start = headerLength - 263;
            if (start < 32)
                return;
            byte[] link = new byte[263];
            raf.readFullyAt(start, link, 0, 263);
            int end = 0;
            while (end < link.length && link[end] != 0)
                end++;
            if (end == 0)
                return;
            dbc = handle.resolveChildName(StringCodec.replace(StringCodec.decode(link, 0, end, charset), "\\", "/"));
        }
        if (dbc.isPlainFile()) {
            DbfRowScanner.loadFieldData(fields, dbc, handle, storeOpts, cfg);
            for (int i = 0; i < fields.length; i++)
                if (fields[i].indexBytes != null)
                    fields[i].setColumnName(StringCodec.decode(fields[i].indexBytes, charset));
        }
    }

    /** Opens the memo file; a missing one fails, is ignored or is made anew (missingMemoFile). */
    private void openMemo(ConnectionSettings cfg) throws SQLException {
        StorageFile memoFile = DbfMemoFile.openTableOfType(this, getMemoKind());
        if (!memoFile.isPlainFile()) {
            switch (cfg.missingMemoAction) {
            case 1:
                return;
            case 2:
                StoreFactory.writeBytes(memoFile, DbfMemoFile.createBlankMemo(null, handle.getStem(),
                        (short) version, 64, charset), storeOpts, cfg);
                memoFile = DbfMemoFile.openTableOfType(this, getMemoKind());
                break;
            default:
                throw SQLState.SQLException("Memo file " + memoFile + " of table " + handle + " doesn't exist.", 212992);
            }
        }
        memo = new DbfMemoFile(version, extendedHeader, memoFile, openMode, storeOpts, cfg);
    }

    // ---- members the callers use --------------------------------------------------------------

    StorageFile getFile() {
        return handle;
    }

    StorageFile getStorageFile() {
        return handle;
    }

    String getBaseName() {
        return handle.getStem();
    }

    /** The Java charset of the table: its language driver, else the connection's. */
    String getCodePage() {
        return charset;
    }

    String getEncoding() {
        return charset;
    }

    boolean hasMemo() {
        for (int i = 0; i < fields.length; i++)
            if (fields[i].storedInMemo)
                return true;
        return false;
    }

    /** The memo format DbfMemoFile.openTableOfType looks for: 0 .fpt, 2 .dbt, 4 .smt. */
    int getMemoKind() {
        return memoKindOf(version);
    }

    private static int memoKindOf(int version) {
        switch (version) {
        case 0x02:
        case 0x30:
        case 0x31:
        case 0x32:
        case 0xF5:
        case 0xFB:
            return 0;
        case 0xE5:
            return 4;
        default:
            return 2;
        }
    }

    /** 2 for a database container, whose index is the .dcx file. */
    int getMemoType() {
        return (tableFlags & 0x04) != 0 || getFileType() == 2 ? 2 : 0;
    }

    /** 2 for a .dbc file, whose memo is the .dct file. */
    int getFileType() {
        return "dbc".equalsIgnoreCase(handle.getExtension()) ? 2 : 1;
    }

    boolean hasProductionIndex() {
        return (tableFlags & 0x01) != 0;
    }

    boolean hasStructuralIndex() {
        return (tableFlags & 0x01) != 0;
    }

    synchronized void setProductionIndex(boolean production) throws SQLException {
        tableFlags = production ? tableFlags | 0x01 : tableFlags & ~0x01;
        store().writeByteAt(28, tableFlags);
    }

    int getLockType() {
        return lockDialect;
    }

    /** The last autoincrement value this table gave the column, or null. */
    Object getAutoIncrementValue(String column) {
        int i = indexOfField(column);
        return i < 0 ? null : lastAutoValues[i];
    }

    FixedRecordBuffer createRow(BaseTable ds, int recordsPerPage) throws SQLException {
        return acquireBuffer(ds, recordsPerPage);
    }

    /**
     * Opens the index files of the table when a cursor asks for them (isSearch: the connection
     * loads indexes); from then on every write keeps their keys in step.
     */
    synchronized void ensureIndex(String[] exts, short incrementalType, boolean isSearch, ConnectionSettings cfg) throws SQLException {
        if (isSearch)
            getOrCreateIndex(exts, incrementalType, cfg);
    }

    private void checkWritable() throws SQLException {
        if (!ResourceLock.requiresLock(openMode))
            throw SQLState.SQLException("Table " + getName() + " is opened read-only.", 393216);
    }

    /**
     * The rows of DatabaseMetaData.getIndexInfo (type 51) or getPrimaryKeys (52) for the open
     * index files; none when the table has no index open.
     */
    synchronized ObjectList searchIndex(int type, boolean uniqueOnly) throws SQLException {
        return index == null ? new ObjectList() : index.getIndexInfo(type, uniqueOnly);
    }

    /**
     * Opens the index files once: the production index (a CDX, MDX ... named like the table) and
     * the files the CGP file lists; null when the table has none. The keys of the indexes and of
     * the leading parts of character keys go into the key map (indexMap).
     */
    synchronized DBFIndex getOrCreateIndex(String[] defaultExtensions, short positionIndexedFlag, ConnectionSettings cfg)
            throws SQLException {
        if (!indexChecked) {
            checkOpen();
            store();
            indexMap = new KeyedValueMap();
            index = DBFIndex.openIndex(this, indexMap, false, defaultExtensions, positionIndexedFlag, openMode, storeOpts, cfg);
            indexChecked = true;
        }
        return index;
    }

    /**
     * Opens the index files again after new or rebuilt ones were written (DBFIndex.createIndex,
     * reindexTable) and fills the given files, which hold only their headers, with the keys of
     * every record.
     */
    synchronized void indexFilesUpdate(StorageFile[] indexes, String[] defaultExtensions, short positionIndexedFlag,
                                       int storeOptions, ConnectionSettings cfg) throws SQLException {
        closeIndex();
        getOrCreateIndex(defaultExtensions, positionIndexedFlag, cfg);
        if (index == null)
            return;
        ObjectList keys = new ObjectList();
        for (int i = 0; i < index.indexFiles.length; i++) {
            for (int k = 0; k < indexes.length; k++) {
                if (index.indexFiles[i].equals(indexes[k])) {
                    for (int j = 0; j < index.indexes[i].length; j++)
                        keys.add(index.indexes[i][j]);
                }
            }
        }
        if (keys.size() == 0)
            return;
        refreshHeader0();
        byte[] rec = new byte[recordLength];
        String enc = charset != null ? charset : cfg.charSet;
        for (int recno = 1; recno <= recordCount; recno++) {
            store().readFullyAt(recordOffset(recno), rec, 0, recordLength);
            index.addKeysInList(keys, recno, rec, 0, recordLength, cfg.lockTimeout, enc);
        }
    }

    private void closeIndex() throws SQLException {
        DBFIndex open = index;
        index = null;
        indexChecked = false;
        indexMap = null;
        if (open != null)
            open.close();
    }

    /**
     * The conditions an open index serves, as the selector of AbstractTable (updateIndexes)
     * combines the AND terms of a WHERE clause: one Bits for each index it chose, whose matcher
     * (SingleOperatorMatcher) openEntry reads through that index; null when no index serves any
     * and every record must be read. A term is offered when one side is an expression of this
     * table's fields and the other reads no column: =, <, <=, >, >=, BETWEEN, IN and LIKE with a
     * fixed prefix. The caller, cursor, still tests every condition on the rows it gets.
     */
    synchronized Object[] indexConditions(DbfRowScanner cursor, Object[] conditions, ConnectionSettings cfg)
            throws SQLException {
        if (index == null || conditions == null)
            return null;
        ObjectList terms = new ObjectList(conditions.length);
        ObjectList nodes = new ObjectList(conditions.length);
        for (int i = 0; i < conditions.length; i++) {
            terms.add(conditions[i]);
            nodes.add(queryNode(cursor, conditions[i]));
        }
        // The final pass leaves out the tags FOR NOT DELETED(), which miss the deleted records a
        // connection that shows them reads.
        updateIndexes(0, terms, nodes, 0, deletesVisible);
        ObjectList served = new ObjectList();
        for (int i = 0; i < terms.size(); i++) {
            if (!(terms.get(i) instanceof Bits))
                continue;
            Bits b = (Bits) terms.get(i);
            int keyId = indexMap.indexOf(b.column);
            if (keyId >= 0 && servesAll(keyId, b, cfg)) {
                b.keyRef = ValueConverter.integerObject(keyId);
                // No write drops a cached row set, so none is kept.
                b.noCache = true;
                served.add(b);
            }
        }
        if (served.size() == 0)
            return null;
        // resolveChain looks up the row sets of a chain of two or more, uncached ones too.
        if (objectCache == null)
            objectCache = new CaseFoldHashMap();
        return served.toArray();
    }

    /**
     * A WHERE term as the selector reads it (AbstractTable.updateIndexes): the tables it reads
     * (ids; the table of cursor is 0), and when it compares an expression of its fields with
     * values that read no column, for each side the tables it reads (pairs; ConditionUtil.NO_TABLE
     * for none), its text as index keys are named (names) and no index flags (sizes). Any other
     * term gets no pairs and its text as the one name, which the FOR filter of a tag may equal.
     */
    private QueryNode queryNode(DbfRowScanner cursor, Object term) throws SQLException {
        QueryNode node = new QueryNode();
        node.ids = new int[] {0};
        int side = -1;
        if (term instanceof SqlExpression && !(term instanceof Bits)) {
            SqlExpression c = (SqlExpression) term;
            switch (c.opCode) {
            case 40:
            case 41:
                // NOT IN, NOT BETWEEN and IN (subquery) are not offered.
                Object[] list = (Object[]) c.right;
                if (list[0] != null || list.length == 2 && list[1] instanceof Subquery)
                    break;
                // as 30 and 38 then
            case 30:
            case 38:
                side = columnsOf(cursor, c.left) == 1 && columnsOf(cursor, c.right) == 0 ? 0 : -1;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
                // the selector swaps a term whose right side is the key (SqlExpression.swapOperands)
                side = columnsOf(cursor, c.left) == 1 && columnsOf(cursor, c.right) == 0 ? 0
                        : columnsOf(cursor, c.right) == 1 && columnsOf(cursor, c.left) == 0 ? 1 : -1;
                break;
            }
            if (side >= 0) {
                node.values = new Object[] {c.left, c.right};
                node.pairs = side == 0 ? new int[][] {{0}, {ConditionUtil.NO_TABLE}}
                        : new int[][] {{ConditionUtil.NO_TABLE}, {0}};
                node.names = new String[] {ExprFactory.appendTo(new StringBuffer(), c.left).toString(),
                        ExprFactory.appendTo(new StringBuffer(), c.right).toString()};
                node.sizes = new int[2];
                return node;
            }
        }
        node.values = new Object[] {term};
        node.names = new String[] {ExprFactory.appendExpression(new StringBuffer(), term).toString()};
        node.sizes = new int[1];
        return node;
    }

    /**
     * Whether the index keyId may answer the terms of b (each with the key on the left): not a
     * UNIQUE index, which keeps one record of each key; keys ordered as SQL compares them; values
     * of the key's kind; and one field compared (a SingleOperatorMatcher of one part). A character key holds
     * its CHAR fields at their full width (decodeValue), where SQL trims them, so it answers a
     * term on its first field only, the whole key when that is one field: that field makes the
     * leading bytes of the key (canUseIndex), at the part offsets of DbfIndex.keyInfo.
     */
    private boolean servesAll(int keyId, Bits b, ConnectionSettings cfg) throws SQLException {
        Object entry = indexMap.getValue(keyId);
        if (!(entry instanceof DbfIndex) || (((DbfIndex) entry).type & 2) != 0 || !(b.right instanceof SingleOperatorMatcher))
            return false;
        Object[] terms = (Object[]) b.left;
        DbfIndex idx = (DbfIndex) entry;
        // Trimmed or case-blind text comparisons (ODBCTrimBehavior, caseInsensitive) don't follow
        // the byte order of character keys.
        if (ExprFactory.isCharacterType(idx.getKeyType()) && (cfg.flags & 0x0A) != 0)
            return false;
        for (int i = 0; i < terms.length; i++) {
            if (!(terms[i] instanceof SqlExpression))
                return false;
            SqlExpression c = (SqlExpression) terms[i];
            if (ExprFactory.isCharacterType(idx.getKeyType()) && (((SingleOperatorMatcher) b.right).types.length > 1
                    || idx.lookupColumn(ExprFactory.appendTo(new StringBuffer(), c.left).toString()) != 0))
                return false;
            if (!servesValues(idx, c, cfg))
                return false;
        }
        return true;
    }

    /**
     * The columns expr reads: bit 1 for fields that cursor reads, bit 2 for any other column (of
     * another table, or of this one under another cursor in a join) or a subquery; 0 for none.
     */
    private static int columnsOf(DbfRowScanner cursor, Object expr) {
        if (expr instanceof AliasedExpression) {
            Object inner = ((AliasedExpression) expr).getInner();
            if (inner instanceof DbfColumnInfo && ((DbfColumnInfo) inner).getSource() == cursor)
                return 1;
            return inner instanceof ColumnMetaData ? 2 : columnsOf(cursor, inner);
        }
        if (expr instanceof SqlExpression)
            return columnsOf(cursor, ((SqlExpression) expr).left) | columnsOf(cursor, ((SqlExpression) expr).right);
        if (expr instanceof FuncExpr)
            return columnsOf(cursor, ((FuncExpr) expr).getArguments());
        if (expr instanceof Object[]) {
            int found = 0;
            Object[] all = (Object[]) expr;
            for (int i = 0; i < all.length; i++)
                found |= columnsOf(cursor, all[i]);
            return found;
        }
        return expr instanceof Subquery ? 2 : 0;
    }

    /**
     * Whether the values the condition compares the key of idx with are of the key's kind (text,
     * number, date, logical); LIKE without a fixed prefix is not served.
     */
    private boolean servesValues(DbfIndex idx, SqlExpression c, ConnectionSettings cfg) throws SQLException {
        Object[] values;
        switch (c.opCode) {
        case 38:
            // Keys of nullable fields in a compact index start with a marker byte, which a prefix
            // of the pattern doesn't have.
            if (hasNullMarker(idx))
                return false;
            return ((byte[]) SqlExpression.evaluateOp(38, c.right, cfg.formatOptions, charset)).length > 0;
        case 40:
        case 41:
            Object[] list = (Object[]) c.right;
            values = new Object[c.opCode == 41 ? 2 : list.length - 1];
            System.arraycopy(list, 1, values, 0, values.length);
            break;
        default:
            values = new Object[] {c.right};
        }
        int keyType = idx.getKeyType();
        for (int i = 0; i < values.length; i++) {
            Object v = ExprFactory.evaluateValue(values[i], cfg.formatOptions, charset);
            boolean fits = ExprFactory.isCharacterType(keyType) ? v instanceof String
                    : TypeUtil.isSigned(keyType) ? v instanceof Number
                    : keyType == java.sql.Types.DATE || keyType == java.sql.Types.TIMESTAMP ? v instanceof java.util.Date
                    : keyType == java.sql.Types.BIT || keyType == java.sql.Types.BOOLEAN ? v instanceof Boolean : false;
            if (!fits)
                return false;
        }
        return true;
    }

    /** Whether the keys of idx start with the marker byte of a key of nullable fields. */
    private static boolean hasNullMarker(DbfIndex idx) {
        return idx instanceof DbfIndexSpec && (((DbfIndexSpec) idx).tableFlags & 2) != 0;
    }

    /**
     * Encodes the value of the matcher the selector built (updateIndexes) into the keys of its
     * operator in the index keyId (keyBytes). False when no key can match: an empty IN list,
     * BETWEEN bounds out of order, a LIKE prefix longer than the key.
     */
    protected boolean canUseIndex(int keyId, ValueHolder rc, int options, String cs) throws SQLException {
        SingleOperatorMatcher key = (SingleOperatorMatcher) rc;
        key.keyBytes = encodeValues(keyId, 0, key.operator, SqlExpression.evaluateOp(key.operator, key.values[0], options, cs),
                options, cs);
        // The first field of a character key over more makes the leading bytes of the key, up to
        // the end of that field (after the marker byte of a key of nullable fields).
        DbfIndex idx = (DbfIndex) indexMap.getValue(keyId);
        if (key.keyBytes != null && ExprFactory.isCharacterType(idx.getKeyType())) {
            int end = idx.keyInfo.sizes[0] + (hasNullMarker(idx) ? 1 : 0);
            for (int i = 0; i < key.keyBytes.length; i++)
                if (key.keyBytes[i] != null && key.keyBytes[i].length > end)
                    key.keyBytes[i] = ArrayUtil.subArray(key.keyBytes[i], 0, end);
        }
        return key.keyBytes != null;
    }

    /** The records the index keyId gives for the keys of the matcher of sb, in key order. */
    protected FieldDescriptor scanIndex(int keyId, Bits sb, ValueHolder rc, String uniqueID, ConnectionSettings cfg, String cs)
            throws SQLException {
        DbfIndex idx = (DbfIndex) indexMap.getValue(keyId);
        SingleOperatorMatcher key = (SingleOperatorMatcher) rc;
        return new RowBuffer(uniqueID, index.findKeys(idx, key.keyBytes, key.operator, key.values[0], idx.keyLength,
                cfg.lockTimeout), sb.sqlType);
    }

    /** ALTER TABLE is refused by DbfConnection in this build, and so here. */
    int alterTable(CompactHashMap changes, short collationType, int storeOptions, ConnectionSettings cfg) throws SQLException {
        throw SQLState.SQLException("ALTER TABLE doesn't been supported", 40960);
    }

    /**
     * CREATE TABLE … AS ?: the table file is made of the bytes of the stream, a DBF file as a user
     * reads it from disk. A memo file is not written; opening the table treats a missing one as
     * the missingMemoFile setting says. Returns 1, or 0 when the file exists and ifNotExists is
     * given.
     */
    static int createTableFromStream(boolean ifNotExists, StorageFile file, InputStream in, int storeOpts,
                                     ConnectionSettings cfg) throws SQLException {
        if (file.exists()) {
            if (ifNotExists)
                return 0;
            throw SQLState.SQLException("Failed to create table " + file + " since it exists.", 249856);
        }
        if (in == null)
            throw SQLState.SQLException("Failed to create table " + file + " from a null stream.", 139264);
        // An empty file first (with the encryption header when the connection has one), then the bytes.
        StoreFactory.writeBytes(file, null, storeOpts, cfg);
        RandomAccessStore store = StoreFactory.open(file, 1, storeOpts, cfg);
        try {
            store.copyFrom(0, in);
        } finally {
            store.close();
        }
        return 1;
    }

    /** The key of a timestamp in an index: the 8 bytes of a dBase 7 timestamp field ('@'). */
    static byte[] timestampToKey(Timestamp value) {
        byte[] key = new byte[8];
        putSortableDouble(DateUtils.toJulianDay(value) * 86400000d + millisOfDay(value), key, 0);
        return key;
    }

    /** The value of a memo field as bytes to store. */
    static byte[] toBytes(DbfColumn column, Object value, String charset) throws SQLException {
        return ValueConverter.toBytes(value, charset);
    }

    // ---- code pages and locking dialects -------------------------------------------------------

    /** The language driver mark for a Java charset, 0 when none stands for it. */
    static short codePageId(String charset) throws SQLException {
        int codePage = CodePage.codePageId(charset);
        for (int i = 0; i < LANGUAGE_DRIVERS.length; i += 2)
            if (LANGUAGE_DRIVERS[i + 1] == codePage)
                return (short) LANGUAGE_DRIVERS[i];
        return 0;
    }

    private static String charsetOf(int languageDriver) throws SQLException {
        for (int i = 0; i < LANGUAGE_DRIVERS.length; i += 2)
            if (LANGUAGE_DRIVERS[i] == languageDriver)
                return CodePage.codePageName(LANGUAGE_DRIVERS[i + 1]);
        return null;
    }

    /** The dialect code of a lockType name; no name is the Visual FoxPro dialect. */
    static int parseDialectFlag(String name) throws SQLException {
        if (name == null || name.length() == 0)
            return 0;
        for (int i = 0; i < DIALECT_NAMES.length; i++)
            if (DIALECT_NAMES[i].equalsIgnoreCase(name))
                return DIALECT_CODES[i];
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < DIALECT_NAMES.length; i++)
            names.append(i == 0 ? "" : ", ").append(DIALECT_NAMES[i]);
        throw SQLState.SQLException("Unknown lockType " + name + ". It must be one of " + names + ".", 139264);
    }

    private int dialect() {
        for (int i = 0; i < DIALECT_CODES.length; i++)
            if (DIALECT_CODES[i] == lockDialect)
                return i;
        return 0;
    }

    private long lockOffset(int recno) {
        int d = dialect();
        return DIALECT_BASES[d] + (long) DIALECT_DIRECTIONS[d] * recno;
    }

    /**
     * Key 0 locks the header, for a connection (LOCK TABLE) with the records (the whole table);
     * any other key that record, which within the table lock of an exclusive table takes no lock
     * of its own.
     */
    protected LockHandle createLockEntry(Object owner, int key, boolean readOnly, int timeout) throws SQLException {
        if (key == 0 && owner instanceof AbstractConnection)
            return lockRecords(owner, readOnly, timeout);
        if (key != 0 && tableLock != null)
            return new TableLock(owner, new LockHandle[0], lockOffset(key));
        return store().lockRegion(owner, lockOffset(key), 1, readOnly, timeout);
    }

    private void lockTable() throws SQLException {
        tableLock = lockRecords(this, false, lockWait);
    }

    /**
     * Locks the header and records 1 to LOCKED_RECORDS, one region per run of records that no row
     * lock of this table holds: Java refuses a lock that overlaps one this JVM holds, and a held
     * record is kept from other processes by its own lock.
     */
    private TableLock lockRecords(Object owner, boolean readOnly, int timeout) throws SQLException {
        int[] held = rowLocks.keys();
        ArrayUtil.sort(held);
        LockHandle[] locks = new LockHandle[held.length + 1];
        int from = 0;
        try {
            for (int i = 0; i <= held.length; i++) {
                int to = i < held.length ? held[i] - 1 : LOCKED_RECORDS;
                if (to >= from)
                    locks[i] = store().lockRegion(owner, Math.min(lockOffset(from), lockOffset(to)), to - from + 1L,
                            readOnly, timeout);
                from = to + 2;
            }
        } catch (SQLException e) {
            LockHandle.releaseAll(locks);
            throw e;
        }
        return new TableLock(owner, locks, lockOffset(0));
    }

    /**
     * The table lock, its regions taken by lockRecords, or a record's lock that has none; its id
     * is the header offset, which index files are locked at as well.
     */
    static final class TableLock extends LockHandle {
        private final LockHandle[] locks;
        private final long lockId;

        TableLock(Object owner, LockHandle[] locks, long lockId) {
            super(owner);
            this.locks = locks;
            this.lockId = lockId;
        }

        long getLockId() {
            return lockId;
        }

        protected void release() throws SQLException {
            LockHandle.releaseAll(locks);
        }
    }

    // ---- columns ------------------------------------------------------------------------------

    /** The number of fields (without _NullFlags). */
    public int getRowCount() {
        return fields.length;
    }

    protected ColumnInfo getRowSource(int i) {
        return fields[i];
    }

    protected int getColumnIndex(AbstractTableCursor cursor, String name) {
        return indexOfField(name);
    }

    private int indexOfField(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getColumnName().equalsIgnoreCase(name)
                    || fields[i].indexBytes != null && StringCodec.decode(fields[i].textBytes, charset).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    protected ColumnMetaData getParam(AbstractTableCursor cursor, int i, String cs) {
        return new DbfColumnInfo(cursor, i, cursor, fields[i], cs);
    }

    /**
     * The position in the key map (indexMap) of the index, or of the leading part of a character
     * key, whose key expression is name, as written or in upper or lower case; a negative number
     * when no open index has that key.
     */
    protected synchronized int lookupIndex(String name) throws SQLException {
        if (indexMap == null)
            return -1;
        int i = indexMap.indexOf(name);
        if (i < 0)
            i = indexMap.indexOf(name.toUpperCase());
        return i >= 0 ? i : indexMap.indexOf(name.toLowerCase());
    }

    /** The entries of the key map (indexMap): the indexes first, then the key parts. */
    protected int getIndexCount() {
        return indexMap == null ? 0 : indexMap.size();
    }

    /** Entry i of the key map when it is an index (DbfIndex), else null (a key part). */
    protected ResultMetaData getIndex(int i) {
        Object entry = indexMap.getValue(i);
        return entry instanceof DbfIndex ? (DbfIndex) entry : null;
    }

    /** The FOR expressions of the indexes that have one, by position in the key map. */
    protected CompactHashMap getNameMap() {
        return index == null ? null : index.expressionTags;
    }

    /**
     * Field seg as a column of an index key or FOR expression; it reads the row of the spec (the
     * row writer of the index set), at the full width of the field when n is 1 (spec.indexKey).
     */
    protected ColumnMetaData getFilterParam(FilterSpec spec, int seg, ColumnRef ref, int n, String cs) {
        DbfColumnInfo column = new DbfColumnInfo(spec.row, seg, ref != null ? ref : new ColumnRef(getTableName()),
                fields[seg], cs != null ? cs : charset);
        column.fullWidth = n == 1;
        return column;
    }

    /** A DBF table has no commands of its own: the generic ones of AbstractTable. */
    protected int invoke(int mode, String text, Object[] args) throws SQLException {
        return executeNative(mode, text, args);
    }

    // ---- records -------------------------------------------------------------------------------

    protected int getRecordSize() {
        return recordLength;
    }

    /** The record count; refresh re-reads it from the file. */
    public synchronized int getLimit(boolean refresh, int lockMode) throws SQLException {
        if (refresh)
            refreshHeader0();
        return recordCount;
    }

    private void refreshHeader0() throws SQLException {
        store();
        refreshHeader();
    }

    private long recordOffset(int recno) {
        return headerLength + (long) (recno - 1) * recordLength;
    }

    /** Reads up to n records from recno into the buffer and returns how many were read. */
    protected synchronized int countRows(Transaction tx, int recno, int n, FixedRecordBuffer rs, int lock) throws SQLException {
        if (recno < 1)
            return 0;
        if (recno > recordCount)
            refreshHeader0();
        int left = recordCount - recno + 1;
        if (n > left)
            n = left;
        if (n > rs.lengths.length)
            n = rs.lengths.length;
        if (n <= 0)
            return 0;
        RandomAccessStore store = store();
        int want = n * recordLength, got = 0, x;
        long at = recordOffset(recno);
        while (got < want && (x = store.readRangeAt(at + got, rs.data2, got, want - got)) > 0)
            got += x;
        n = got / recordLength;
        for (int i = 0; i < n; i++)
            rs.lengths[i] = recordLength;
        return n;
    }

    protected boolean isRowHidden(FixedRecordBuffer rs, int slot) {
        return !deletesVisible && rs.data2[slot * rs.recordSize] == '*';
    }

    /**
     * The isRowHidden rule for the record in b at off; ByteRowCursor (DELETED() of an index
     * expression) and the isolation cursors ask.
     */
    protected boolean writeBytes(byte[] b, int off, int n) {
        return !deletesVisible && b[off] == '*';
    }

    protected synchronized void prepareLoad() throws SQLException {
        checkWritable();
        refreshHeader0();
    }

    /** Appends a record with the given values and returns its record number. */
    protected synchronized int executeBatch(CursorResultSet s, int[] cols, Object[] vals, Object[] raw,
                                            ConnectionSettings cfg, String cs) throws SQLException {
        checkWritable();
        RandomAccessStore store = store();
        String enc = charset != null ? charset : cs;
        byte[] rec = new byte[recordLength];
        readBuffer(rec);
        LockHandle lock = tableLock == null ? lockRow(s.getOwner(), 0, false, cfg.lockTimeout) : null;
        try {
            refreshHeader();
            encodeFields(rec, cols, vals, true, cfg, enc);
            int recno = appendRecord(store, s, rec, cfg.lockTimeout, enc);
            notifyObservers(recno, rec, recordLength);
            return recno;
        } finally {
            releaseRow(0, lock);
        }
    }

    /**
     * Encodes vals into the fields cols of rec; in a new record (append) an autoincrement field
     * that got no value takes its next one.
     */
    private void encodeFields(byte[] rec, int[] cols, Object[] vals, boolean append, ConnectionSettings cfg,
                              String enc) throws SQLException {
        boolean[] given = new boolean[fields.length];
        for (int i = 0; cols != null && i < cols.length; i++) {
            encodeField(rec, fields[cols[i]], vals[i], cfg, enc);
            given[cols[i]] = vals[i] != null;
        }
        for (int i = 0; append && i < fields.length; i++) {
            if (fields[i].isAutoIncrement() && !given[i])
                nextAutoValue(rec, i, cfg, enc);
        }
    }

    /**
     * Writes rec as the record after the last, its keys in the index files first (a unique key
     * taken refuses it), and returns its record number; the caller holds the header lock.
     */
    private int appendRecord(RandomAccessStore store, CursorResultSet s, byte[] rec, int timeout, String enc)
            throws SQLException {
        int recno = recordCount + 1;
        if (index != null)
            index.insertRecordKeys(s, recno, null, 0, 0, rec, 0, recordLength, timeout, 1, enc);
        store.writeBytesThenByteAt(recordOffset(recno), rec, (byte) 0x1A);
        recordCount = recno;
        writeDateAndCount(store);
        if (index != null)
            index.addRecordKeys(recno, rec, 0, recordLength, timeout, enc);
        return recno;
    }

    /** Gives field i of an appended record the next autoincrement value and keeps the one after. */
    private void nextAutoValue(byte[] rec, int i, ConnectionSettings cfg, String enc) throws SQLException {
        DbfColumn f = fields[i];
        byte[] next = new byte[4];
        long descriptor = extendedHeader ? 68 + 48L * descriptorIndex(f) + 40 : 32 + 32L * descriptorIndex(f) + 19;
        // The file holds the next value: another program may have appended since the header was read.
        raf.readFullyAt(descriptor, next, 0, 4);
        int value = ByteCodec.readIntLE(next, 0, 4);
        encodeField(rec, f, ValueConverter.integerObject(value), cfg, enc);
        lastAutoValues[i] = ValueConverter.integerObject(value);
        f.nextAutoValue = value + (f.autoStep == 0 ? 1 : f.autoStep);
        ByteCodec.writeIntLE(f.nextAutoValue, next, 0, 4);
        raf.writeAt(descriptor, next);
    }

    /** The position of a field's descriptor; descriptors follow the order of the fields in the record. */
    private int descriptorIndex(DbfColumn f) {
        return f.recordLength + (nullFlagsField != null && nullFlagsField.headerLength < f.headerLength ? 1 : 0);
    }

    private void writeDateAndCount(RandomAccessStore store) throws SQLException {
        byte[] head = new byte[7];
        writeToday(head, 0);
        ByteCodec.writeIntLE(recordCount, head, 3, 4);
        store.writeAt(1, head);
    }

    /** Writes the date of the last update and leaves the record count as the file has it. */
    private void writeDate(RandomAccessStore store) throws SQLException {
        byte[] head = new byte[3];
        writeToday(head, 0);
        store.writeAt(1, head);
    }

    /** Today's date as the header holds the date of the last update: YY-1900, MM, DD at b[at]. */
    private static void writeToday(byte[] b, int at) {
        Calendar cal = DateUtil.getCalendar();
        synchronized (cal) {
            cal.setTimeInMillis(System.currentTimeMillis());
            b[at] = (byte) (cal.get(Calendar.YEAR) - 1900);
            b[at + 1] = (byte) (cal.get(Calendar.MONTH) + 1);
            b[at + 2] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    /** Writes vals into the fields cols of record recno. */
    protected synchronized boolean applyUpdate(CursorResultSet s, int recno, FixedRecordBuffer rs, Object v, Object[] vals,
                                               Object[] raw, int[] cols, boolean indexes, ConnectionSettings cfg, String cs)
            throws SQLException {
        checkWritable();
        RandomAccessStore store = store();
        if (recno > recordCount)
            refreshHeader();
        if (recno < 1 || recno > recordCount)
            throw SQLState.SQLException("Record " + recno + " of " + getName() + " doesn't exist.", 212992);
        String enc = charset != null ? charset : cs;
        LockHandle lock = lockRow(s.getOwner(), recno, false, cfg.lockTimeout);
        try {
            byte[] rec = new byte[recordLength];
            store.readFullyAt(recordOffset(recno), rec, 0, recordLength);
            byte[] old = indexes && index != null ? copy(rec, 0, recordLength) : null;
            for (int i = 0; i < cols.length; i++)
                encodeField(rec, fields[cols[i]], vals[i], cfg, enc);
            if (old != null)
                index.insertRecordKeys(s, recno, old, 0, recordLength, rec, 0, recordLength, cfg.lockTimeout, 1, enc);
            store.writeAt(recordOffset(recno), rec);
            writeDate(store);
            if (old != null)
                index.replaceRecordKeys(recno, old, 0, recordLength, rec, 0, recordLength, cfg.lockTimeout, enc);
            notifyObservers(recno, rec, recordLength);
        } finally {
            releaseRow(recno, lock);
        }
        return true;
    }

    /** Marks record recno deleted ('*'); with deletesAreBlank its fields are blanked too. */
    protected synchronized boolean applyRemove(CursorResultSet s, int recno, boolean endBuffer, ConnectionSettings cfg, String cs)
            throws SQLException {
        checkWritable();
        RandomAccessStore store = store();
        if (recno > recordCount)
            refreshHeader();
        if (recno < 1 || recno > recordCount)
            throw SQLState.SQLException("Record " + recno + " of " + getName() + " doesn't exist.", 212992);
        LockHandle lock = lockRow(s.getOwner(), recno, false, cfg.lockTimeout);
        try {
            byte[] rec = new byte[recordLength];
            // A deleted record keeps its keys, unless a FOR filter (NOT DELETED()) or blanking
            // changes them: the index sees the record as it is now.
            byte[] old = null;
            if (index != null) {
                old = new byte[recordLength];
                store.readFullyAt(recordOffset(recno), old, 0, recordLength);
            }
            if (cfg.deletesAreBlank)
                readBuffer(rec);
            else
                store.readFullyAt(recordOffset(recno), rec, 0, recordLength);
            rec[0] = '*';
            store.writeAt(recordOffset(recno), rec);
            writeDate(store);
            if (old != null)
                index.replaceRecordKeys(recno, old, 0, recordLength, rec, 0, recordLength, cfg.lockTimeout,
                        charset != null ? charset : cs);
            notifyObservers(recno, rec, recordLength);
        } finally {
            releaseRow(recno, lock);
        }
        return true;
    }

    // ---- changes a transaction holds until commit (ScrollCursor, CursorRow) ---------------------

    /**
     * The record image of a change that waits for the commit of its transaction: 73 a new record
     * with vals in the fields cols, 76 rec with them, 77 rec marked deleted (blank with
     * deletesAreBlank). An autoincrement field of a new record takes its next value now.
     */
    protected synchronized byte[] encodeRecord(int kind, byte[] rec, int[] cols, Object[] vals,
                                               ConnectionSettings cfg, String cs) throws SQLException {
        checkWritable();
        byte[] image = new byte[recordLength];
        if (kind == 73 || kind == 77 && cfg.deletesAreBlank)
            readBuffer(image);
        else
            System.arraycopy(rec, 0, image, 0, recordLength);
        if (kind == 77) {
            image[0] = '*';
            return image;
        }
        encodeFields(image, cols, vals, kind == 73, cfg, charset != null ? charset : cs);
        return image;
    }

    /** Checks the unique keys of a held change when the cursor takes it (DBFIndex.insertRecordKeys). */
    protected void checkKeys(CursorResultSet s, int id, byte[] old, byte[] rec, ConnectionSettings cfg, String cs)
            throws SQLException {
        if (index != null)
            index.insertRecordKeys(s, id, old, 0, old == null ? 0 : recordLength, rec, 0, recordLength, cfg.lockTimeout,
                    1, charset != null ? charset : cs);
    }

    /**
     * Whether a held change can still be written: an insert always, any other while its record is
     * there and no one else locks it.
     */
    public boolean checkAccess(CursorRow row) throws SQLException {
        return row.columnCount < 0
                || row.columnCount <= getLimit(true, 0) && !waitForRowLock(row.owner.getOwner(), row.columnCount, 0);
    }

    /**
     * Writes a held change (commit). An insert is appended under the header lock and joins the
     * rows of its transaction with its record number; an update or delete overwrites its record,
     * whose old image the repeatable-read cursors keep. The index files follow either way.
     */
    public synchronized void notifyRowChange(CursorRow row) throws SQLException {
        checkWritable();
        RandomAccessStore store = store();
        Transaction tx = row.owner.getOwner();
        int timeout = row.typeCode - 2000;
        String enc = charset != null ? charset : row.label;
        byte[] rec = row.keyBytes;
        clearCache(row.owner);
        if (row.columnCount < 0) {
            int recno;
            LockHandle lock = tableLock == null ? lockRow(tx, 0, false, timeout) : null;
            try {
                refreshHeader();
                recno = appendRecord(store, null, rec, timeout, enc);
            } finally {
                releaseRow(0, lock);
            }
            int id = row.columnCount;
            row.columnCount = recno;
            ((JoinedRows) tx).joinRow(id, row);
            return;
        }
        int recno = row.columnCount;
        byte[] old = new byte[recordLength];
        store.readFullyAt(recordOffset(recno), old, 0, recordLength);
        if (index != null && row.kind != 77)
            index.insertRecordKeys(null, recno, old, 0, recordLength, rec, 0, recordLength, timeout, 1, enc);
        store.writeAt(recordOffset(recno), rec);
        writeDate(store);
        if (index != null)
            index.replaceRecordKeys(recno, old, 0, recordLength, rec, 0, recordLength, timeout, enc);
        notifyObservers(recno, old, recordLength);
    }

    /**
     * Takes a change back: one still held (rollback) leaves its cursor; one already written
     * (written, when a later change of the commit failed) gets its old record back, and an
     * appended record is marked deleted.
     */
    public synchronized void setRowLock(CursorRow row, boolean written) throws SQLException {
        if (written) {
            RandomAccessStore store = store();
            int recno = row.columnCount;
            byte[] rec = new byte[recordLength];
            store.readFullyAt(recordOffset(recno), rec, 0, recordLength);
            byte[] old = row.valueBytes;
            if (old == null) {
                old = copy(rec, 0, recordLength);
                old[0] = '*';
            }
            store.writeAt(recordOffset(recno), old);
            writeDate(store);
            if (index != null)
                index.replaceRecordKeys(recno, rec, 0, recordLength, old, 0, recordLength, row.typeCode - 2000,
                        charset != null ? charset : row.label);
        }
        ((ScrollCursor) row.owner).readRecord(row);
    }

    // ---- field codec ---------------------------------------------------------------------------

    private DbfColumn fieldOf(ColumnInfo c) {
        if (c instanceof DbfColumnInfo)
            return ((DbfColumnInfo) c).tableDef;
        if (c instanceof DbfColumn)
            return (DbfColumn) c;
        return fields[indexOfField(c.getColumnName())];
    }

    private static boolean bit(byte[] b, int rec, int field, int bit) {
        return (b[rec + field + bit / 8] & (1 << (bit % 8))) != 0;
    }

    private void setBit(byte[] rec, int recStart, int bit, boolean on) {
        int at = recStart + nullFlagsField.headerLength + bit / 8;
        if (on)
            rec[at] |= (byte) (1 << (bit % 8));
        else
            rec[at] &= (byte) ~(1 << (bit % 8));
    }

    /** Whether the field holds text in the record (blanked with spaces) rather than binary data. */
    private boolean isTextField(DbfColumn f) {
        switch (upper(f.fieldType)) {
        case 'C':
        case 'N':
        case 'F':
        case 'D':
        case 'L':
            return true;
        case 'V':
            return !vfp;
        default:
            return f.storedInMemo && f.getLength() == 10 && getMemoKind() != 4;
        }
    }

    private void blank(byte[] rec, DbfColumn f) {
        byte fill = isTextField(f) ? (byte) ' ' : 0;
        for (int i = 0; i < f.getLength(); i++)
            rec[f.headerLength + i] = fill;
    }

    /**
     * Decodes field ((DbfColumnInfo) c).tableDef of the record at pos. The flags are the format
     * options of the connection: 2 trims leading blanks of text too, 0x10 gives 0 for a blank
     * number, 0x20 null for a blank text. A column of an index key
     * (DbfColumnInfo.fullWidth) reads a CHAR field at its full width, as dBase does, so that the
     * fields of a key such as CITY+NAME sit at fixed offsets.
     */
    protected Object decodeValue(byte[] b, int pos, int len, ColumnInfo c, int flags, String cs) throws SQLException {
        DbfColumn f = fieldOf(c);
        String enc = charset != null ? charset : cs;
        int at = pos + f.headerLength;
        int n = f.getLength();
        if (f.nullBit >= 0 && bit(b, pos, nullFlagsField.headerLength, f.nullBit))
            return null;
        if (f.storedInMemo)
            return readMemo(f, b, at, n, enc);
        switch (upper(f.fieldType)) {
        case 'C':
            if (c instanceof DbfColumnInfo && ((DbfColumnInfo) c).fullWidth)
                return StringCodec.decode(b, at, n, enc);
            return text(b, at, n, flags, enc);
        case 'V':
        case 'Q':
            if (!vfp)
                return text(b, at, n, flags, enc);
            if (f.varLengthBit >= 0 && bit(b, pos, nullFlagsField.headerLength, f.varLengthBit))
                n = b[at + n - 1] & 0xFF;
            if (upper(f.fieldType) == 'Q')
                return copy(b, at, n);
            return StringCodec.decode(b, at, n, enc);
        case 'N':
        case 'F': {
            String s = StringCodec.decode(b, at, n, null).trim();
            if (s.length() == 0)
                return (flags & 0x10) != 0 ? BigDecimal.valueOf(0, f.getScale()) : null;
            try {
                BigDecimal value = new BigDecimal(s);
                return value.scale() == f.getScale() ? value : value.setScale(f.getScale(), BigDecimal.ROUND_HALF_UP);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        case 'L':
            switch (b[at]) {
            case 'T':
            case 't':
            case 'Y':
            case 'y':
                return Boolean.TRUE;
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return Boolean.FALSE;
            default:
                return null;
            }
        case 'D':
            return date(b, at);
        case 'T': {
            int day = ByteCodec.readIntLE(b, at, 4);
            int millis = ByteCodec.readIntLE(b, at + 4, 4);
            if (day == 0 && millis == 0)
                return null;
            return new Timestamp(DateUtils.fromJulianDay(day).getTime() + millis);
        }
        case '@': {
            if (isBlank(b, at, 8))
                return null;
            double millis = sortableDouble(b, at);
            long day = (long) Math.floor(millis / 86400000d);
            return new Timestamp(DateUtils.fromJulianDay(day).getTime() + Math.round(millis - day * 86400000d));
        }
        case 'I':
        case '+':
            if (extendedHeader)
                return isBlank(b, at, 4) ? null : ValueConverter.integerObject(ByteCodec.readIntBE(b, at, 4) ^ 0x80000000);
            return ValueConverter.integerObject(ByteCodec.readIntLE(b, at, 4));
        case 'O':
            return isBlank(b, at, 8) ? null : ValueConverter.doubleObject(sortableDouble(b, at));
        case 'B':
            return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(b, at, 8));
        case 'Y':
            return BigDecimal.valueOf(ByteCodec.readLittleEndianLong(b, at, 8), 4);
        case '1':
        case '2':
            return copy(b, at, n);
        default:
            return text(b, at, n, flags, enc);
        }
    }

    private static String text(byte[] b, int at, int n, int flags, String enc) {
        int end = at + n;
        while (end > at && (b[end - 1] == ' ' || b[end - 1] == 0))
            end--;
        int start = at;
        if ((flags & 2) != 0)
            while (start < end && b[start] == ' ')
                start++;
        if (start == end && (flags & 0x20) != 0)
            return null;
        return StringCodec.decode(b, start, end - start, enc);
    }

    /** dBase 7 stores every number with a bit set, so all zeros is a field without a value. */
    private static boolean isBlank(byte[] b, int at, int n) {
        for (int i = 0; i < n; i++)
            if (b[at + i] != 0)
                return false;
        return true;
    }

    private static byte[] copy(byte[] b, int at, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, at, r, 0, n);
        return r;
    }

    private static java.sql.Date date(byte[] b, int at) {
        int[] part = new int[3];
        int[] width = {4, 2, 2};
        int p = at;
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < width[k]; i++, p++) {
                if (b[p] < '0' || b[p] > '9')
                    return null;
                part[k] = part[k] * 10 + b[p] - '0';
            }
        }
        if (part[0] == 0 && part[1] == 0 && part[2] == 0)
            return null;
        return DateUtil.createSqlDate(part[0], part[1], part[2]);
    }

    /** dBase 7 doubles: big-endian, the sign bit set for positive values, all bits flipped for negative. */
    private static double sortableDouble(byte[] b, int at) {
        long bits = ByteCodec.readLong(b, at, 8);
        bits = bits < 0 ? bits ^ 0x8000000000000000L : ~bits;
        return Double.longBitsToDouble(bits);
    }

    private static void putSortableDouble(double d, byte[] b, int at) {
        long bits = Double.doubleToLongBits(d);
        bits = bits >= 0 ? bits ^ 0x8000000000000000L : ~bits;
        ByteCodec.writeLong(bits, b, at, 8);
    }

    private Object readMemo(DbfColumn f, byte[] b, int at, int n, String enc) throws SQLException {
        int block;
        int length = 0;
        if (getMemoKind() == 4 && n == 10) {
            length = ByteCodec.readIntLE(b, at + 2, 4);
            block = ByteCodec.readIntLE(b, at + 6, 4);
        } else if (n == 4) {
            block = ByteCodec.readIntLE(b, at, 4);
        } else {
            String s = StringCodec.decode(b, at, n, null).trim();
            block = 0;
            for (int i = 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
                block = block * 10 + s.charAt(i) - '0';
        }
        if (block <= 0 || memo == null)
            return null;
        Object value = memo.readMemoField(f, block, length, enc);
        if (value instanceof byte[] && (f.getType() == -1 || f.getType() == 2005))
            return StringCodec.decode((byte[]) value, enc);
        // A memo over 256 bytes is read from the memo file on demand (DbfColumn.getLobMode): a
        // result set that hands it out keeps this table, and so the memo file, open.
        if (value instanceof ReadOnlyClob)
            ((ReadOnlyClob) value).holder = this;
        else if (value instanceof ReadOnlyBlob)
            ((ReadOnlyBlob) value).holder = this;
        return value;
    }

    /** Encodes value into field f of the record rec (which starts with the delete flag). */
    private void encodeField(byte[] rec, DbfColumn f, Object value, ConnectionSettings cfg, String enc) throws SQLException {
        int at = f.headerLength;
        int n = f.getLength();
        if (f.nullBit >= 0)
            setBit(rec, 0, f.nullBit, value == null);
        blank(rec, f);
        if (f.storedInMemo) {
            if (memo == null)
                throw SQLState.SQLException("Memo file of table " + handle + " doesn't exist.", 212992);
            int block = value == null ? 0 : memo.writeField(f, value, enc, cfg.lockTimeout);
            if (getMemoKind() == 4 && n == 10) {
                ByteCodec.writeIntLE(block == 0 ? 0 : toBytes(f, value, enc).length, rec, at + 2, 4);
                ByteCodec.writeIntLE(block, rec, at + 6, 4);
            } else if (n == 4) {
                ByteCodec.writeIntLE(block, rec, at, 4);
            } else if (block != 0) {
                putRight(rec, at, n, Integer.toString(block));
            }
            return;
        }
        if (value == null)
            return;
        byte type = upper(f.fieldType);
        switch (type) {
        case 'C':
        case 'V':
        case 'Q': {
            byte[] data = value instanceof byte[] ? (byte[]) value
                    : StringCodec.encode(ValueConverter.toStringValue(value, enc), enc);
            int k = Math.min(data.length, n);
            System.arraycopy(data, 0, rec, at, k);
            if (vfp && f.varLengthBit >= 0) {
                setBit(rec, 0, f.varLengthBit, k < n);
                if (k < n)
                    rec[at + n - 1] = (byte) k;
            }
            return;
        }
        case 'N':
        case 'F': {
            BigDecimal number = ValueConverter.toBigDecimal(value, enc);
            String s = number.setScale(f.getScale(), BigDecimal.ROUND_HALF_UP).toPlainString();
            if (s.length() > n)
                throw SQLState.SQLException("Value " + s + " is too long for field " + f.getColumnName()
                        + "(" + n + "," + f.getScale() + ").", 139264);
            putRight(rec, at, n, s);
            return;
        }
        case 'L':
            rec[at] = ValueConverter.toBoolean(value) ? (byte) 'T' : (byte) 'F';
            return;
        case 'D':
            System.arraycopy(DateUtils.toBytes(ValueConverter.toSqlDate(value, enc, null)), 0, rec, at, 8);
            return;
        case 'T': {
            Timestamp ts = ValueConverter.toSqlTimestamp(value, enc, null);
            ByteCodec.writeIntLE(DateUtils.toJulianDay(ts), rec, at, 4);
            ByteCodec.writeIntLE(millisOfDay(ts), rec, at + 4, 4);
            return;
        }
        case '@': {
            Timestamp ts = ValueConverter.toSqlTimestamp(value, enc, null);
            putSortableDouble(DateUtils.toJulianDay(ts) * 86400000d + millisOfDay(ts), rec, at);
            return;
        }
        case 'I':
        case '+':
            if (extendedHeader)
                ByteCodec.writeIntBE(ValueConverter.toInt(value, enc) ^ 0x80000000, rec, at, 4);
            else
                ByteCodec.writeIntLE(ValueConverter.toInt(value, enc), rec, at, 4);
            return;
        case 'O':
            putSortableDouble(ValueConverter.toDouble(value, enc, null), rec, at);
            return;
        case 'B':
            ByteCodec.writeIntLE(ValueConverter.doubleToLongBits(ValueConverter.toDouble(value, enc, null)), rec, at, 8);
            return;
        case 'Y':
            ByteCodec.writeIntLE(ValueConverter.toBigDecimal(value, enc).setScale(4, BigDecimal.ROUND_HALF_UP)
                    .unscaledValue().longValue(), rec, at, 8);
            return;
        case '1':
        case '2': {
            byte[] data = ValueConverter.toBytes(value, enc);
            System.arraycopy(data, 0, rec, at, Math.min(data.length, n));
            return;
        }
        default: {
            byte[] data = StringCodec.encode(ValueConverter.toStringValue(value, enc), enc);
            System.arraycopy(data, 0, rec, at, Math.min(data.length, n));
        }
        }
    }

    private static void putRight(byte[] rec, int at, int n, String s) {
        byte[] data = StringCodec.encode(s, null);
        System.arraycopy(data, 0, rec, at + n - data.length, data.length);
    }

    private static int millisOfDay(java.util.Date d) {
        Calendar cal = DateUtil.getCalendar();
        synchronized (cal) {
            cal.setTime(d);
            return ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
                    + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
        }
    }

    // ---- CREATE TABLE --------------------------------------------------------------------------

    /**
     * Writes an empty table of the version with the given columns (ColumnDef), and its memo file
     * when a column is kept in one. Returns 1, or 0 when the file exists and ifNotExists is given.
     */
    static int createTable(boolean ifNotExists, StorageFile file, ObjectList columnDefs, short versionNumber,
                           short blockSize, short codePageId, boolean db2k, int storeOpts, ConnectionSettings cfg)
            throws SQLException {
        if (file.exists()) {
            if (ifNotExists)
                return 0;
            throw SQLState.SQLException("Failed to create table " + file + " since it exists.", 249856);
        }
        int version = versionNumber & 0xFF;
        boolean vfp = version == 0x30 || version == 0x31 || version == 0x32;
        boolean noNativeInt = version == 0x02 || version == 0x03 || version == 0x83 || version == 0xFB || version == 0xF5;
        String charset = charsetOf(codePageId);
        if (charset == null)
            charset = cfg.charSet;
        int count = columnDefs.size();
        DbfColumn[] cols = new DbfColumn[count];
        int offset = 1;
        int bits = 0;
        boolean memo = false;
        boolean autoIncrement = false;
        int nameLength = db2k ? 31 : 10;
        for (int i = 0; i < count; i++) {
            ColumnDef def = (ColumnDef) columnDefs.get(i);
            DbfColumn c = new DbfColumn(i, offset);
            DbfColumnInfo.configureColumn(c, def, db2k, vfp, noNativeInt, charset);
            if (c.textBytes.length > nameLength) {
                byte[] name = new byte[nameLength];
                System.arraycopy(c.textBytes, 0, name, 0, nameLength);
                c.textBytes = name;
            }
            boolean autoValue = def.isAutoIncrement() && c.fieldType == 'I';
            if (autoValue) {
                autoIncrement = true;
                c.nextAutoValue = 1;
                c.autoStep = 1;
                if (vfp)
                    c.fieldFlags |= 0x0C;
                else if (db2k)
                    c.fieldType = '+';
            }
            if (vfp && !autoValue && def.getNullable() != ResultSetMetaData.columnNoNulls) {
                c.fieldFlags |= 0x02;
                bits++;
            }
            memo |= c.storedInMemo;
            offset += c.getLength();
            cols[i] = c;
        }
        DbfColumn nullFlags = null;
        if (bits > 0) {
            nullFlags = new DbfColumn(count, offset);
            nullFlags.textBytes = StringCodec.encode("_NullFlags", null);
            nullFlags.fieldType = '0';
            nullFlags.fieldFlags = 0x05;
            nullFlags.setLength((bits + 7) / 8);
            offset += nullFlags.getLength();
        }
        if (memo) {
            if (version == 0x03)
                version = 0x83;
            else if (version == 0x04)
                version = 0x8C;
            else if (version == 0x02 || version == 0xFB)
                version = 0xF5;
        }
        if (autoIncrement && version == 0x30)
            version = 0x31;

        int descriptors = count + (nullFlags != null ? 1 : 0);
        int size = db2k ? 48 : 32;
        int headerLength = (db2k ? 68 : 32) + descriptors * size + 1 + (vfp ? 263 : 0);
        byte[] out = new byte[headerLength + 1];
        out[0] = (byte) version;
        writeToday(out, 1);
        ByteCodec.writeIntLE(headerLength, out, 8, 2);
        ByteCodec.writeIntLE(offset, out, 10, 2);
        if (vfp && memo)
            out[28] = 0x02;
        out[29] = (byte) codePageId;
        int pos = db2k ? 68 : 32;
        for (int i = 0; i < descriptors; i++, pos += size) {
            DbfColumn c = i < count ? cols[i] : nullFlags;
            System.arraycopy(c.textBytes, 0, out, pos, c.textBytes.length);
            int length = c.getLength();
            if (db2k) {
                out[pos + 32] = c.fieldType;
                out[pos + 33] = (byte) length;
                out[pos + 34] = (byte) c.getScale();
                if (c.fieldType == '+')
                    ByteCodec.writeIntLE(c.nextAutoValue, out, pos + 40, 4);
            } else {
                out[pos + 11] = c.fieldType;
                if (vfp)
                    ByteCodec.writeIntLE(c.headerLength, out, pos + 12, 4);
                out[pos + 16] = (byte) length;
                // Character fields longer than 255 keep the high byte of the length in the decimals.
                out[pos + 17] = c.fieldType == 'C' ? (byte) (length >> 8) : (byte) c.getScale();
                out[pos + 18] = c.fieldFlags;
                if ((c.fieldFlags & 0x0C) == 0x0C) {
                    ByteCodec.writeIntLE(c.nextAutoValue, out, pos + 19, 4);
                    out[pos + 23] = (byte) c.autoStep;
                }
            }
        }
        out[pos] = 0x0D;
        out[headerLength] = 0x1A;
        StoreFactory.writeBytes(file, out, storeOpts, cfg);
        if (memo) {
            int kind = memoKindOf(version);
            StorageFile memoFile = file.sibling(kind == 2 ? "dbt" : kind == 4 ? "smt" : "fpt");
            if (memoFile.exists())
                memoFile.delete();
            StoreFactory.writeBytes(memoFile, DbfMemoFile.createBlankMemo(null, file.getStem(), (short) version,
                    blockSize, charset), storeOpts, cfg);
        }
        return 1;
    }
}
