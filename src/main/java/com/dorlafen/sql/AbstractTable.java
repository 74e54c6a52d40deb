/*
 * Provides the shared base for table implementations. It covers a textual lock status, a per-table
 * cache of row sets built from query conditions, and the choice of indexes for those conditions.
 * resolveChain opens the first condition node through the subclass's openEntry, then combines each
 * later node with the rows so far through resolveLink. Results are cached in objectCache under
 * keys made from the parent set's name and the condition, and getCached and putCached coordinate
 * threads through a pending marker. updateIndexes groups conditions by the index that
 * findBestIndex picks for each column and turns each group into a matcher on that index's cursor.
 * Subclasses supply rows, limits, indexes and encoders; the base getIndexCount returns 0, so
 * updateIndexes returns at once until it is overridden.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.storage.ResourceLock;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.LobStorageAccess;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.ValidatedBase;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.util.ByteArrayList;
import com.dorlafen.util.RowTable;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Base class for tables: lock status, a cache of row sets keyed by
 * condition, and selection of indexes for query conditions.
 **/

public abstract class AbstractTable extends ValidatedBase {

    // Placeholder for a cache entry that another thread is still building
    private static final transient Object PENDING_MARKER = new Object();

    // Table type
    protected int type;
    // Table name
    protected String name = null;
    // Lock mode
    protected int lockMode;

    /**
     * Closed and set to null by closeCursor, which also drops indexMap, so both are rebuilt
     * together after a close.
     */
    protected SourceCache cursor;

    // Column names mapped to index and encoder entries
    protected transient KeyedValueMap indexMap = null;

    protected static final int NO_VALUE = -1;
    protected static final int UNKNOWN_INDEX = -2;

    // Cached row sets by lookup key
    protected transient CaseFoldHashMap objectCache = null;
    // Size limit of the cache
    private transient int cacheLimit;
    // Estimated size of the cached entries
    private transient int cacheSize = 0;
    // Sum of the hit counts of cached entries
    private transient int cacheWeight = 0;
    // Insertions since the last cache hit
    private transient int cacheOps = 0;

    public static final int MAX_SIZE = 2000000;

    // Per-entry size overhead estimate
    private static final int ENTRY_OVERHEAD = 32;

    /**
     * Counts calls to beginUpdate for this table; getUpdateCount reads it, and only beginUpdate
     * changes it.
     */
    private int updateCount = 0;

    protected String typeName() {
        return "table";
    }

    // Reports lock state description
    protected String getLockStatus() {
        String status = null;
        // A mode outside 0..6 leaves status null, which prints as "null" when " idle" is appended.
        if (isClosed()) {
            status = "CLOSED";
        } else {
            // lockMode holds the tableType constructor argument, and values 5 and 6 share one
            // label.
            switch (lockMode) {
                case 0:
                    status = "EXCLUSIVE WRITE";
                    break;
                case 1:
                    status = "EXCLUSIVE READ/WRITE";
                    break;
                case 2:
                    status = "SHARED WRITE";
                    break;
                case 3:
                    status = "SHARED READ/WRITE";
                    break;
                case 4:
                    status = "EXCLUSIVE READ";
                    break;
                case 5:
                case 6:
                    status = "SHARED READ";
                    break;
            }
            // The suffix is added only when isValid() is true, so mode 2 on a valid table reports
            // "SHARED WRITE idle".
            if (isValid()) {
                status = status + " idle";
            }
        }
        return status;
    }

    // Returns all rows as a result set
    public ResultSet getAllRows() throws SQLException {
        // fillRows fills the vector supplied by the subclass, and buildResultSet receives a null
        // name for this whole-table result.
        Vector rows = new Vector();
        fillRows(rows);
        return buildResultSet(rows, null);
    }

    protected abstract ResultSet buildResultSet(Vector rows, String name) throws SQLException;

    public abstract void fillRows(Vector rows) throws SQLException;

    public abstract StorageFile getHandle();

    // Gathers active table instances
    public static Vector collectTables(CaseFoldHashMap connections) {
        Object[] actives = null;
        // Only the values() call runs under the map's monitor; the instanceof filtering below runs
        // after the lock is released, so the lock is held briefly.
        synchronized (connections) {
            actives = connections.values();
        }
        Vector results = new Vector(actives.length);
        // Entries that are not AbstractTable instances are skipped, and each slot is nulled once
        // visited so the array drops its references as it goes.
        for (int i = 0; i < actives.length; i++) {
            if (actives[i] instanceof AbstractTable) {
                results.addElement(actives[i]);
            }
            actives[i] = null;
        }
        actives = null;
        return results;
    }

    protected abstract FieldDescriptor openEntry(ResultTable outer, Bits path, int segment, ConnectionSettings access, String chain) throws SQLException;

    protected int getLastIndex() throws SQLException {
        // With zero rows this yields -1, so callers get an index below any valid position rather
        // than an error.
        return getRowCount() - 1;
    }

    public abstract int getRowCount() throws SQLException;

    public abstract int getLimit(boolean oid, int row) throws SQLException;

    protected boolean isWithinLimit(int value, ConnectionSettings access) throws SQLException {
        // The bound is inclusive: with a limit of 10, the value 10 passes and 11 fails. The limit
        // comes from getLimit with the connection's lockType.
        return value <= getLimit(false, access.lockType);
    }

    public void reopen() throws SQLException {
        // getCached and putCached synchronize on objectCache, so a subclass must assign a new map
        // before either runs again after reopen.
        if (objectCache != null) {
            objectCache.clear();
            objectCache = null;
            cacheSize = 0;
        }
        // Dropping indexMap means updateIndexes and encodeValue need a freshly built map before
        // their next use.
        indexMap = null;
    }

    // Composes buffer lookup string
    public static final String makeKey(StorageFile dataFile, int row, String chain) throws SQLException {
        // The row number is appended in decimal, so every row gets its own key.
        return new StringBuffer().append(dataFile.getUrlPrefix()).append(row).append("&").append(chain).toString();
    }

    // Composes simpler lookup string
    public static final String makeSimpleKey(StorageFile dataFile, int row) throws SQLException {
        // The row becomes a single char appended to the prefix rather than decimal digits, so this
        // key format differs from makeKey.
        return new StringBuffer().append(dataFile.getUrlPrefix()).append((char) row).toString();
    }

    public int getTableType() {
        return type;
    }

    /**
     * Opened in a read-only mode: modes 0 to 3 write, the others only read.
     */
    public boolean isReadOnly() {
        return !ResourceLock.requiresLock(lockMode);
    }

    /**
     * Whether the row, or the whole table, is locked; tables without row locks never are.
     */
    protected boolean isRowLocked(int pos) throws SQLException {
        return false;
    }

    public String getTableName() {
        return name;
    }

    protected AbstractTable(String scope, String tableName, int tableType, int kind, int mode, int access, int cacheLimit) throws SQLException {
        // mode and access go only to the superclass. tableType becomes lockMode, which
        // getLockStatus and isReadOnly test, and kind becomes type, which callNative compares with
        // 4096.
        super(scope, tableName, tableType, mode, access);
        lockMode = tableType;
        type = kind;
        this.cacheLimit = cacheLimit;
    }

    protected void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        indexMap = null;
    }

    protected abstract int invoke(int mode, String text, Object[] args) throws SQLException;

    protected void clearCache(BaseTable connection) throws SQLException {
        // The map instance is kept and only emptied, with size and insertion counters reset.
        // cacheWeight is left as it is.
        if (cacheSize > 0 && objectCache != null) {
            objectCache.clear();
            cacheSize = 0;
            cacheOps = 0;
        }
    }

    protected void putCached(String lookup, FieldDescriptor state) {
        // Every read and write of the cache structure here happens under the map's own monitor,
        // the same lock getCached takes for its lookup.
        synchronized (objectCache) {
            // Only clean, non-null entries are cached, and only while fewer than 2000 insertions
            // have happened since the last hit. Otherwise the key is removed, which also clears a
            // pending marker that getCached left for this lookup.
            if (state != null && !state.dirty && cacheOps < 2000) {
                if (cacheSize > cacheLimit) {
                    Object[] active = objectCache.keys();
                    // targetWeight is the average hit count per key, markers included. For
                    // example, a cacheWeight of 25 over 10 keys gives 2, and a cacheWeight of 8
                    // gives 0.
                    int targetWeight = cacheWeight / objectCache.getCount();
                    cacheWeight = 0;
                    cacheSize = 0;
                    // With an average of at most 1, only entries at odd key positions whose hit
                    // count is at or below the average are dropped. About half the cold entries
                    // go, and every survivor has its counter reset and its size recounted.
                    if (targetWeight <= 1) {
                        for (int i = 0; i < active.length; i++) {
                            Object obj = objectCache.get(active[i]);
                            if (obj instanceof FieldDescriptor) {
                                FieldDescriptor item = (FieldDescriptor) obj;
                                if (item.sizeShift <= targetWeight && (i % 2) != 0) {
                                    objectCache.remove(active[i]);
                                } else {
                                    item.sizeShift = 0;
                                    cacheSize += item.getByteLength() + ENTRY_OVERHEAD;
                                }
                            }
                        }
                    } else {
                        // Above an average of 1, entries with a hit count of at least the average
                        // stay with their counter reset, and the rest are removed. With a target
                        // of 2, an entry hit 3 times stays and one hit once goes.
                        for (int i = 0; i < active.length; i++) {
                            Object obj = objectCache.get(active[i]);
                            if (obj instanceof FieldDescriptor) {
                                FieldDescriptor item = (FieldDescriptor) obj;
                                if (item.sizeShift >= targetWeight) {
                                    item.sizeShift = 0;
                                    cacheSize += item.getByteLength() + ENTRY_OVERHEAD;
                                } else {
                                    objectCache.remove(active[i]);
                                }
                            }
                        }
                    }
                    // If the first pass still leaves the cache over its limit, or more than 1000
                    // insertions came without a hit, only keys at positions 0, 3, 6 and so on
                    // survive. Pending markers are never removed by any pass.
                    if (cacheSize > cacheLimit || cacheOps > 1000) {
                        cacheOps = 0;
                        cacheSize = 0;
                        for (int i = 0; i < active.length; i++) {
                            Object obj = objectCache.get(active[i]);
                            if (obj instanceof FieldDescriptor) {
                                FieldDescriptor item = (FieldDescriptor) obj;
                                if ((i % 3) == 0) {
                                    cacheSize += item.getByteLength() + ENTRY_OVERHEAD;
                                } else {
                                    objectCache.remove(active[i]);
                                }
                            }
                        }
                    }
                }
                // The survivors' counters are all zero after a pass, so cacheWeight restarts from
                // the new entry's own hit count.
                cacheSize += state.getByteLength() + ENTRY_OVERHEAD;
                cacheWeight += state.sizeShift;
                objectCache.put(lookup, state);
                cacheOps++;
            } else {
                objectCache.remove(lookup);
            }
        }
    }

    protected FieldDescriptor getCached(String lookup, boolean skipCache) {
        FieldDescriptor result = null;
        Object obj;
        // The loop retries while another thread holds a pending marker for the key, sleeping 1 ms
        // between checks until that thread's putCached replaces or removes the marker.
        while (true) {
            synchronized (objectCache) {
                obj = objectCache.get(lookup);
                // On a miss, unless skipCache is set, a marker is stored so other threads wait
                // instead of building the same set. The caller that gets null must then call
                // putCached for this key, or those waiters never leave the loop.
                if (obj == null && !skipCache) {
                    objectCache.put(lookup, PENDING_MARKER);
                }
            }
            if (obj == null) {
                return result;
            }
            if (obj instanceof FieldDescriptor) {
                break;
            } else if (obj == PENDING_MARKER) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
            }
        }
        // A hit resets the insertion counter that putCached checks against 2000 and 1000, and
        // bumps both the entry's hit counter and the table-wide weight that eviction averages.
        cacheOps = 0;
        result = (FieldDescriptor) obj;
        result.sizeShift++;
        cacheWeight++;
        return result;
    }

    protected RowCursor resolveChain(ResultTable outer, Object[] nodes, int[] path, int segment, ConnectionSettings access, String chain) throws SQLException {
        // path must hold at least one index into nodes. The first node is opened directly, and its
        // sqlType and linkType govern the whole chain.
        Bits nav = (Bits) nodes[path[0]];
        FieldDescriptor current = openEntry(outer, nav, segment, access, chain);
        int linkType = nav.linkType;
        // Each further node is linked to the rows found so far. The loop stops as soon as the
        // running set is empty, since later conditions cannot add rows.
        for (int i = 1; i < path.length && current.size() != 0; i++) {
            current = resolveLink(linkType, outer, current, (Bits) nodes[path[i]], segment, access, chain);
        }
        RowCursor result = current.getElement(nav.sqlType);
        return result;
    }

    private final FieldDescriptor resolveLink(
            int linkType,
            ResultTable outer,
            FieldDescriptor parent,
            Bits nav,
            int seg,
            ConnectionSettings access,
            String chain
    ) throws SQLException {
        FieldDescriptor ci = null;
        String tableName;
        // Small row sets: the key is built from the condition instead of opening the entry
        if (parent.size() <= 8) {
            ci = null;
            tableName = Bits.toFilterString(nav, SqlExpression.evaluateOp(nav.opCode, nav.right, 1, chain));
        } else {
            ci = openEntry(outer, nav, seg, access, chain);
            tableName = ci.name;
        }
        // A parent named "A" and a condition key "B" give the cache id "A&B", so the same
        // condition under different parents is cached separately.
        String cacheId = parent.name + "&" + tableName;
        // With noCache set, no pending marker is placed, which matches the finally block skipping
        // putCached for those nodes.
        FieldDescriptor value = getCached(cacheId, nav.noCache);
        if (value != null) {
            return value;
        }
        try {
            if (ci == null) {
                // A set cached on its own under the bare condition key is reused before any new
                // data is built.
                Object cached = objectCache.get(tableName);
                if (cached instanceof FieldDescriptor) {
                    ci = (FieldDescriptor) cached;
                }
            }
            if (ci == null) {
                // buildValue returns either an IntList or a ByteArrayList, and the descriptor type
                // is chosen to match, keeping the parent's type.
                Object fieldData = buildValue(outer, parent, nav, seg, access, chain);
                if (fieldData instanceof IntList) {
                    value = new RowBuffer(cacheId, (IntList) fieldData, parent.type);
                } else {
                    value = new ByteListDescriptor(cacheId, (ByteArrayList) fieldData, parent.type);
                }
            } else {
                // When the condition's own set is available, it is combined with the parent
                // through ConditionUtil.join, using the chain's link type.
                value = ConditionUtil.join(cacheId, linkType, parent, ci);
            }
            return value;
        } finally {
            if (value != null) {
                // The result is dirty only when it came from a dirty condition set. putCached then
                // removes the key instead of storing it.
                value.dirty = ci != null && ci.dirty;
            }
            // This runs even when building throws. value is then null and putCached removes the
            // pending marker, so threads waiting in getCached move on and retry.
            if (!nav.noCache) {
                putCached(cacheId, value);
            }
        }
    }

    protected abstract Object buildValue(ResultTable outer, FieldDescriptor parent, SqlExpression nav, int seg, ConnectionSettings access, String chain) throws SQLException;

    protected abstract ColumnInfo getRowSource(int row) throws SQLException;

    protected abstract boolean setBinary(Object handle, byte[] value);

    protected abstract void releaseObject(Object handle);

    protected abstract void closeStatement(BaseTable connection);

    protected abstract int getColumnIndex(AbstractTableCursor arg, String name) throws SQLException;

    protected abstract ColumnMetaData getParam(AbstractTableCursor arg, int seg, String chain) throws SQLException;

    protected abstract int lookupIndex(String name) throws SQLException;

    protected abstract ColumnMetaData getFilterParam(FilterSpec arg, int seg, ColumnRef arg1, int n, String chain) throws SQLException;

    protected int executeNative(int mode, String text, Object[] args) throws SQLException {
        // Same as callNative with segment 0.
        return callNative(mode, text, args, 0);
    }

    protected int callNative(int mode, String text, Object[] args, int seg) throws SQLException {
        if (args != null) {
            // Only tables whose type is 4096 and that receive a non-null argument array reach
            // SourceCache.executeStatement; every other call returns 0 without doing anything.
            if (type == 4096) {
                return SourceCache.executeStatement(this, mode, text, args, seg);
            }
        }
        return 0;
    }

    /**
     * The index hooks below describe a table with no indexes. Subclasses that have indexes
     * override them, and updateIndexes and findBestIndex rely only on these methods.
     */
    protected int getIndexCount() throws SQLException {
        return 0;
    }

    protected ResultMetaData getIndex(int row) throws SQLException {
        return null;
    }

    protected boolean usesFirstIndexOnly() {
        return false;
    }

    protected boolean acceptsIndex(ResultMetaData metaData) {
        return false;
    }

    protected boolean isStrictIndex() {
        return false;
    }

    protected CompactHashMap getNameMap() {
        return null;
    }

    private boolean matchesColumn(CompactHashMap columnNames, int row, ObjectList lowest, boolean isFinal) {
        // An index with no name map entry, or no name at all, is always acceptable.
        if (columnNames != null) {
            String columnName = (String) columnNames.get(row);
            if (columnName != null) {
                // Outside the final pass, an index named "NOT DELETED()" is accepted regardless of
                // the conditions.
                if (!isFinal && "NOT DELETED()".equals(columnName)) {
                    return true;
                }
                // Only the first element of lowest is examined. A named index matches only when
                // that condition refers to exactly one column with the same name.
                if (lowest != null) {
                    int i = 0;
                    if (i < lowest.getCount()) {
                        QueryNode filter = (QueryNode) lowest.get(i);
                        return filter.names != null && filter.names.length == 1 && columnName.equals(filter.names[0]);
                    }
                }
                return false;
            }
        }
        return true;
    }

    protected int findIndex(String fieldName) throws SQLException {
        return findBestIndex(fieldName, null, false);
    }

    // Result is index number * 1000 + column position, or negative if no index fits
    private int findBestIndex(String name, ObjectList list, boolean isFinal) throws SQLException {
        // Integer.MIN_VALUE marks "nothing found yet", and it is returned unchanged when no index
        // contains the column. updateIndexes checks for exactly this value.
        int bestIndex = Integer.MIN_VALUE;
        int bestPrefix = Integer.MIN_VALUE;
        int bestLen = Integer.MIN_VALUE;
        CompactHashMap columnNames = getNameMap();
        int n = getIndexCount();
        for (int i = 0; i < n; i++) {
            ResultMetaData idx = getIndex(i);
            if (idx == null) {
                continue;
            }
            if (!matchesColumn(columnNames, i, list, isFinal)) {
                continue;
            }
            int prefix = idx.findColumnIndex(name);
            if (prefix < 0) {
                continue;
            }
            int len = idx.getColumnCount();
            // Smaller positions win, and ties go to the longer index. If index 0 has the column at
            // position 2 and index 1 at position 0, index 1 wins with 1000; two indexes at
            // position 0 with 2 and 4 columns favour the 4-column one.
            if (bestPrefix < 0 || prefix < bestPrefix || (prefix == bestPrefix && len > bestLen)) {
                bestIndex = i;
                bestPrefix = prefix;
                bestLen = len;
                // When only the first index may be used and index 0 qualifies, the search stops
                // there.
                if (i == 0 && usesFirstIndexOnly()) {
                    break;
                }
            }
        }
        return bestPrefix < 0 ? bestPrefix : bestIndex * 1000 + bestPrefix;
    }

    protected void updateIndexes(int cid, ObjectList rows, ObjectList successes, int offset, boolean isFinal) throws SQLException {
        if (getIndexCount() == 0) {
            return;
        }
        // map groups conditions by index key. Each value is a flat list of triples: the row
        // expression, its QueryNode from successes, and the column name.
        CompactHashMap map = new CompactHashMap(rows.getCount());
        CompactHashMap serverIndex = getNameMap();
        ObjectList deletedRows = new ObjectList();
        // Conditions moved into map are removed from rows and successes, and i is stepped back so
        // the element that shifts into the same slot is still visited.
        for (int i = 0; i < rows.getCount(); i++) {
            QueryNode filter = (QueryNode) successes.get(i);
            if (filter.pairs == null) {
                continue;
            }
            int op = ConditionUtil.opOf(filter.ids);
            // The two opOf values tested here select the second branch; every other operator kind
            // goes through the first.
            if (op != -2147483542 && op != -2147483543) {
                if (op == cid || op == -2147483541 && filter.ids[filter.ids.length - 1] == cid) {
                    // A two-pair condition whose pairs end in the same id refers to cid on both
                    // sides, so its pairs are cleared and it is left for non-index evaluation.
                    if (filter.pairs.length == 2 && filter.pairs[0][filter.pairs[0].length - 1] == filter.pairs[1][filter.pairs[1].length - 1]) {
                        filter.pairs = null;
                    } else {
                        for (int j = 0; j < filter.pairs.length; j++) {
                            if (ConditionUtil.opOf(filter.pairs[j]) == cid) {
                                int annoIndex = indexMap.indexOf(filter.names[j]);
                                int index;
                                // Columns with a ResultMetaData entry in indexMap and no index
                                // flag in their size use the key -annoIndex-1, such as -1 for
                                // entry 0, which never collides with findBestIndex keys of 0 or
                                // more. Under isStrictIndex such columns are skipped.
                                if (annoIndex >= 0 && !ColumnDescriptor.hasIndexFlag(filter.sizes[j])) {
                                    Object stored = indexMap.getValue(annoIndex);
                                    if (!(stored instanceof ResultMetaData) || isStrictIndex()) {
                                        continue;
                                    }
                                    index = -annoIndex - 1;
                                } else {
                                    index = findBestIndex(filter.names[j], successes, isFinal);
                                }
                                if (index != Integer.MIN_VALUE) {
                                    ObjectList pending = (ObjectList) map.get(index);
                                    // An index already claimed by a condition not bound to cid
                                    // gives up its first triple to deletedRows so this one can
                                    // take its place. If the claim is bound to cid, this condition
                                    // stays in rows and has its size zeroed.
                                    if (pending != null) {
                                        QueryNode node = (QueryNode) pending.get(1);
                                        int ndx = ConditionUtil.opOf(node.ids);
                                        if (ndx != cid && (ndx != -2147483541 || node.ids[node.ids.length - 1] != cid)) {
                                            deletedRows.addRange(pending, 0, 3);
                                            pending.removeRange(0, 3);
                                        } else {
                                            filter.sizes[j] = 0;
                                            pending = null;
                                        }
                                    } else {
                                        pending = new ObjectList();
                                    }
                                    if (pending != null) {
                                        String localuid = filter.names[j];
                                        // A match in the second pair is swapped so the indexed
                                        // column sits on the left, as the index cursor expects.
                                        if (j == 1) {
                                            ((SqlExpression) rows.get(i)).swapOperands();
                                            filter.swap();
                                        }
                                        pending.add(rows.removeAt(i));
                                        pending.add(successes.removeAt(i));
                                        pending.add(localuid);
                                        map.put(index, pending);
                                        i--;
                                    }
                                    // Only the first pair that finds an index is considered, so a
                                    // condition is placed under at most one key.
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                for (int j = 0; j < filter.pairs.length; j++) {
                    if (ConditionUtil.opOf(filter.pairs[j]) == cid) {
                        int annoIndex = indexMap.indexOf(filter.names[j]);
                        int index;
                        if (annoIndex >= 0 && !ColumnDescriptor.hasIndexFlag(filter.sizes[j])) {
                            Object stored = indexMap.getValue(annoIndex);
                            if (!(stored instanceof ResultMetaData) || isStrictIndex()) {
                                continue;
                            }
                            index = -annoIndex - 1;
                        } else {
                            index = findBestIndex(filter.names[j], successes, isFinal);
                        }
                        // An index is used here only when the column leads it, so the key is
                        // divisible by 1000, as with 3000, or when the condition's other pair is
                        // not of the first excluded kind and has a zero or index-flagged size.
                        // Negative keys such as -1 can pass only through that second route.
                        if (index != Integer.MIN_VALUE && (index % 1000 == 0 || (j == 0 && filter.pairs.length == 2 && ConditionUtil.opOf(filter.pairs[1]) != -2147483542 && (filter.sizes[1] == 0 || ColumnDescriptor.hasIndexFlag(filter.sizes[1]))) || (j == 1 && ConditionUtil.opOf(filter.pairs[0]) != -2147483542 && (filter.sizes[0] == 0 || ColumnDescriptor.hasIndexFlag(filter.sizes[0]))))) {
                            ObjectList pending;
                            // A key already in use is not shared. This condition's size is zeroed
                            // and it stays in rows, and the loop goes on to the next pair.
                            if ((ObjectList) map.get(index) != null) {
                                filter.sizes[j] = 0;
                                pending = null;
                            } else {
                                pending = new ObjectList();
                            }
                            if (pending != null) {
                                String localuid = filter.names[j];
                                if (j == 1) {
                                    ((SqlExpression) rows.get(i)).swapOperands();
                                    filter.swap();
                                }
                                pending.add(rows.removeAt(i));
                                pending.add(successes.removeAt(i));
                                pending.add(localuid);
                                map.put(index, pending);
                                i--;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Displaced triples return to the condition lists, and the first size still bound to cid
        // is zeroed on each so they are no longer treated as index candidates.
        for (int i = 0; i < deletedRows.getCount(); i += 3) {
            rows.add(deletedRows.get(i));
            QueryNode node = (QueryNode) deletedRows.get(i + 1);
            for (int j = 0; j < node.pairs.length; j++) {
                if (node.sizes[j] != 0 && ConditionUtil.opOf(node.pairs[j]) == cid) {
                    node.sizes[j] = 0;
                    break;
                }
            }
            successes.add(node);
        }
        // With no grouped conditions and no name map, there is nothing to attach, so the work
        // stops.
        if (map.size() == 0 && serverIndex == null) {
            return;
        }
        DbfCursor winner = null;
        ObjectList possibleFields = new ObjectList(map.size());
        int n = getIndexCount();
        // Unlike findBestIndex, this loop stops at the first null index, so groups for later
        // indexes remain in map and cause the early return below.
        for (int i = 0; i < n; i++) {
            ResultMetaData idx = getIndex(i);
            if (idx == null) {
                break;
            }
            ObjectList list = (ObjectList) map.remove(-i - 1);
            // When the index is reached through its indexMap entry, or nothing constrains its
            // leading column, conditions on its other columns cannot use it. They are handed back
            // to rows with their first size zeroed.
            if (list != null || map.get(i * 1000) == null) {
                for (int j = 0; j < idx.getColumnCount(); j++) {
                    ObjectList list2 = (ObjectList) map.remove(i * 1000 + idx.getTypeAt(j));
                    if (list2 != null) {
                        for (int k = 0; k < list2.getCount(); k += 3) {
                            rows.add(list2.get(k));
                            QueryNode node = (QueryNode) list2.get(k + 1);
                            node.sizes[0] = 0;
                            successes.add(node);
                        }
                    }
                }
            }
            DbfCursor b = null;
            if (list != null) {
                b = idx.getResultData();
                // Conditions grouped under the indexMap key are all applied at column position 0
                // of the index.
                for (int j = 0; j < list.getCount(); j += 3) {
                    b.optimizeExpression(0, list.get(j), (QueryNode) list.get(j + 1));
                }
            } else if (map.get(i * 1000) != null) {
                b = idx.getResultData();
                // When the leading column is constrained, every grouped condition on this index is
                // applied at the position that lookupColumn gives for its stored column name.
                for (int j = 0; j < idx.getColumnCount(); j++) {
                    ObjectList collected = (ObjectList) map.remove(i * 1000 + idx.getTypeAt(j));
                    if (collected != null) {
                        for (int k = 0; k < collected.getCount(); k += 3) {
                            int columnIndex = idx.lookupColumn((String) collected.get(k + 2));
                            b.optimizeExpression(columnIndex, collected.get(k), (QueryNode) collected.get(k + 1));
                        }
                    }
                }
            }
            if (b != null) {
                // At most one accepted cursor is kept as winner, and a later accepted index
                // replaces an earlier one. The others become candidates.
                if (acceptsIndex(idx)) {
                    winner = b;
                } else {
                    possibleFields.add(b);
                }
            } else if (serverIndex != null) {
                String name = (String) serverIndex.get(i);
                if (name != null) {
                    for (int j = 0; j < successes.getCount(); j++) {
                        QueryNode node = (QueryNode) successes.get(j);
                        if (node.names != null && node.names.length == 1 && name.equals(node.names[0])) {
                            idx.getResultData();
                        }
                    }
                }
            }
        }
        // Any group left over, because its index was never reached, cancels the whole plan and
        // leaves the remaining conditions untouched.
        if (map.size() > 0) {
            return;
        }
        if (winner != null) {
            // The winner's conditions are merged into every candidate, or the winner is used alone
            // when there are none.
            if (possibleFields.getCount() > 0) {
                for (int i = 0; i < possibleFields.getCount(); i++) {
                    ((DbfCursor) possibleFields.get(i)).mergeFrom(winner);
                }
            } else {
                possibleFields.add(winner);
            }
        }
        for (int i = 0; i < possibleFields.getCount(); i++) {
            DbfCursor filterSet = (DbfCursor) possibleFields.get(i);
            IntList plist = new IntList(filterSet.used.length);
            IntList ilist = new IntList(filterSet.used.length);
            // used marks which positions of the index got a condition. plist keeps those positions
            // and ilist keeps their offsets in the index definition.
            for (int k = 0; k < filterSet.used.length; k++) {
                if (filterSet.used[k]) {
                    plist.add(k);
                    ilist.add(filterSet.getIndexDef().getOffset(k));
                }
            }
            int[] columns = ilist.toArray();
            ArrayUtil.sort(columns);
            int[] arity = new int[columns.length];
            Object[] literals = new Object[columns.length];
            int k = 0;
            // Operators and literals are reordered to follow the sorted offsets, mapping each
            // offset back to its position through ilist and plist.
            for (; k < columns.length; k++) {
                int l = ilist.indexOf(columns[k]);
                arity[k] = filterSet.opCodes[plist.lookup(l)];
                literals[k] = filterSet.operands[plist.lookup(l)];
            }
            boolean uniq = false;
            // A single-operator matcher is possible only when the constrained offsets run from 0
            // without a gap. Offsets {0,1,2} end at 2, which equals 3-1, while {0,2} fail. The
            // index definition's getRowCount() must also be at least the column count, and
            // single-index mode rules it out.
            if (!usesFirstIndexOnly() && filterSet.getIndexDef().getRowCount() >= columns.length && columns[columns.length - 1] == columns.length - 1) {
                uniq = true;
            }
            if (uniq) {
                k = 1;
                for (; k < arity.length; k++) {
                    // Every column must share the first operator, and that operator must not be 40
                    // or 41, nor 38 on strict indexes. Otherwise the per-column MarkedValues
                    // matcher is used.
                    if (arity[0] != arity[k] || arity[0] == 40 || arity[0] == 41 || (isStrictIndex() && arity[0] == 38)) {
                        uniq = false;
                        break;
                    }
                }
            }
            ValueHolder filter;
            if (uniq) {
                filter = new SingleOperatorMatcher(arity[0], columns, literals);
            } else {
                filter = new MarkedValues(arity, columns, literals);
            }
            // Mode 1 marks the single-operator matcher and mode 2 the per-column one. addCondition
            // also receives the condition lists and offset.
            filterSet.addCondition(uniq ? 1 : 2, filter, cid, rows, successes, offset);
            // With a name map, the first non-Bits condition that names only this index's column is
            // dropped from rows and successes, as the index now covers it.
            if (serverIndex != null) {
                int indexPos = -1;
                for (k = 0; k < n; k++) {
                    if (filterSet.getIndexDef() == getIndex(k)) {
                        indexPos = k;
                        break;
                    }
                }
                if (indexPos >= 0) {
                    String name = (String) serverIndex.get(indexPos);
                    if (name != null) {
                        for (k = 0; k < successes.getCount(); k++) {
                            if (rows.get(k) instanceof Bits) {
                                continue;
                            }
                            QueryNode filter2 = (QueryNode) successes.get(k);
                            if (filter2.names == null || filter2.names.length != 1 || !name.equals(filter2.names[0])) {
                                continue;
                            }
                            rows.removeAt(k);
                            successes.removeAt(k);
                            break;
                        }
                    }
                }
            }
        }
    }

    protected byte[] encodeValue(int cid, int method, Object literal, String port) throws SQLException {
        // indexMap must be built before use. The entry for cid is either a TypedParameter or,
        // otherwise, cast to IndexColumn, and either one turns the literal into key bytes.
        Object indexValue = indexMap.getValue(cid);
        if (indexValue instanceof TypedParameter) {
            return ((TypedParameter) indexValue).toBytes(literal, port);
        }
        return ((IndexColumn) indexValue).readBytes(literal, port);
    }

    protected byte[][] encodeValues(int cid, int method, int op, Object literal, int column, String port) throws SQLException {
        byte[][] objAry = null;
        switch (op) {
            case 38: {
                // For op 38, the literal must be a byte array. An encoded form longer than the
                // input is cut to the input's length, and a shorter one yields null. A 3-byte
                // input encoded to 5 bytes keeps the first 3, while one encoded to 2 bytes returns
                // null.
                byte[] buf = (byte[]) literal;
                byte[] out = encodeValue(cid, method, buf, port);
                if (out instanceof byte[]) {
                    if (buf.length != out.length) {
                        if (buf.length >= out.length) {
                            return null;
                        }
                        out = ArrayUtil.subArray(out, 0, buf.length);
                    }
                }
                objAry = new byte[1][];
                objAry[0] = out;
                break;
            }
            case 40:
            case 41: {
                // For ops 40 and 41, the literal is an array. Op 41 returns null unless
                // ExprFactory.evaluate with code 35 on its first two elements gives Boolean true,
                // and op 40 returns null for an empty array.
                Object[] objs = (Object[]) literal;
                if (op == 41) {
                    Object bounds = ExprFactory.evaluate(35, objs[0], objs[1], column, port);
                    if (!(bounds instanceof Boolean) || !((Boolean) bounds).booleanValue()) {
                        return null;
                    }
                } else if (objs.length == 0) {
                    return null;
                }
                objAry = new byte[objs.length][];
                for (int i = 0; i < objs.length; i++) {
                    objAry[i] = encodeValue(cid, method, objs[i], port);
                }
                // Op 40 keys are sorted with ArrayUtil.sortKeys when there is more than one; op 41
                // keeps its given order.
                if (op == 40 && objAry.length > 1) {
                    ArrayUtil.sortKeys(objAry, port);
                }
                break;
            }
            case 96:
            case 99:
                // Ops 96 and 99 get a single null slot, since no literal is encoded for them.
                objAry = new byte[1][];
                break;
            default:
                objAry = new byte[][]{
                        encodeValue(cid, method, literal, port)
                };
                break;
        }
        return objAry;
    }

    protected FieldDescriptor buildCondition(Bits nav, Object spec, String chain, ConnectionSettings access) throws SQLException {
        // Opcode 37 with a number selects one row. Row numbers start at 1, so 0 or a value above
        // the limit gives the empty set for the chain.
        if ((nav.opCode == 37) && (spec instanceof Number)) {
            int index = ((Number) spec).intValue();
            FieldDescriptor result;
            if (index >= 1 && isWithinLimit(index, access)) {
                IntList list = new IntList(1);
                list.add(index);
                result = new RowBuffer(chain, list, nav.sqlType);
            } else {
                result = RowBuffer.of(chain);
            }
            return result;
        }
        RowTable intervals = null;
        if (spec instanceof Number) {
            // A single number with any other opcode becomes a scope over rows 1 to the limit,
            // built by IntScopeList from the opcode and that number.
            intervals = IntScopeList.scopeWith(1, getLimit(false, access.lockType), nav.opCode, ((Number) spec).intValue());
        } else if (spec instanceof Object[]) {
            Object[] loop = (Object[]) spec;
            IntList positions = new IntList(loop.length);
            for (int i = 0; i < loop.length; i++) {
                if (loop[i] instanceof Number) {
                    int pos = ((Number) loop[i]).intValue();
                    // For opcode 40, only positions from 1 to the limit are kept. With a limit of
                    // 10, {5, 0, 12} keeps just 5, and non-numeric elements are ignored for every
                    // opcode.
                    if (nav.opCode == 40) {
                        if (pos > 0 && isWithinLimit(pos, access)) {
                            positions.add(pos);
                        }
                    } else {
                        positions.add(pos);
                    }
                }
            }
            // Opcode 40 needs at least one kept position. Opcode 41 needs exactly two numbers with
            // the first not greater than the second, so {3, 7} works and {7, 3} gives the empty
            // set.
            if ((nav.opCode == 40 && positions.size() > 0) ||
                    (nav.opCode == 41 && (positions.size() == 2 && positions.lookup(0) <= positions.lookup(1)))) {
                if (nav.opCode == 40) {
                    intervals = IntScopeList.calculateScope(1, getLimit(false, access.lockType), nav.opCode, positions.toArray());
                } else {
                    intervals = IntScopeList.scopeWithPair(1, getLimit(false, access.lockType), nav.opCode, positions.lookup(0), positions.lookup(1));
                }
            }
        } else if ((nav.opCode == 99) || (nav.opCode == 96)) {
            // Opcodes 99 and 96 without a number or array cover every row from 1 to the limit.
            intervals = new RowTable(5);
            intervals.addPair(1, getLimit(false, access.lockType));
        }
        FieldDescriptor result;
        // Any case that built no intervals, including unhandled opcodes and specs, falls back to
        // an empty RowBuffer named after the chain.
        if (intervals == null) {
            result = RowBuffer.of(chain);
        } else {
            result = IntScopeList.create(chain, intervals);
        }
        return result;
    }

    protected int getUpdateCount() {
        return updateCount;
    }

    protected void beginUpdate(BaseTable connection) {
        // The local count and the connection's version are bumped together; a null connection
        // bumps only the local count.
        updateCount++;
        if (connection != null) {
            connection.bumpVersion();
        }
    }

    protected void onLastUnlock(int tableType) throws SQLException {
        // For LOB-backed handles, autoRetry is cleared before the superclass handles the last
        // unlock.
        if (autoRetry && (getHandle() instanceof LobStorageAccess)) {
            autoRetry = false;
        }
        super.onLastUnlock(tableType);
    }

}
