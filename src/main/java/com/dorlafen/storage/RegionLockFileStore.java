/*
 * Gives LOB storage on top of a RandomAccessFile whose access mode comes from fileMode. Seek,
 * read, write, truncate and size pass straight to raf and turn any IOException into an
 * SQLException through toSqlException. Region locks live in a RegionLockManager keyed by start
 * offset, and each lock method first checks under syncLock that raf is still set, failing with
 * code 393216 once closeImpl has cleared it. setMode swaps raf under the same lock between beginOp
 * and endOp.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * <p>
 * Store backed by a {@code RandomAccessFile}, with locking of data regions.
 * </p>
 */
class RegionLockFileStore extends AbstractLobStorage    {
    /**
     * All three fields are set to null by closeImpl; raf is read and changed under syncLock.
     */
    private File        file = null;
    private RandomAccessFile    raf = null;
    private RegionLockManager regionLocks = null;

    /** Map the open mode to an access mode for {@code RandomAccessFile}. */
    private static String fileMode(int mode) {
        // Modes 0 to 3 map to read-write and every other value maps to read-only. For example,
        // mode 2 gives "rw" and mode 7 gives "r".
        switch(mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            return "rw";
        default:
            return "r";
        } // end switch
    }

    public RegionLockFileStore(String resource, File name, int mode, int timeout) throws SQLException {
        super(resource, mode, timeout);

        this.file = name;

        try {
                // With "rw" a missing file is created, while with "r" it makes the constructor
                // fail. The lock manager is only built once the file has opened.
                raf = new RandomAccessFile(name, fileMode(mode));
                regionLocks = new RegionLockManager();
            }
        catch (IOException ex)
            {
                throw toSqlException(ex);
            }
    }

    protected void closeImpl() throws SQLException {
        try {
            synchronized (syncLock) {
                // The null check lets a second close return without error.
                if(raf != null)
                try {
                    raf.close();
                }
                finally {
                    // raf is cleared in finally, so a close that throws still leaves the store
                    // marked closed for the lock methods.
                    raf = null;
                }
            }
        }
        catch(IOException ex) {
            throw toSqlException(ex);
        }
        finally {
            // release the references held by this store
            file = null;
            semaphore = null;
            regionLocks = null;
        }
    }

    public void setMode(int newMode) throws SQLException {
        // Asking for the current mode returns at once without reopening the file.
        if(mode == newMode)
            return;
                
        beginOp();
        try {
            synchronized (syncLock) {
                // Close and reopen happen under syncLock so the lock methods never see the old
                // handle after it is closed.
                raf.close();
                // Clearing raf before the reopen means a failed open leaves the store reading as
                // closed.
                raf = null;
                raf = new RandomAccessFile(file, fileMode(newMode));
            }
            // mode changes only after the new handle is open, so a failed reopen keeps the old
            // value.
            mode = newMode;
        }
        catch(IOException ex) {
            throw toSqlException(ex);
        }
        endOp();
    }
    
    public void seek(final long pos) throws SQLException {
        try {
            raf.seek(pos);
        }
        catch (IOException ex)
            {
                throw toSqlException(ex);
            }
    }

    public int read(final byte[] data, final int offset, final int length) throws SQLException {
        try {
            return raf.read(data, offset, length);
        }
        catch (IOException ioe)
            {
                throw toSqlException(ioe);
            }
    }
        
    public void write(final byte[] data, final int offset, final int length) throws SQLException {
        try {
            raf.write(data, offset, length);
        }
        catch (IOException ioe)
            {
                throw toSqlException(ioe);
            }
    }

    protected void truncateImpl(final long newSize) throws SQLException {
        try {
            setFileLength(raf, newSize);
        }
        catch (IOException ioe)
            {
                throw toSqlException(ioe);
            }
    }

    /** Sets the length of the given file. */
    protected final static void setFileLength(final RandomAccessFile af, final long newLength)
        throws IOException {
        // RandomAccessFile.setLength cuts the file when newLength is smaller and extends it when
        // larger.
        af.setLength(newLength);
    }

    protected long sizeImpl() throws SQLException {
        try {
            return raf.length();
        }
        catch (IOException ioe)
            {
                throw toSqlException(ioe);
            }
    } 

    public Range lockRegion(Object owner, long start, long length, boolean readonly, int timeout)
            throws SQLException {
        synchronized (syncLock) {
            if(raf == null)
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                                            393216);
        }

        try {
            // The closed check above is done under syncLock, but this call is not, so a concurrent
            // close can null regionLocks. The NullPointerException handler below reports that case
            // as a closed file.
            if(regionLocks.lock(start, timeout) == false)
                throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + length) +
                                            "] of " + fileName,
                                            721152);
            
            // The Range carries the owner and this store with start and length, so the region can
            // later be released here.
            return new Range(owner, this, start, length, readonly);
        }
        catch (NullPointerException ex) {
            throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                                        393216);
        }
    }

    protected void unlockRegion(final long from, final long to) throws SQLException {
        synchronized (syncLock) {
            if(raf == null)
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                                            393216);
            // The lock is found and released by its start offset alone, while still holding
            // syncLock.
            regionLocks.unlock(from);
        }
    }

    public boolean testLock(final long from, final long to, final boolean exclusive) throws SQLException {
        synchronized (syncLock) {
            if(raf == null)
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                                            393216);
            // The answer comes from whether a lock exists at the from offset.
            return regionLocks.isLocked(from);
        }
    }    
}
