package com.dorlafen.sql;

/**
 * Pairs a filter state with a table handle.
 */
class HandleRef {
	protected FilterState owner = null;
	/**
	 * transient, so the handle is left out if this object is ever serialized.
	 */
	protected transient BaseTable  handle = null;

	protected HandleRef(FilterState owner, BaseTable handle) {
		this.owner = owner;
		this.handle = handle;
	}
}
