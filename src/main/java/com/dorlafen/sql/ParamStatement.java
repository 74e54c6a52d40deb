package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

/**
 * Record holding the parameter list of a compiled statement.
 */
class ParamStatement extends BaseRecord {

	protected ObjectList params;

	/**
	 * Keeps the given list itself and sets kind to 88.
	 */
	protected ParamStatement(ObjectList params) {
		this.type = 88;
		this.params = params;
	}

}
