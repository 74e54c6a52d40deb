/*
 * Adds an abstract timed validate check to ConnectionBase, passing every constructor argument
 * straight through.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

public abstract class ValidatedBase extends ConnectionBase {

	protected ValidatedBase(String name,String location,int level,
    		 int flags,int retry) throws SQLException {
		super(name, location, level, flags,retry);
	}

	public abstract boolean validate(int timeout) throws SQLException;

}
