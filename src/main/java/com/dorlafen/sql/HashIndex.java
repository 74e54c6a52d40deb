/*
 * Maps serialized key bytes to integer rowids in an IntHashMap, and treats Integer.MIN_VALUE from
 * the map as "not present". setIndexed adds entries and setValue removes them, but both change the
 * map only while readOnly is set; reset clears the flag and the map together. convert and
 * encodeValue read the map at any time. Keys are built by serializeValue, using the binaryKey flag
 * given to the constructor.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Hash index mapping key bytes to rowids.
 */
class HashIndex extends TypedParameter {

	protected Object getValueObject(){
		return owner;
	}

	private int keyType;
	public int getSqlType(){
		// The base type is combined with 256 when readOnly is set and with 128 otherwise; for
		// example, keyType 4 gives 260 when read-only and 132 when not.
		return keyType | (readOnly ? 256 : 128);
	}

    private Object owner;
	private IntHashMap keyMap;
	private boolean binaryKey;

	public byte[] toBytes(Object value, String tablespace) throws SQLException {
		return serializeValue(this, value, tablespace, binaryKey);
	} 

	protected synchronized void reset() {
		if(readOnly){
        	readOnly = false;
			keyMap.clear();
		}
	}

	protected synchronized void setIndexed(Object dbKey, int c, String tablespace) throws SQLException {
		if(readOnly){
			// The duplicate check happens after the put, so a rejected key restores the old
			// mapping before the exception.
			byte[] key = toBytes(dbKey, tablespace);
			int old = keyMap.put(key, c);
			// Only keyType 4 rejects duplicates; for any other type the new rowid silently
			// replaces the old one.
			if(old!=Integer.MIN_VALUE && keyType==4){
				keyMap.put(key, old);
				throw SQLState.SQLException("Failed to insert duplicate key",
						  143360);
			}
		}
	}

	protected synchronized void setValue(Object dbKey, int c, String tablespace) throws SQLException {
		if(readOnly){
			byte[] keyNew = toBytes(dbKey, tablespace);
			int old = keyMap.remove(keyNew);
			// The entry is put back when it pointed at a different rowid, so only the mapping to c
			// itself is removed.
			if(old!=c && old != Integer.MIN_VALUE){
				keyMap.put(keyNew, old);
			}
		}
	}

	protected HashIndex(int keyType, Object owner, boolean binaryKey) {
		this.keyType = keyType;
        this.owner = owner;
		keyMap = new IntHashMap(32);
		this.binaryKey = binaryKey;

	}

	protected synchronized IntList convert(SqlExpression expr, Object vals[], int limit) throws SQLException {
		IntList out = new IntList(5);
		int c;
        // For opcodes 30, 37, 43 and 96, the result is the single rowid for vals[0]. Opcode 36
        // returns every stored rowid except the one for vals[0], or all of them when vals[0] is
        // absent. Opcode 40 looks up each element of vals. Any other opcode yields an empty list.
        switch (expr.opCode) {
        case 30:
        case 37:
        case 43:
        case 96:
        	c = keyMap.get(vals[0]);
        	if(c != Integer.MIN_VALUE) out.add(c); break;
        case 36:
        	c = keyMap.get(vals[0]);
        	int[] all = keyMap.values();
        	if(c != Integer.MIN_VALUE){
	        	for (int i = 0; i < all.length; i++) {
	        		if(all[i] != c) out.add(all[i]);
	            }
        	}else{
	        	for (int i = 0; i < all.length; i++) {
        			out.add(all[i]);
	            }
        	}
        	break;
		case 40:
			for (int i=0; i < vals.length; i++){
	        	c = keyMap.get(vals[i]);
	        	if(c != Integer.MIN_VALUE) out.add(c);
			}
			break;

		}
		return out;
	}

	protected int encodeValue(Object val, String tablespace) throws SQLException {
    	byte nb[] = toBytes(val, tablespace);
		int out = keyMap.get(nb);
		// A key that is not in the map yields 0 instead of the map's MIN_VALUE marker.
		return out == Integer.MIN_VALUE ? 0 : out;
	}
}
