/*
 * Large-object storage backed by a file on an SMB share, opened through jcifs'
 * SmbRandomAccessFile. Seek, read, write, truncate and size go straight to that file, and each
 * IOException is turned into an SQLException via toSqlException. Region locks are kept only in
 * this process, in a RegionLockManager keyed by each region's start position. Lock operations
 * check raf under syncLock and refuse to run once closeImpl has nulled it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

class SmbLargeObject extends AbstractLobStorage {
	private SmbFile file = null;
	private SmbRandomAccessFile raf = null;
	private RegionLockManager lockTable = null;
	
	protected static String toAccessString(int mode) {
		// Modes 0 to 3 open the file read-write; any other mode is read-only.
		switch(mode) {
			case 0:
			case 1:
			case 2:
			case 3:
				return "rw";
			default:
				return "r";
		}
	}
	/**
	 * Maps modes to flag values: 0 gives 1, 1 gives 0, 4 gives 6, and all others 7.
	 */
	protected static int toOpenFlags(int mode) {
		switch(mode) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 4:
			return 6;
		default:
			return 7;
		}
	}
	public SmbLargeObject(SmbFile file, SmbRandomAccessFile raf, int mode, int share) throws SQLException {
		super(file.getName(), mode, share);
		this.file = file;
		this.raf = raf;
		this.lockTable = new RegionLockManager();
	}

	protected void closeImpl() throws SQLException {
		try {
			// close connection
			synchronized(syncLock) {
				if(raf != null) {
					try { // close file
						raf.close();
					} finally {
						// set null even throw an error
						raf = null;
					}
				}
			}
		} catch (IOException e) {
			throw toSqlException(e);
		} finally {
			// set null even throw an error
			file = null;
			// These fields are cleared in finally so the object counts as closed even when closing
			// the file fails.
			semaphore = null;
			lockTable = null;
		}
	}
	
	public void setMode(int mode) throws SQLException {
		// ignore the mode == this.mode
		if(this.mode == mode) 
			return;
		// else reopen it 
		beginOp();
		// The file is closed and reopened with the new access string inside beginOp/endOp;
		// if the reopen fails, endOp is not called.
		try {
			synchronized(syncLock) {
				// free mode related resources
				raf.close();
				// raf is nulled before reopening, so if the new SmbRandomAccessFile throws, later
				// lock calls report the file as closed.
				raf = null;
				raf = new SmbRandomAccessFile(file, toAccessString(mode));
			}
			// remember the new mode
			this.mode = mode;
		} catch (IOException e) {
			throw toSqlException(e);
		}
		endOp();
	}
	
	public void seek(long pos) throws SQLException {
		try {
			raf.seek(pos);
		} catch(IOException e) {
			throw toSqlException(e);
		}
	}
	
	public int read(byte[] b, int off, int len) throws SQLException {
		try {
			return raf.read(b, off, len);
		} catch(IOException e) {
			throw toSqlException(e);
		}
	}
	
	public void write(byte[] b, int off, int len) throws SQLException {
		try {
			raf.write(b, off, len);
		} catch(IOException e) {
			throw toSqlException(e);
		}
	}

	protected void truncateImpl(long len) throws SQLException {
		try {
			raf.setLength(len);
		} catch(IOException e) {
			throw toSqlException(e);
		}
	}

	protected long sizeImpl() throws SQLException {
		try {
			return raf.length();
		} catch(IOException e) {
			throw toSqlException(e);
		}
	}

	public LockHandle lockRegion(Object session, long pos, long size, boolean shared, int timeout)
		throws SQLException {
		synchronized(syncLock) {
			if(raf == null)
				throw SQLState.SQLException(
					"Failed to access file " + fileName + " for it has been closed."//
					, 393216);
		}
		try {
			// Only pos and timeout reach the lock table; size and shared are kept in the returned
			// Range.
			if(!lockTable.lock(pos, timeout))
				throw SQLState.SQLException(
					"Failed to lock the data region[" + pos + "," + (pos+size) + "] of " + fileName, //
					721152);
			return new Range(session, this, pos, size, shared);
		}catch(NullPointerException e) {
			throw SQLState.SQLException(
					"Failed to access file " + fileName + " for it has been closed."//
					, 393216);
		}
	}

	protected void unlockRegion(long pos, long len) throws SQLException {
		synchronized(syncLock) {
			if(raf == null)
				throw SQLState.SQLException(
					"Failed to access file " + fileName + " for it has been closed."//
					, 393216);
			// Looked up by start position alone, matching how lockRegion registered it.
			lockTable.unlock(pos);
		}
	}

	public boolean testLock(long pos, long size, boolean shared)
			throws SQLException {
		synchronized(syncLock) {
			if(raf == null)
				throw SQLState.SQLException(
					"Failed to access file " + fileName + " for it has been closed."//
					, 393216);
			// Answers for the region starting at pos, whatever size or shared is given.
			return lockTable.isLocked(pos);
		}
	}

}
