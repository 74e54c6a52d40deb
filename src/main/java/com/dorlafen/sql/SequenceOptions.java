/*
 * Holds a sequence's type, increment, range, start, cache size and cycle flag, built from a map of
 * option codes to values. parseOptions sets defaults from the type and the increment's sign, then
 * applies explicit bounds and START and checks min < max and min ≤ start ≤ max. alterOptions runs
 * the same checks on an existing instance, using RESTART for the start. setOption rejects an
 * option given twice while the map is filled.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class SequenceOptions {
	/**
	 * Sequence type as a java.sql.Types code.
	 */
	int dataType = 4; // INTEGER
	
	long increment = 1;
	
	long start;
	long minValue;
	long maxValue;
	
	int cacheSize = 1;
	
	boolean cycle = false;
	
	/**
	 * A code already in options means the statement named that option twice; the error names it
	 * through optionName.
	 */
	protected static void setOption(com.dorlafen.global.CompactHashMap options, int optionName, Object optionValue) throws SQLException {
		if(options.containsKey(optionName)) {
			throw SQLState.SQLException("Syntax Error: Set sequence " + optionName(optionName)
					+ "properity more than one time.", 270336);
		}
		
		options.put(optionName, optionValue);
	}
	
	/**
	 * Readable name of an option code for the duplicate message; an unknown code is shown by its
	 * number.
	 */
	private static String optionName(int type) {
		switch(type) {
			case 158:
				return "INCREMENT";
			case 160:
				return "MAXVALUE";
			case 159:
				return "MINVALUE";
			case 102:
				return "AS sqltype";
			case 161:
				return "START";
			case 162:
				return "CACHE";
			case 164:
				return "CYCLE";
			case 163:
				return "RESTART";	
		}
		return "UNKNOWN OPTION " + type;
	}
	
	/**
	 * Sets min, max and start from the type and the increment's sign: ascending runs from 1 to the
	 * type's maximum starting at 1, descending from the type's minimum to -1 starting at -1.
	 * SMALLINT with increment -2 gives -32768 to -1, start -1. A zero increment or another type
	 * throws.
	 */
	private final static void applyDefaults(SequenceOptions temp)
			throws SQLException {
		if (temp.increment == 0) {
			throw SQLState
					.SQLException("SEQUENCE's increment can't be zero.",
							139264);
		}
		switch (temp.dataType) {
		case 4: // INTEGER
			if (temp.increment > 0) {
				temp.minValue = 1;
				temp.maxValue = Integer.MAX_VALUE;
				temp.start = temp.minValue;
			} else {
				temp.minValue = Integer.MIN_VALUE;
				temp.maxValue = -1;
				temp.start = temp.maxValue;
			}
			break;
		case -5: // BIGINT
			if (temp.increment > 0) {
				temp.minValue = 1;
				temp.maxValue = Long.MAX_VALUE;
				temp.start = temp.minValue;
			} else {
				temp.minValue = Long.MIN_VALUE;
				temp.maxValue = -1;
				temp.start = temp.maxValue;
			}
			break;
		case 5: // SMALLINT
			if (temp.increment > 0) {
				temp.minValue = 1;
				temp.maxValue = Short.MAX_VALUE;
				temp.start = temp.minValue;
			} else {
				temp.minValue = Short.MIN_VALUE;
				temp.maxValue = -1;
				temp.start = temp.maxValue;
			}
			break;
		case -6: // TINYINT
			if (temp.increment > 0) {
				temp.minValue = 1;
				temp.maxValue = Byte.MAX_VALUE;
				temp.start = temp.minValue;
			} else {
				temp.minValue = Byte.MIN_VALUE;
				temp.maxValue = -1;
				temp.start = temp.maxValue;
			}
			break;
		default:
			throw SQLState
					.SQLException(
							"SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT",
							139264);
		}
	}
	

	protected static SequenceOptions parseOptions(com.dorlafen.global.CompactHashMap options)
			throws SQLException {
		SequenceOptions temp = new SequenceOptions();
		
		// A null map counts as no options, giving an ascending INTEGER sequence from 1.
		if(options == null) options = new com.dorlafen.global.CompactHashMap();
		
		if(options.containsKey(102)) { // AS sqltype
			temp.dataType = ((Number)options.get(102)).intValue();
		}
		
		if(options.containsKey(158)) { // INCREMENT
			temp.increment = ((Number)options.get(158)).longValue();	
		}
		
		// Defaults are set once type and increment are known and before the explicit bounds, so
		// MINVALUE, MAXVALUE and START override them.
		applyDefaults(temp);
		
		if(options.containsKey(159)) { // MINVALUE
			temp.minValue = ((Number)options.get(159)).longValue();
		}
		if(options.containsKey(160)) { // MAXVALUE
			temp.maxValue = ((Number)options.get(160)).longValue();
		}
		if(temp.minValue >= temp.maxValue) {
			throw SQLState
					.SQLException(
							temp.minValue + "(minValue)>=" + temp.maxValue
									+ "(maxValue).", 139264);
		}
		if(options.containsKey(161)) { // START
			temp.start = ((Number)options.get(161)).longValue();
		}
		if(temp.minValue > temp.start) {
			throw SQLState
			.SQLException(
					temp.minValue + "(minValue)>" + temp.start
							+ "(start).", 139264);
		}
		if(temp.maxValue < temp.start) {
			throw SQLState
			.SQLException(
					temp.maxValue + "(maxValue)<" + temp.start
							+ "(start).", 139264);
		}
		
		if(options.containsKey(162)) { // CACHE
			temp.cacheSize = ((Number)options.get(162)).intValue();		
			
		}
		// A cache size of zero or less becomes 1.
		if(temp.cacheSize <= 0) temp.cacheSize = 1;
		
		if(options.containsKey(164)) { // CYCLE
			// CYCLE is on when its entry holds any non-null value.
			temp.cycle = options.get(164) != null;
		}
		
		return temp;
	}
	

	protected static void alterOptions(SequenceOptions temp, com.dorlafen.global.CompactHashMap options)
			throws SQLException {
		if(options == null) options = new com.dorlafen.global.CompactHashMap();
		
		if(options.containsKey(102)) { // AS sqltype
			temp.dataType = ((Number)options.get(102)).intValue();
		}
		
		if(options.containsKey(158)) { // INCREMENT
			long increment = ((Number)options.get(158)).longValue();			
			// sign is true when the new increment has the opposite sign or either one is zero; the
			// range and start then reset to the new direction's defaults. Going from 1 to -1 on
			// INTEGER gives Integer.MIN_VALUE to -1, start -1, while going from 1 to 5 keeps them;
			// a zero increment throws in applyDefaults.
			boolean sign = (increment * temp.increment <= 0);
			temp.increment = increment;
			if(sign) {
				applyDefaults(temp);
			}
		}
		
		if(options.containsKey(159)) { // MINVALUE
			temp.minValue = ((Number)options.get(159)).longValue();
		}
		if(options.containsKey(160)) { // MAXVALUE
			temp.maxValue = ((Number)options.get(160)).longValue();
		}
		
		if(temp.minValue >= temp.maxValue) {
			throw SQLState
					.SQLException(
							temp.minValue + "(minValue)>=" + temp.maxValue
									+ "(maxValue).", 139264);
		}
		
		// In ALTER, RESTART sets the start that the checks below test.
		if(options.containsKey(163)) { // RESTART
			temp.start = ((Number)options.get(163)).longValue();
		}
		
		if(temp.minValue > temp.start) {
			throw SQLState
			.SQLException(
					temp.minValue + "(minValue)>" + temp.start
							+ "(start).", 139264);
		}
		
		if(temp.maxValue < temp.start) {
			throw SQLState
			.SQLException(
					temp.maxValue + "(maxValue)<" + temp.start
							+ "(start).", 139264);
		}
		
		if(options.containsKey(162)) { // CACHE
			temp.cacheSize = ((Number)options.get(162)).intValue();			
		}
		if(temp.cacheSize <= 0) temp.cacheSize = 1;
		if(options.containsKey(164)) { // CYCLE
			temp.cycle = options.get(164) != null;
		}
	}
}
