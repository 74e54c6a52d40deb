/*
 * A row buffer whose key at a position is that position plus one stored offset; setKeyAt sets the
 * offset so that position newRowId yields rowid.
 */
package com.dorlafen.sql;

public class OffsetRow extends Handle {
	protected int offset = 0;
	public OffsetRow(int fetchSize, int rowCount){
		super(fetchSize, rowCount);
	}

	protected int getKeyAt(int rowid){
		return rowid + offset;
	}

	protected void setKeyAt(int newRowId, int rowid){
		offset =  rowid - newRowId;
	}

}
