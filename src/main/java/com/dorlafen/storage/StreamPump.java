package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A file whose data comes from a stream, copied into the target file as far as readers need it:
 * awaitPosition copies until a position has arrived, awaitCompletion copies the rest. Until then
 * StoreFactory opens the target through a BoundedStream; the other file operations go to the
 * target.
 */
public class StreamPump extends StorageFile {
    /** The file receiving the data; it must exist (e.g. a temporary file). */
    StorageFile target;
    private InputStream source;
    /** Length of the data when known in advance, otherwise -1. */
    private long length;
    /** Number of bytes copied so far. */
    private long position = 0;
    private boolean done = false;
    /** Open on the target while copying. */
    private RandomAccessStore store = null;
    private byte[] buffer = null;

    public StreamPump(StorageFile target, InputStream source, long length) {
        this.target = target;
        this.source = source;
        this.length = length;
        init(this, target.getFullName(), target.getExtension(), target.getContext());
    }

    /** Copies from the stream until pos bytes have arrived or the stream has ended. */
    public synchronized void awaitPosition(long pos) throws SQLException {
        // Once the stream has ended or failed, store and buffer are gone and nothing more is
        // copied.
        if (done) return;
        try {
            // The target is opened on the first call and stays open until the stream ends.
            if (store == null) {
                store = StoreFactory.open(target, 1, 4096, getContext());
                buffer = new byte[4096];
            }
            // Whole reads are copied, so position can run past pos by up to a buffer's length less
            // one byte.
            while (position < pos) {
                int n = source.read(buffer, 0, buffer.length);
                // If the stream ends before pos, the call returns without an error and position
                // stays short of pos.
                if (n < 0) {
                    finish();
                    return;
                }
                store.writeRangeAt(position, buffer, 0, n);
                position += n;
            }
        } catch (IOException e) {
            // A failed read or write also ends copying. Later calls return at once with only the
            // data that had arrived.
            finish();
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    /** Copies the rest of the stream. */
    public void awaitCompletion() throws SQLException {
        // Long.MAX_VALUE is never reached, so copying stops only at the end of the stream or on a
        // failure.
        awaitPosition(Long.MAX_VALUE);
    }

    public synchronized boolean isDone() {
        return done;
    }

    /** The stream has ended: it is closed, and so is the store on the target. */
    private void finish() throws SQLException {
        done = true;
        buffer = null;
        try {
            // A failure to close the source is ignored, since copying is over either way.
            source.close();
        } catch (IOException e) {
        }
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /** The length given in advance, or else the length once the whole stream has arrived. */
    public long getLength() {
        if (length >= 0) return length;
        try {
            awaitCompletion();
        } catch (SQLException e) {
        }
        return position;
    }

    protected InputStream openInputStream() throws SQLException {
        // The whole stream is in the target before it is read, so the reader never meets a partial
        // file.
        awaitCompletion();
        return target.openInputStream();
    }

    public long getLastModified() {
        return target.getLastModified();
    }

    public boolean canWrite() {
        return target.canWrite();
    }

    protected boolean doDelete() throws SQLException {
        return target.doDelete();
    }

    protected int getKind() {
        return target.getKind();
    }

    public StorageFile getParent() throws SQLException {
        return target.getParent();
    }

    public StorageFile resolveChild(String child, String ext) throws SQLException {
        return target.resolveChild(child, ext);
    }

    public StorageFile resolveUri(String uri, String ext) throws SQLException {
        return target.resolveUri(uri, ext);
    }

    public String getPath() {
        return target.getPath();
    }

    public String[] list() throws SQLException {
        return target.list();
    }

    public StorageFile createTempSibling(String prefix, String suffix) throws SQLException {
        return target.createTempSibling(prefix, suffix);
    }

    public boolean mkdirs() throws SQLException {
        return target.mkdirs();
    }
}
