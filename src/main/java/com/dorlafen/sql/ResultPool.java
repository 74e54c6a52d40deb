/*
 * Tracks the FilteredRowSets pending on a parent table and the RowKeys that are indexed by row id,
 * up to a maximum size read from the parent. pendingItems is locked for pending changes, and
 * readyItems is locked for both readyItems and indexedItems. Releasing the last pending item
 * unregisters this pool from the parent.
 */
package com.dorlafen.sql;

public class ResultPool
{
    private IntRowIdTableBase parent;
    protected int maxSize;
    private com.dorlafen.global.CircularLinkedList pendingItems;
    protected com.dorlafen.global.ObjectList readyItems;
    protected com.dorlafen.global.CompactHashMap indexedItems;

    public ResultPool(IntRowIdTableBase parent) throws java.sql.SQLException
    {
        pendingItems = new com.dorlafen.global.CircularLinkedList();
        readyItems = new com.dorlafen.global.ObjectList();
        indexedItems = new com.dorlafen.global.CompactHashMap();
        this.parent = parent;
        maxSize = parent.getLimit(true, 3000);
    }

    protected int getMaxSize()
    {
        return maxSize;
    }

    protected void addPending(FilteredRowSet item)
    {
        synchronized (pendingItems)
        {
            pendingItems.add(item);
        }
    }

    protected void releaseItem(FilteredRowSet item)
    {
        synchronized (pendingItems)
        {
            pendingItems.removeObject(item);
            if (pendingItems.getSize() == 0)
            {
                parent.removeHandler(this);
            }
        }
    }

    protected boolean isEmpty()
    {
        boolean empty;
        synchronized (readyItems)
        {
            empty = readyItems.getSize() == 0;
        }
        return empty;
    }

    protected void indexItem(RowKey item)
    {
        synchronized (readyItems)
        {
            // Only row ids from 1 to maxSize are accepted, each once: with maxSize 3000, ids 0 and
            // 3001 are ignored, as is a second key with an id already present.
            if (item.rowId <= maxSize && item.rowId > 0 &&
                    indexedItems.get(item.rowId) == null)
            {
                readyItems.add(item);
                indexedItems.put(item.rowId, item);
            }
        }
    }
}
