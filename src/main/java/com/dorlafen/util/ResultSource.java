/*
 * Declares opening and closing a result, its result count, its field count, and a null test per
 * field id.
 */
package com.dorlafen.util;

import java.sql.SQLException;

public interface ResultSource {
	public void open() throws SQLException;;
	//get the count of result
	public int getCount() throws SQLException;;
	public int getFieldCount();
	public void close() throws SQLException;
	public boolean isNull(int fieldId) throws SQLException;
}
