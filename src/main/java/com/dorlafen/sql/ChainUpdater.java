/*
 * Transaction that re-keys an index entry: it registers the key, removes the old row from the
 * key's cursor, then rewrites the queued entries.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class ChainUpdater extends Transaction {
    public ChainUpdater(com.dorlafen.sql.common.AbstractSession s) {
        super(s);
    }

    public void updateMatching(int oldId, IndexEntry key)
            throws SQLException {
        addListener((BindingSlot) key);
        ((CachingCursor)key.owner).removeRow(oldId, key);
        for (int i = 0; i < operations.size(); i++) {
            IndexEntry ie
                    = (IndexEntry) operations.get(i);
            // Only entries with the old id on the same owner get the new id.
            if (ie.indexId == oldId && ie.owner == key.owner) {
                ie.indexId = key.indexId;
            }
        }
    }
}
