/*
 * Plain holder for a ready flag, owner, value, Bits and expression.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;

class CursorSlot {
	boolean ready;
	Object owner;
	Object value;
	Bits table;
	AliasedExpression buffer;
}
