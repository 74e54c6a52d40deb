package com.dorlafen.storage;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A disk file whose data is read, written and locked through a FileProxy service (connection
 * property serverType FileProxy with a host): StoreFactory opens it as a LockedFile. Whether it
 * exists is asked of the proxy too; names, listing and the other file operations stay with the
 * local file. Files resolved from it are wrapped in turn, so tables and their memo and index
 * files all go through the proxy.
 */
public class MemoAwareFile extends StorageFile {
    /** Status answers of the proxy. */
    private static final int STATUS_FILE = 1;
    private static final int STATUS_DIRECTORY = 2;

    private DiskStorageFile file;
    FileProxyClient proxy;

    public MemoAwareFile(DiskStorageFile file, FileProxyClient proxy) {
        this.file = file;
        this.proxy = proxy;
        init(this, file.getFullName(), file.getExtension(), file.getContext());
        setMode(file.getMode());
    }

    private StorageFile wrap(StorageFile f) {
        // Only disk files are routed through the proxy; any other file is returned as it is.
        return f instanceof DiskStorageFile ? new MemoAwareFile((DiskStorageFile) f, proxy) : f;
    }

    protected InputStream openInputStream() throws SQLException {
        return file.openInputStream();
    }

    public long getLength() {
        return file.getLength();
    }

    public long getLastModified() {
        return file.getLastModified();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    protected boolean doDelete() throws SQLException {
        return file.doDelete();
    }

    public boolean rename(StorageFile other) throws SQLException {
        // A MemoAwareFile target is unwrapped so the disk file is renamed to a disk file;
        // super.rename then gets the target as given.
        StorageFile target = other instanceof MemoAwareFile ? ((MemoAwareFile) other).file : other;
        file.rename(target);
        return super.rename(other);
    }

    /**
     * The proxy reports 1 for a file, 2 for a directory and 0 for nothing; when the proxy cannot
     * be reached (or for the root), the local file answers.
     */
    protected int getKind() {
        // Without a local file, as for the root, the proxy is not asked, and -1 falls to the local
        // answer.
        int status = file.getFile() == null ? -1 : proxy.getStatus(file.getFile());
        switch (status) {
            case STATUS_FILE:
                return KIND_FILE;
            case STATUS_DIRECTORY:
                return KIND_DIRECTORY;
            case 0:
                return KIND_NONE_FLAG;
            default:
                // Any other status, such as when the proxy cannot be reached, leaves the answer to
                // the local file.
                return file.getKind();
        }
    }

    public StorageFile getParent() throws SQLException {
        return wrap(file.getParent());
    }

    public StorageFile resolveChild(String child, String ext) throws SQLException {
        return wrap(file.resolveChild(child, ext));
    }

    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        return wrap(file.resolveUri(uri, ext));
    }

    public String getPath() {
        return file.getPath();
    }

    public String getParentPath() {
        return file.getParentPath();
    }

    public String[] list() throws SQLException {
        // Listing stays local; the names are not checked with the proxy.
        return file.list();
    }

    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        return wrap(file.createTempSibling(prefix, suffix));
    }

    public boolean mkdirs() throws SQLException {
        return file.mkdirs();
    }
}
