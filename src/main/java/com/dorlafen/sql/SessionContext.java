/*
 * Collects SET TRANSACTION options in a map and builds session settings from it.
 */
package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class SessionContext {

	Boolean readOnly = null;
	int isolationLevel = -80298029;

	/**
	 * Each option key may be set once in the map; a repeat raises an SQLException that names the
	 * option.
	 */
	protected static void setOption(
			CompactHashMap cs, int property, Object value)
		throws SQLException {
			if (cs.containsKey(property)) {
				throw  SQLState.SQLException("Syntax Error: SET TRANSACTION "
								+ optionName(property)
								+ "properity more than one time.",
								270336);
			}

			cs.put(property, value);
	}
	private static String optionName(int option) {
		switch (option) {
			// The option keys are the keyword codes: ISOLATION LEVEL 173 and READ ONLY/WRITE 180.
			case 173:
				return "isolation level";
			case 180:
				return "transaction access mode";
		}

		return "UNKNOWN OPTION "+option;
	}
	/**
	 * Absent options keep the defaults: readOnly stays null and isolationLevel keeps its initial
	 * value. The isolation key comes from the startread argument, while the access mode is always
	 * read from key 180.
	 */
	protected static SessionContext fromOptions(int startread,
			CompactHashMap ops) throws SQLException {
		SessionContext sessionCtx = new SessionContext();

		if(ops.containsKey(180)){
			sessionCtx.readOnly = (Boolean)(ops.get(180));
		}

		if(ops.containsKey(startread)){
			sessionCtx.isolationLevel = ((Number)(ops.get(startread))).intValue();
		}
		return sessionCtx;
	}


}
