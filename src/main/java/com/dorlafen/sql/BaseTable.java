/*
 * Base for table handles that forward scans, counts, column lookups and access-mode changes to a
 * shared AbstractTable store through requireStore, which throws once the store has been detached.
 * The store reference, refCount and the detach step are guarded by storeLock. incrementRefCount
 * and release count users, and the last release nulls the store, closes this handle's statements,
 * releases its lock by tableId and notifies the owner's connection. Subclasses supply query
 * preparation, row decoding and encoding, and onReset, which checkVersion runs when the store's
 * update count differs from the cached version. getTemporaryIndex builds temporary indexes and
 * caches each one under both its column object and its SQL text.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.QueryHandle;

import java.sql.SQLException;

public abstract class BaseTable extends ColumnRef implements QueryHandle {
    
    /**
     * Guards idCounter so that concurrent constructors never receive the same id.
     */
    private static final transient Object idLock = new Object();
    /**
     * The cast keeps the low 32 bits of the time and the mask clears the sign bit, so the seed is
     * never negative.
     */
    private static transient int idCounter = (int)com.dorlafen.global.DateUtil.currentTime() & 
                                               0x7FFFFFFF; // use only positive numbers!
    /**
     * Increments under idLock and wraps before overflow. A counter at Integer.MAX_VALUE is set to
     * 0 and then returns 1, so ids stay in 1..Integer.MAX_VALUE.
     */
    private static int nextId() {
        synchronized (idLock) {
            if (idCounter == Integer.MAX_VALUE)
                idCounter = 0;
            ++idCounter;
            
            return idCounter;
        }
    }
    private int id;
    /**
     * Taken from the owner's isolationLevel, or 0 without an owner; equals compares it with the
     * Integer in a lookup key.
     */
    private int cacheSize;
    protected com.dorlafen.storage.ConnectionSettings descriptor;
    protected String schemaName = null;
    protected Transaction owner;
    protected int tableId;

    private AbstractTable store;
    private Object storeLock = new Object();
    /**
     * Counts users of store and is read and written under storeLock; release detaches the store
     * once it drops to 0 or below.
     */
    private int refCount = 0;
    protected SourceCache tempIndexState;
    protected com.dorlafen.global.CaseFoldHashMap queryCache;
    
    /**
     * Last store update count this handle has seen; checkVersion runs onReset when the store's
     * count differs from it.
     */
    private int version = 0;
    
    /**
     * Returns the unique id of this table instance.
     */
    public int getMaxRows(){
        return id;
    }
    
    /**
     * Returns the session of the owning transaction, or null if there is no owner.
     */
    public com.dorlafen.sql.common.AbstractSession getMetaData() {
        return owner == null ? null : owner.connection;
    }
    
    public com.dorlafen.sql.common.ConnectionPool getStatement(){
        return owner == null ? null : owner.connection.getPool();
    }

    /**
     * Zeroing refCount first makes the following release decrement it to -1, so the store is
     * detached however many users remain; -1 is passed on as the lock mode.
     */
    public void reset() throws SQLException {
        refCount = 0;
        release(-1);
    }

    public boolean isReadOnly() {
        synchronized(storeLock) {
            // A detached handle reports read-only.
            return store == null || store.isReadOnly();
        }
    }

    /**
     * A detached store makes the call throw NullPointerException, which is turned into the text
     * "CLOSED".
     */
    public String getFilePath() {
        try {
            return store.getLockStatus();
        } catch (NullPointerException e) {
            return "CLOSED";
        }
    }
    
    public int getCacheSize() {
        return this.cacheSize;
    }

    protected BaseTable(Transaction owner, String name, ColumnRef table,
                        int tableId, com.dorlafen.storage.ConnectionSettings descriptor) {
        
        super(name);
        this.id = nextId();
        this.cacheSize = (owner == null ? 0 : owner.isolationLevel);
        setQualifier(table.getQualifier());
        setCatalog(table.getCatalog());
        setSchema(table.getSchema());
        this.tableId = tableId;
        this.descriptor = descriptor;
        // Starts as the descriptor's charSet; it is passed to openEntry, resolveChain and
        // getParam, and setSchemaName can replace it. Requires a non-null descriptor and table.
        this.schemaName = descriptor.charSet;
        this.owner = owner;
    }

	public void setSchemaName(String schemaName){
		this.schemaName=schemaName;
	}
	
    public String getSchemaName(){
		return schemaName;
	}
    
    public Transaction getOwner() {
        return owner;
    }

    /**
     * Reads store under storeLock and returns it; once release has nulled it, throws an
     * SQLException naming the table.
     */
    public AbstractTable requireStore() throws SQLException {
        synchronized (storeLock) {
            if (store != null)
                return store;
        }
        
        SQLException ioex = SQLState.SQLException(
            "Failed to access table " + getTableName() +
            " for it has been closed.", 393216);
        
        throw ioex;
    }
    
    /**
     * Assigns the store without changing refCount.
     */
    public void setStore(AbstractTable store) {
        this.store = store;
    }

    /**
     * Two handles are equal when they share the same store instance, including both null. An
     * Object[] key {Integer, ColumnRef, StorageFile} matches when the integer equals cacheSize,
     * the table names match ignoring case, and the store's handle equals the file. For example,
     * {0, ref "ORDERS", f} matches an ownerless handle on "orders" whose store handle equals f. A
     * null name or handle gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof BaseTable) {
            return store == ((BaseTable)o).store;
        } else if ((o instanceof Object[]) && store != null) {
            Object[] key = (Object[])o;
            if (key.length == 3
                    && key[0] instanceof Integer
                    && key[1] instanceof ColumnRef
                    && key[2] instanceof com.dorlafen.storage.StorageFile) {
                try {
                    return cacheSize == ((Integer)key[0]).intValue() && getTableName().equalsIgnoreCase(((ColumnRef)key[1]).getTableName())
                            && store.getHandle().equals(key[2]);
                } catch (NullPointerException ex) {
                    return false;
                }
            }
        }

        return false;
    }

    protected int callStore(int command, String arg1, Object[] arg2) 
    throws SQLException {

        return requireStore().invoke(command, arg1, arg2);
    }

    protected FieldDescriptor openIndexScan(ResultTable idxDescriptor, Bits condition,
                                    int lockType) throws SQLException {

        return requireStore().openEntry(idxDescriptor, condition, lockType, this.descriptor, schemaName);
    }
    
    protected RowCursor openRowScan(ResultTable rsd, Object[] qual,
                                    int[] projection, int lockType) throws SQLException {

        return requireStore().resolveChain(rsd, qual, projection, lockType, this.descriptor, schemaName);
    }

    public int countRows(boolean isRowCount) throws SQLException {
        return requireStore().getLimit(isRowCount, this.descriptor.lockType);
    }

    protected boolean tryFetch(int index) throws SQLException {
        
        return requireStore().isWithinLimit(index, this.descriptor);
    }

    protected int getStoreVersion() throws SQLException {
        return requireStore().getRowCount();
    }

    protected int getRefCount() {
        synchronized (storeLock) {
            return refCount;
        }
    }
    
    protected void incrementRefCount() {
        synchronized (storeLock) {
            ++refCount;
        }
    }
    
    protected void sendToStore(Object o) {
    
        if (store != null)
            store.releaseObject(o);
    }

    protected void finalize() throws SQLException {
        reset();
        owner = null;
    }

    /**
     * The store is taken out under storeLock but closed outside it. A second release after
     * detaching finds store null and only lowers refCount further.
     */
    protected void release(int lockMode) 
    throws SQLException {

        AbstractTable store = null;

        synchronized(storeLock) {
            --refCount;
            
            if (refCount > 0)
                return;

            if (this.store != null) {
                store = this.store;
                this.store = null;
            }
        }

        // The finally block makes the owner's connection receive the event even when
        // closeStatement or releaseLock throws.
        if (store != null) {
            try {
                store.closeStatement(this);
                store.releaseLock(this.tableId, lockMode);
            } finally {
                if(owner != null)
                    owner.connection.handleEvent(301, this);
            }
        }
    }
    
    protected void setMode(int mode) throws SQLException {
        requireStore().setAccess(mode);
    }

    /**
     * resetScan and restartScan both delegate to the subclass's onReset.
     */
    public void resetScan() {
        onReset();
    }
    
    public void restartScan() {
        onReset();
    }

    protected int findColumn(com.dorlafen.sql.AbstractTableCursor field, String name) 
    throws SQLException {
        return requireStore().getColumnIndex(field, name);
    }

    protected ColumnMetaData openColumn(AbstractTableCursor field, int mode) 
    throws SQLException {
        return requireStore().getParam(field, mode, schemaName);
    }

    protected abstract void prepareQuery(ResultTable descriptor);
    protected abstract boolean decodeRow(Object row, byte[] status) 
    throws SQLException;
    protected abstract boolean encodeRow(Object row, byte[] status) throws SQLException;
    protected abstract void onReset();

    protected int getBatchSize() {
        return 2000;
    }

    /**
     * Returns the temporary index for the given column expression, creating and
     * caching it on first use.
     */
    public synchronized TypedParameter getTemporaryIndex(IndexColumn col) throws SQLException {

        // Creates the SourceCache and queryCache together, so queryCache is non-null from here on;
        // the method is synchronized on this.
        if (tempIndexState == null) {
            tempIndexState = new SourceCache(this, 0);
            queryCache = new com.dorlafen.global.CaseFoldHashMap();
        }

        // Looks up by column object first, then by generated SQL text. Two column objects with the
        // same value and filter therefore share one index, and the second object is added as a key
        // on a text hit.
        TypedParameter index = (TypedParameter)queryCache.get(col);
        if (index == null) {
            // The key text is the value expression, followed by " AND " and the filter when a
            // filter is present.
            StringBuffer sql = new StringBuffer();
            com.dorlafen.aggregate.ExprFactory.appendSql(sql, col.value);
            if (col.filter != null) {
                sql.append(" AND ");
                com.dorlafen.aggregate.ExprFactory.appendSql(sql, col.filter);
            }

            String sqls = sql.toString();
            index = (TypedParameter)queryCache.get(sqls);
            if (index != null) {
                queryCache.put(col, index);
            } else {

                String colString = com.dorlafen.aggregate.ExprFactory.toSql(col.value);

                Object expr = SqlParser.parse(
                    1, colString, this.descriptor.formatOptions,
                    this.descriptor.charSet);

                // An unfiltered column gets a plain binding. A filtered one gets an entry whose
                // typeInfo carries the filter's SQL text as label and its parsed form as filter.
                if (col.filter == null) {
                    index = SourceCache.createBinding(
                        4, expr, this.descriptor);
                } else {
                    PreparedBase filtered = SourceCache.newEntry(
                        4, colString, expr, this.descriptor);

                    if (col.filter != null) {
                        filtered.typeInfo.label = com.dorlafen.aggregate.ExprFactory.toSql(col.filter);

                        filtered.typeInfo.filter = SqlParser.parse(
                            1, filtered.typeInfo.label, this.descriptor.formatOptions,
                            this.descriptor.charSet);
                    }

                    index = filtered;
                }

                // The index is registered with tempIndexState before it is cached; if addIndex
                // throws, neither key is stored, so the next call rebuilds it.
                ArrayUtil.addIndex(
                    tempIndexState.delegate, this, "temporary index", tempIndexState,
                    index, index.getValueObject(), index.getDefaultValue());

                tempIndexState.entries.add(index);
                queryCache.put(col, index);
                queryCache.put(sqls, index);
            }
        }

        return index;
    }
    
    protected void bumpVersion() {
        version++;
    }
    
    protected void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * Example: version 3 and a store count of 3; bumpVersion makes version 4, so checkVersion sees
     * 3 ≠ 4, calls onReset and sets version back to 3. A detached store throws
     * NullPointerException, which is ignored.
     */
    protected void checkVersion() {
        try {
            if (store.getUpdateCount() != version) {
                onReset();
                version = store.getUpdateCount();
            }
        } catch (NullPointerException e) {
            // store already closed
        }
    }
}
