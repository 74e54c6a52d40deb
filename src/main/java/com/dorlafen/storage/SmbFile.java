/*
 * Reaches a file on an SMB share through jcifs, naming it by its URL. The constructor fixes the
 * URL once, and every later query or action builds a fresh jcifs file from it with smb(), so each
 * call goes to the server and sees its current state. Direct access opens an SmbLargeObject on a
 * random access file, while plain reads use the jcifs input stream. The query methods (length,
 * time, write access, kind) fall back to a neutral value when they fail, actions turn an
 * IOException into an SQLException with code 393216, and resolving names is left to CacheStore.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbRandomAccessFile;

/**
 * A file on a Windows or Samba share, smb://[domain;]user:pw@host/share/path, read and written in
 * place through jcifs; its store is an SmbLargeObject.
 */
public class SmbFile extends PathFile implements DirectStorage {

    protected SmbFile(String path, String ext, ConnectionSettings cs) {
        if (path != null) {
            // The extension is appended as in CacheStore; a trailing '/' is dropped so that names
            // are joined with a single one.
            if (ext != null && ext.length() != 0 && !(path.toLowerCase().endsWith("." + ext) && path.length() > ext.length() + 1))
                path += "." + ext;
            else if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
        }
        this.path = path;
        // The name is the last URL segment, "t.dbf" in the example above; a null path leaves it
        // null.
        String name = path;
        if (name != null)
            name = name.substring(name.lastIndexOf('/') + 1);
        init(this, name, ext, cs);
    }

    /**
     * The jcifs file of the path; jcifs wants a directory, share or server URL to end with '/'.
     */
    private jcifs.smb.SmbFile smb() throws IOException {
        jcifs.smb.SmbFile file = new jcifs.smb.SmbFile(path);
        // isDirectory already asks the server, so each call of smb() costs a round trip; anything
        // that is not a directory keeps the bare URL.
        if (file.isDirectory())
            file = new jcifs.smb.SmbFile(path + '/');
        return file;
    }

    public RandomAccessStore openDirect(int mode, int timeout) throws SQLException {
        try {
            // Unlike smb(), the mode decides the open flags and the access string, and the URL is
            // used as given.
            jcifs.smb.SmbFile file = new jcifs.smb.SmbFile(path, null, SmbLargeObject.toOpenFlags(mode));
            return new SmbLargeObject(file, new SmbRandomAccessFile(file, SmbLargeObject.toAccessString(mode)), mode, timeout);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    protected InputStream openInputStream() throws SQLException {
        try {
            return smb().getInputStream();
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    public long getLength() {
        try {
            return smb().length();
        } catch (IOException e) {
            // An unreachable file reports length 0, the same as an empty one.
            return 0;
        }
    }

    public long getLastModified() {
        try {
            return smb().lastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    public boolean canWrite() {
        try {
            return smb().canWrite();
        } catch (IOException e) {
            return false;
        }
    }

    /** A share that cannot be reached gives an unknown kind. */
    protected int getKind() {
        try {
            jcifs.smb.SmbFile file = smb();
            // A missing file is told apart from an unreachable share, which ends in the catch
            // below.
            if (!file.exists()) return KIND_NONE_FLAG;
            return file.isDirectory() ? KIND_DIRECTORY : KIND_FILE;
        } catch (IOException e) {
            return KIND_UNKNOWN;
        }
    }

    protected boolean doDelete() throws SQLException {
        try {
            smb().delete();
            return true;
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    public boolean mkdirs() throws SQLException {
        try {
            // The '/' marks the URL as a directory for jcifs, as in smb().
            new jcifs.smb.SmbFile(path + '/').mkdirs();
            return true;
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    public boolean rename(StorageFile dest) throws SQLException {
        try {
            // Only another SmbFile can be a target; any other type falls through to the failure
            // below. The server rename comes first, then StorageFile's rename does its part.
            if (dest instanceof SmbFile) {
                smb().renameTo(((SmbFile) dest).smb());
                return super.rename(dest);
            }
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
        throw SQLState.SQLException("Failed to rename file " + this + " to " + dest + ".", 393216);
    }

    public String[] list() throws SQLException {
        try {
            jcifs.smb.SmbFile file = smb();
            // A plain file lists as null, not as an empty array.
            return file.isDirectory() ? file.list() : null;
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    /** A new empty file next to this one, named prefix, a number and ".suffix". */
    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        for (;;) {
            // The number is the low 24 bits of System.nanoTime(), so it stays below 16777216; a
            // name that already exists is skipped and a new number drawn.
            SmbFile tmp = (SmbFile) resolveChild(prefix + (System.nanoTime() & 0xffffff), suffix);
            try {
                jcifs.smb.SmbFile file = new jcifs.smb.SmbFile(tmp.path);
                if (file.exists()) continue;
                file.createNewFile();
                return tmp;
            } catch (IOException e) {
                throw SQLState.SQLException(null, e, 393216);
            }
        }
    }

    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        return CacheStore.resolveUri(6, this, uri, ext);
    }

    public StorageFile getParent() throws SQLException {
        return CacheStore.resolveParent(6, this);
    }

    public StorageFile resolveChild(String name, String ext) throws SQLException {
        return CacheStore.resolveChild(6, this, name, ext);
    }
}
