/*
 * A read-only StorageFile for a path reached over SFTP through JSch. The constructor joins the
 * directory and name, keeps an EntryNode for the result and passes the last path segment to init.
 * loadContent fetches the remote file into fileRef.content, ensureStat caches lstat attributes for
 * length, time and kind, and list reads a directory. Each of these borrows a channel from
 * SftpConnection.open, hands it back on success or disconnects it on error, and calls
 * RemoteFile.release in finally. A missing remote file sets fileRef.special, which stops further
 * stat calls, and every mutating method throws.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Vector;

public class SftpFile extends PathFile {
    EntryNode fileRef;

    protected SftpFile(String dirName, String name, ConnectionSettings conSettings) {
        if (dirName != null) {
            // Appends "." + name unless dirName, lowercased, already ends with it and is longer,
            // e.g. "/data/t" with "csv" gives "/data/t.csv", while "/data/t.csv" with "csv" stays.
            if (name != null && name.length() != 0 && (!dirName.toLowerCase().endsWith("." + name) || dirName.length() <= name.length() + 1)) {
                dirName = dirName + "." + name;
            } else if (dirName.charAt(dirName.length() - 1) == '/') {
                dirName = dirName.substring(0, dirName.length() - 1);
            }
        }

        this.path = dirName;
        this.fileRef = new EntryNode(dirName);
        String sftpName = this.fileRef.getPath();
        if (sftpName != null) {
            // Keeps the text after the last '/', e.g. "/data/t.csv" gives "t.csv".
            int i = sftpName.lastIndexOf(47);
            if (i >= 0) {
                sftpName = sftpName.substring(i + 1);
            }
        }

        this.init(this, sftpName, name, conSettings);
    }

    protected StorageFile loadContent(boolean truncate) throws SQLException {
        // Fetches only when nothing is loaded or a disk copy no longer exists; other loaded
        // content is reused.
        if (this.fileRef.content == null || this.fileRef.content instanceof DiskStorageFile && !this.fileRef.content.exists()) {
            SftpConnection sc = null;

            try {
                sc = SftpConnection.open(this);
                ChannelSftp channel = sc.borrowChannel();

                try {
                    InputStream inStream = channel.get(this.fileRef.getPath());
                    // The stream is closed after fromStream reads it, and the channel is handed
                    // back only when both steps succeed.
                    this.fileRef.content = MemoryRegistry.fromStream(this.fileRef.getPath(), inStream, this.getContext());
                    inStream.close();
                    sc.returnChannel(channel);
                } catch (SftpException e) {
                    // Only the no-such-file status counts as a missing file; any
                    // other SFTP error is raised.
                    if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                        channel.disconnect();
                        throw SQLState.SQLException(null, e, 393216);
                    }

                    // A missing file is marked special; without truncate it is an error, and with
                    // truncate a temporary store from StoreFactory.createTemp takes its place.
                    this.fileRef.special = true;
                    if (!truncate) {
                        channel.disconnect();
                        throw SQLState.SQLException(null, e, 393216);
                    }

                    this.fileRef.content = StoreFactory.createTemp("Dorlafen", this.getContext());
                    sc.returnChannel(channel);
                } catch (IOException e) {
                    channel.disconnect();
                    throw SQLState.SQLException(null, e, 393216);
                }
            } finally {
                // Runs even when open failed and sc is still null.
                RemoteFile.release(sc, this.getContext());
            }
        }

        return this.fileRef.content;
    }

    protected InputStream openInputStream() throws SQLException {
        this.loadContent(false);
        // Disk or stream content is opened directly; anything else is cast to MemoryStorageFile
        // and its buffer wrapped in a LobInputStream.
        if (this.fileRef.content instanceof DiskStorageFile || this.fileRef.content instanceof StreamPump) {
            return this.fileRef.content.openInputStream();
        }
        LargeObjectBuffer input = ((MemoryStorageFile)this.fileRef.content).getBuffer();
        return new LobInputStream(input);
    }

    public long getLength() {
        this.ensureStat();
        return this.fileRef.getSize();
    }

    public long getLastModified() {
        this.ensureStat();
        return this.fileRef.getModifiedTime();
    }

    public boolean canWrite() {
        return false;
    }

    protected int getKind() {
        this.ensureStat();
        return this.fileRef.getType();
    }

    private void ensureStat() {
        // Stat runs only while no attributes are cached and the file is not marked missing, so a
        // success or a missing file ends further remote calls.
        if (this.fileRef.attrs == null && !this.fileRef.special) {
            SftpConnection sc = null;

            try {
                try {
                    sc = SftpConnection.open(this);
                    ChannelSftp channel = sc.borrowChannel();

                    try {
                        this.fileRef.attrs = channel.lstat(this.fileRef.getPath());
                        sc.returnChannel(channel);
                    } catch (SftpException e) {
                        // Unlike other errors, a missing file hands the channel back instead of
                        // disconnecting it.
                        if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                            channel.disconnect();
                            throw SQLState.SQLException(null, e, 393216);
                        }

                        this.fileRef.special = true;
                        sc.returnChannel(channel);
                    }
                } finally {
                    RemoteFile.release(sc, this.getContext());
                }
            } catch (SQLException e) {
                // attributes stay unknown when the remote stat fails
            }
        }

    }

    public String[] list() throws SQLException {
        // Only kind 2 is listed; every other kind gets null rather than an empty array.
        if (this.getKind() == 2) {
            SftpConnection sc = null;

            try {
                sc = SftpConnection.open(this);
                ChannelSftp channel = sc.borrowChannel();
                Vector v;

                try {
                    v = channel.ls(this.fileRef.getPath());
                    sc.returnChannel(channel);
                } catch (SftpException e) {
                    channel.disconnect();
                    throw SQLState.SQLException(null, e, 393216);
                }

                String[] result = new String[v.size()];

                for(int i = 0; i < v.size(); ++i) {
                    // Keeps each entry's file name exactly as the server listed it.
                    result[i] = ((ChannelSftp.LsEntry)v.get(i)).getFilename();
                }

                return result;
            } finally {
                RemoteFile.release(sc, this.getContext());
            }
        }

        return null;
    }

    public StorageFile resolveUri(String name, String suffix) throws SQLException {
        return CacheStore.resolveUri(2, this, name, suffix);
    }

    public StorageFile getParent() throws SQLException {
        return CacheStore.resolveParent(2, this);
    }

    public StorageFile resolveChild(String name, String suffix) throws SQLException {
        return CacheStore.resolveChild(2, this, name, suffix);
    }

    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        // Each mutating operation throws the same read-only error, in line with canWrite returning
        // false.
        throw SQLState.SQLException("Sftp file is readonly now", 40960);
    }

    protected boolean doDelete() throws SQLException {
        throw SQLState.SQLException("Sftp file is readonly now", 40960);
    }

    public boolean mkdirs() throws SQLException {
        throw SQLState.SQLException("Sftp file is readonly now", 40960);
    }

    public boolean rename(StorageFile dest) throws SQLException {
        throw SQLState.SQLException("Sftp file is readonly now", 40960);
    }
}
