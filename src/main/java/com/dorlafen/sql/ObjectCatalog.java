/*
 * Keeps two name-to-object registries. The short-lived one can be added to, removed from and
 * searched by pattern, while the long-lived one supports only adding and exact lookup. Each
 * instance method is synchronized on the catalog, so a check and the put or remove that follows it
 * happen as one step. findObject treats each stored short-lived name as a pattern in which * and ?
 * are wildcards and the LIKE characters % and _ match only themselves.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.sql.SQLException;

public class ObjectCatalog {
	private CaseFoldHashMap shortLived = new CaseFoldHashMap(2, true);
	private CaseFoldHashMap longLived = new CaseFoldHashMap(50, true);

	/**
	 * When test is false an existing entry is replaced; 0 comes back only when test is set and the
	 * name is already taken.
	 */
	public synchronized int addObject(boolean test, String objName, Object o) throws SQLException {
		if (shortLived.get(objName) != null && test) {
			// already registered - fail the operation
			return 0;
		}
		shortLived.put(objName, o);
		return 1;
	}

	/**
	 * A missing name returns 0 when test is set and throws with 0x34000 when it is not.
	 */
	public synchronized int removeObject(boolean test, String objName) throws SQLException {
		if (shortLived.remove(objName) == null) {
			if (test) {
				return 0;
			} else {
				throw SQLState.SQLException(new StringBuffer().append("Failed to drop table ").append(objName)
						.append(" because it doesn't exist.").toString(), 0x34000);
			}
		} else {
			return 1;
		}
	}

	/**
	 * Tries the stored names in the order keys() returns them and gives back the first match's
	 * object, or null; the long-lived registry is not searched.
	 */
	public synchronized Object findObject(String objName) throws SQLException {
		Object s = null;
		if (shortLived.getCount() > 0) {
			Object[] keys = shortLived.keys();
			for (int x = 0; x < keys.length; x++) {
				if (matchesLike(objName, (String) keys[x])) {
					s = shortLived.get(keys[x]);
					break;
				}
			}

		}
		return s;
	}

	public synchronized int addLongLived(boolean test, String objName, Object o) throws SQLException {
		if (longLived.get(objName) != null && test) {
			// already registered - fail the operation
			return 0;
		}
		longLived.put(objName, o);
		return 1;
	}

	public synchronized Object getLongLived(String key) {
		return longLived.get(key);
	}

	public static final boolean hasWildcard(String branchCode) {
		if (branchCode.indexOf('*') >= 0 || branchCode.indexOf('?') >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Escaping comes before conversion so the % and _ produced from * and ? stay wildcards;
	 * "emp_*" becomes "emp\_%" with escape \, which matches "emp_x1" but not "empAx1".
	 */
	private static final boolean matchesLike(String value, String pattern) throws SQLException {
		Character escChar = null;
		if (pattern.indexOf('%') >= 0) {
			escChar = new Character('\\');
			pattern = StringCodec.replace(pattern, "%", "\\%");
		}
		if (pattern.indexOf('_') >= 0) {
			if (escChar == null)
				escChar = new Character('\\');
			pattern = StringCodec.replace(pattern, "_", "\\_");
		}
		if (pattern.indexOf('*') >= 0) {
			pattern = StringCodec.replace(pattern, "*", "%");
		}
		if (pattern.indexOf('?') >= 0) {
			pattern = StringCodec.replace(pattern, "?", "_");
		}
		SqlExpression test = SqlExpression.createLike('\'', value, pattern, escChar, null);
		if (test.getValue(32, null) == Boolean.TRUE)
			return true;
		return false;
	}
}
