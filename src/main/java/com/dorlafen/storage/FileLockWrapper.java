/*
 * Adapts a java.nio FileLock to LockHandle, exposing the locked region and releasing it with
 * errors reported as SQLException.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.sql.SQLException;

public class FileLockWrapper extends LockHandle {
    private FileLock lock;

    protected FileLockWrapper(Object channel, FileLock lock) {
        super(channel);
        this.lock = lock;
    }
    public final long position() { return lock.position(); }
    public final long size() { return lock.size(); }
    protected synchronized void release() throws SQLException {
        try {
            // A channel that is already closed is ignored; any other I/O failure becomes an
            // SQLException carrying the error text.
            lock.release();
        } catch (ClosedChannelException ignore) {
            //channel already closed.
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }
    /**
     * Renders the region as position:size, for example 0:4096.
     */
    public final String toString() { return new StringBuffer().append(lock.position()).append(":").append(lock.size()).toString(); }
}
