/*
 * Registers a DBF driver instance when the class loads. main prints a fixed version string, and
 * releaseAll clears the table cache and then asks for finalization and garbage collection.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;

public class DBFDriver extends DorlafenDriver {

	static {
		DorlafenDriver.register(new DBFDriver());
	}

	public DBFDriver() {
		super(1);
	}

	public final static void releaseAll() {
		DbfTable.clearCache();
		System.runFinalization();
		System.gc();
	}

	private final static String getVersionString() {
		return "Sample DBF JDBC3.0 Driver "
				+ "(Version 5.2.024)"
				+ " For Evaluation Purpose."
				+ " Compiled: "
				+ "October 09, 2014";
	}

	public static void main(String[] args) {
		System.out.println(getVersionString());
	}

}
