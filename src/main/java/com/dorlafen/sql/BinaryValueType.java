package com.dorlafen.sql;

/**
 * Record type whose only setting is type code 195.
 */
class BinaryValueType extends BaseRecord {
	protected BinaryValueType() {
		type = 195;
	}
}
