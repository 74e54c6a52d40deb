package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * The archive route of the storage files: a .zip, .jar, .gz, .tar, .bz2 or .tgz file, or an entry
 * of one, is read through ArchiveFile, and the names inside it resolve to ArchiveEntry files.
 */
final class StorageResolver {
    /** The archive this resolver was created for. */
    private final StorageFile archive;

    private StorageResolver(StorageFile archive) {
        this.archive = archive;
    }

    /** A resolver kept by an archive file that is resolved into (see MemoryStorageFile). */
    static StorageResolver create(StorageFile archive) {
        return new StorageResolver(archive);
    }

    /** Reads the entries of an archive file. */
    static MemoryRegistry resolve(StorageFile archive) throws SQLException {
        return ArchiveFile.open(archive);
    }

    /**
     * The file named by uri inside the archive (or under the archive entry) file. A path through
     * an archive entry that exists, such as "b.tar/c", goes on inside that entry.
     */
    static StorageFile resolve(StorageFile file, String uri, String ext) throws SQLException {
        int sep = StorageFile.indexOfArchiveSeparator(uri);
        // A separator at position 0 doesn't split the uri, so the whole uri is one entry name.
        if (sep > 0) {
            StorageFile inner = ArchiveFile.resolveEntry(file, uri.substring(0, sep), null);
            if (inner.exists()) {
                // When nothing follows the separator, as in "b.tar/", the entry itself is
                // returned.
                if (uri.length() <= sep + 1) return inner;
                return inner.resolveUri(uri.substring(sep + 1), ext);
            }
        }
        // If the leading part isn't an existing entry, the whole uri, separators included, names
        // one entry and gets the extension.
        return ArchiveFile.resolveEntry(file, uri, ext);
    }

    /**
     * The names matching the wildcard (null for all) directly inside an archive, or inside a
     * directory of an archive relative to that directory.
     */
    static String[] list(StorageFile file, String wildcard) throws SQLException {
        // An archive, or an entry that is itself an archive, is listed by its own entries. A
        // directory entry is listed through its owner's entries under its prefix.
        if (!(file instanceof ArchiveEntry) || file.isArchived()) return ArchiveFile.listEntries(file, wildcard);
        String prefix = ((ArchiveEntry) file).entryName + '/';
        String[] names = ArchiveFile.listEntries(file.getOwner(), prefix + (wildcard == null ? "*" : wildcard));
        for (int i = 0; i < names.length; i++)
            names[i] = names[i].substring(prefix.length());
        return names;
    }
}
