/*
 * Gives the owning statement and row limit of a row source.
 */
package com.dorlafen.sql.common;

public interface RowSource {
	ConnectionPool getStatement();
	int getMaxRows();
}
