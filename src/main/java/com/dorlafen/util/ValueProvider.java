package com.dorlafen.util;

import java.sql.SQLException;

/**
 * A cursor over row numbers: the number of entries and the current entry, as an int or as its
 * encoded bytes.
 */
public interface ValueProvider {

	public int getCount();

	public int getInt() throws SQLException;

	/**
	 * The same current entry as getInt, in its encoded bytes.
	 */
	public byte[] getBytes() throws SQLException;
}
