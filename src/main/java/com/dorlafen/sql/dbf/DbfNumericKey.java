/*
 * Builds index keys for a numeric column by turning the value into a number, formatting it as text
 * and encoding that text through DataRecord.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.CharSearch;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

class DbfNumericKey extends DataRecord {

	int length;

	protected DbfNumericKey(DbfIndex indexExpr, int decCount, String tableAlias) {
		super(indexExpr, indexExpr.keyLength, tableAlias);
		length = decCount;
	}

	/**
	 * Strings and other non-numbers become BigDecimal first; length is the decimal count given at
	 * construction.
	 */
	protected byte[] encode(int row, Object obj, String c) throws SQLException {
		Object v = ExprFactory.evaluate(obj, 32, c);
		if (v instanceof String)
			v = ValueConverter.toBigDecimal(v, c);
		if (!(v instanceof Number))
			v = ValueConverter.toBigDecimal(ValueConverter.toStringValue(v, c), c);

		return super.encode(row, CharSearch.formatNumber((Number) v, defaultType, length, (byte) ' '), c);
	}
}
