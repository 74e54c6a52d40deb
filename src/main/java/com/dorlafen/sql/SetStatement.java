package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

/**
 * SET name = value, ..., statement code 88. assignments holds one Object[] {name, value expression}
 * per assignment, in order.
 */
class SetStatement extends BaseRecord {

	/**
	 * Each element is read by SqlExecutor.executeSet as an Object[] with the name at index 0 and
	 * the value at index 1.
	 */
	protected ObjectList assignments;

	/**
	 * Keeps the given list itself and sets kind to 88.
	 */
	protected SetStatement(ObjectList assignments) {
		this.type = 88;
		this.assignments = assignments;
	}

}
