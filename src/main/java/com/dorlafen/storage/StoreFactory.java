package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.sql.SQLException;

/**
 * Builds RandomAccessStore instances for each kind of StorageFile, adding decryption or buffering
 * layers on top of the raw store where the file or the options call for it.
 */
public class StoreFactory 
{
  // ---------------------------------------------------------------------
  //	P U B L I C   S T A T I C   M E T H O D S 
  // ---------------------------------------------------------------------

    /**
     * Open a RandomAccessStore given a StorageFile.
     */
    public static RandomAccessStore open( StorageFile storageFile, int mode, int options, ConnectionSettings settings )
            throws SQLException
    {
        return openWithCache(storageFile, mode, options, settings, 2048);
    }

    public static RandomAccessStore openWithCache( StorageFile storageFile, int mode, int options,
                                                   ConnectionSettings settings, int chunk)
            throws SQLException
    {
        // The store is opened first and its content inspected afterwards, so an encrypted file is
        // recognised by what it holds rather than by its name or options.
        RandomAccessStore stream = openFor( storageFile.getFullName(), storageFile, mode, options, settings, chunk );

        // A DelegatingStore is returned as it is, without the decryption or buffering layers.
        if(stream instanceof DelegatingStore)
            return stream;
        if(CryptFile.isCryptFile(stream))
            try
            {
                // With no cryptHolder, null is passed as the key; what CryptFile does with a null
                // key is left to CryptFile.
                stream = new CryptFile(stream, settings.cryptHolder == null ? null : settings.cryptHolder.bytes);
            }
            catch (SQLException ex)
            {
                // The inner store is already open, so it has to be closed here or it would leak
                // when the CryptFile cannot be built.
                stream.close();
                throw ex;
            }
        else if ((options & 0x1000) != 0) 
        {
            // On VM version 14 or later a FileStore (NIO) is not wrapped in a BufferedStore even
            // when option 0x1000 is set.
            if(SQLState.currentVMVersion >= 14 && stream instanceof FileStore)
                return stream;
            // The same chunk value is passed to openFor and to the BufferedStore.
            stream = new BufferedStore(stream, chunk);
        }

        return stream;
    }

    /**
     * Checks the cryptKey of settings against an encrypted store that is already open, as opening
     * it does: a pooled table is opened once for all connections of the JVM.
     */
    public static void checkCryptKey(RandomAccessStore stream, ConnectionSettings settings) throws SQLException
    {
        if(stream instanceof CryptFile)
            new CryptFile(((CryptFile) stream).delegate, settings.cryptHolder == null ? null : settings.cryptHolder.bytes);
    }

    /**
     * Same as {@link #openWithCache}, except that no cache size is passed to
     * the underlying store and a buffered stream is wrapped in a
     * {@link CachedLob} instead.
     *
     * @param storageFile the file source
     * @param mode open mode
     * @param options open options
     * @param settings connection settings
     * @param min size passed to the {@link CachedLob}
     * @return the opened stream
     * @throws SQLException on failure to open the stream
     */
    public static RandomAccessStore openWrapped( StorageFile storageFile, int mode, int options,
                                                 ConnectionSettings settings, int min)
    throws SQLException
    {
        // A chunk of -1 is passed, so the underlying store is given no cache size.
        RandomAccessStore stream = openFor( storageFile.getFullName(), storageFile, mode, options, settings, -1 );

        if(stream instanceof DelegatingStore)
            return stream;
        if(CryptFile.isCryptFile(stream))
            try
            {
                stream = new CryptFile(stream, settings.cryptHolder == null ? null : settings.cryptHolder.bytes);
            }
            catch (SQLException ex)
            {
                stream.close();
                throw ex;
            }
        else if ((options & 0x1000) != 0) 
            stream = new CachedLob(stream, min);

        return stream;
    }

    public static final StorageFile createTemp( String prefix, ConnectionSettings settings )
        throws SQLException
    {
        // A content length of -1 means unknown, which keeps a temporary store in memory only when
        // the settings are memory-only.
        return createTempStore(prefix, settings, -1L);
    }

    /**
     * <p>
     * Create a temporary storage file. With memory-only settings, or when the content length is
     * known and does not exceed the memory ceiling, the data is kept in memory; otherwise a
     * temporary file is created on disk.
     * </p>
     */
    protected static final StorageFile createTempStore( String prefix, ConnectionSettings settings, long contentLength )
        throws SQLException
    {
        // Largest known content length that is kept in memory.
        final long        MEMORY_CEILING = 32 * 1024L;

        // A known length of 0 up to 32768 bytes, both ends included, stays in memory; 32769 bytes
        // go to disk.
        if ( settings.isMemoryTempDir() || ( (contentLength >= 0L) && ( contentLength <= MEMORY_CEILING ) ) )
        { return MemoryStorageFile.open( false, "MEM", "TMP", settings ); }
        else
        {
            DiskStorageFile file = new DiskStorageFile( DiskStorageFile.createTempFile(prefix, "TMP", settings.getTempDir(), true), settings );

            return file;
        }
    }

    /**
     * Create and open a temporary file (RandomAccessStore) given a prefix
     * and the connection settings.
     */
    public static final RandomAccessStore openTemp( String prefix, ConnectionSettings settings )
        throws SQLException
    {
        StorageFile tmp = createTemp(prefix, settings);

        // Mode 3 and options 4096 (0x1000) ask for a read-write store with buffered access, so
        // openFor picks RegionLockFileStore for a disk file.
        return openFor( tmp.getFullName(), tmp, 3,
                        4096, settings, 2048);
    }

    /**
     * Dispatches on the concrete StorageFile type. The order of the instanceof checks matters
     * wherever one class could match more than one branch. Anything that matches no earlier branch
     * is cast to DiskStorageFile, so any other type ends in a ClassCastException.
     */
    protected static RandomAccessStore openFor( String dbname, StorageFile storageFile, int mode, int options,
                                                ConnectionSettings settings, int chunk )
            throws SQLException
    {
        RandomAccessStore stream = null;
        // first handle all types of source which present a direct stream
        if (storageFile instanceof MemoryStorageFile) {
            MemoryStorageFile memoryFile = (MemoryStorageFile)storageFile;
            stream = new DelegatingStore(dbname, null, memoryFile.getBuffer(), mode, settings.lockTimeout);
        }
        else if (storageFile instanceof CacheStore) {
            CacheStore cacheStore = (CacheStore)storageFile;

            stream = CacheStore.openFromCache(dbname, cacheStore, mode, settings);
        }
        else if (storageFile instanceof DirectStorage){
            stream = ((DirectStorage)storageFile).openDirect(mode, settings.lockTimeout);
        }
        else if (storageFile instanceof RoutedStorage) {
            RoutedStorage sref = (RoutedStorage)storageFile;
            // A routed file is unwrapped and the target is opened through openFor again, so every
            // branch here applies to it.
            StorageFile ref = sref.unwrap(true);

            if(ref instanceof StreamPump) {
                StreamPump pump = (StreamPump) ref;
                stream = openFor(dbname, pump.target, mode, options, settings, chunk);
                // Once the pump has finished, its target holds all the data and is returned
                // without the BoundedStream wrapper.
                if(pump.isDone())
                    return stream;
                stream = new BoundedStream(stream, pump); // open as bounded stream
                return stream;
            }
            else
                return openFor(dbname, ref, mode, options, settings, chunk);

        }
        else if(storageFile instanceof SftpFile) {
            SftpFile cache = (SftpFile) storageFile;
            // The SFTP content is loaded into another StorageFile first, and that file is then
            // opened through openFor.
            return openFor(dbname, cache.loadContent(true), mode, options, settings, chunk);
        }
        else if(storageFile instanceof MemoAwareFile)
            stream = new LockedFile(dbname, (MemoAwareFile)storageFile,
                                    mode, settings.lockTimeout);
        else if((options & 0x1000) != 0 ||
                (SQLState.currentVMVersion < 15 &&
                 (SQLState.currentVMVersion < 14 || SQLState.hasLameNIO4Samba()))) {
            // buffered access, or a VM without usable NIO, uses the plain RandomAccessFile store
            stream = new RegionLockFileStore(dbname, ((DiskStorageFile)storageFile).getFile(), mode, settings.lockTimeout);
        }
        else
            stream = new FileStore(dbname,
                                   ((DiskStorageFile)storageFile).getFile(),
                                   mode, settings.lockTimeout);
        return stream;
    }

    public final static void writeBytes( StorageFile storageFile, byte[] data, int mode, ConnectionSettings settings ) throws SQLException {
        // With a cryptHolder set, a disk file is first opened in mode 0 and given the CryptFile
        // header at offset 0. The second open below then finds a CryptFile and writes the data
        // through it.
        if(settings.cryptHolder != null && storageFile instanceof DiskStorageFile) {
            RandomAccessStore stream = openFor(storageFile.getFullName(), storageFile, 0,
                                               mode, settings, 2048);
            try {
                stream.writeAt(0, CryptFile.createHeader(settings.cryptHolder));
            }
            finally {
                stream.close();
            }
        }

        RandomAccessStore stream = open(storageFile, 1, mode, settings);

        try {
            // Null or empty data leaves the file with only what the steps above wrote to it.
            if(data != null && data.length > 0)
                stream.writeAt(0, data);
        }
        finally {
            stream.close();
        }
        stream = null;
    }

    /**
     * Resolve a given URI.
     *
     * @param uri the source URI
     * @return the storage file for the URI, or for a resource contained in
     * an archive when the URI points into one.
     */
    public static StorageFile resolveStore(final String uri, ConnectionSettings settings) throws SQLException {
        StorageFile host = null;
        // Protocol 1 is the memory protocol; protocols 2 to 6 go to CacheStore, and every other
        // value is treated as a local path.
        // "_memory_" alone, as a database path loses its last separator, is the memory root too.
        final int pid = "_memory_".equalsIgnoreCase(uri) ? StorageFile.PROTOCOL_MEMORY : StorageFile.protocolIndex(uri);

        switch(pid) {
        case 1: // _memory_
            // Whatever follows "_memory_" and one separator character is the token. A URI of only
            // that prefix, or that prefix plus one character, yields a null token.
            String token = uri.length() > ("_memory_".length() + 1) ?
                uri.substring("_memory_".length() + 1) : null;
            host = MemoryStorageFile.open(true, token,
                                          null, settings);
            // a path through an archive in memory goes on inside the archive
            if(token != null && StorageFile.indexOfArchiveSeparator(token) > 0)
                host = host.resolveUri(uri, null);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            int tokenIndex = uri.lastIndexOf('@');
            if(tokenIndex > 0) {
                // find the last '@', if any, before any '/' after protocol
                int barIndex = uri.indexOf('/', StorageFile.PROTOCOL_PREFIXES[pid].length());
                if(barIndex < tokenIndex)
                    tokenIndex = uri.lastIndexOf('@', barIndex);
            }
            if(tokenIndex > 0) {
                String tokenPart, restPart;

                tokenPart = uri.substring(tokenIndex + 1);
                // restPart holds an optional "name;" part, then the user, then an optional
                // ":password". Only the user and the password are encoded, and the URI is rebuilt
                // in the same order.
                restPart = uri.substring(StorageFile.PROTOCOL_PREFIXES[pid].length(), tokenIndex);
                String name = null, pass = null;
                int atIndex = restPart.indexOf(';');

                if(atIndex >= 0) {
                    name = restPart.substring(0, atIndex);
                    restPart = restPart.substring(atIndex + 1);
                }

                atIndex = restPart.indexOf(':');
                if(atIndex >= 0) {
                    pass = restPart.substring(atIndex + 1);
                    restPart = restPart.substring(0, atIndex);
                }

                restPart = ParsedUrl.encodeIfNeeded(restPart);
                pass = ParsedUrl.encodeIfNeeded(pass);
 

                StringBuffer buf = new StringBuffer();
                buf.append(StorageFile.PROTOCOL_PREFIXES[pid]);
                if(name != null) {
                    buf.append(name);
                    buf.append(';');
                }
                buf.append(restPart);
 
                if(pass != null) {
                    buf.append(':');
                    buf.append(pass);
                }
                buf.append('@');
                buf.append(tokenPart);

                tokenPart = buf.toString();

                host = CacheStore.open(pid, tokenPart, null, settings);
            }
            else
                host = CacheStore.open(pid, uri, null, settings);
            break;
        default:
            File file = new File(uri);
            try {
                // A path that cannot be made canonical is kept as written.
                file = file.getCanonicalFile();
            }
            catch(Exception ex) {
                // IGNORE
            }

            if(file.exists() == false) {
                // the path may point inside an archive: open the archive and resolve the rest in it
                int idxSep = DiskStorageFile.indexOfArchiveSeparator(uri);
                // A path that does not exist may reach into an archive. If the part before the
                // separator exists, the rest is resolved inside that archive, and a separator at
                // the very end returns the archive itself.
                if(idxSep > 0) {
                    DiskStorageFile archive = new DiskStorageFile(new File(uri.substring(0, idxSep)), settings);
                    if(archive.exists()) {
                        if(uri.length() > (idxSep + 1))
                            return archive.resolveUri(uri.substring(idxSep + 1), null);

                        return archive;
                    }
                }
            }
            host = new DiskStorageFile(file, settings);
        }
        return host;
    }
    
}
