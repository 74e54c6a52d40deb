package com.dorlafen.storage;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

/**
 * A file or directory inside an archive (see ArchiveFile). Its data is extracted from the archive
 * into a temporary file when it is first needed; StoreFactory opens that file. An entry can be an
 * archive itself, which is read through in the same way.
 */
class ArchiveEntry extends StorageFile implements RoutedStorage {
    /** The entry of the archive; null when the archive holds no entry of this name. */
    FileEntry entry;
    /** Path of the entry inside the archive, '/' separated. */
    String entryName;
    /** The archive file (or archive entry) holding the entry. */
    private StorageFile archive;

    ArchiveEntry(StorageFile archive, FileEntry entry, String entryName, String ext) {
        this.archive = archive;
        this.entry = entry;
        this.entryName = entryName;
        setOwner(archive);
        // The name is the part after the last '/', so entry "a/b/c.dbf" is named "c.dbf".
        init(this, entryName.substring(entryName.lastIndexOf('/') + 1), ext, archive.getContext());
    }

    /**
     * The file holding the data, extracted from the archive when load is set and it was not yet
     * (or its temporary file has gone). For a name the archive does not hold, ArchiveFile.getEntry
     * gives a new temporary file in a zip file and an error in a tar file.
     */
    public synchronized StorageFile unwrap(boolean load) throws SQLException {
        // A temporary file that has gone is extracted again, so a deleted copy is recovered on the
        // next read.
        if (load && (entry == null || entry.file == null || !entry.file.exists())) {
            // Without an entry the name itself is looked up, otherwise its source, the ZipEntry or
            // the tar name.
            StorageFile file = ArchiveFile.getEntry(archive, entry == null ? entryName : entry.source);
            // The entry is kept from here on, so later calls reuse the same extracted file.
            if (entry == null) entry = new FileEntry(entryName);
            entry.file = file;
        }
        return entry == null ? null : entry.file;
    }

    protected InputStream openInputStream() throws SQLException {
        return unwrap(true).openInputStream();
    }

    /** The size recorded in a zip file, or else the length of the extracted data. */
    public long getLength() {
        if (getKind() != KIND_FILE) return 0;
        // ZipEntry.getSize is -1 when no size is recorded; only then is the data extracted to
        // measure it.
        if (entry.source instanceof ZipEntry && ((ZipEntry) entry.source).getSize() >= 0)
            return ((ZipEntry) entry.source).getSize();
        try {
            return unwrap(true).getLength();
        } catch (SQLException e) {
            return 0;
        }
    }

    public long getLastModified() {
        return archive.getLastModified();
    }

    /** Nothing is written back into the archive. */
    public boolean canWrite() {
        return false;
    }

    protected boolean doDelete() throws SQLException {
        return false;
    }

    /**
     * A tar directory has its name as source and no stored data; a zip entry tells itself. Without
     * an entry, names below this one make it a directory.
     */
    protected int getKind() {
        if (entry == null) {
            try {
                // With an entry "a/b/c" in the archive, "a/b" is a directory; any name below it is
                // enough.
                return ArchiveFile.listEntries(archive, entryName + "/*").length > 0 ? KIND_DIRECTORY : KIND_NONE_FLAG;
            } catch (SQLException e) {
                return KIND_UNKNOWN;
            }
        }
        if (entry.source instanceof ZipEntry)
            return ((ZipEntry) entry.source).isDirectory() ? KIND_DIRECTORY : KIND_FILE;
        return entry.source instanceof String && entry.file == null ? KIND_DIRECTORY : KIND_FILE;
    }

    public StorageFile getParent() throws SQLException {
        int sep = entryName.lastIndexOf('/');
        // An entry at the top level has the archive itself as its parent.
        return sep < 0 ? archive : ArchiveFile.resolveEntry(archive, entryName.substring(0, sep), null);
    }

    /** A file in the same directory of the archive. */
    public StorageFile resolveChild(String child, String ext) throws SQLException {
        int sep = entryName.lastIndexOf('/');
        // The child replaces the last part of the path: "a/b.dbf" with "c.cdx" gives "a/c.cdx".
        return ArchiveFile.resolveEntry(archive, sep < 0 ? child : entryName.substring(0, sep + 1) + child, ext);
    }

    /** A path under this entry, or inside it when it is an archive. */
    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        return StorageResolver.resolve(this, uri, ext);
    }

    public String getPath() {
        return archive.getPath() + '/' + entryName;
    }

    public String[] list() throws SQLException {
        int kind = getKind();
        // A file is listed only when isArchived holds, so the entries inside it are read through
        // it.
        if (kind == KIND_DIRECTORY || kind == KIND_FILE && isArchived()) return StorageResolver.list(this, null);
        return null;
    }

    /** Archive entries cannot be written, so a temporary file takes the place of a sibling. */
    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        return StoreFactory.createTemp(prefix, getContext());
    }

    /** No directory is made inside an archive. */
    public boolean mkdirs() throws SQLException {
        return false;
    }
}
