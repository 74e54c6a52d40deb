/*
 * Reads the records of a dBase-style table through a cursor, and provides static helpers that
 * alter, rename or drop a table together with its memo and index files, or read Table and Field
 * rows from a table with OBJECTID, PARENTID, OBJECTTYPE, OBJECTNAME and PROPERTY columns. Each
 * constructor puts a DbfTable behind the inherited dataSource and then runs init, which prepares
 * the table and creates the row handle that the later reads use. openCursor can turn the
 * conditions of a statement into a fixed list of record numbers, and fetch then walks that list
 * instead of the inherited sequential scan. The static helpers open short-lived scanners with the
 * private constructor, and always release them in finally blocks. alterTable and dropTable gather
 * the affected files with collectIndexFiles and collectIndexes while the table is open, and rename
 * or delete those files only after the table is released.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.AbstractConnection;
import com.dorlafen.sql.AbstractFileCache;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.CursorSpec;
import com.dorlafen.sql.CacheTableCursor;
import com.dorlafen.sql.RowCursor;
import com.dorlafen.sql.ScrollCursor;
import com.dorlafen.sql.SqlExecutor;
import com.dorlafen.sql.Transaction;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.StorageFile;

import java.io.File;
import java.sql.SQLException;

/**
 * The cursor state that this class adds is the pair indexRows and indexPosition. Only openCursor,
 * fetch and beforeFirst read or write them, so when indexRows is null every move falls through to
 * the inherited cursor.
 */
class DbfRowScanner extends CacheTableCursor {
    /**
     * getIndexContainer looks for the INDICES sibling first and the ids sibling second.
     */
    private static final String INDICES_NAME = "INDICES";
    private static final String IDS_NAME = "ids";
    private static final String INDEX_FILES_NAME = "INDEXFILES";

    /** The records openCursor restricted the cursor to, in index order, or null for all. */
    private int[] indexRows;
    /** The position in indexRows: 0 before the first, length + 1 after the last. */
    private int indexPosition;

    /**
     * Opens a cursor with no transaction, under a table id built from the file stem. The first int
     * goes to the delegate as its lock mode and the second as its open mode. The static helpers
     * below always call it with 6 and an index type of 5.
     */
    private DbfRowScanner(StorageFile mainFile, int mode, int options,
            ConnectionSettings config, int numScanColumns,
            String[] scanColumns, short indexType, boolean isSearch)
            throws SQLException {
        this(null, mainFile, new ColumnRef(mainFile.getStem()), mode, options,
                config, numScanColumns, scanColumns, indexType, isSearch);
    }

    /**
     * Builds a table cursor through AbstractConnection, then opens the DbfTable file and runs init
     * on it. If either step fails, the cursor is released with -1 before the SQLException is
     * rethrown.
     */
    protected DbfRowScanner(Transaction tx, StorageFile mainFile, ColumnRef tableId,
            int lockMode, int mode, ConnectionSettings config,
            int numScanColumns, String[] scanColumns, short indexType,
            boolean isSearch) throws SQLException {
        super(AbstractConnection.createTableCursor(tx, mainFile.getStem(), tableId,
                lockMode, config), tableId.getName());
        closed = false;
        try {
            DbfTable table = DbfTable.openTable(mode, mainFile, lockMode, config);

            // The table must be stored in dataSource before init runs, because getTable, isDeleted
            // and the row handle all reach the table through dataSource.
            dataSource.setStore(table);
            init(this, table, numScanColumns, lockMode, mode, config,
                    scanColumns, indexType, isSearch);
        } catch (SQLException e) {
            // Releases whatever the super constructor and openTable acquired, so that a failed
            // open leaves nothing held.
            SqlExecutor.release(this, -1);
            throw e;
        }
    }

    /**
     * Wraps a cursor whose data source already holds the table, so getTable can supply it to init
     * directly.
     */
    protected DbfRowScanner(CursorResultSet cursor, String tableName,
            int lockMode, int mode, ConnectionSettings config,
            int numScanColumns, String[] scanColumns, short indexType,
            boolean isSearch) throws SQLException {
        super(cursor, tableName);
        closed = false;
        try {
            init(this, getTable(), numScanColumns, lockMode, mode, config,
                    scanColumns, indexType, isSearch);
        } catch (SQLException e) {
            SqlExecutor.release(this, -1);
            throw e;
        }
    }

    /**
     * The order matters. The table must finish opening before it is validated against the lock
     * mode, and both steps come before the index for the scan columns is ensured. After that the
     * schema name and the row handle are set up.
     */
    private static final void init(DbfRowScanner scanner,
            DbfTable dbaseTable,
            int numScanColumns, int lockMode,
            int mode, ConnectionSettings config,
            String[] scanColumns, short indexType,
            boolean isSearch) throws SQLException {
        dbaseTable.awaitOpen(config);

        dbaseTable.validate(lockMode);

        dbaseTable.ensureIndex(scanColumns, indexType, isSearch, config);
        // The table's code page becomes the schema name only when the data source has none yet, so
        // a schema name that was already set is kept.
        if (scanner.dataSource.getSchemaName() == null
                && dbaseTable.getCodePage() != null) {
            scanner.dataSource.setSchemaName(dbaseTable.getCodePage());
        }
        scanner.columns = new DbfColumnInfo[dbaseTable.getRowCount()];
        // isDeleted passes this handle, and its current row, to the table.
        scanner.handle = dbaseTable.createRow(scanner.dataSource, numScanColumns);
    }

    /**
     * Restricts the cursor to the records that indexes of the table give for the conditions of the
     * statement (the ones DbfTable.indexConditions chose, read as one chain), walked in the key
     * order of the first; returns them, or null when no index serves and the cursor reads every
     * record.
     */
    protected RowCursor openCursor(CursorSpec spec, int mode) throws SQLException {
        // The list is cleared first, so a reopened cursor that no index serves falls back to the
        // inherited fetch instead of walking a stale list.
        indexRows = null;
        DbfTable table = getTable();
        RowCursor rows = null;
        // Under the table's lock, as a rebuild of the index files (indexFilesUpdate) takes it.
        synchronized (table) {
            // The rows a transaction holds until commit are in no index: then every record is read.
            Object[] served = dataSource instanceof ScrollCursor && ((ScrollCursor) dataSource).holdsRows() ? null
                    : table.indexConditions(this, spec.conditions, spec.settings);
            // A null result from indexConditions, or a held-rows data source, leaves rows null and
            // the cursor reads every record.
            if (served != null) {
                // The identity path 0, 1, ..., n-1 reads the served conditions in the order
                // indexConditions returned them.
                int[] path = new int[served.length];
                for (int i = 0; i < path.length; i++)
                    path[i] = i;
                rows = openRowScan(served, path, spec.settings.formatOptions);
            }
        }
        // The record numbers are copied out after the lock is released. For example, a scan that
        // yields 7, 3 and 9 gives indexRows = {7, 3, 9}.
        if (rows != null) {
            IntList ids = new IntList(rows.size());
            rows.reset();
            while (rows.moveBy(1))
                ids.add(rows.getInt());
            indexRows = ids.toArray();
            // Rewinds the scan once it has been copied, so the caller receives rows positioned at
            // the start.
            rows.reset();
        }
        // Position 0 means before the first entry, whichever branch was taken.
        indexPosition = 0;
        return rows;
    }

    /**
     * Resets the list position as well as the inherited cursor, so the next fetch(1) starts at
     * indexRows[0].
     */
    public void beforeFirst() {
        indexPosition = 0;
        super.beforeFirst();
    }

    /**
     * Moves by offset rows; a cursor restricted by openCursor moves through the index's records.
     */
    public boolean fetch(int offset) throws SQLException {
        if (indexRows == null)
            return super.fetch(offset);
        // Positions are 1-based, and a record that writeAt rejects is skipped in the direction of
        // travel. For example, with {7, 3, 9} at position 1, fetch(1) tries record 3 and then
        // record 9, and if both are rejected it ends after the last entry. An offset of 0 re-reads
        // the current record, or, from either end, ends after the last entry.
        int step = offset < 0 ? -1 : 1;
        for (int at = indexPosition + offset; at >= 1 && at <= indexRows.length; at += step) {
            indexPosition = at;
            if (writeAt(indexRows[at - 1], 1))
                return true;
        }
        // Running off the start leaves position 0, and running off the end leaves length + 1,
        // which are the two end states that the field comment describes.
        if (offset < 0) {
            beforeFirst();
        } else {
            indexPosition = indexRows.length + 1;
            afterLast();
        }
        return false;
    }

    protected DbfTable getTable()
            throws SQLException {
        // The cast holds as long as the store is the DbfTable that the constructors or the wrapped
        // cursor put there.
        return (DbfTable) dataSource.requireStore();
    }

    /**
     * The static scans call this on every fetched row to skip the rows the table hides.
     */
    public boolean isDeleted()
            throws SQLException {
        // Tests the buffer slot of the current row.
        return this.getTable().isRowHidden(handle, handle.currentRow);
    }

    /**
     * Delegates to the table's index search for pos and logic.
     */
    protected ObjectList getEntries(int pos, boolean logic, String mode_)
            throws SQLException {
        DbfTable dbaseTable = getTable();

        return dbaseTable.searchIndex(pos, logic);
    }

    /**
     * Applies schemaChanges to the table. A negative result drops the table and its files, and
     * dropTable's count is returned. When key 83 holds new names and the change succeeded, every
     * collected file whose stem matches the old stem is renamed, and the number of renamed files
     * is returned. Otherwise the table's own result is returned. Both a missing path and a
     * directory raise code 212992.
     */
    protected static int alterTable(StorageFile mainFile, String[] scanColumns,
            short indexType, CompactHashMap schemaChanges,
            short currentCollationType, int lockMode,
            ConnectionSettings config)
            throws SQLException {
        if (!mainFile.exists()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to alter table ").append(mainFile).append(" because it doesn't exist.").toString(), 212992);
        }
        if (!mainFile.isPlainFile()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to alter table ").append(mainFile).append(" because it is a directory, not a file.").toString(), 212992);
        }

        DbfTable dbaseTable = null;
        AbstractObjectList filesToMove = null;
        int schemaResult;
        try {
            // Opens the table with the caller's lock mode as openTable's first argument and 1 as
            // its third.
            dbaseTable = DbfTable.openTable(lockMode, mainFile, 1, config);
            dbaseTable.awaitOpen(config);
            schemaResult = dbaseTable.alterTable(schemaChanges, currentCollationType, lockMode, config);
            // key 83 holds the new table names of a rename
            if (schemaChanges.get(83) != null &&
                    schemaResult >= 0) {
                // The list starts with the table file, then collectIndexFiles appends the memo and
                // index files while the table is still open.
                filesToMove = new ObjectList(5);
                filesToMove.add(mainFile);
                collectIndexFiles(filesToMove, dbaseTable, scanColumns, indexType, lockMode, config);
            }
        } finally {
            // Runs even when alterTable throws, and always before any file is renamed.
            if (dbaseTable != null) {
                dbaseTable.release(1, -1);
                dbaseTable = null;
            }
        }

        if (schemaResult < 0) {
            return dropTable(false, mainFile, scanColumns, indexType, lockMode, config);
        }
        if (filesToMove != null) {
            // Only the last name in the list is used as the target stem.
            ObjectList newNames = (ObjectList) schemaChanges.get(83);
            String targetStem = (String) newNames.get(newNames.size() - 1);

            String oldStem = mainFile.getStem();

            // From here on, the result counts the renamed files.
            schemaResult = 0;
            for (int i = 0; i < filesToMove.size(); i++) {
                StorageFile sourceFile = (StorageFile) filesToMove.get(i);
                // A collected file with a different stem keeps its name. For example, with old
                // stem orders and target sales, orders.dbt becomes sales.dbt, while an index file
                // named idx1 is left as it is.
                if (sourceFile.getStem().equalsIgnoreCase(oldStem) == true) {
                    String newName = targetStem;
                    if (sourceFile.getExtension() != null) {
                        newName = new StringBuffer().append(newName).append(".").append(sourceFile.getExtension()).toString();
                    }
                    StorageFile newFileName = sourceFile.resolveChildName(newName);
                    sourceFile.rename(newFileName);
                    schemaResult++;
                }
            }
        }
        return schemaResult;
    }

    /**
     * Collects the table file, its memo file and its index files while the table is open, releases
     * the table, and then deletes each collected file. The return value is the number of files
     * listed, not the number that delete actually removed. With cascade set, a missing file
     * returns 0 instead of an error.
     */
    protected static final int dropTable(boolean cascade, StorageFile mainFile,
            String[] scanColumnNames, short scanColumns, int openMode,
            ConnectionSettings config)
            throws SQLException {
        if (!mainFile.exists()) {
            if (cascade) {
                return 0;
            }
            throw SQLState.SQLException(new StringBuffer().append("Failed to drop table ").append(mainFile).append(" because it doesn't exist.").toString(), 212992);
        }
        if (!mainFile.isPlainFile()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to drop table ").append(mainFile).append(" because it is a directory, not a file.").toString(), 212992);
        }

        DbfTable dbaseTable = null;
        AbstractObjectList filesToDrop = new ObjectList(5);
        try {
            dbaseTable = DbfTable.openTable(openMode, mainFile, 1, config);
            dbaseTable.awaitOpen(config);
            filesToDrop.add(mainFile);
            collectIndexFiles(filesToDrop, dbaseTable, scanColumnNames, scanColumns, openMode, config);
        } finally {
            if (dbaseTable != null) {
                dbaseTable.release(1, -1);
                dbaseTable = null;
            }
        }
        // Deletion waits until the finally block has released the table.
        for (int i = 0; i < filesToDrop.size(); i++) {
            StorageFile indexFile = (StorageFile) filesToDrop.get(i);
            indexFile.delete();
        }
        return filesToDrop.size();
    }

    /**
     * Makes two passes over a table with OBJECTID, PARENTID, OBJECTTYPE, OBJECTNAME and PROPERTY
     * columns. The first pass finds the live Table row whose stored path names keyFile. The second
     * pass assigns that row's live Field rows, in record order, to fieldNames[0], fieldNames[1]
     * and so on. The method returns quietly when the file is not a plain file, when one of the
     * four id/type/name columns is missing, or when no Table row matches.
     */
    protected static final void loadFieldData(DbfColumn[] fieldNames,
            StorageFile mainFile, StorageFile keyFile,
            int openMode, ConnectionSettings settings)
            throws SQLException {
        if (mainFile.isPlainFile()) {
            DbfRowScanner scanner = new DbfRowScanner(mainFile, 6,
                    openMode, settings, 1, null, (short) 5, false);
            try {
                DbfColumnInfo objectIdCol = (DbfColumnInfo) scanner.findColumn("OBJECTID");
                DbfColumnInfo parentIdCol = (DbfColumnInfo) scanner.findColumn("PARENTID");
                DbfColumnInfo objectTypeCol = (DbfColumnInfo) scanner.findColumn("OBJECTTYPE");
                DbfColumnInfo objectNameCol = (DbfColumnInfo) scanner.findColumn("OBJECTNAME");
                DbfColumnInfo propertyCol = (DbfColumnInfo) scanner.findColumn("PROPERTY");
                if (objectIdCol == null
                        || parentIdCol == null
                        || objectTypeCol == null
                        || objectNameCol == null) {
                    return;
                }
                // The value -1 means no match, and the second pass runs only for a positive
                // OBJECTID.
                int targetId = -1;
                scanner.beforeFirst();
                while (scanner.fetch(1)) {
                    if (scanner.isDeleted()) {
                        continue;
                    }
                    String objectType = ValueConverter.toStringValue(scanner.getValue(objectTypeCol, 32, settings.charSet),
                                                                                       settings.charSet);
                    if (!"Table".equals(objectType)) {
                        continue;
                    }
                    byte[] rawBytes = ValueConverter.toBytes(scanner.getValue(propertyCol, 32, settings.charSet),
                                                                                settings.charSet);
                    // A value of 15 bytes or fewer has no path after the header.
                    if (rawBytes == null
                            || rawBytes.length <= 15) {
                        continue;
                    }
                    // the table's path follows a 15 byte header in the property value
                    String propertyVal = ValueConverter.toStringValue(ArrayUtil.copyUntil(rawBytes,
                                                                                                                                 15, rawBytes.length - 15,
                                                                                                                                 (byte) 0),
                                                                                settings.charSet);
                    // On systems whose separator is '/', backslashes in the stored path are
                    // converted so the path compares with keyFile's names.
                    if (File.separatorChar == '/') {
                        propertyVal = StringCodec.replace(propertyVal, "\\", "/");
                    }
                    // The match is either the full name alone, ignoring case, or a stored path
                    // that ends with the full name and resolves to keyFile's parent directory. For
                    // example, a stored path of data/orders.dbf matches a keyFile named orders.dbf
                    // inside data.
                    if (keyFile.getFullName().equalsIgnoreCase(propertyVal)
                            || (propertyVal.toLowerCase().endsWith(keyFile.getFullName().toLowerCase())
                            && keyFile.getParent().equals(mainFile.resolveChild(propertyVal, keyFile.getExtension()).getParent()))) {
                        targetId = ValueConverter.toInt(scanner.getValue(objectIdCol, 32, settings.charSet),
                                                        settings.charSet);
                        break;
                    }
                }
                if (targetId > 0) {
                    int i = 0;
                    // Rewinds for the second pass over every record.
                    scanner.beforeFirst();
                    while (scanner.fetch(1)) {
                        if (scanner.isDeleted()) {
                            continue;
                        }
                        String objectType = ValueConverter.toStringValue(scanner.getValue(objectTypeCol, 32, settings.charSet),
                                                                                           settings.charSet);
                        if (!"Field".equals(objectType)) {
                            continue;
                        }
                        int parentId = ValueConverter.toInt(scanner.getValue(parentIdCol, 32, settings.charSet),
                                                                           settings.charSet);
                        if (targetId != parentId) {
                            continue;
                        }
                        byte[] rawBytes = ValueConverter.toBytes(scanner.getValue(objectNameCol, 32, settings.charSet),
                                                                                    settings.charSet);
                        // The match is by position. indexBytes is cleared when the stored name
                        // bytes equal the field's textBytes, and is otherwise set to the stored
                        // bytes. Fields past the last matching row keep their previous indexBytes.
                        if (ArrayUtil.bytesEqual(rawBytes, fieldNames[i].textBytes)) {
                            fieldNames[i].indexBytes = null;
                        } else {
                            fieldNames[i].indexBytes = rawBytes;
                        }
                        // Stops once every entry of fieldNames has been paired.
                        if (++i >= fieldNames.length) {
                            break;
                        }
                    }
                }
            } finally {
                // Releases the scanner on every exit, including the early return when a column is
                // missing.
                SqlExecutor.release(scanner, -1);
            }
        }
    }

    /**
     * Returns the path stored in the PROPERTY value of the first live Table row whose OBJECTNAME
     * equals mode, ignoring case. It returns null when the file is not a plain file, when a column
     * is missing, or when no row qualifies. The index argument becomes the open mode of the
     * scanner.
     */
    protected static final String getTableProperty(StorageFile mainFile,
            String mode, int index,
            ConnectionSettings config)
            throws SQLException {
        if (mainFile.isPlainFile()) {
            DbfRowScanner scanner = new DbfRowScanner(mainFile, 6,
                    index, config, 1, null, (short) 5, false);
            try {
                DbfColumnInfo objectTypeCol = (DbfColumnInfo) scanner.findColumn("OBJECTTYPE");
                DbfColumnInfo objectName = (DbfColumnInfo) scanner.findColumn("OBJECTNAME");
                DbfColumnInfo propertyCol = (DbfColumnInfo) scanner.findColumn("PROPERTY");
                if (objectTypeCol == null
                        || objectName == null
                        || propertyCol == null) {
                    return null;
                }
                scanner.beforeFirst();
                while (scanner.fetch(1)) {
                    if (scanner.isDeleted()) {
                        continue;
                    }
                    String objectType = ValueConverter.toStringValue(scanner.getValue(objectTypeCol, 32, config.charSet),
                                                                                       config.charSet);
                    if (!"Table".equals(objectType)) {
                        continue;
                    }
                    String objectNameVal = ValueConverter.toStringValue(scanner.getValue(objectName, 32, config.charSet),
                                                                                       config.charSet);
                    if (!mode.equalsIgnoreCase(objectNameVal)) {
                        continue;
                    }
                    byte[] rawBytes = ValueConverter.toBytes(scanner.getValue(propertyCol, 32, config.charSet),
                                                                                config.charSet);
                    // Unlike loadFieldData, the value here needs more than 16 bytes to qualify.
                    if (rawBytes == null
                            || rawBytes.length <= 16) {
                        continue;
                    }
                    // The text is decoded from the bytes after the 15-byte header, with the same
                    // copyUntil arguments that loadFieldData uses.
                    String propertyVal = ValueConverter.toStringValue(ArrayUtil.copyUntil(rawBytes,
                                                                                                                                 15, rawBytes.length - 15,
                                                                                                                                 (byte) 0),
                                                                                 config.charSet);
                    return propertyVal;
                }
            } finally {
                SqlExecutor.release(scanner, -1);
            }
        }
        return null;
    }

    /**
     * Adds the memo file only when the table has a memo and that file is non-empty. It then
     * collects the index files with initialScan set, so that the key file itself is listed too.
     */
    private static void collectIndexFiles(AbstractObjectList filesToMove,
            DbfTable table, String[] oldNames,
            short scanColumnNames, int indexType,
            ConnectionSettings config)
            throws SQLException {
        if (table.hasMemo()) {
            StorageFile memoFile = DbfMemoFile.openTableOfType(table,
                    table.getMemoKind());
            if (memoFile.getLength() != 0) {
                filesToMove.add(memoFile);
            }
        }
        collectIndexes(filesToMove, table, oldNames, scanColumnNames,
                indexType, config, true);
    }

    /**
     * The ids sibling is returned even when it does not exist, so callers must check isPlainFile.
     */
    private static final StorageFile getIndexContainer(StorageFile mainFile)
            throws SQLException {
        StorageFile container = mainFile.sibling(INDICES_NAME);
        if (container.isPlainFile()) {
            return container;
        }
        StorageFile idContainer = mainFile.sibling(IDS_NAME);
        return idContainer;
    }

    /**
     * Appends the index files of the table to filesToMove and never adds one twice. A memo type of
     * 2 means only a dcx sibling is added. Otherwise the method reads the container's INDEXFILES
     * entries and the key file's entries, probes numbered index files next to the table, and
     * finally places the file that DBFIndex.findIndexFile picks at the end of the list.
     */
    protected static final void collectIndexes(AbstractObjectList filesToMove,
            DbfTable table, String[] oldNames,
            short scanColumnNames, int indexType,
            ConnectionSettings config, boolean initialScan)
            throws SQLException {
        if (table.getMemoType() == 2) {
            StorageFile dcxFile = table.getFile().sibling("dcx");
            if (dcxFile.isPlainFile()) {
                if (filesToMove.contains(dcxFile) == false) {
                    filesToMove.add(dcxFile);
                }
            }
        } else {
            StorageFile keyFile = DBFIndex.findPrimaryIndexFile(table.getFile());
            StorageFile containerIndexFile = getIndexContainer(table.getFile());
            // The container is read only when it is a plain file. Its INDEXFILES column must be of
            // a character type.
            if (containerIndexFile.isPlainFile()) {
                DbfRowScanner scanner = new DbfRowScanner(containerIndexFile, 6,
                        indexType, config, 1, oldNames, scanColumnNames, false);
                DbfColumnInfo indexFilesCol = (DbfColumnInfo) scanner.findColumn("INDEXFILES");
                if (indexFilesCol != null
                        && ExprFactory.isCharacterType(indexFilesCol.getType())) {
                    scanner.beforeFirst();
                    while (scanner.fetch(1)) {
                        if (scanner.isDeleted()) {
                            continue;
                        }
                        String subindex = ValueConverter.toStringValue(scanner.getValue(indexFilesCol, 32, config.charSet),
                                                                                       config.charSet);
                        if (subindex == null
                                || subindex.length() == 0) {
                            continue;
                        }
                        // Each entry is resolved from the container file, and is added only if
                        // that file exists.
                        StorageFile indexFile = containerIndexFile.resolveChildName(subindex);
                        if (indexFile.isPlainFile()) {
                            if (filesToMove.contains(indexFile) == false) {
                                filesToMove.add(indexFile);
                            }
                        }
                    }
                }
                SqlExecutor.release(scanner, -1);

                // For a writable disk file, the collected list is written to the key file and the
                // container is then deleted.
                if (containerIndexFile instanceof DiskStorageFile
                        && containerIndexFile.isPlainFile()
                        && containerIndexFile.isWritable()) {
                    AbstractFileCache.writeFileList(filesToMove, keyFile, indexType,
                                                               table.getCodePage());
                    containerIndexFile.delete();
                }
            }
            // This count of entries from the key file decides below whether findIndexFile runs.
            int keyFileEntries = 0;

            if (keyFile.isPlainFile()) {
                keyFileEntries = AbstractFileCache.loadFileEntries(filesToMove, keyFile, indexType,
                                                                               config.charSet);
                // The key file itself is listed only when initialScan is true, as it is when the
                // caller is collectIndexFiles.
                if (initialScan) {
                    filesToMove.add(keyFile);
                }
            }
            int oldSize;
            StorageFile indexFile;
            // probe numbered index files next to the table (name1..9, name01..09, name001..009 and their 11..19 follow-ups)
            if (scanColumnNames != 5) {
                // Each probe keeps going past a missing number once it has found a file. It stops
                // at a gap only while it has found nothing. For example, if name1 and name3 exist
                // but name2 does not, both name1 and name3 are added.
                oldSize = filesToMove.size();
                // The extension comes from oldNames at the position given by the short argument.
                // The probes are skipped when that argument is 5.
                for (int i = 1; i < 10; i++) {
                    StorageFile indexFile2 = table.getFile().resolveChild(new StringBuffer().append(table.getBaseName()).append(i).toString(),
                                                                        oldNames[scanColumnNames]);
                    if (indexFile2.isPlainFile()) {
                        if (filesToMove.contains(indexFile2) == false) {
                            filesToMove.add(indexFile2);
                        }
                    } else if (oldSize == filesToMove.size()) {
                        break;
                    }
                }
                // The two-digit names are tried only when no single-digit name was found.
                if (oldSize == filesToMove.size()) {
                    for (int i = 1; i < 10; i++) {
                        StorageFile indexFile2 = table.getFile().resolveChild(new StringBuffer().append(table.getBaseName()).append("0").append(i).toString(),
                                                                            oldNames[scanColumnNames]);
                        if (indexFile2.isPlainFile()) {
                            if (filesToMove.contains(indexFile2) == false) {
                                filesToMove.add(indexFile2);
                            }
                        } else if (oldSize == filesToMove.size()) {
                            break;
                        }
                    }
                    if (oldSize != filesToMove.size()) {
                        // This runs after a two-digit hit, when oldSize already differs from the
                        // list size, so the break never fires and all of name11 to name19 are
                        // checked.
                        for (int i = 11; i < 20; i++) {
                            StorageFile indexFile2 = table.getFile().resolveChild(new StringBuffer().append(table.getBaseName()).append(i).toString(),
                                                                                oldNames[scanColumnNames]);
                            if (indexFile2.isPlainFile()) {
                                if (filesToMove.contains(indexFile2) == false) {
                                    filesToMove.add(indexFile2);
                                }
                            } else if (oldSize == filesToMove.size()) {
                                break;
                            }
                        }
                    }
                }
                // The three-digit names are tried only when neither earlier form found anything.
                // After a hit, name011 to name019 are checked.
                if (oldSize == filesToMove.size()) {
                    for (int i = 1; i < 10; i++) {
                        StorageFile indexFile2 = table.getFile().resolveChild(new StringBuffer().append(table.getBaseName()).append("00").append(i).toString(),
                                                                            oldNames[scanColumnNames]);
                        if (indexFile2.isPlainFile()) {
                            if (filesToMove.contains(indexFile2) == false) {
                                filesToMove.add(indexFile2);
                            }
                        } else if (oldSize == filesToMove.size()) {
                            break;
                        }
                    }
                    if (oldSize != filesToMove.size()) {
                        for (int i = 11; i < 20; i++) {
                            StorageFile indexFile2 = table.getFile().resolveChild(new StringBuffer().append(table.getBaseName()).append("0").append(i).toString(),
                                                                                oldNames[scanColumnNames]);
                            if (indexFile2.isPlainFile()) {
                                if (filesToMove.contains(indexFile2) == false) {
                                    filesToMove.add(indexFile2);
                                }
                            } else if (oldSize == filesToMove.size()) {
                                break;
                            }
                        }
                    }
                }
            }
            // By Java precedence this reads as (no key-file entries and no key file) or a
            // structural index.
            if (keyFileEntries == 0
                    && keyFile.isPlainFile() == false
                    || table.hasStructuralIndex()) {
                indexFile = DBFIndex.findIndexFile(keyFile,
                        table.hasStructuralIndex(),
                        oldNames, indexType);
                if (indexFile != null) {
                    String subIndexName = indexFile.getFullName();
                    // The first entry with the same full name, ignoring case, and the same parent
                    // is removed, so that indexFile can be re-added at the end.
                    for (int i = 0; i < filesToMove.size(); i++) {
                        StorageFile existingIndexFile = (StorageFile) filesToMove.get(i);
                        if (subIndexName.equalsIgnoreCase(existingIndexFile.getFullName())) {
                            if (indexFile.getParent().equals(existingIndexFile.getParent())) {
                                filesToMove.removeAt(i);
                                // For a writable disk key file, the file is rewritten from the
                                // remaining list. If the list is empty, the key file is only
                                // deleted.
                                if (keyFile instanceof DiskStorageFile
                                        && keyFile.isPlainFile()
                                        && keyFile.isWritable()) {
                                    keyFile.delete();
                                    if (filesToMove.size() > 0) {
                                        AbstractFileCache.writeFileList(filesToMove, keyFile, indexType,
                                                                                   table.getCodePage());
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // The chosen index file is always appended, whether or not it was already
                    // listed, so it ends up last in the list.
                    filesToMove.add(indexFile);
                }
            }
        }
    }

    /**
     * Returns the table's auto-increment value for the given name.
     */
    protected Object getAttribute(String mainFile)
            throws SQLException {
        return this.getTable().getAutoIncrementValue(mainFile);
    }
}
