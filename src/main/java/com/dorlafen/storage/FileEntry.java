package com.dorlafen.storage;

/**
 * An entry of an archive: its source (the ZipEntry or the entry name) and, once its content has
 * been stored, the file holding it.
 */
class FileEntry {
    Object source;
    /**
     * Null until extracted; with a String source, a null file also marks a tar directory.
     */
    StorageFile file;

    FileEntry(Object source) {
        this.source = source;
    }
}
