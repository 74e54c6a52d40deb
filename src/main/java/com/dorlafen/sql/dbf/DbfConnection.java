/*
 * Opens a file-based SQL connection over a directory of table files. The table files use a
 * configurable extension, "dbf" unless the DefaultExtension property changes it. The constructor
 * reads connection properties into settings flags and instance fields, then opens the database
 * root. It may wrap that root for a file proxy and then loads named values from an optional memory
 * file into the session. Later calls read those fields: cursor creation goes to DbfRowScanner,
 * table creation to DbfTable, and table lookup passes through findTableIn. Metadata queries scan
 * directories and catalog (dbc) files, then hand rows to the inherited collectors and sorters. The
 * proxy client held in memoFile is shared by every file wrapped through this connection and is
 * released in close().
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.AbstractConnection;
import com.dorlafen.sql.AbstractTableCursor;
import com.dorlafen.sql.BaseTable;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.CursorResultSet;
import com.dorlafen.sql.JoinedRows;
import com.dorlafen.sql.MetaRecord;
import com.dorlafen.sql.Record;
import com.dorlafen.sql.Transaction;
import com.dorlafen.sql.ConstraintSpec;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.ConnectionContext;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.FileProxyClient;
import com.dorlafen.storage.MemoAwareFile;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;
import com.dorlafen.util.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * Connection specialization whose fields are filled once in the constructor from the connection
 * properties; every later lookup, create and cursor method reads them, so changing a default here
 * changes behaviour for every connection that omits the matching property.
 */
final public class DbfConnection extends AbstractConnection {

	/**
	 * Small byte codes kept for this driver; FILE_TYPE_2 also serves as a case label of the
	 * block-size switch in the constructor, so version number 2 takes the multiply-by-512 rule
	 * there.
	 */
	protected static final byte FILE_TYPE_1 = 1;
	protected static final byte FILE_TYPE_2 = 2;
	protected static final byte FILE_TYPE_3 = 3;
	protected static final byte FILE_TYPE_4 = 4;
	protected static final byte FILE_TYPE_5 = 5;
	protected static final byte FILE_TYPE_6 = 6;
	protected static final byte FILE_TYPE_7 = 7;

	/**
	 * Default value of the extension field, appended to table names by listTableFiles and passed
	 * to every file resolution.
	 */
	protected static final String DBF_EXTENSION = "dbf";

	/**
	 * One-element array; index 0 is the catalog extension that findTableIn compares against,
	 * ignoring case, and it is also handed to openOrCreateDatabase when the connection opens.
	 */
	private static final String[] DBC_EXTENSIONS = { "dbc" };

	/**
	 * Set from the DefaultExtension property, where an empty value or the literal text "null"
	 * stores null instead of "dbf".
	 */
	private String extension = DBF_EXTENSION;

	/**
	 * Read by insertFromStream and insertRowsWithKeys to decide whether a schema part may really
	 * be the first half of a file name; listTableNames switches it on only for the time it takes
	 * to query a catalog file.
	 */
	private boolean otherExtensions = false;

	/**
	 * Header version passed to DbfTable.createTable; parsed in base 16 from the versionNumber or
	 * "Version Number" property, and it also selects which block-size rule applies.
	 */
	private short versionNumber = 0x30;
	/**
	 * Block size passed to DbfTable.createTable, after the constructor has scaled the property
	 * value according to versionNumber.
	 */
	private short blockSize = 64;

	/**
	 * Set only when the version property is the four-letter text DB2K, together with versionNumber
	 * 0x04; forwarded to DbfTable.createTable.
	 */
	private boolean isDb2k = false;

	/**
	 * ANDed with the updatable or hold flag before it reaches DbfRowScanner, so indices are loaded
	 * only when both are true.
	 */
	private boolean loadIndices = true;

	/**
	 * Starts true and is cleared only when the COMPACTEDINDEX property equals "false", ignoring
	 * case.
	 */
	private boolean compactedIndex = true;
	
	/**
	 * Paired with defaultIndexSuffix; the constructor sets both from "Default Index Suffix". The
	 * starting value 4 is the same code that property assigns for IDX.
	 */
	private short defaultIndexType = 4;

	/**
	 * Holds the suffix text exactly as given in the property, so any case the user typed is kept
	 * even though the type mapping ignores case.
	 */
	private String defaultIndexSuffix = DBFIndex.DEFAULT_EXTENSIONS[4];

	/**
	 * Passed to every DbfRowScanner and to dropTable; the starting value 5 is also what an empty
	 * or unrecognized "Incremental Index" property yields.
	 */
	private short incrementalIndexType = 5;

	/**
	 * Index file extensions from DBFIndex.getDefaultExtensions, handed unchanged to cursors and
	 * dropTable.
	 */
	private String[] indexNames;

	/**
	 * Proxy client created only when the server type is 5 and a host is given; findTableIn and the
	 * constructor wrap disk files with it, and close() releases it and resets it to null.
	 */
	private FileProxyClient memoFile = null;

	private String getExtension() {
		return extension;
	}

	/**
	 * Returns the static array itself, so a caller writing into it would also change
	 * DBC_EXTENSIONS[0], which findTableIn compares against.
	 */
	protected String[] getSupportedCatalogs() {
		return DBC_EXTENSIONS;
	}

	/**
	 * Reads every option only when the properties object is non-null; with null properties the
	 * field defaults stay in force, and only the database open and session creation run.
	 */
	public DbfConnection(
		ConnectionSettings connectionSettings,
		Properties connectionProperties,
		ConnectionContext context)
		throws SQLException {
		super(connectionSettings, connectionProperties, context);
		connectionSettings.isLocal = true;
		// Computed before the null check, so DBFIndex.getDefaultExtensions receives the properties
		// object even when it is null.
		this.indexNames = DBFIndex.getDefaultExtensions(connectionProperties);
		if (connectionProperties != null) {
			// The next three options only ever set bits: "true" ORs in 2, 8 or 0x10 respectively,
			// and any other value leaves flags as they were instead of clearing a bit.
			String val = connectionProperties.getProperty("ODBCTrimBehavior");
			if (val != null && val.equalsIgnoreCase("true")) {
				connectionSettings.flags
					= connectionSettings.flags | 2;
			}
			val = connectionProperties.getProperty("caseInsensitive");
			if (val != null && val.equalsIgnoreCase("true")) {
				connectionSettings.flags
					= connectionSettings.flags | 8;
			}
			val = connectionProperties.getProperty("emptyDecimalAsZero");
			if (val != null && val.equalsIgnoreCase("true")) {
				connectionSettings.flags
					= connectionSettings.flags | 0x10;
			}
			// Bit 0x20 is only cleared, never set, here; the XOR runs only after the bit is
			// confirmed on, so it acts as a clear, e.g. flags 0x22 becomes 0x02, while skipping it
			// when the bit is off keeps XOR from turning it on.
			val = connectionProperties.getProperty("emptyStringAsNull");
			if (val != null
				&& val.equalsIgnoreCase("false")
				&& (connectionSettings.flags
					& 0x20)
					!= 0) {
				connectionSettings.flags
					= connectionSettings.flags
						^ 0x20;
			}
			// Parsed even when the lockType property is absent, in which case
			// DbfTable.parseDialectFlag receives null.
			connectionSettings.lockType
				= DbfTable.parseDialectFlag(
							connectionProperties.getProperty("lockType"));                                               
			// Accepts either spelling of the key, in the order given, and defaults to false when
			// both are absent.
			setVoidMode(ConnectionConfig.getBooleanPropertyFallback(connectionProperties, "deletesAreVisible", "DeletesAreVisible", false));
			connectionSettings.deletesAreBlank
				= ConnectionConfig.getBooleanProperty(connectionProperties, "deletesAreBlank", false);
			// An absent property keeps "dbf"; an empty value or the word "null" turns the
			// extension off by storing null.
			val = connectionProperties.getProperty("DefaultExtension");
			if (val != null) {
				if (val.length() == 0 || val.equals("null"))
					val = null;
				this.extension = val;
			}
			this.otherExtensions
				= ConnectionConfig.getBooleanProperty(
					connectionProperties,
					"OtherExtensions",
					false);
			// The version must be parsed before the block size because the block-size switch below
			// reads it. "DB2K" in any case selects 0x04; anything else is read as hex, e.g. "f5"
			// gives 245. Text that is not hex, or above 0x7fff, throws NumberFormatException out
			// of the constructor.
			val = connectionProperties.getProperty("versionNumber");
			if (val == null)
				val = connectionProperties.getProperty("Version Number");
			if (val != null) {
				if (val.length() == 4 && "DB2K".equalsIgnoreCase(val)) {
					this.versionNumber = 0x04;
					this.isDb2k = true;
				} else {
					this.versionNumber = Short.parseShort(val, 16);
				}
			}
			val = connectionProperties.getProperty("blockSize");
			if (val == null)
				val = connectionProperties.getProperty("BLOCKSIZE");
			if (val != null) {
				// Read in base 10, and scaled by the version rule. For the listed versions, a
				// negative value becomes 1, 1 to 32 is multiplied by 512 (2 gives 1024), 0 stays
				// 0, and above 32 is kept. For any other version, values under 64 are multiplied
				// by 64 (8 gives 512), and so are 0 and negatives.
				this.blockSize = Short.parseShort(val, 10);
				switch (this.versionNumber) {
					case FILE_TYPE_2 :
					case 0x30 :
					case 0x31 :
					case 0x32 :
					case 0xf5 :
					case 0xfb :
						if (this.blockSize < 0)
							this.blockSize = 1;
						else if (this.blockSize <= 32)
							this.blockSize  *= 512;
						break;
					default :
						if (this.blockSize < 64)
							this.blockSize  *= 64;
				}
			}
				
		    // Only "ignore" (1) and "repair" (2) change the action, ignoring case; any other text
		    // leaves the setting untouched.
		    val = ConnectionConfig.getPropertyFallback(connectionProperties,
					"missingMemoFile", "MissingMemoFile");
			if (val != null) {
				if (val.equalsIgnoreCase("ignore"))
					getSettings().missingMemoAction = 1;
				else if (val.equalsIgnoreCase("repair"))
					getSettings().missingMemoAction = 2;
			}
			// Defaults to true, so indices load for updatable cursors unless the property turns
			// this off.
			this.loadIndices
				= ConnectionSettings.getBooleanProperty(connectionProperties,
													  "loadIndices",
													  true);
			val = connectionProperties.getProperty("COMPACTEDINDEX");
			if (val != null && val.equalsIgnoreCase("false"))
				this.compactedIndex = false;
			
			// Empty text maps to 5 and unrecognized text to 6, while IDX, CDX, MDX, NDX and NTX
			// map to 4, 0, 1, 3 and 2, ignoring case.
			val = connectionProperties.getProperty("Default Index Suffix");
			if (val != null) {				
				this.defaultIndexSuffix = val;
				if (val.length() == 0)
					this.defaultIndexType = 5;
				else if (val.equalsIgnoreCase("IDX"))
					this.defaultIndexType = 4;
				else if (val.equalsIgnoreCase("CDX"))
					this.defaultIndexType = 0;
				else if (val.equalsIgnoreCase("MDX"))
					this.defaultIndexType = 1;
				else if (val.equalsIgnoreCase("NDX"))
					this.defaultIndexType = 3;
				else if (val.equalsIgnoreCase("NTX"))
					this.defaultIndexType = 2;
				else
					this.defaultIndexType = 6;
			}
			// Same suffix names as above but an empty or unrecognized value both fall back to 5,
			// and the default suffix text is not touched.
			val = connectionProperties.getProperty("Incremental Index");
			if (val != null) {				
				if (val.length() == 0)
					this.incrementalIndexType = 5;
				else if (val.equalsIgnoreCase("NTX"))
					this.incrementalIndexType = 2;
				else if (val.equalsIgnoreCase("IDX"))
					this.incrementalIndexType = 4;
				else if (val.equalsIgnoreCase("CDX"))
					this.incrementalIndexType = 0;
				else if (val.equalsIgnoreCase("MDX"))
					this.incrementalIndexType = 1;
				else if (val.equalsIgnoreCase("NDX"))
					this.incrementalIndexType = 3;
				else
					this.incrementalIndexType = 5;
			}
			// The proxy client is built only for server type 5 (FileProxy) with a host. The proxy is opened
			// before openOrCreateDatabase so the storage can be wrapped right after it.
			if (connectionSettings.serverType == 5
				&& connectionSettings.host != null) {
				try {
					this.memoFile = new FileProxyClient(connectionSettings.host, connectionSettings.port);
				} catch (IOException e) {
					// The IOException is kept as the cause of the SQLException, so a failed proxy
					// connect aborts the constructor before the database is opened.
					throw SQLState.SQLException((String) null, e, 32768);
				}
			}
		}
		// The flags read above are also the options that values are evaluated and decoded with.
		connectionSettings.formatOptions = connectionSettings.flags;
		openOrCreateDatabase(connectionSettings, DBC_EXTENSIONS);
		// Only a root of type DiskStorageFile is wrapped; any other storage kind stays as
		// openOrCreateDatabase left it, even when a proxy exists.
		if (this.memoFile != null && connectionSettings.rootDirectory instanceof DiskStorageFile)
			connectionSettings.rootDirectory = new MemoAwareFile((DiskStorageFile) connectionSettings.rootDirectory, this.memoFile);
		// The session must exist before loadMemoFile runs, since that method registers each loaded
		// value into conn.session.
		this.session = new JoinedRows(this);
		if (connectionProperties != null) {
		    // An empty memoryFile value is ignored. A name that does not resolve to a plain file
		    // under the root is retried through StoreFactory.resolveStore, and only if that also
		    // fails does the constructor throw.
		    String val = connectionProperties.getProperty("memoryFile");
			if (val != null && val.length() > 0) {
				StorageFile memoryFile = getSettings().rootDirectory.resolveName(val);
				if (!memoryFile.isPlainFile())
					memoryFile = StoreFactory.resolveStore(val, connectionSettings);
				if (!memoryFile.isPlainFile()) {
					throw SQLState.SQLException("memory file " + memoryFile + " doesn't exist.",
											  217353);
				}
				loadMemoFile(this, memoryFile);
			}
		}
	}

	/**
	 * The isClosed check happens before taking the lock, so two racing callers may both enter; the
	 * null assignment after closing the proxy keeps the second from closing it again.
	 */
	public void close()
	throws SQLException {
		if (!isClosed()) {
			synchronized(this) {
				super.close();
				if (this.memoFile != null) {
					try {
						// An IOException here is swallowed so that the connection still counts as
						// closed after super.close() has run.
						this.memoFile.close();
					} catch (IOException io) {
					    // ignore it.
					}
					this.memoFile = null;
				}
			}
		}
	}

	/**
	 * Built from the driver major and minor versions each time it is called, e.g. 3 and 1 give
	 * "Version 3.1 For Evaluation Purpose".
	 */
	protected String getProductName() {
	    return "Version " + this.getDriverMajorVersion() + "." + this.getDriverMinorVersion() + " For Evaluation Purpose";
	}

	/**
	 * For each table file matched by listTableFiles, asks the inherited collector for kind-31
	 * rows, using the file stem as the table name, so "orders.dbf" is reported as "orders".
	 */
	private static void addTableRowsFor(
		DbfConnection conn,
		ObjectList tableRows,
		StorageFile baseFile,
		String schemaName,
		String manualSchema,
		String tableName,
		String tableType,
		int cacheSize,
		ConnectionSettings connectionSettings)
		throws SQLException {
		ObjectList tableFiles =
			listTableFiles(conn, baseFile, tableName);
		for (int i = 0; i < tableFiles.getSize(); i++) {
			StorageFile tableFile = (StorageFile) tableFiles.get2(i);

			AbstractConnection.collectFromTable(
				31,
				tableRows,
				conn,
				tableFile,
				schemaName,
				manualSchema,
				tableFile.getStem(),
				tableType);
		}
	}
	
	/**
	 * When the cache size is anything but 4096, READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE
	 * are all lowered to READ_UNCOMMITTED, e.g. cache 2048 with SERIALIZABLE gives
	 * READ_UNCOMMITTED; with 4096, and for the other levels, the request passes through unchanged.
	 */
	protected void applyIsolation(int isolationLevel)
	throws SQLException {
		if (getCacheSize() != 4096 
				&& (isolationLevel == Connection.TRANSACTION_READ_COMMITTED
					|| isolationLevel == Connection.TRANSACTION_REPEATABLE_READ
					|| isolationLevel == Connection.TRANSACTION_SERIALIZABLE))
				isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		super.applyIsolation(isolationLevel);
	}

	/**
	 * Builds the rows that queryTables returns. Files in the base directory and tables registered
	 * through collectTables are added only when the schema pattern matches the empty string. A
	 * non-empty pattern adds files found in matching subdirectories and catalog files.
	 */
	private static final ObjectList collectColumnRows(
		DbfConnection conn,
		String schemaName,
		String manualSchema,
		String tableName,
		String tableType,
		int cacheSize,
		ConnectionSettings connectionSettings)
		throws SQLException {
		StorageFile baseFile = conn.resolvePath(schemaName, null);
		ObjectList tableRows = new ObjectList(40);
		if (matchesPattern("", manualSchema)) {
			addTableRowsFor(
				conn,
				tableRows,
				baseFile,
				schemaName,
				null,
				tableName,
				tableType,
				cacheSize,
				connectionSettings);
			conn.collectTables(
				31,
				tableRows,
				schemaName,
				null,
				tableName,
				tableType);
		}
		if (manualSchema != null && manualSchema.length() > 0) {
		    ObjectList subBaseFiles
			    = new ObjectList(10);
				// Kept parallel to subBaseFiles by collectFiles, so entry i of each list describes
				// the same directory or catalog file.
				ObjectList subBaseFileNames = new ObjectList(10);
			    collectFiles(
			        conn,
					subBaseFiles,
					subBaseFileNames,
				    null,
				    baseFile,
					manualSchema,
					connectionSettings.lockType,
					connectionSettings.charSet);
			for (int i = 0; i < subBaseFiles.getSize(); i++) {
			    addTableRowsFor(
				    conn,
				    tableRows,
				    (StorageFile) subBaseFiles.get2(i),
					    schemaName,
						(String) subBaseFileNames.get2(i),
					    tableName,
					    tableType,
					    cacheSize,
					    connectionSettings);
			}
	    }
		return tableRows;
	}

	/**
	 * Adds one ten-element row per matching table file: the schema, the sub-schema name, the file
	 * stem, the table type, the stem again, and five nulls for the caller to sort and trim.
	 */
	private static void addColumnRows(
		DbfConnection conn,
		ObjectList tableRows,
		StorageFile baseFile,
		String schemaName,
		String manualSchema,
		String tableName,
		String tableType,
		String ordinalPosition)
		throws SQLException {
		ObjectList tableFiles =
			listTableFiles(conn, baseFile, tableName);
		for (int i = 0; i < tableFiles.getSize(); i++) {
			StorageFile tableFile = (StorageFile) tableFiles.get2(i);
		    String stem = tableFile.getStem();
			Object[] column =
				new Object[] {
					schemaName,
					manualSchema,
					stem,
					tableType,
					stem,
					null,
					null,
					null,
					null,
					null};
				tableRows.add(column);
		}
	}
	
	/**
	 * Resolves the table names listed under baseFile and keeps only the plain files whose full
	 * names match the pattern. A missing or empty pattern becomes "%." plus the extension. A name
	 * without the extension gets it appended, e.g. "orders" becomes "orders.dbf", while
	 * "Orders.DBF" is kept as is because the check lowercases it.
	 */
	private static ObjectList listTableFiles(
		DbfConnection conn,
		StorageFile baseFile,
		String tableName)
	throws SQLException {
		ObjectList tableFiles = new ObjectList();
		String[] tableNames = listTableNames(conn, baseFile);
		if (tableNames != null) {
		    // A catalog file is not a directory, so the names it lists are resolved against its
		    // parent directory.
		    if (!baseFile.isExtractable())
			    baseFile = baseFile.getParent();
			if (tableName == null || tableName.length() == 0)
		        tableName = "%." + conn.getExtension();
			else if (!tableName.toLowerCase().endsWith("." + conn.getExtension()))
			    tableName += "." + conn.getExtension();
			for (int i = 0; i < tableNames.length; i++) {
				StorageFile child = baseFile.resolveName(tableNames[i]);
				if (child.isPlainFile()) {
				    if (matchesPattern(child.getFullName(), tableName))
				        tableFiles.add(child);
				}
			}
		}
		return tableFiles;
	}

	/**
	 * Resolves the catalog path, steps up to the parent when that path is a file rather than a
	 * directory, and then resolves the table name there with the connection's extension.
	 */
	private static StorageFile resolveTable(
		DbfConnection conn,
		String dpath,
		String catalog,
		String value)
		throws SQLException {
		StorageFile baseFile = conn.resolvePath(dpath, catalog);
		if (!baseFile.isExtractable())
			baseFile = baseFile.getParent();
		return baseFile.resolveUri(value, conn.getExtension());
	}
	/**
	 * Walks the tree depth-first, descending into every directory whether or not its name matched.
	 * Directory names are lowercased and joined to the parent's name with '/', e.g. "Sales" under
	 * "data" gives "data/sales". Catalog files contribute their stem instead, which is not
	 * lowercased. Matches are appended to files and names at the same index.
	 */
	private static final void collectFiles(
			DbfConnection conn,
	     	ObjectList files,
			ObjectList names,
	     	String prefix,
		 	StorageFile path,
		 	String filePattern,
			int lockType,
			String charSet)
	throws SQLException {
		String[] fileNames = listFileNames(path);
		// A path that cannot be listed contributes nothing rather than failing the metadata query.
		if (fileNames == null)
			return;
		for (int i = 0; i < fileNames.length; i++) {
			StorageFile subPath =
					path.resolveName(fileNames[i]);
 			if (subPath.isExtractable()) {
			    String name = subPath.getFullName().toLowerCase();
				if (prefix != null)
			        name = prefix + '/' + name;
				if (matchesPattern(name, filePattern)) {
					files.add(subPath);
					names.add(name);
				}
 				collectFiles(conn, files, names, name, subPath, filePattern, lockType, charSet);
            } else if (subPath.isPlainFile() && isDbcReference(conn, subPath, lockType)) {
				String name = subPath.getStem();
				if (prefix != null)
			        name = prefix + '/' + name;
				if (matchesPattern(name, filePattern)) {
					files.add(subPath);
					names.add(name);
				}
            }
 		}
	}
	
	/**
	 * Builds the rows for queryColumns. A null types array asks for both kinds: file-based tables
	 * under "TABLE", collected like queryTables does, and then views from collectViews, which are
	 * added only when "VIEW" is requested.
	 */
	private static final ObjectList collectTableRows(
		DbfConnection conn,
		String schemaName,
		String manualSchema,
		String tableName,
		String[] types,
		String queryFlag)
		throws SQLException {
	    ObjectList tableRows = new ObjectList(40);
		if (types == null || ArrayUtil.indexOf(types, "TABLE") >= 0) {
			StorageFile baseFile = conn.resolvePath(schemaName, null);		
			if (matchesPattern("", manualSchema)) {
			    addColumnRows(
				    conn,
				    tableRows,
				    baseFile,
				    schemaName,
				    null,
				    tableName,
				    "TABLE",
				    queryFlag);
			}
			if (manualSchema != null && manualSchema.length() > 0) {
			    ObjectList subBaseFiles
				    = new ObjectList(10);
				ObjectList subBaseFileNames = new ObjectList(10);
			    collectFiles(
			        conn,
					subBaseFiles,
					subBaseFileNames,
				    null,
				    baseFile,
					manualSchema,
					conn.getCacheSize(),
					queryFlag);
				for (int i = 0; i < subBaseFiles.getSize(); i++) {
					String subPath = (String) subBaseFileNames.get2(i);
					addColumnRows(
						conn,
						tableRows,
						(StorageFile) subBaseFiles.get2(i),
					    schemaName,
						subPath,
					    tableName,
					    "TABLE",
					    queryFlag);
				}
			}
		}

		if (types == null || ArrayUtil.indexOf(types, "VIEW") >= 0) {
		    conn.collectViews(
			    71,
			    tableRows,
			    schemaName,
			    null,
			    tableName,
			    null,
			    queryFlag);
		}
		return tableRows;
	}
	
	// metadata
	protected ObjectList queryColumns(
		String dpath,
		String schemaName,
		String manualSchema,
		String[] types,
		String pos)
		throws SQLException {
		// Identifiers are normalized before any matching so that the patterns and the values
		// written into the rows use the same form.
		dpath = normalizeIdentifier(dpath);
		schemaName = normalizeIdentifier(schemaName);
		manualSchema = normalizeIdentifier(manualSchema);
		// Sort keys handed to sortAndTrimResult, applied in this order.
		int[] fields = new int[] { 3, 1, 2 };
		ObjectList tableRows = collectTableRows(
						this,
						dpath,
						schemaName,
						manualSchema,
						types,
						pos);
		return sortAndTrimResult(tableRows, fields, getDatabaseDirectory());
	}

	protected ObjectList queryTables(
		String dpath,
		String schemaName,
		String manualSchema,
		String tableName)
		throws SQLException {
		dpath = normalizeIdentifier(dpath);
		schemaName = normalizeIdentifier(schemaName);
		manualSchema = normalizeIdentifier(manualSchema);
		// Same flow as queryColumns, but rows come from collectColumnRows and are ordered by these
		// three keys.
		int[] fields = new int[] { 1, 2, 16 };
		return sortAndTrimResult(
			collectColumnRows(
					this,
					dpath,
					schemaName,
					manualSchema,
					tableName,
					getCacheSize(),
					getSettings()),
			fields,
			getDatabaseDirectory());
	}
	
	/**
	 * Reports kind-32 rows for a single resolved table file when it exists, then adds rows for
	 * catalog-registered tables if the schema pattern matches the empty string, and sorts by two
	 * keys.
	 */
	protected ObjectList queryIndexes(
		String dpath,
		String schemaName,
		String manualSchema,
		String tableName)
		throws SQLException {
		dpath = normalizeIdentifier(dpath);
		schemaName = normalizeIdentifier(schemaName);
		manualSchema = normalizeIdentifier(manualSchema);
		ObjectList tableRows = new ObjectList(40);
		StorageFile baseFile = resolveTable(this, dpath, schemaName, manualSchema);
		if (baseFile.isPlainFile()) {
	        AbstractConnection.collectFromTable(
			    32,
			    tableRows,
			    this,
			    baseFile,
			    dpath,
			    schemaName,
			    baseFile.getStem(),
				tableName);
		}
		if (matchesPattern("", schemaName))
		    collectTables(
		        32,
			    tableRows,
			    dpath,
			    schemaName,
			    manualSchema,
			    tableName);
		return sortAndTrimResult(tableRows,
			new int[] { 2, 6 },
			getDatabaseDirectory());
	}

	/**
	 * Lists table names for a directory directly; for any other path it treats the file as a
	 * catalog and reads its table entries with an SQL query through this same connection. Any
	 * failure along the way returns null, which listTableFiles treats as no tables.
	 */
	private static String[] listTableNames(
		DbfConnection conn,
		StorageFile baseFile)
	throws SQLException {
		if (baseFile == null)
			return null;
		if (baseFile.isExtractable())
			return listFileNames(baseFile);
		Statement stat = null;
		ResultSet rs = null;
		try {
		    String path = baseFile.getPath();
		    String reference;
		    // A path without double quotes is wrapped in them, e.g. C:/data/shop.dbc becomes
		    // "C:/data/shop.dbc"; a path that contains a double quote is wrapped in square
		    // brackets instead.
		    if (path.indexOf('"') < 0)
		        reference = '"' + path + '"';
		    else
		        reference = '[' + path + ']';
		    stat = conn.createStatement();
		    // The lock covers the temporary change of catalog and extension mode, so another
		    // thread on this connection cannot see the altered state; only the query runs under
		    // it, and reading the rows happens afterwards.
		    synchronized (conn) {
			    boolean oldOtherExtensions = conn.otherExtensions;
			    String oldCatatlog = conn.getCatalog();
			    try {
			        if (oldCatatlog != null)
			            conn.setCatalog(null);
					if (!oldOtherExtensions)
				        conn.otherExtensions = true;
				    rs = stat.executeQuery("SELECT OBJECTNAME,PROPERTY FROM " + reference
										+ " where ObjectType='Table' and deleted()=false");
			    } finally {
			        if (oldCatatlog != null)
			            conn.setCatalog(oldCatatlog);
					if (!oldOtherExtensions)
				            conn.otherExtensions = false;
			    }
			}
			ObjectList names = new ObjectList();
			while (rs.next()) {
			    // The object name is tried first as a file with the table extension; when that is
			    // not a plain file, the trimmed property column is tried, and a row where neither
			    // resolves is skipped.
			    StorageFile resolved = baseFile.resolveChild(rs.getString(1), conn.getExtension());
			    if (!resolved.isPlainFile()) {
				    resolved = baseFile.resolveChild(rs.getString(2).trim(), conn.getExtension());
					if (!resolved.isPlainFile())
						continue;
				}
			    names.add(resolved.getFullName());
			}
			String[] retVal = new String[names.getSize()];
			names.copyInto(retVal);
			return retVal;
	    } catch (Exception e) {
		    return null;
	    } finally {
	        if (rs != null) {
	        	try {
	        		rs.close();
	        	} catch (Exception e) {
	        	    // ignore it.
	        	}
	        }
	        if (stat != null) {
	        	try {
	                stat.close();
	        	} catch (Exception e) {
	        	    // ignore it.
	        	}
	        }
	    }
			
	}

	/**
	 * Builds a scanner over the table; it passes both the caller's cached size and the connection
	 * cache size, and loads indices only when the cursor is updatable and loadIndices is on.
	 */
	protected Record openCursor(
		Transaction transaction,
		StorageFile baseFile,
		ColumnRef tableReference,
		int cachedSize,
		int cq,
		boolean updatable)
		throws SQLException {								   
		return new DbfRowScanner(
			transaction,
			baseFile,
			tableReference,
			cachedSize,
			getCacheSize(),
			getSettings(), cq, this.indexNames, this.incrementalIndexType,
			updatable && this.loadIndices);
	}

	/**
	 * The cast requires baseTable to be a CursorResultSet at run time; indices are loaded only
	 * when hold and loadIndices are both true.
	 */
	protected AbstractTableCursor openCachedTable(
		BaseTable baseTable,
		String fullName,
		int updatable,
		int persistent,
		boolean hold)
		throws SQLException {
		return new DbfRowScanner(
			(CursorResultSet) baseTable,
			fullName,
			updatable,
			getCacheSize(), 
			getSettings(),
			persistent, this.indexNames, this.incrementalIndexType,
			hold && this.loadIndices);
	}
	
	/**
	 * Returns a writable file for a new table. A reference parsed as schema "orders" and name
	 * "dbf" is first rejoined into "orders.dbf". If the located file is not writable and belongs
	 * to a catalog, the relative name the catalog records is tried. Otherwise it throws that the
	 * table does not exist.
	 */
	protected StorageFile createTableFile(ColumnRef reference) throws SQLException {
		if (reference.getSchema() != null && reference.getName().equalsIgnoreCase(getExtension())) {
			reference.setName(reference.getSchema() + "." + reference.getName());
			reference.setSchema(null);
		}
		StorageFile tableFile = locateTableFile(reference);
		if (tableFile.isWritable())
			return tableFile;
		if (tableFile.getOwner() != null) {
			String relativeName
				= DbfRowScanner.getTableProperty(tableFile.getOwner(), 
									tableFile.getStem(),
									getCacheSize(),
									getSettings());
			if (relativeName != null) {
				StorageFile childFile = tableFile.resolveChildName(relativeName);
				if (childFile.isWritable())
					return childFile;
			}
		}
		throw SQLState.SQLException("Table " + tableFile + " doesn't exist.",
								212992);
	}

	/**
	 * Delegates to findTableIn with the root directory and the connection's extension settings, so
	 * every table lookup gets the same catalog and proxy handling.
	 */
	private StorageFile locateTableFile(ColumnRef tableReference) throws SQLException {
		return findTableIn(
				this, 
			    getSettings().rootDirectory,
				tableReference,
				getExtension(),
				this.otherExtensions,
				getCacheSize());

	}
	
	/**
	 * Resolves a table reference to a file. When no plain file exists, it checks whether the
	 * parent is a catalog file, or has a sibling catalog named after its stem, and then resolves
	 * the table inside that catalog with the catalog recorded as its owner. Finally, a disk file
	 * is wrapped with the proxy when one is open.
	 */
	private static final StorageFile findTableIn(
		DbfConnection conn,
		StorageFile baseFile,
		ColumnRef reference,
		String extension,
		boolean otherExtensions,
		int lockType)
		throws SQLException {
		StorageFile tableFile =
			AbstractConnection.resolveTableFile(
				conn,
				baseFile,
				reference,
				extension,
				otherExtensions);
		if (!tableFile.isPlainFile()) {
			StorageFile dbcFile = tableFile.getParent();
			// Nothing further is tried when there is no parent or the parent is a real directory;
			// the unresolved file is returned as it is.
			if (dbcFile == null || dbcFile.isExtractable())
				;
			else {
				if (!dbcFile.isPlainFile()
					&& !DBC_EXTENSIONS[0].equalsIgnoreCase(dbcFile.getExtension()))
					dbcFile =
						dbcFile.resolveChild(dbcFile.getStem(), DBC_EXTENSIONS[0]);
				if (dbcFile.isPlainFile()
					&& DBC_EXTENSIONS[0].equalsIgnoreCase(dbcFile.getExtension())) {
					tableFile =
					dbcFile.resolveChild(tableFile.getStem(), extension);
					// Setting the owner here is what lets createTableFile later ask the catalog
					// for the table's relative file name.
					tableFile.setOwner(dbcFile);
				}
		    }
		}
		if (conn.memoFile != null && tableFile instanceof DiskStorageFile)
			tableFile = new MemoAwareFile((DiskStorageFile) tableFile, conn.memoFile);
		return tableFile;
	}
		
	/**
	 * With OtherExtensions on and a schema part that is not a directory under the root, the schema
	 * is taken as the first half of the file name, e.g. schema "orders" and name "txt" become
	 * "orders.txt". In every other case the reference is used unchanged.
	 */
	protected int insertFromStream(
			boolean replace,
     		ColumnRef dbfUrl,
   		   java.io.InputStream is)
     throws SQLException {
		if (!this.otherExtensions || dbfUrl.getSchema() == null
				|| getSettings().rootDirectory.resolveName(dbfUrl.getSchema()).isExtractable())
			return DbfTable.createTableFromStream(replace, locateTableFile(dbfUrl), is, getCacheSize(), getSettings());
		dbfUrl.setName(dbfUrl.getSchema() + "." + dbfUrl.getName());
		dbfUrl.setSchema(null);
		return DbfTable.createTableFromStream(replace, locateTableFile(dbfUrl), is, getCacheSize(), getSettings());
	}
	
	/**
	 * Uses the same schema rewrite as insertFromStream, then creates the table with this
	 * connection's version, block size, code page and DB2K flag. Only when creation reports a
	 * positive count does it run the index statement built by ConstraintSpec and add that
	 * statement's update count to the result.
	 */
	protected int insertRowsWithKeys(
			boolean replace,
		    ColumnRef dbfUrl,
  		    ObjectList fieldDescriptors,
  		    ObjectList[] content)
	throws SQLException {
		if (!this.otherExtensions || dbfUrl.getSchema() == null
				|| getSettings().rootDirectory.resolveName(dbfUrl.getSchema()).isExtractable()) {
			int retVal = DbfTable.createTable(replace, locateTableFile(dbfUrl),
										fieldDescriptors, this.versionNumber, this.blockSize,
										DbfTable.codePageId(config.charSet), this.isDb2k, getCacheSize(), getSettings());
			if (retVal > 0) {
				String updateSql = ConstraintSpec.buildCreateIndexSql(dbfUrl, content);
				if (updateSql != null) {
					Statement stmt = createStatement();
					retVal += stmt.executeUpdate(updateSql);
					stmt.close();
				}
			}
			return retVal;
		}
		dbfUrl.setName(dbfUrl.getSchema() + "." + dbfUrl.getName());
		dbfUrl.setSchema(null);
		int retVal = DbfTable.createTable(replace, locateTableFile(dbfUrl),
									fieldDescriptors, this.versionNumber, this.blockSize,
									DbfTable.codePageId(config.charSet), this.isDb2k, getCacheSize(), getSettings());
			if (retVal > 0) {
				String updateSql = ConstraintSpec.buildCreateIndexSql(dbfUrl, content);
				if (updateSql != null) {
					Statement stmt = createStatement();
					retVal += stmt.executeUpdate(updateSql);
					stmt.close();
				}
			}
		return retVal;
	}

	/**
	 * Delegates removal to DbfRowScanner with the index extensions and incremental index type,
	 * passing zap through unchanged.
	 */
	protected int dropTable(boolean zap, ColumnRef tableReference)
		throws SQLException {
		return DbfRowScanner.dropTable(
			zap,
			locateTableFile(tableReference), this.indexNames, this.incrementalIndexType, getCacheSize(), getSettings());
	}

	/**
	 * Always throws with code 40960; createIndex, alterTableEntry, createTableEntry, insertRows
	 * and updateRows below do the same, each with its own message.
	 */
	protected int dropIndex(boolean ifExists, ColumnRef indexName)
		throws SQLException {
		throw SQLState.SQLException(
			"TRUNCATE TABLE doesn't been supported",
			40960);
	}

	protected int createIndex(boolean isUnique, ColumnRef indexReference)
		throws SQLException {
		throw SQLState.SQLException(
			"PACK TABLE doesn't been supported",
			40960);
	}

	protected int alterTableEntry(
		ColumnRef tableReference,
		CompactHashMap changes)
		throws SQLException {
		throw SQLState.SQLException(
			"ALTER TABLE doesn't been supported",
			40960);
	}
	protected int createTableEntry(
		boolean queryFlag,
		ColumnRef reference,
		String tableName,
		boolean manualfield,
		ColumnDescriptor[] fieldDescriptors)
		throws SQLException {
		throw SQLState.SQLException(
			"CREATE INDEX doesn't been supported",
			40960);
	}

	protected int insertRows(
		boolean queryFlag,
		ColumnRef reference,
		String tableName,
		ObjectList expressions)
		throws SQLException {
		throw SQLState.SQLException(
			"DROP INDEX doesn't been supported",
			40960);
	}

	protected int updateRows(
		ColumnRef reference,
		ObjectList content)
		throws SQLException {
		throw SQLState.SQLException(
			"REINDEX doesn't been supported",
			40960);
	}

	/**
	 * Reports whether a non-directory path stands for a catalog. For a path that is not a plain
	 * file, it checks whether a child named after its full name with the dbc extension exists. A
	 * plain file counts only when its extension is dbc, ignoring case. Directories always give
	 * false.
	 */
	private static final boolean isDbcReference(DbfConnection conn, StorageFile subPath, int lockType) 
	throws SQLException {
	    if (!subPath.isExtractable()) {
	        if (!subPath.isPlainFile()) {
	           return subPath.resolveChild(subPath.getFullName(), "dbc").exists();
	        }
	        if ("dbc".equalsIgnoreCase(subPath.getExtension()))
	            return true;
	    }
	    return false;
	}

	/**
	 * Reads a sequence of records from the memory file, each a 32-byte header followed by its
	 * value bytes. It registers every top-level value in the session under its decoded name. The
	 * sequence must end with exactly one 0x1a byte; any other short read throws. The store is
	 * closed in the finally block, including on the normal return.
	 */
	private static final void loadMemoFile(
			DbfConnection conn,
			StorageFile baseFile)
	throws SQLException {
		RandomAccessStore indexFile = null;
		try {
			ConnectionSettings config = conn.getSettings();
		    indexFile =
		        StoreFactory.open(baseFile, 6, 4096, config);
		    byte[] meta = new byte[32];
			// Reused for every record and replaced only when a record needs more than its current
			// size, so it grows to the longest value seen.
			byte[] content = new byte[64];
			CircularLinkedList stack = new CircularLinkedList();
			int pos = 0;
			while (true) {
				int bytesNumber = indexFile.readAt(pos, meta);
			    if (bytesNumber < meta.length) {
			        // finished
			        if (bytesNumber == 1 && meta[0] == 0x1a /* EOF */) {
			            return;
					} else
			            throw SQLState.SQLException("An invalid memory file",
											 139264);
			    }
			    pos += meta.length;
				// name. 11
				String fieldName = StringCodec.decode(ArrayUtil.copyRangePadded(meta, 0, 11, (byte) 0), config.charSet);
				int updatedSqlType;
				int length;
				// The high bit of the type byte is masked off, so 0xC4 and 0x44 select the same
				// case. Each case fixes how many value bytes follow: 4 for an array's element
				// count, 1 for a boolean, 8 for a double or date, 4001 for one kind, or a two-byte
				// little-endian length read from header offset 12 or 16 for the others.
				switch ((byte) (meta[11] & 0x7f)) {
					case 0x41: /* Array */
						updatedSqlType = Types.ARRAY;
						length = 4;
						break;
					case 0x4c: /* Boolean */
						updatedSqlType = Types.BOOLEAN;
						length = 1;
						break;
					case 0x4e: /* Double */
						updatedSqlType = Types.DOUBLE;
						length = 8;
						break;
					case 0x44: /* Date */
						updatedSqlType = Types.DATE;
						length = 8;
						break;
					case 0x53:
						updatedSqlType = 1114;
						length = 4001;
						break;
					case 0x48:
						updatedSqlType = 1114;
						length = ByteCodec.readLittleEndianInt(meta,
								12, 2);
						break;
					case 0x43: /* String */
						updatedSqlType = Types.VARCHAR;
						length = ByteCodec.readLittleEndianInt(meta,
								16, 2);
						break;
					default :
						throw SQLState.SQLException(
							"An unknown data type in memory file",
							40960);
				}
				Object value = null;
				if (content.length < length)
				    content = new byte[length];
				// A value cut short by the end of the file is rejected the same way as a truncated
				// header.
				if (indexFile.readRangeAt(pos, content, 0, length) < length)
				    throw SQLState.SQLException("An invalid memory file",
										 139264);
				pos += length;
			    switch (updatedSqlType) {
				    case Types.BOOLEAN :
				        // Any non-zero byte is read as true.
				        value = content[0] == 0 ? Boolean.FALSE : Boolean.TRUE;
					    break;
				    case Types.ARRAY :
				        // The four-byte count sizes a new array, and the stack entry pairs the
				        // number of elements still to fill with that array.
				        value = new Object[ByteCodec.readLittleEndianInt(
							content, 0, 4)];
						stack.addFirst(new Object[] { new Integer(((Object[]) value).length),  value } );
					    break;
				    case Types.VARCHAR :
				        value = StringCodec.decode(ArrayUtil.copyRangePadded(content, 0, length, (byte) 0), config.charSet);
					    break;
				    case Types.DATE :
				        double daynum
				        	= Double.longBitsToDouble(ByteCodec.readLittleEndianLong(content, 0, 8));
						// Day numbers of 1E+100 or more leave the value null; smaller ones are
						// truncated to a whole day before conversion, e.g. 2451545.7 becomes
						// 2451545.
						if (daynum < 1E+100)
						    value = DateUtils.fromJulianDay((long) daynum);
					    break;
				    case Types.DOUBLE :
				    	value = ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(content, 0, 8));
					    break;
				    case 1114 :
						value = ArrayUtil.bytesToTimestamp(
							content, 0, length);
					    break;
				}
				// array elements are stored into the innermost open array
				if (stack.size() > 0 && updatedSqlType != Types.ARRAY) {
				    // Elements fill from the front, at index length minus remaining: for three
				    // elements the remaining counts 3, 2 and 1 give indices 0, 1 and 2, and the
				    // entry is popped after the last. An array record itself takes the else
				    // branch, so it is registered under its own name and pushed, not stored into
				    // an enclosing array.
				    Object[] currentState = (Object[]) stack.get2(0);
				    int eleNumber = ((Integer) currentState[0]).intValue();
				    Object[] parent = (Object[]) currentState[1];
				    parent[parent.length - eleNumber] = value;
				    eleNumber--;
				    if (eleNumber == 0) 
				        stack.removeFirst();
				    else
				        currentState[0] = new Integer(eleNumber);
				} else
				    conn.session.registerNamed(new MetaRecord(fieldName, updatedSqlType, value));
			}
		} finally {
		    if (indexFile != null)
		        indexFile.close();
		}
    }
	/**
	 * Builds one 18-element row per supported type, in the column order of JDBC
	 * DatabaseMetaData.getTypeInfo, with the native type label in position 12. The list starts
	 * with capacity 14 but receives 17 rows.
	 */
	protected ObjectList getTypeInfo() throws SQLException {
		ObjectList retVal = new ObjectList(14);
		// Positions 13 and 14 are the minimum and maximum scale; rows for types without a scale
		// leave them null.
		Object[] current = new Object[18];
		retVal.add(current);
		current[0] = "BIT";
		current[1] = new Short((short) Types.BIT);
		current[2] = ValueConverter.integerObject(1);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Logical ('L')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 0);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "BOOLEAN";
		current[1] = new Short((short) Types.BOOLEAN);
		current[2] = ValueConverter.integerObject(1);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Logical ('L')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 0);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "BLOB";
		current[1] = new Short((short) Types.BLOB);
		// Large object rows report Integer.MAX_VALUE as their precision and typePredNone, so they
		// are not offered for WHERE comparisons.
		current[2] = ValueConverter.integerObject(Integer.MAX_VALUE);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typePredNone);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "General ('G')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "JAVA_OBJECT";
		current[1] = new Short((short) Types.JAVA_OBJECT);
		current[2] = ValueConverter.integerObject(Integer.MAX_VALUE);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typePredNone);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "General ('G')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "CLOB";
		current[1] = new Short((short) Types.CLOB);
		current[2] = ValueConverter.integerObject(Integer.MAX_VALUE);
		current[3] = "'";
		current[4] = "'";
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typeSearchable);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Memo ('M')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "CHAR";
		current[1] = new Short((short) Types.CHAR);
		current[2] = ValueConverter.integerObject(254);
		current[3] = "'";
		current[4] = "'";
		current[5] = "max length";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typeSearchable);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Character column with width n ('C')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "VARCHAR";
		current[1] = new Short(
				(short) Types.VARCHAR);
		current[2] = ValueConverter.integerObject(254);
		current[3] = "'";
		current[4] = "'";
		current[5] = "max length";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typeSearchable);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Character column with width n ('C')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "FLOAT";
		// Named FLOAT but reported with the JDBC DOUBLE type code and a precision of 15.
		current[1] = new Short(
				(short) Types.DOUBLE);
		current[2] = ValueConverter.integerObject(15);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = Boolean.FALSE;
		current[10] = Boolean.FALSE;
		current[11] = Boolean.FALSE;
		current[12] = "Double ('B')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "NUMERIC";
		current[1] = new Short(
				(short) Types.NUMERIC);
		current[2] = ValueConverter.integerObject(18);
		current[3] = null;
		current[4] = null;
		current[5] = "precision,scale";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = Boolean.FALSE;
		current[10] = Boolean.FALSE;
		current[11] = Boolean.FALSE;
		current[12] = "Numeric column of width n with d decimal places ('N')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 18);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "DECIMAL";
		current[1] = new Short(
				(short) Types.DECIMAL);
		current[2] = ValueConverter.integerObject(18);
		current[3] = null;
		current[4] = null;
		current[5] = "precision,scale";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = Boolean.FALSE;
		current[10] = Boolean.FALSE;
		current[11] = Boolean.FALSE;
		current[12] = "Floating numeric column of  width n with d decimal places ('F')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 18);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		// Reported with type code 1112, fixed precision and scale set to true, and scale 4 as both
		// minimum and maximum.
		current[0] = "OTHER (Currency)";
		current[1] = new Short(
				(short) 1112);
		current[2] = ValueConverter.integerObject(15);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = Boolean.FALSE;
		current[10] = Boolean.TRUE;
		current[11] = Boolean.FALSE;
		current[12] = "Currency ('Y')";
		current[13] = new Short((short) 4);
		current[14] = new Short((short) 4);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "INTEGER";
		current[1] = new Short(
				(short) Types.INTEGER);
		current[2] = ValueConverter.integerObject(10);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = Boolean.FALSE;
		current[10] = Boolean.FALSE;
		current[11] = Boolean.FALSE;
		current[12] = "Integer ('I')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 0);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "DATE";
		current[1] = new Short(
				(short) Types.DATE);
		current[2] = ValueConverter.integerObject(10);
		// Date and timestamp literals are wrapped in braces rather than quotes, as positions 3 and
		// 4 show.
		current[3] = "{";
		current[4] = "}";
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Date ('D')";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "TIMESTAMP";
		current[1] = new Short(
				(short) Types.TIMESTAMP);
		current[2] = ValueConverter.integerObject(19);
		current[3] = "{";
		current[4] = "}";
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.FALSE;
		current[8] = new Short((short) DatabaseMetaData.typePredBasic);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "DateTime ('T')";
		current[13] = new Short((short) 0);
		current[14] = new Short((short) 0);
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "LONGVARBINARY";
		current[1] = new Short(
				(short) Types.LONGVARBINARY);
		current[2] = ValueConverter.integerObject(Integer.MAX_VALUE);
		current[3] = null;
		current[4] = null;
		current[5] = null;
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typePredNone);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Binary Large Object";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "VARBINARY";
		current[1] = new Short(
				(short) Types.VARBINARY);
		current[2] = ValueConverter.integerObject(254);
		current[3] = "'";
		current[4] = "'";
		current[5] = "prefer length";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typeSearchable);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Binary column of width n";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		current = new Object[18];
		retVal.add(current);
		current[0] = "BINARY";
		current[1] = new Short(
				(short) Types.BINARY);
		current[2] = ValueConverter.integerObject(254);
		current[3] = "'";
		current[4] = "'";
		current[5] = "prefer length";
		current[6] = ValueConverter.integerObject(DatabaseMetaData.typeNullable);
		current[7] = Boolean.TRUE;
		current[8] = new Short((short) DatabaseMetaData.typeSearchable);
		current[9] = null;
		current[10] = Boolean.FALSE;
		current[11] = null;
		current[12] = "Binary column of width n";
		current[13] = null;
		current[14] = null;
		current[15] = null;
		current[16] = null;
		current[17] = null;
		// Rows are returned in insertion order; no sorting is applied to the type list here.
		return retVal;
	}
	
	/**
	 * Collects kind-51 rows for the resolved table and then overwrites the first three columns of
	 * every row with the normalized arguments. Each row thus reports the caller's catalog, schema
	 * and table names before the four-key sort.
	 */
	protected ObjectList queryPrimaryKeys(
		String dpath,
		String schemaName,
		String manualSchema,
		boolean specifyBestRowId,
		boolean specifyNullable)
		throws SQLException {
		dpath = normalizeIdentifier(dpath);
		schemaName = normalizeIdentifier(schemaName);
		manualSchema = normalizeIdentifier(manualSchema);
		ObjectList tableRows =
			AbstractConnection.collectIndexInfo(
				51,
				specifyBestRowId,
				this,
				resolveTable(this, dpath, schemaName, manualSchema),
				dpath,
				schemaName,
				manualSchema);
		for (int i = 0; i < tableRows.getSize(); i++) {
			Object[] current = (Object[]) tableRows.get2(i);
			current[0] = dpath;
			current[1] = schemaName;
			current[2] = manualSchema;
		}
		return sortAndTrimResult(tableRows,
			new int[] { 3, 6, 5, 7 },
			getDatabaseDirectory());
	}
	
	

	/**
	 * Returns a fresh empty list whatever the arguments; queryVersionColumns,
	 * queryTablePrivileges, queryCrossReference, queryColumnPrivileges and queryImportedKeys do
	 * the same.
	 */
	protected ObjectList queryExportedKeys(
		String dpath,
		String schemaName,
		String manualSchema)
		throws SQLException {
	   	return new ObjectList(0);
	}
	
	 

	/**
	 * Derives eight-column rows from queryPrivileges. With no privilege rows, it returns the
	 * row-id column from getRowIdColumn if there is one. Otherwise it keeps every row, or only the
	 * _rowid_ rows when there are more than two, and fills each from the single column row that
	 * queryTables returns for that name.
	 */
	protected ObjectList queryIndexInfo(
		String dpath,
		String schemaName,
		String manualSchema,
		int scope,
		boolean unique)
		throws SQLException {
		ObjectList priRows =
			queryPrivileges(dpath, schemaName, manualSchema);
		ObjectList retVal = new ObjectList();
		if (priRows.getSize() == 0) {
			Object[] rowId =
				getRowIdColumn(dpath, schemaName, manualSchema);
			if (rowId != null)
				retVal.add(rowId);
		} else {
			for (int i = 0; i < priRows.getSize(); i++) {
				Object[] row = (Object[]) priRows.get2(i);
				// With three or more privilege rows only the _rowid_ entry survives; with one or
				// two rows every entry is processed.
				if (priRows.getSize() > 2
					&& !"_rowid_".equals(row[3]))
					continue;
				Object[] subRow = new Object[8];
				int j = 1;
				subRow[j] = row[3];
				// The _rowid_ column is marked temporary scope and pseudo, while any other column
				// is marked transaction scope and not pseudo; both values go to positions 0 and 7.
				if ("_rowid_".equals(subRow[j])) {
					subRow[0] = new Short((short) DatabaseMetaData.bestRowTemporary);
					subRow[7] = new Short((short) DatabaseMetaData.bestRowPseudo);
				} else {
					subRow[0] = new Short((short) DatabaseMetaData.bestRowTransaction);
					subRow[7] = new Short((short) DatabaseMetaData.bestRowNotPseudo);
				}
				j++;
				ObjectList subRows =
					queryTables(
						dpath,
						schemaName,
						manualSchema,
						(String) subRow[j - 1]);
				// Name lookups that return no rows or several rows add nothing. With one row,
				// positions 2 to 6 take columns 4 to 8 of it, since j is 2 after the increment.
				if (subRows.getSize() == 1) {
					Object[] colRow = (Object[]) subRows.get2(0);
					subRow[j] = colRow[4];
					subRow[j + 1] = colRow[5];
					subRow[j + 2] = colRow[6];
					subRow[j + 3] = colRow[7];
					subRow[j + 4] = colRow[8];
					retVal.add(subRow);
				}
			}
		}
		return retVal;
	}

	protected ObjectList queryVersionColumns(
		String dpath,
		String schemaName,
		String manualSchema,
		int[] types)
		throws SQLException {
		return new ObjectList(0);
	}
    
	protected ObjectList queryTablePrivileges(
		String dpath,
		String schemaName,
		String manualSchema)
		throws SQLException {
	   	return new ObjectList(0);
	}
     
	protected ObjectList queryCrossReference(
		String pdpath,
		String pschemaName,
		String pmanualSchema,
		String fdpath,
		String fschemaName,
		String fmanualSchema)
		throws SQLException {
		return new ObjectList(0);
	}
     
	protected ObjectList queryColumnPrivileges(
		String dpath,
		String schemaName,
		String manualSchema)
		throws SQLException {
	   	return new ObjectList(0);
	}

	/**
	 * Collects kind-52 rows with the flag set to true, overwrites the first three columns with the
	 * normalized arguments as queryPrimaryKeys does, and sorts by a single key; queryIndexInfo
	 * reads column 3 of these rows as the column name.
	 */
	protected ObjectList queryPrivileges(
		String dpath,
		String schemaName,
		String manualSchema)
		throws SQLException {
		dpath = normalizeIdentifier(dpath);
		schemaName = normalizeIdentifier(schemaName);
		manualSchema = normalizeIdentifier(manualSchema);
		ObjectList tableRows =
			AbstractConnection.collectIndexInfo(
				52,
				true,
				this,
				resolveTable(this, dpath, schemaName, manualSchema),
				dpath,
				schemaName,
				manualSchema);
		for (int i = 0; i < tableRows.getSize(); i++) {
			Object[] current = (Object[]) tableRows.get2(i);
			current[0] = dpath;
			current[1] = schemaName;
			current[2] = manualSchema;
		}
		return sortAndTrimResult(tableRows,
			new int[] { 3 },
			getDatabaseDirectory());
	}

	protected ObjectList queryImportedKeys(
		String dpath,
		String schemaName,
		String manualSchema)
		throws SQLException {
	   	return new ObjectList(0);
	}

}
