package com.dorlafen.storage;

/**
 * A StorageFile named by a URL (http, https, ftp, sftp, smb); the URL, user and password included,
 * is its path. Unless a subclass knows better, such a file is read-only, its time is unknown and so
 * is its kind, since a server cannot be asked whether a URL is a file or a directory.
 */
public abstract class PathFile extends StorageFile {
    /** The URL of the file. */
    protected String path;

    public String getPath() {
        return path;
    }

    /** The connection settings the file was opened with. */
    protected ConnectionSettings getSettings() {
        return getContext();
    }

    /** The URL without user and password, for messages. */
    protected String getDescription() {
        // Built from path on every call. Passing false keeps user and password out of the text.
        return new ParsedUrl(path).formatUrl(false);
    }

    public long getLastModified() {
        // Zero stands for an unknown time. A subclass that can ask the server overrides this.
        return 0;
    }

    public boolean canWrite() {
        return false;
    }

    protected int getKind() {
        return KIND_UNKNOWN;
    }
}
