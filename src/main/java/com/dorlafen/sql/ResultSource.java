/*
 * The contract for an open named result: its table and cursor names, storage file, ResultSet,
 * parameters and closing.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.StorageFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public interface ResultSource {

  public String getTableName();
  public StorageFile getCursorInfo();
  public String getCursorName();

  public boolean isOpen();

  public void close() throws SQLException;

  public ResultSet getResultSet() throws SQLException;
  public void setParams(Vector params) throws SQLException;
}
