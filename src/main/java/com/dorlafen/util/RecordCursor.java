/*
 * Adds raw byte access to a field by index, and a reset, to ResultSource.
 */
package com.dorlafen.util;

import java.sql.SQLException;

public interface RecordCursor extends ResultSource {
	public byte[] getBytes(int index) throws SQLException;
	public void reset();
}
