package com.dorlafen.sql.common;

/**
 * A lock held on a table record, as listed in the LOCK column of a table's lock listing
 * (AbstractTable.getAllRows).
 */
public interface Record {

	/** "RECORD n". */
	String getRecordName();

	/** The lock status of the table the record belongs to. */
	String getLabel();

	/** Releases the lock. */
	void removeFromTable();
}
