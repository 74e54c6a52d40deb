package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * An abstract step run on each Record, which can be reset and reports when it is done.
 */
abstract class Change{

	Change(){

	}

	protected abstract void process(Record row) throws SQLException;
	protected abstract void reset();
	protected abstract boolean isDone();

}
