/*
 * Stores entries under the integer key given by Countable.count(). A slot in rows holds a single
 * entry or, once a second entry with that key arrives, an ObjectList of them. rowIndex maps each
 * key to its slot and is rebuilt lazily by findIndex whenever indexBuilt is false; removals that
 * shift later slots clear that flag instead of fixing positions. Apart from size, the methods
 * synchronize on the instance, so the list and the map change together.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ColumnIndexMap;
import com.dorlafen.global.ObjectList;

import java.sql.SQLException;

/**
 * List of entries grouped by key, with a key-to-position index.
 * The index is rebuilt on demand when the "indexBuilt" flag is not set.
 */
class RowHashIndex {
    private ObjectList rows = new ObjectList();
    private ColumnIndexMap rowIndex = new ColumnIndexMap(16);
    private boolean indexBuilt;

    protected int size() {
        return rows.size();
    }

    protected synchronized void clear() {
        rows.clear();
        rowIndex.clear();
    }

    /** Returns the position of the entry stored under the key, building the index first if needed. */
    protected synchronized int findIndex(int rowIndex) {
        // A grouped slot is keyed by its first entry's count; entries in a group share that key,
        // because insert groups only on a key match.
        if (!indexBuilt) {
            indexBuilt = true;
            this.rowIndex.clear();
            for (int i = 0; i < rows.size(); i++) {
                Object row = rows.get(i);
                int key = 0;
                if (row instanceof Countable) {
                    key = ((Countable) row).count();
                } else
                    key = ((Countable) ((ObjectList) row).get(0)).count();
                this.rowIndex.put(key, i);
            }
        }
        return this.rowIndex.get(rowIndex);
    }

    protected synchronized void insert(Countable row, int rowList) throws SQLException {
        int i = findIndex(rowList);
        ObjectList srs;
        // On a key hit, a lone entry is turned into a group in place, so the slot position and the
        // index stay valid.
        if (i >= 0) {
            Object o = rows.get(i);
            if (o instanceof ObjectList) {
                srs = (ObjectList) o;
            } else {
                srs = new ObjectList();
                srs.add(o);
                rows.set(i, srs);
            }
            srs.add(row);
        } else {
            // A new entry goes at the end, so its position is the current size, recorded directly
            // instead of forcing a rebuild.
            if (indexBuilt)
                this.rowIndex.put(row.count(), rows.size());
            rows.add(row);
        }
    }

    /** Removes and returns the last entry stored under the key. */
    protected synchronized Countable pollByKey(int rowList) throws SQLException {
        Countable temp = null;
        if (indexBuilt) {
            int i = rowIndex.get(rowList);
            if (i >= 0) {
                Object o = rows.get(i);
                if (o instanceof Countable) {
                    temp = (Countable) o;
                    rows.removeAt(i);
                    // Removing a slot shifts later slots down, so the index can be patched only
                    // when the removed slot was last; otherwise it is marked stale. Example: slots
                    // for keys 3, 7, 5; polling 7 removes slot 1, key 5 moves to 1, and the next
                    // lookup rebuilds.
                    if (rows.size() == i) {
                        rowIndex.remove(rowList);
                    } else {
                        indexBuilt = false;
                    }
                } else {
                    ObjectList r2 = (ObjectList) o;
                    // A group gives up its most recently added entry; an emptied group's slot is
                    // removed the same way.
                    temp = (Countable) r2.removeAt(r2.size() - 1);
                    if (r2.size() == 0) {
                        rows.removeAt(i);
                        if (rows.size() == i) {
                            rowIndex.remove(rowList);
                        } else {
                            indexBuilt = false;
                        }
                    }
                }
                return temp;
            }
            return null;
        } else {
            // With a stale index the slots are scanned in order, comparing each slot's last entry,
            // and the index stays stale.
            for (int i = 0; i < rows.size(); i++) {
                ObjectList rl = null;
                Object o = rows.get(i);
                if (o instanceof Countable) {
                    temp = (Countable) o;
                } else {
                    rl = (ObjectList) o;
                    temp = (Countable) rl.get(rl.size() - 1);
                }
                int key = temp.count();
                if (key == rowList) {
                    // A group of more than one entry loses only its last entry; a group with one
                    // entry left is removed as a whole slot.
                    if (rl != null && rl.size() > 1)
                        rl.removeAt(rl.size() - 1);
                    else
                        rows.removeAt(i);
                    return temp;
                }
            }
        }
        return null;
    }

    /** Remove the entry stored under the key from the index. */
    protected synchronized Countable removeByKey(int rowList) throws SQLException {
        Countable temp = null;
        if (indexBuilt) {
            int i = rowIndex.get(rowList);
            if (i >= 0) {
                Object o = rows.get(i);
                if (o instanceof Countable) {
                    temp = (Countable) o;
                    rows.removeAt(i);
                    if (rows.size() == i) {
                        rowIndex.remove(rowList);
                    } else {
                        indexBuilt = false;
                    }
                } else {
                    // For a group, the last entry is returned but the whole slot, with every entry
                    // in it, is removed.
                    ObjectList r2 = (ObjectList) o;
                    temp = (Countable) r2.removeAt(r2.size() - 1);
                    rows.removeAt(i);
                    if (rows.size() == i) {
                        rowIndex.remove(rowList);
                    } else {
                        indexBuilt = false;
                    }
                }
                return temp;
            }
            return null;
        } else {
            for (int i = 0; i < rows.size(); i++) {
                Object o = rows.get(i);
                Countable ri;
                if (o instanceof Countable)
                    ri = (Countable) o;
                else {
                    ObjectList rl = (ObjectList) o;
                    ri = (Countable) rl.get(rl.size() - 1);
                }
                int key = ri.count();
                if (key == rowList) {
                    rows.removeAt(i);
                    return ri;
                }
            }
        }
        return null;
    }

    /**
     * Takes a slot position, not a key; a negative position gives null.
     */
    protected synchronized Countable peekByKey(int rowList) {
        Countable temp;
        if (rowList >= 0) {
            Object o = rows.get(rowList);
            if (o instanceof Countable)
                temp = (Countable) o;
            else {
                ObjectList r2 = (ObjectList) o;
                temp = (Countable) r2.get(r2.size() - 1);
            }
        } else
            temp = null;
        return temp;
    }

    /**
     * Returns the last entry stored under the key, or null.
     */
    protected synchronized Countable get(int key) {
        return peekByKey(findIndex(key));
    }
}
