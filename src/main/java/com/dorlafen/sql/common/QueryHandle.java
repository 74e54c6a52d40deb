/*
 * Declares a table-backed query that reports its catalog, schema, table, alias and file, and can
 * be reset, fetched or buffered.
 */
package com.dorlafen.sql.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public interface QueryHandle extends RowSource, Event {

	AbstractSession getMetaData();

	String getCatalog();

	String getSchema();

	String getTableName();

	String getAlias();

	String getFilePath();

	boolean isReadOnly();

	void reset() throws SQLException;

	ResultSet fetch() throws SQLException;

	void loadRows(Vector buffer) throws SQLException;
}
