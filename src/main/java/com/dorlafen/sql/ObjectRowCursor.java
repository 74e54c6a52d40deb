/*
 * Reads one table row through an IntRowIdTableBase, using a row number and a parameter array set
 * by setRowAndParams.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class ObjectRowCursor implements Cursor {
	   private transient IntRowIdTableBase table;

	  private transient int rowIndex;
	  private transient Object[] params;

	  /**
	   * Every access passes through this check and fails with an SQLException once the table
	   * reports itself closed.
	   */
	  private IntRowIdTableBase getOpenTable() throws SQLException{
		    if(table.isClosed()==true){
	    	   	  throw  SQLState.SQLException("Failed to access table "+table.getTableName()+" for it has been closed.",
	                  393216);
		    }
		    return table;
	  }

	  public int getRowIndex() {
	    return rowIndex;
	  }
	  public int getRowCount() {
		  return rowIndex;
	  }

	  public ObjectRowCursor(IntRowIdTableBase table) {
	    this.table = table;
	  }

	  public void setRowAndParams(int row, Object[] params) {
	    this.rowIndex = row;
	    this.params = params;
	  }

	  /**
	   * Returns the table's isNullRow answer for the current params, without moving to another
	   * row.
	   */
	  public boolean next() throws SQLException {
	    return  getOpenTable().isNullRow(params);
	  }

	  public Object getValue(ColumnMetaData col, int qIdx,String sqlState) throws SQLException {
	    return getOpenTable().fetchValue(params, col, qIdx, sqlState);
	  }

}
