/*
 * Keeps files as LargeObjectBuffers under slash-separated paths, recorded in a static
 * MemoryRegistry. In-memory instances are unique per path because open reuses registry entries
 * under the registry's lock; instances with inMemory false are never registered and get a
 * "_tmpdir_" path. A path is a file once getBuffer has created its buffer, a directory when only
 * its name is in entryNames, and a null path is the root defaultMemory built at class load.
 * resolveUri maps URIs to memory paths, sends remote protocols to CacheStore and archive paths to
 * StorageResolver.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryStorageFile extends StorageFile {

    /**
     * Shared by every connection: entries maps a path to its single instance, entryNames holds
     * the registered paths (directories and files).
     */
    private static MemoryRegistry registry = new MemoryRegistry();
    /**
     * The root, with a null path; open returns it for any null name.
     */
    private static MemoryStorageFile defaultMemory;
    private static final AtomicLong tempCounter = new AtomicLong();

    static {
        // If building the settings throws, the catch leaves defaultMemory null.
        try {
            Properties p = new Properties();
            p.put("tmpdir", "_memory_");
            ConnectionSettings context = new ConnectionSettings(0, null, p, null);
            defaultMemory = new MemoryStorageFile(true, null, null, context);
        } catch (SQLException e) {
        }
    }

    /**
     * Relative to the memory root, with the extension appended; null only for the root.
     */
    private String path;
    /**
     * Null until getBuffer first runs.
     */
    private LargeObjectBuffer buffer;
    private boolean inMemory;
    /**
     * Created lazily when this file is resolved as an archive.
     */
    private StorageResolver subResolver;

    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof MemoryStorageFile) {
            return MemoryRegistry.namesEqual(path, ((MemoryStorageFile) obj).path);
        } else {
            return false;
        }
    }

    public boolean isAncestorOf(StorageFile other) {
        if (this == other) return true;
        if (other instanceof MemoryStorageFile) {
            String path2 = ((MemoryStorageFile) other).getPath();
            // Prefix test on the full paths up to a '/', so "_memory_/a" is no ancestor of
            // "_memory_/ab".
            return MemoryRegistry.startsWith(path2, getPath())
                    && (path2.length() == getPath().length() || path2.charAt(getPath().length()) == '/');
        } else {
            return false;
        }
    }

    public String getPath() {
        if (inMemory) {
            // Path "db/t.csv" gives "_memory_/db/t.csv"; the root gives "_memory_".
            return path == null ? "_memory_" : new StringBuffer().append("_memory_").append("/").append(path).toString();
        } else {
            return new StringBuffer().append("_tmpdir_").append("/").append(path).toString();
        }
    }

    /**
     * ("t", "csv") gives "t.csv" and ("t.csv", "csv") stays unchanged; ".csv" is no longer than
     * ".ext", so it becomes ".csv.csv".
     */
    private static String appendExtension(String name, String ext) {
        if (name != null && ext != null && ext.length() != 0 && (!name.toLowerCase().endsWith(new StringBuffer().append(".").append(ext).toString()) || name.length() <= ext.length() + 1)) {
            name = new StringBuffer().append(name).append(".").append(ext).toString();
        }
        return name;
    }

    /**
     * The path keeps the appended extension, but init gets the last segment of the name as passed.
     * For name "db/t" and ext "csv", path is "db/t.csv" while init sees "t", so stem is "t" and
     * extension null.
     */
    private MemoryStorageFile(boolean inMemory, String name, String ext, ConnectionSettings context) {
        this.inMemory = inMemory;
        path = appendExtension(name, ext);
        String fullName = name;
        if (fullName != null) {
            int lastSep = fullName.lastIndexOf(47);
            if (lastSep >= 0) fullName = fullName.substring(lastSep + 1);
        }
        init(this, fullName, ext, context);
    }

    protected InputStream openInputStream() throws SQLException {
        // Reading through getBuffer creates an empty buffer if none existed, which makes the file
        // exist.
        LargeObjectBuffer buf = getBuffer();
        return new LobInputStream(buf);
    }

    public long getLength() {
        try {
            // Does not create a buffer; a missing file has length 0.
            return buffer == null ? 0 : buffer.length();
        } catch (SQLException e) {
            return 0L;
        }
    }

    public long getLastModified() {
        // No timestamps are kept.
        return 0L;
    }

    public boolean canWrite() {
        return true;
    }

    protected int getKind() {
        // Checked first because getBuffer also adds the file's path to entryNames, which would
        // otherwise read as a directory.
        if (buffer != null) return KIND_FILE;
        if (inMemory && (path == null || registry.entryNames.contains(path))) return KIND_DIRECTORY;
        return KIND_NONE_FLAG;
    }

    public String[] list() throws SQLException {
        if (getKind() == KIND_DIRECTORY) {
            return MemoryRegistry.listChildren(registry.entryNames, path);
        }
        // An archive lists its entries, as DiskStorageFile does.
        if (getKind() == KIND_FILE && isArchived()) return StorageResolver.list(this, null);
        return null;
    }

    /**
     * Memory URIs are stripped to a relative path, remote protocols go to CacheStore, and a plain
     * name resolves under this file's path before the archive handling below.
     */
    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        int index = protocolIndex(uri);
        switch (index) {
            case -1:
                // Path "db" and uri "t.csv" give "db/t.csv".
                if (this.path != null) uri = path + '/' + uri;
                break;
            case PROTOCOL_MEMORY:
                if (uri.length() < "_memory_".length() || !uri.toLowerCase().startsWith("_memory_")) break;
                if (uri.length() == "_memory_".length()) {
                    uri = null;
                } else {
                    // Strips "_memory_/" to a path relative to the root.
                    uri = uri.substring("_memory_".length() + 1);
                }
                break;
            case PROTOCOL_SFTP:
            case PROTOCOL_HTTP:
            case PROTOCOL_HTTPS:
            case PROTOCOL_FTP:
            case PROTOCOL_SMB:
                return CacheStore.open(index, uri, ext, getContext());
            default:
                // Only PROTOCOL_FILE reaches here; the URI, prefix included, is joined under this
                // path and opened with no archive handling.
                if (this.path != null) {
                    uri = new StringBuffer().append(path).append('/').append(uri).toString();
                }
                return resolveWithExtension(uri, ext);
        }
        int sep;
        // Same split as the disk open: "a.zip/b.csv" opens "a.zip" and resolves "b.csv" inside it.
        if ((sep = indexOfArchiveSeparator(uri)) > 0) {
            String parent = uri.substring(0, sep);
            MemoryStorageFile archiveFile = open(inMemory, parent, null, getContext());
            if (archiveFile.exists()) {
                if (uri.length() <= sep + 1) return archiveFile;
                // open returns the registered instance for in-memory paths, so the resolver is
                // kept across calls.
                if (archiveFile.subResolver == null) archiveFile.subResolver = StorageResolver.create(archiveFile);
                return StorageResolver.resolve(archiveFile, uri.substring(sep + 1), ext);
            }
        } else if (isArchived()) {
            if (this.subResolver == null) {
                this.subResolver = StorageResolver.create(this);
            }
            return StorageResolver.resolve(this, uri, ext);
        }
        // A missing archive or a non-archive path is opened as a plain memory path.
        return open(inMemory, uri, ext, getContext());
    }

    public StorageFile getParent() throws SQLException {
        if (path != null) {
            // "db/t.csv" yields "db"; a path with no slash, or only a leading one, has the root as
            // parent.
            int lastSep = path.lastIndexOf(47);
            if (lastSep > 0) {
                return resolveWithExtension(path.substring(0, lastSep), null);
            }
        }
        return open(inMemory, null, null, getContext());
    }

    public StorageFile resolveChild(String name, String ext) throws SQLException {
        if (path != null) {
            int lastSep = path.lastIndexOf(47);
            if (lastSep > 0) {
                // Path "db/t.csv" with name "u" and ext "idx" gives "db/u.idx".
                return resolveWithExtension(new StringBuffer().append(path.substring(0, lastSep)).append('/').append(name).toString(), ext);
            }
        }
        return resolveWithExtension(name, ext);
    }

    private StorageFile resolveWithExtension(String name, String ext) throws SQLException {
        // Same rule as appendExtension, applied before open so that the registry key matches.
        if (ext != null && ext.length() != 0 && (!name.toLowerCase().endsWith(new StringBuffer().append(".").append(ext).toString()) || name.length() <= ext.length() + 1)) {
            name = new StringBuffer().append(name).append(".").append(ext).toString();
        }
        return open(inMemory, name, ext, getContext());
    }

    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        // The millisecond time and a running counter keep names apart, also for calls in the same
        // millisecond.
        String fileName = new StringBuffer().append(prefix).append(System.currentTimeMillis()).append('_').append(tempCounter.incrementAndGet()).append(".").append(suffix).toString();
        int lastSep = path.lastIndexOf(47);
        if (lastSep > 0) {
            fileName = new StringBuffer().append(path.substring(0, lastSep)).append('/').append(fileName).toString();
        }
        return open(inMemory, fileName, suffix, getContext());
    }

    /**
     * Creating the buffer is what turns the path into an existing file; it is also added to
     * entryNames, so list() sees it in its parent.
     */
    public LargeObjectBuffer getBuffer() {
        if (buffer == null) {
            ConnectionSettings ctx = getContext();
            // Created with the connection's buffer size.
            buffer = new LargeObjectBuffer(ctx, ctx.bufferSize);
            if (inMemory) registry.entryNames.add((Object) path);
        }
        return buffer;
    }

    protected boolean doDelete() throws SQLException {
        // list() is non-null for a directory or an archived file, and such entries are not
        // deleted.
        if (list() != null) return false;
        if (inMemory) {
            // Unregistering means a later open of this path creates a new, empty instance.
            registry.entryNames.removeObject(path);
            registry.entries.remove(path);
        }
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        return true;
    }

    public boolean mkdirs() throws SQLException {
        // Returns false when a file or directory already exists at this path, including the root.
        if (getKind() != KIND_NONE_FLAG) return false;
        if (inMemory) {
            String p = path;
            // Register this path and each missing ancestor directory
            do {
                // "a/b/c" with nothing registered adds "a/b/c", "a/b" and "a", then stops because
                // "a" has no slash; if "a" were registered, it would stop after "a/b".
                registry.entryNames.add((Object) p);
                int parentLen = p.lastIndexOf(47);
                if (parentLen <= 0) return true;
                p = p.substring(0, parentLen);
            } while (!registry.entryNames.contains(p));
        }
        // Instances that are not in memory register nothing, so their kind stays none.
        return true;
    }

    public boolean rename(StorageFile other) throws SQLException {
        if (other instanceof MemoryStorageFile) {
            // The target must not exist yet; an existing target or a non-memory target throws.
            if (other.getKind() == KIND_NONE_FLAG) {
                MemoryStorageFile storageFile = (MemoryStorageFile) other;
                if (inMemory) {
                    // The directory name moves to the new path, and the target path now maps to
                    // this instance, replacing the one open registered for it.
                    if (registry.entryNames.contains(path)) registry.entryNames.add(storageFile.path);
                    registry.entryNames.removeObject(path);
                    registry.entries.remove(path);
                    registry.entries.put(storageFile.path, this);
                }
                // The buffer stays with this instance, so the content moves with the name.
                path = storageFile.path;
                return super.rename(other);
            } else {
                throw SQLState.SQLException(new StringBuffer().append("Failed to rename file ").append(this).append(" to an existent ").append(other).append(".").toString(), 393216);
            }
        } else {
            throw SQLState.SQLException(new StringBuffer().append("Failed to rename file ").append(this).append(" to ").append(other).append(".").toString(), 393216);
        }
    }

    /**
     * In memory, the name is suffixed before lookup so that it matches the stored path; instances
     * that are not in memory are made fresh on each call.
     */
    public static MemoryStorageFile open(boolean inMemory, String name, String suffix, ConnectionSettings context) {
        if (name == null) return defaultMemory;
        MemoryStorageFile file = null;
        synchronized (registry) {
            if (inMemory) {
                name = appendExtension(name, suffix);
                file = (MemoryStorageFile) registry.entries.get(name);
            }
            if (file == null) {
                file = new MemoryStorageFile(inMemory, name, suffix, context);
                if (inMemory) registry.entries.put(file.path, file);
            }
        }
        return file;
    }
}
