/*
 * Wraps a java.io.File as a StorageFile and answers length, time, kind and path queries straight
 * from the filesystem. Names are resolved against a parent directory by resolveFileWithExtension,
 * which tries the name as given, then with the extension in either case, then a case-insensitive
 * scan of the directory, before StorageFile.init splits the resolved name into stem, extension and
 * archive mode. resolveUri routes by protocol prefix to MemoryStorageFile, CacheStore,
 * StorageResolver for archives, or open for plain disk paths. A null file acts as a directory that
 * exists and contains every path.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class DiskStorageFile extends StorageFile {

    protected File file;

    /**
     * Counts createTempFile calls with autoDel since the last purge; it is static, so all
     * instances share it.
     */
    private static int tempCounter = 0;

    /**
     * Hashes the File so that it matches equals, which compares the File fields of two disk files.
     */
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof DiskStorageFile) {
            return ValueConverter.valuesEqual(file, ((DiskStorageFile) obj).file);
        } else {
            // Any other StorageFile falls back to the base comparison of getPath strings.
            return super.equals(obj);
        }
    }

    public boolean isAncestorOf(StorageFile other) {
        if (this == other) return true;
        if (other instanceof DiskStorageFile) {
            // Compares canonical paths, so "." and ".." segments or links do not hide that one
            // file lies under the other.
            return isSubPath(file, ((DiskStorageFile) other).file);
        } else {
            return super.isAncestorOf(other);
        }
    }

    public File getFile() {
        return file;
    }

    protected InputStream openInputStream() throws SQLException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing or unreadable file ends up
            // here.
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    public long getLength() {
        return file.length();
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * The name may carry separators or start with the parent's canonical path;
     * resolveFileWithExtension picks an existing spelling where one exists.
     */
    private DiskStorageFile(File parent, String name, String ext, ConnectionSettings settings) {
        file = resolveFileWithExtension(parent, name, ext);
        // init gets the resolved file's name, so stem and extension follow the spelling found on
        // disk, e.g. "DATA.CSV" when only that exists for name "data" and ext "csv".
        init(this, file.getName(), ext, settings);
    }

    public DiskStorageFile(File file, ConnectionSettings settings) {
        this.file = file;
        // With a null file, init gets a null name and only stores the settings.
        init(this, file == null ? null : file.getName(), null, settings);
    }

    public RandomAccessFile openRandomAccessFile(String mode) throws SQLException {
        try {
            return new RandomAccessFile(file, mode);
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    protected boolean doDelete() throws SQLException {
        // The base delete calls this only after getKind reported a file.
        return file == null ? false : file.delete();
    }

    /**
     * The base class copies the name parts only after renameTo succeeded; a non-disk target or a
     * failed rename throws, so this never returns false.
     */
    public boolean rename(StorageFile other) throws SQLException {
        try {
            if (other instanceof DiskStorageFile && file.renameTo(((DiskStorageFile) other).file)) {
                return super.rename(other);
            }
            throw SQLState.SQLException(new StringBuffer().append("Failed to rename file ").append(this).append(" to ").append(other).append(".").toString(), 393216);
        } catch (SecurityException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    public boolean mkdirs() throws SQLException {
        return file == null ? false : file.mkdirs();
    }

    private static final File parentOf(File file) {
        return file != null ? file.getParentFile() : null;
    }

    /**
     * Walks up the child's ancestors until one equals the parent, stopping once a path is no
     * longer than the parent's, since a shorter ancestor cannot match. For parent /a/b and child
     * /a/b/c/d this passes /a/b/c/d and /a/b/c, then matches /a/b. A child /a/x has the same
     * length as /a/b and returns false. A null child returns false.
     */
    private static final boolean isSubPath(File parent, File child) {
        if (parent == null) return true;
        try {
            // If canonicalisation fails, the path is kept as given.
            parent = parent.getCanonicalFile();
        } catch (IOException e) {
        }
        int parentLen = parent.getAbsolutePath().length();
        if (child != null) {
            try {
                child = child.getCanonicalFile();
            } catch (IOException e) {
            }
        }
        for (; child != null; child = child.getParentFile()) {
            if (child.equals(parent)) {
                return true;
            }
            if (child.getAbsolutePath().length() <= parentLen)
                return false;
        }
        return false;
    }

    /**
     * Resolves child under parent, but when child already begins with the parent's canonical path,
     * strips that prefix so the parent is not doubled.
     */
    private static final File resolveChildFile(File parent, String child) {
        File file = new File(parent, child);
        // Chars 47 and 92 are '/' and '\\'; a child with no separator, an existing file or a
        // missing parent needs no prefix test.
        if (file.exists() || parent == null || child.indexOf(47) < 0 && child.indexOf(92) < 0)
            return file;
        try {
            String parentPath = parent.getCanonicalPath();
            boolean isSubPath = true;
            // Check whether the child path already starts with the parent's canonical path
            if (File.separatorChar != '/') {
                String path2 = child.toLowerCase();
                String path1 = parentPath.toLowerCase();
                for (int i = 0; i < path1.length(); i++) {
                    // A child shorter than the parent reads as char 0 and ends the match.
                    char ch = i < path2.length() ? path2.charAt(i) : 0;
                    char ch2 = path1.charAt(i);
                    // '/' in the child matches '\\' in the parent, and both sides are lower-cased.
                    if (ch != ch2 && (ch != '/' || ch2 != '\\')) {
                        isSubPath = false;
                        break;
                    }
                }
            } else {
                isSubPath = child.toLowerCase().startsWith(parentPath.toLowerCase());
            }
            if (!isSubPath) return file;
            // A child equal to the parent path, or longer by one char such as a trailing
            // separator, resolves to the parent itself.
            if (child.length() <= parentPath.length() + 1) return parent;
            // For parent "/data" and child "/data/x/y.csv" the remainder "/x/y.csv" is joined
            // under the parent.
            return new File(parent, child.substring(parentPath.length()));
        } catch (IOException e) {
            return file;
        }
    }

    /**
     * Tries candidates in this order: the name as given when it already ends in ".ext", name.ext,
     * name.EXT if a regular file, a case-insensitive directory scan, then name.ext even if
     * missing. For "orders.CSV" with ext "csv" it tries "orders.CSV", then "orders.csv", then
     * "orders.CSV" again.
     */
    private static final File resolveFileWithExtension(File parent, String name, String ext) {
        int nameLen = name.length();
        int extLen;
        if (ext != null) {
            // An empty extension is treated as none.
            if (ext.length() == 0) ext = null;
            else if (nameLen > (extLen = ext.length()) + 1 && name.charAt(nameLen - extLen - 1) == '.' && name.toLowerCase().endsWith(new StringBuffer().append(".").append(ext.toLowerCase()).toString())) {
                File found = resolveChildFile(parent, name);
                if (found.exists()) return found;
                name = name.substring(0, nameLen - extLen - 1);
            }
        }
        String extfile = name;
        if (ext != null) extfile = new StringBuffer().append(extfile).append(".").append(ext).toString();
        File file = resolveChildFile(parent, extfile);
        if (file.exists()) return file;
        if (ext != null) {
            extfile = new StringBuffer().append(name).append(".").append(ext.toUpperCase()).toString();
            File extFile = resolveChildFile(parent, extfile);
            if (extFile.isFile()) return extFile;
        }
        File dir = parentOf(file);
        if (dir == null) return file;
        // Fall back to a case-insensitive lookup in the parent directory
        if (!(File.separatorChar == '/' && !extfile.startsWith("\\\\") || extfile.startsWith("//")))
            return file;
        String[] list = dir.list();
        // dir.list() is null when the directory is missing or unreadable.
        if (list == null) return file;
        File caseMatch = null;
        for (int i = 0; i < list.length; i++) {
            File f = resolveChildFile(dir, list[i]);
            if (file.getName().equalsIgnoreCase(f.getName())) {
                // Prefers a case-insensitive match whose name starts with name as given,
                // case-sensitively; otherwise the first match in listing order wins.
                if (f.getName().startsWith(name)) return f;
                if (caseMatch == null) caseMatch = f;
            }
        }
        if (caseMatch != null) return caseMatch;
        return file;
    }

    public boolean exists() {
        // A null file counts as existing, matching getKind's directory answer.
        return file == null ? true : file.exists();
    }

    protected int getKind() {
        if (file == null) return KIND_DIRECTORY;
        if (file.isFile()) return KIND_FILE;
        if (file.isDirectory()) return KIND_DIRECTORY;
        // Reached for paths that are neither file nor directory, e.g. missing ones; KIND_UNKNOWN
        // is never returned here.
        return KIND_NONE_FLAG;
    }

    public String getPath() {
        if (file != null) {
            try {
                // Canonical path where possible, absolute path if canonicalisation fails.
                return file.getCanonicalPath();
            } catch (IOException e) {
                return file.getAbsolutePath();
            }
        } else {
            return null;
        }
    }

    public String getParentPath() {
        File parent;
        if ((parent = parentOf(file)) != null) {
            try {
                return parent.getCanonicalPath();
            } catch (IOException e) {
                return parent.getAbsolutePath();
            }
        }
        return null;
    }

    public StorageFile getParent() {
        // For a file with no parent this wraps a null File, which acts as an existing directory.
        return new DiskStorageFile(parentOf(file), getContext());
    }

    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        int index = protocolIndex(uri);
        switch (index) {
            case PROTOCOL_FILE:
                // A bare "file:" is left unchanged and resolved as a plain name.
                if (uri.length() <= PROTOCOL_PREFIXES[PROTOCOL_FILE].length() || !uri.toLowerCase().startsWith(PROTOCOL_PREFIXES[PROTOCOL_FILE])) {
                    break;
                }
                int index2 = PROTOCOL_PREFIXES[PROTOCOL_FILE].length();
                if (uri.length() > index2 + 2 && uri.charAt(index2) == '/' && uri.charAt(index2 + 1) == '/') {
                    index2 += 2;
                }
                uri = uri.substring(index2);
                break;
            case PROTOCOL_MEMORY:
                // "_memory_/db/t.csv" opens "db/t.csv"; "_memory_/" alone passes null and returns
                // the memory root.
                return MemoryStorageFile.open(true, uri.length() > "_memory_".length() + 1 ? uri.substring("_memory_".length() + 1) : null, ext, getContext());
            case PROTOCOL_SFTP:
            case PROTOCOL_HTTP:
            case PROTOCOL_HTTPS:
            case PROTOCOL_FTP:
            case PROTOCOL_SMB:
                return CacheStore.open(index, uri, ext, getContext());
            default:
                break;
        }
        if (isArchived()) {
            // When this file is an archive, the URI names an entry inside it.
            return StorageResolver.resolve(this, uri, ext);
        }
        // Other names resolve with this file's File as the parent.
        return open(file, uri, ext, getContext());
    }

    /**
     * Splits the URI at the first archive separator: for "a/b.zip/c.csv" the separator is index 7,
     * so "a/b.zip" is opened and "c.csv" resolved inside it. If the archive is missing, the whole
     * URI is treated as a plain path.
     */
    public static StorageFile open(File parent, String uri, String ext, ConnectionSettings settings) throws SQLException {
        int sep;
        if ((sep = indexOfArchiveSeparator(uri)) > 0) {
            String parentUri = uri.substring(0, sep);
            DiskStorageFile archiveFile = new DiskStorageFile(parent, parentUri, null, settings);
            if (archiveFile.exists()) {
                if (uri.length() > sep + 1) {
                    // Going through resolveUri lets the remainder hold protocol prefixes or
                    // further archives.
                    return archiveFile.resolveUri(uri.substring(sep + 1), ext);
                } else {
                    return archiveFile;
                }
            }
        }
        return new DiskStorageFile(parent, uri, ext, settings);
    }

    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        // autoDel is false, so the temp file is neither purged nor deleted at exit.
        return new DiskStorageFile(createTempFile(prefix, suffix, parentOf(file), false), getContext());
    }

    public StorageFile resolveChild(String name, String ext) {
        // Resolves against this file's parent directory, so the result is a sibling; the base
        // sibling(ext) relies on this.
        return new DiskStorageFile(parentOf(file), name, ext, getContext());
    }

    public String[] list() throws SQLException {
        switch (getKind()) {
            case KIND_FILE:
                if (isArchived()) {
                    // An archive lists its entries instead of behaving as a plain file.
                    return StorageResolver.list(this, null);
                }
                break;
            default:
                break;
        }
        // File.list returns null for anything but a readable directory.
        if (file != null) return file.list();
        return null;
    }

    public static final File createTempFile(String prefix, String suffix, File dir, boolean autoDel) throws SQLException {
        File file;
        if (autoDel) {
            ++tempCounter;
            // Every so often, purge stale temporary files older than three minutes
            if (tempCounter % 49 == 3 && dir != null) {
                tempCounter = 0;
                String[] fs = dir.list();
                if (fs != null) {
                    for (int i = 0; i < fs.length; ++i) {
                        // Only names ending in TMP_SUFFIX with one of the three prefixes are
                        // purged, so other files in the directory are untouched.
                        if (fs[i].endsWith(TMP_SUFFIX) && (fs[i].startsWith(DORLAFEN_PREFIX) || fs[i].startsWith(UNZIP_PREFIX) || fs[i].startsWith(TIDX_PREFIX))) {
                            File f = new File(dir.getPath(), fs[i]);
                            if (System.currentTimeMillis() - f.lastModified() > 180000) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
        try {
            // The suffix gets a leading dot, so suffix "TMP" gives names ending ".TMP" that the
            // purge above can match.
            file = File.createTempFile(prefix, new StringBuffer().append(".").append(suffix).toString(), dir);
            if (autoDel) file.deleteOnExit();
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
        return file;
    }
}
