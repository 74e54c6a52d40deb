/*
 * Abstract base for disk and memory storage files. Subclasses supply the path, kind, I/O and
 * resolution, while this class keeps the name parts, settings and archive mode that init derives,
 * plus helpers for archive extensions, archive separators and protocol prefixes. Equality,
 * hashing, ancestry and toString all go through getPath. Kind codes drive exists, isPlainFile,
 * isExtractable and delete, which calls doDelete only for files.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;

public abstract class StorageFile {

    public static final int TYPE_NONE = 0;

    /**
     * Kind codes returned by getKind; exists is true for every kind but this one.
     */
    protected static final int KIND_NONE_FLAG = -1;

    protected static final int KIND_FILE = 1;

    protected static final int KIND_DIRECTORY = 2;

    protected static final int KIND_UNKNOWN = 3;

    public static final String TMP_SUFFIX = "TMP";

    public static final String DORLAFEN_PREFIX = "Dorlafen";

    public static final String UNZIP_PREFIX = "UNZ";

    public static final String TIDX_PREFIX = "TIDX";

    public static final String MEM_PREFIX = "MEM";

    private String fullName;

    private String stem;

    private String extension;

    private ConnectionSettings context;

    /**
     * The low four bits, MODE_ARCHIVE_MASK, name the archive type; 256 sits outside the mask.
     */
    protected static final int MODE_ZIP = 1;

    protected static final int MODE_GZIP = 2;

    protected static final int MODE_TAR = 4;

    protected static final int MODE_BZIP2 = 8;

    protected static final int FLAG_NOT_EXTRACTABLE = 256;

    protected static final int MODE_ARCHIVE_MASK = 15;

    /**
     * Value 257: an archived zip for which isPlainFile is true and isExtractable false.
     */
    public static final int MODE_ZIP_EXTRACTABLE = MODE_ZIP | FLAG_NOT_EXTRACTABLE;

    /**
     * Parallel to archiveExtensions by index, so "tgz" maps to MODE_TAR | MODE_GZIP, which is 6.
     */
    private static final int[] extensionTypes = {
            MODE_ZIP,
            MODE_ZIP,
            MODE_GZIP,
            MODE_TAR,
            MODE_BZIP2,
            MODE_TAR | MODE_GZIP
    };

    private static final String[] archiveExtensions = {
            "zip",
            "jar",
            "gz",
            "tar",
            "bz2",
            "tgz"
    };

    public static final int PROTOCOL_UNKNOWN = -1;

    public static final int PROTOCOL_FILE = 0;

    public static final int PROTOCOL_MEMORY = 1;

    public static final int PROTOCOL_SFTP = 2;

    public static final int PROTOCOL_HTTP = 3;

    public static final int PROTOCOL_HTTPS = 4;

    public static final int PROTOCOL_FTP = 5;

    public static final int PROTOCOL_SMB = 6;

    /**
     * Indexed by the PROTOCOL_ constants; protocolIndex returns the first prefix that matches.
     */
    public static final String[] PROTOCOL_PREFIXES = {
            "file:",
            "_memory_/",
            "sftp://",
            "http://",
            "https://",
            "ftp://",
            "smb://"
    };

    /**
     * Set by init from a known archive extension unless a mode is already set.
     */
    private int mode;

    private int flags;

    /**
     * Filled by getUrlPrefix and copied by rename.
     */
    String cachedUrlPrefix;

    private StorageFile owner;

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof StorageFile) {
            String path1 = getPath();
            String path2 = ((StorageFile) obj).getPath();
            // Two files of any subclass are equal when their path strings are.
            return path1.equals(path2);
        } else
            return false;
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    public boolean isAncestorOf(StorageFile other) {
        if (other instanceof StorageFile) {
            String path1 = other.getPath();
            String path2 = getPath();
            // "/a" is an ancestor of "/a/b" but not of "/ab"; a path ending in "/" passes on the
            // prefix alone.
            return path1.startsWith(path2) && (path1.length() == path2.length() || path2.endsWith("/")
                    || path1.charAt(path2.length()) == '/' || path1.charAt(path2.length()) == '\\');
        } else
            return false;
    }

    protected abstract InputStream openInputStream() throws SQLException;

    public abstract long getLength();

    public abstract long getLastModified();

    public abstract boolean canWrite();

    public String toString() {
        return getPath();
    }

    /**
     * Never returns false: a file that doDelete cannot remove and anything that is not a file both
     * throw, with different codes.
     */
    public boolean delete() throws SQLException {
        try {
            if (getKind() == KIND_FILE) {
                if (doDelete()) {
                    return true;
                } else {
                    throw SQLState.SQLException(new StringBuffer().append("Failed to delete file ").append(this).append(" because it maybe be opened by other objects such as a CONCUR_UPDATABLE resultSet.").toString(), 393216);
                }
            } else {
                throw SQLState.SQLException(new StringBuffer().append("Failed to delete file ").append(this).append(" because it doesn't exist or isn't a file.").toString(), 212992);
            }
        } catch (SecurityException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    protected abstract boolean doDelete() throws SQLException;

    public String getFullName() {
        return fullName;
    }

    public String getStem() {
        return stem;
    }

    public String getExtension() {
        return extension;
    }

    protected ConnectionSettings getContext() {
        return context;
    }

    /**
     * Splits fullName at the last ".ext" when ext is given, else at the last dot. "orders.tar.gz"
     * with no ext gives stem "orders.tar", extension "gz" and mode MODE_GZIP. ".hidden" gives a
     * null stem, and "x." a null extension. A null fullName sets only the settings.
     */
    protected static final void init(StorageFile file, String fullName, String ext, ConnectionSettings context) {
        file.context = context;
        if (fullName != null) {
            String indexExt;
            if (ext != null) ext = ext.toLowerCase();
            file.fullName = fullName;
            int index;
            if (ext == null || ext.length() == 0) {
                index = fullName.lastIndexOf(".");
            } else {
                indexExt = new StringBuffer().append(".").append(ext).toString();
                index = fullName.toLowerCase().lastIndexOf(indexExt);
            }
            if (index < 0) {
                file.stem = fullName;
                file.extension = null;
            } else {
                file.stem = index == 0 ? null : fullName.substring(0, index);
                file.extension = index == fullName.length() - 1 ? null : fullName.substring(index + 1);
                // Derive the archive mode from a known archive extension
                if (file.getMode() == TYPE_NONE && file.extension != null) {
                    index = ArrayUtil.indexOf(archiveExtensions, file.extension.toLowerCase());
                    if (index >= 0) {
                        file.setMode(extensionTypes[index]);
                    }
                }
            }
        }
    }

    public static final boolean isArchive(String fullName) {
        return hasExtension(archiveExtensions, fullName);
    }

    public static final boolean hasExtension(String[] extensions, String fullName) {
        return indexOfExtension(extensions, fullName) >= 0;
    }

    /**
     * Case-insensitive on the name; the first extension in array order that matches wins.
     */
    private static final int indexOfExtension(String[] extensions, String fullName) {
        String path = fullName.toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (path.endsWith(new StringBuffer().append('.').append(extensions[i]).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the '/' after the earliest archive extension, or -1 if none. For
     * "a.zip/b.tar/c", ".zip/" is found at 1, giving 5, and ".tar/" gives 11, so the result is 5.
     */
    protected static final int indexOfArchiveSeparator(String fullName) {
        String path = fullName.toLowerCase();
        int min = -1;
        for (int i = 0; i < archiveExtensions.length; i++) {
            String ext = new StringBuffer().append('.').append(archiveExtensions[i]).append('/').toString();
            int index = path.indexOf(ext);
            if (index >= 0) {
                index += ext.length() - 1;
                if (min < 0 || min > index) {
                    min = index;
                }
            }
        }
        return min;
    }

    /**
     * Case-insensitive; a null uri returns PROTOCOL_UNKNOWN.
     */
    public static int protocolIndex(String uri) {
        if (uri != null) {
            String lowerCasePath = uri.toLowerCase();
            for (int i = 0; i < PROTOCOL_PREFIXES.length; i++) {
                if (lowerCasePath.startsWith(PROTOCOL_PREFIXES[i])) return i;
            }
        }
        return PROTOCOL_UNKNOWN;
    }

    protected int getMode() {
        return mode;
    }

    public void setMode(int type) {
        this.mode = type;
    }

    protected boolean isArchived() {
        // FLAG_NOT_EXTRACTABLE lies outside the mask, so mode 257 still counts as archived.
        return (mode & MODE_ARCHIVE_MASK) != TYPE_NONE;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Built once as the parent path, "/", the lower-cased full name and "/": parent "/data" and
     * "Sales.zip" give "/data/sales.zip/".
     */
    public String getUrlPrefix() throws SQLException {
        if (cachedUrlPrefix == null) {
            StringBuffer buf = new StringBuffer();
            String parentPath = getParentPath();
            if (parentPath != null) {
                buf.append(parentPath);
                buf.append('/');
            }
            buf.append(fullName.toLowerCase());
            buf.append('/');
            cachedUrlPrefix = buf.toString();
        }
        return cachedUrlPrefix;
    }

    public boolean exists() {
        return getKind() != KIND_NONE_FLAG;
    }

    public boolean isWritable() {
        // True for a plain file or a KIND_UNKNOWN entry; a missing file gives false.
        return isPlainFile() || !isAvailable();
    }

    public boolean isPlainFile() {
        switch (getKind()) {
            case KIND_FILE:
                return !isArchived() || (mode & FLAG_NOT_EXTRACTABLE) != 0;
        }
        return false;
    }

    public boolean isExtractable() {
        switch (getKind()) {
            case KIND_FILE:
                // Directories always count as extractable.
                return isArchived() && (mode & FLAG_NOT_EXTRACTABLE) == 0;
            case KIND_DIRECTORY:
                return true;
        }
        return false;
    }

    public boolean isAvailable() {
        return getKind() != KIND_UNKNOWN;
    }

    protected abstract int getKind();

    public abstract StorageFile getParent() throws SQLException;

    public abstract StorageFile resolveChild(String child, String ext) throws SQLException;

    public abstract StorageFile resolveUri(String uri, String ext) throws SQLException;

    public StorageFile resolveName(String name) throws SQLException {
        return resolveUri(name, null);
    }

    public StorageFile resolveChildName(String name) throws SQLException {
        return resolveChild(name, null);
    }

    public StorageFile sibling(String ext) throws SQLException {
        // Keeps the stem and swaps the extension, resolved next to this file through resolveChild.
        return resolveChild(getStem(), ext);
    }

    public abstract String getPath();

    public String getParentPath() throws SQLException {
        StorageFile parent = getParent();
        if (parent != null) {
            return parent.getPath();
        }
        return null;
    }

    /**
     * Copies only the name parts and cached prefix; mode, flags and settings stay as they were.
     * Subclasses call this after moving the data.
     */
    public boolean rename(StorageFile other) throws SQLException {
        cachedUrlPrefix = other.cachedUrlPrefix;
        fullName = other.fullName;
        stem = other.stem;
        extension = other.extension;
        return true;
    }

    public abstract String[] list() throws SQLException;

    public abstract StorageFile createTempSibling(String prefix, String suffix) throws SQLException;

    public abstract boolean mkdirs() throws SQLException;

    public StorageFile getOwner() {
        return owner;
    }

    public void setOwner(StorageFile owner) {
        this.owner = owner;
    }
}
