package com.dorlafen.storage;

import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection settings entity
 */
public class ConnectionSettings extends ConnectionConfig {
  public int bufferSize = 4096; // Buffer size for reading and writing
  public int handleLimit = 32;
  public static final int MODE_NONE = 0;
  public static final int MODE_DISK = 1;
  public static final int MODE_MEMORY = 2;

  public int storeMode = MODE_NONE;
  /** Root of the database: its directory, archive or the directory of its .dbc file. */
  public StorageFile rootDirectory = null;
  public String tmpDir = null; // Temporary directory used
  private File tempDirFile = null; // Temporary directory used
  public int delayedCloseMillis = 5000; // Delayed file closure of the item.

  /**
   * Maximum allowable single file size
   */
  public long maxFileSize;
  public int maxFileSizeInMemory = 8 * 1024 * 1024; // Maximum single-instance file size allowed in memory

  private static final int FLAG_J2ME = 1;
  private static final int FLAG_MEMORY_TEMP = 4;
  /**
   * Option bits: 1 J2ME and 4 temporary files in memory here; the connection sets 2
   * (ODBCTrimBehavior), 8 (caseInsensitive), 0x10 (emptyDecimalAsZero) and 0x20
   * (emptyStringAsNull, on unless the property is false).
   */
  public int flags = 0x20;

  public int cacheSize = 4 * 1024 * 1024;
  public int cacheEntries = 32000;
  public int cacheNodes = 4800;

  public ChunkHolder cryptHolder = null;
  public boolean keepTempFiles = false;
  public boolean exclusive = false; // Open with exclusive mode

  public int retryCount;
  public volatile String currentSession = null; // Current session id

  public boolean verbose = false;

  // Set by the connection
  /** An embedded connection. */
  public boolean isLocal = false;
  /** Locking dialect of the tables (lockType property). */
  public int lockType = 0;
  public boolean deletesAreBlank = false;
  /** What to do when a memo file is missing: 0 fail, 1 ignore, 2 repair. */
  public int missingMemoAction = 0;
  /** The evaluation limits are always in force. */
  public final boolean trialMode = true;
  /** Milliseconds a finished statement stays cached for reuse; negative reads tables afresh. */
  public int cacheTimeout = 0;
  /** Store options passed to StoreFactory.open; 0x1000 buffers file access. */
  public int dataFormat = 0;
  public String catalog = null;
  public String tableMode = null;
  public int tableFlags = 0;
  public int tableOptions = 0;
  /** Number of elements an ObjectVector keeps in memory before it keeps them in a file. */
  public int segmentSize = 10000;
  /**
   * Options of expression evaluation, of the parser and of value decoding (ExprFactory's options):
   * the connection's flags, which DbfConnection copies here once it has read its properties.
   */
  public int formatOptions = 0;
  /** Row sources with fewer rows than this get an in-memory hash index instead of a temporary index file. */
  public int indexThreshold = 1000;
  /** 2 decodes CHAR and VARCHAR values on every read instead of keeping them in the row cache. */
  public int stringMode = 0;

  public ConnectionSettings(int driver, String url, Properties props,
                            String baseName) throws SQLException {
    super(driver, url, props, baseName);

    if (props != null) {
      tmpDir = props.getProperty("tmpdir");
      if ("_memory_".equals(tmpDir)) // Temporary files must be in memory
        flags |= FLAG_MEMORY_TEMP;

      // The value is given in seconds. A value of 0 or less disables the delay (-1), and a larger
      // value is capped at 120 s and then converted to ms, so "200" gives 120000.
      String temp = props.getProperty("delayedClose"); // Delay in seconds before closing a file
      if (temp != null) {
        delayedCloseMillis = Integer.parseInt(temp);
        if (delayedCloseMillis <= 0)
          delayedCloseMillis = -1;
        else {
          if (delayedCloseMillis > 120) // No more than 2 minutes
            delayedCloseMillis = 120;
          delayedCloseMillis *= 1000;
        }
      }

      temp = props.getProperty("J2ME");
      if (temp != null) {
        if (temp.equalsIgnoreCase("true"))
          setJ2me(true);
        else if (temp.equalsIgnoreCase("false"))
          setJ2me(false);
      }

      temp = props.getProperty("maxCacheSize"); // Maximum Cache cache (KB)
      if (temp != null) {
        cacheSize = Integer.parseInt(temp);
        // The value is in KB. A value of 15 or less uses defaults of 1 MB, 4000 entries and 600
        // nodes; otherwise it is capped at 65536 KB (64 MB), so "100" gives 102400 bytes.
        if (cacheSize <= 15) {
          cacheSize = 1024 * 1024; // Values of 15 or less fall back to 1M
          cacheEntries = 4000;
          cacheNodes = 600;
        } else {
          if (cacheSize > 65536)
            cacheSize = 65536;
          cacheSize *= 1024; // Memory Cache
        }
      }

      // J2ME limits override the maxCacheSize property.
      if (isJ2me()) {
        cacheSize = 32 * 1024;
        cacheEntries = 200;
        cacheNodes = 40;
      }

      temp = props.getProperty("maxFileSize");
      if (temp != null)
        maxFileSize = Long.parseLong(temp);

      temp = props.getProperty("maxFileSizeInMemory");
      if (temp != null)
        maxFileSizeInMemory = Integer.parseInt(temp);

      // A key is kept only when a crypt method is selected and the key is not empty. The holder's
      // size field carries the method.
      int mode = SQLState.getCryptMethod(getStringProperty(props, "cryptType", null));
      if (mode != 0) {
        temp = props.getProperty("cryptKey");
        if (temp != null && temp.length() > 0) {
          cryptHolder = new ChunkHolder();
          cryptHolder.size = mode;
          cryptHolder.bytes = StringCodec.toBytes(temp, "ISO8859_1");
          cryptHolder.dirty = getBooleanProperty(props, "storeCryptKey",
                                                 false);
        }
      }
    }
  }

  /** Whether J2ME mode is set */
  public boolean isJ2me() {
    return (flags & FLAG_J2ME) != 0;
  }

  /** Set J2ME mode */
  public void setJ2me(boolean value) {
    if (value)
      flags |= FLAG_J2ME;
    else
      flags &= ~FLAG_J2ME;
  }

  /** Determine if temporary files must be kept in memory */
  public boolean isMemoryTempDir() {
    return (flags & FLAG_MEMORY_TEMP) != 0;
  }

  /**
   * Returns the directory for temporary files.
   * @return File
   */
  public File getTempDir() {
    // The directory is resolved once and cached. The order is: configured tmpdir, then
    // java.io.tmpdir, then the root directory, then ".".
    synchronized (this) {
      if (tempDirFile == null) {
        if (tmpDir != null) {
          tempDirFile = new File(tmpDir);
          if (!tempDirFile.isDirectory())
            tempDirFile = null; // Invalid directory
        }

        if (tempDirFile == null) {
          tmpDir = System.getProperties().getProperty("java.io.tmpdir");
          if (tmpDir != null) {
            tempDirFile = new File(tmpDir);
            if (!tempDirFile.isDirectory())
              tempDirFile = null; // Invalid directory
          }
        }

        // This fallback runs only when no tmpdir string exists at all.
        if (tmpDir == null) {
          if (rootDirectory instanceof DiskStorageFile)
            tempDirFile = ( (DiskStorageFile)rootDirectory).getFile();
          if (tempDirFile == null || !tempDirFile.isDirectory())
            tempDirFile = new File("."); // Fall back to the current directory
        }
      }
      return tempDirFile;
    }
  }
}
