package com.dorlafen.sql;

import java.sql.SQLException;

public abstract class IndexColumn extends ColumnDescriptor {

    /** default cache size */
    private static final int DEFAULT_SIZE = 400;
    
    /** cached nodes, keyed by their position divided by the page size */
    private com.dorlafen.global.PageCache rowCache;
    
    public abstract byte[] readBytes(Object row,String name) throws SQLException;
    
    
    /**
     * Constructor for subclasses only.
     */
    protected IndexColumn(boolean useHashTable) {
        if (useHashTable) {
            
            // Without the hash table the cache stays null, every method below does nothing, and
            // getCached returns null.
            rowCache = new com.dorlafen.global.PageCache(553, DEFAULT_SIZE);
        }
    }

    protected abstract int getPageSize();

    /**
     * A UNIQUE (type 2) or candidate/primary (type 4) index holds every key once.
     */
    public boolean isUnique() {
        return (type & (FLAG_2 | FLAG_4)) != 0;
    }
    
    /**
     * Returns the cached node for the given position, or null. If the cached node
     * has another parent at the same position, its parent is replaced by rowObject.
     */
    public IndexNode getCached(IndexNode rowObject, long pos) {
        if (rowCache != null) {

            // Keys are positions divided by the page size, so one node is cached per page. With
            // page size 512, position 1536 uses key 3.
            IndexNode obj = (IndexNode)rowCache.get((int)(pos / getPageSize()));
            if (obj != null) {
                if (obj.parent != rowObject) {
                    // A node whose parent is a different object at the same position is reattached
                    // to rowObject. A node with a parent elsewhere is treated as a miss.
                    if (obj.parent.position == rowObject.position)
                        obj.parent = rowObject;
                    else
                        obj = null;
                }
            }
            return obj;
        }
        return null;
    }
    
    /**
     * Caches the given node by its position.
     */
    public void putCached(IndexNode rowObject) {
        if (rowCache != null) 
            rowCache.put((int)(rowObject.position / getPageSize()), rowObject);
    }

    public void removeCached(IndexNode rowObject) {
        if (rowCache != null) 
            rowCache.remove((int)(rowObject.position / getPageSize()));
    }

    /**
     * Removes the cached node for the given position, if any.
     *
     * @param pos the begin position.
     */
    public void removeCachedAt(long pos) {
        if (rowCache != null) 
            rowCache.remove((int)(pos / getPageSize()));
    }

    /**
     * Clears the cached rows.
     */
    public void clearCache() {
        if (rowCache != null) 
            rowCache.clear();
    }
}
