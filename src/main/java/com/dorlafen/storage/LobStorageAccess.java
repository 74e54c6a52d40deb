package com.dorlafen.storage;

import com.dorlafen.global.StringAppender;

import java.sql.SQLException;

/**
 * Access to a lob storage that can be invalidated and reopened while its owner is kept.
 */
public interface LobStorageAccess extends StringAppender {
	public void setAccess(int mode) throws SQLException;
	public void releaseLock(int unlockFlags, int bit) throws SQLException;
	public boolean isClosed(); // has the lob storage been closed?
	public void reopen() throws SQLException;
	public void invalidate();
	public boolean isValid(); // is this instance valid yet?
	/**
	 * @return the owner
	 */
	public Object getOwner();
}
