/*
 * Groups row ids with their objects under one owner; rowIds and objects grow in step, so entry i
 * of each belongs together, and construction adds the first pair.
 */
package com.dorlafen.sql;

class PendingRowSet {
	protected Object owner;
	protected com.dorlafen.global.IntList rowIds; 
	protected com.dorlafen.global.ObjectList objects;	
	

	protected PendingRowSet(Object owner, int rowid, Object object) {
		this.owner = owner;
		rowIds = new com.dorlafen.global.IntList(5);
		objects = new com.dorlafen.global.ObjectList(5);			
		addEntry(rowid, object);		
	}

	protected void addEntry(int rowid, Object object) {
		rowIds.add(rowid);
		objects.add(object);
	}
}
