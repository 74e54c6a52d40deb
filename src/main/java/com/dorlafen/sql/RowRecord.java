/*
 * Names one row of a table by key and row id, and prints as its record name and label, for example
 * "RECORD 5 orders". Removal is handed to the table through setBinary with the stored owner and
 * key.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.Record;

public class RowRecord implements Record {
	Object owner;
	AbstractTable table;
	byte[] key;
	int rowId;
	String label;

	protected RowRecord(Object owner, AbstractTable table, byte[] key, int rowId, String label) {
		this.owner = owner;
		this.table = table;
		this.key = key;
		this.rowId = rowId;
		this.label = label;
	}

	public String toString() {
		return getRecordName() + " " + getLabel();
	}

	public String getRecordName() {
		return "RECORD " + rowId;
	}

	public String getLabel() {
		return label;
	}

	public void removeFromTable() {
		table.setBinary(owner, key);
	}
}
