/*
 * A RemoteFile whose instances live in one ObjectCache shared by the whole class. getOrCreate
 * builds a key from the file's URL prefix plus the open mode as a single char and asks the cache
 * to acquire or load the instance; a null result becomes a timeout error. initialize resolves the
 * compressor from the file, validate checks it against an open mode, and reopen closes and drops
 * it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class CompressFile extends RemoteFile {
    /**
     * Static, so clearCache empties it for every CompressFile at once.
     */
    private static transient ObjectCache sharedCache = new ObjectCache(new NamedStorageFileFactory());
    protected MemoryRegistry compressor;
    /** Lock mode the archive is taken in; RemoteFile.release gives it back in the same mode. */
    private static final int timeout = defaultLockMode;

    protected String typeName() {
        return "compress file";
    }

    protected CompressFile(String pathName, StorageFile fileImage, int dbOpenMode, int lockMode, ConnectionSettings conSettings) throws SQLException {
        super(pathName, fileImage, dbOpenMode, lockMode, conSettings);
        this.awaitInitialized(conSettings);
    }

    protected ObjectCache getPool() {
        return sharedCache;
    }

    protected static final void clearCache() {
        sharedCache.clear();
    }

    public static final CompressFile getOrCreate(StorageFile fileImage) throws SQLException {
        int openMode = 4096;
        int timeout = CompressFile.timeout;
        // The open mode is appended as one char, so the same prefix with another mode would get a
        // separate entry.
        String key = fileImage.getUrlPrefix() + (char)openMode;
        Object ret = sharedCache.acquire(key, openMode, fileImage, timeout, fileImage.getContext());
        // Null means acquire polled until the lock timeout ran out.
        if (ret == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + fileImage.getContext().lockTimeout + " msecs to open a database of " + fileImage.getStem() + ".", 721152);
        } else {
            return (CompressFile)ret;
        }
    }

    protected void initialize(ConnectionSettings conSettings) throws SQLException {
        this.compressor = StorageResolver.resolve(this.file);
    }

    public synchronized boolean validate(int openMode) throws SQLException {
        // checkOpen comes first, so a closed file raises before the compressor is used.
        this.checkOpen();
        return this.compressor.check(openMode);
    }

    public void reopen() throws SQLException {
        try {
            // State is 4 while closing and set back to 1 in finally, even if close throws; the
            // compressor is dropped in either case.
            this.state = 4;
            if (this.compressor != null) {
                try {
                    this.compressor.close();
                } finally {
                    this.compressor = null;
                }
            }
        } finally {
            this.state = 1;
        }

    }
}
