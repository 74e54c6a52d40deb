package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;

import java.sql.SQLException;

public class ForeignKeyUpdater extends Transaction {

	public ForeignKeyUpdater(com.dorlafen.sql.common.AbstractSession a) {
		super(a);
	}

	/**
	 * Moves references from fromKey to the record's key, then retargets queued operations on the
	 * same table that still use the old key.
	 */
	public void redirectReferences(byte[] fromKey, KeyedRecord toKeyRecord) throws SQLException {
		this.addListener((BindingSlot)toKeyRecord);
		((RecordTable)toKeyRecord.owner).removeRecord(fromKey, toKeyRecord);

		// point operations on the same table that use the old key at the new key
		for(int i = 0; i < operations.size(); i++) {
			KeyedRecord foreignUpdate = (KeyedRecord)operations.get(i);
			if(ArrayUtil.sameBytes(foreignUpdate.keyBytes, fromKey) &&
				foreignUpdate.owner == toKeyRecord.owner) {
				foreignUpdate.keyBytes = toKeyRecord.keyBytes;
			}
		}
	}
}
