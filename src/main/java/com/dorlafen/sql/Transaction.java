package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.AbstractSession;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.StorageFile;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Contains a list of statements that should be executed in one atomic operation.
 */
public class Transaction {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_COMMITTING = 2;
    public static final int STATE_ROLLING_BACK = 3;

    public int state;

    public boolean autoCommit = true;

    public boolean readOnly = false;

    public int isolationLevel = 0;

    public int resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    /** Session this transaction belongs to. */
    protected AbstractSession connection;
    private com.dorlafen.global.ObjectList activeStatements = new com.dorlafen.global.ObjectList();
    /** List of operations to commit. */
    protected com.dorlafen.global.ObjectList operations = new com.dorlafen.global.ObjectList();
    private com.dorlafen.global.ObjectList savepoints = new com.dorlafen.global.ObjectList();
    private com.dorlafen.global.ObjectList listeners = new com.dorlafen.global.ObjectList();

    /** Named objects of this transaction, looked up by name. */
    private com.dorlafen.global.CaseFoldHashMap namedObjects = new com.dorlafen.global.CaseFoldHashMap(50, true);

    public Transaction(AbstractSession driverConnection) {
        connection = driverConnection;
    }

    /**
     * Any statements still registered are rolled back and disposed when this object is collected.
     */
    protected void finalize() {
        releaseResources();
    }

    /** Release all resources this object may hold. */
    protected void releaseResources() {
        if (activeStatements.getSize() > 0) {
            for (int i = activeStatements.getSize() - 1; i >= 0; i--) {
                // Walked from the end so removing entries does not shift those still to visit.
                BaseTable statementBase = (BaseTable) activeStatements.removeAt(i);
                statementBase.resetScan();
                // A failure to dispose one statement is ignored so the rest are still released.
                try {
                    statementBase.release(0);
                } catch (SQLException e) {
                }
            }
        }
        activeStatements.clear();
        operations.clear();
        savepoints.clear();
        namedObjects.clear();
    }
    /**
     * Adds an operation to the list of operations that are part of the current
     * transaction.
     */
    public void addOperation(Switchable op) throws SQLException {
        operations.add(op);
    }

    /**
     * Register a statement for future cleaning/reusing. The transaction holds a reference of its
     * own, so the statement stays open after the cursor that opened it closes.
     */
    protected void registerStatement(BaseTable statement) {
        synchronized (activeStatements) {
            statement.incrementRefCount();
            activeStatements.add(statement);
        }
    }

    /** Whether this very statement is registered (equals matches any statement of the same store). */
    protected boolean isRegistered(BaseTable statement) {
        synchronized (activeStatements) {
            for (int i = activeStatements.getSize() - 1; i >= 0; i--)
                if (activeStatements.get2(i) == statement)
                    return true;
            return false;
        }
    }

    /** Searches for a statement registered with the isolation level, column reference and file. */
    protected BaseTable findStatement(ColumnRef statementInfo,
            StorageFile scope) {
        synchronized (activeStatements) {
            // Matched with a key array of isolation level, column reference and file, so the
            // lookup depends on how the entries compare against such an array.
            int idx = activeStatements.indexOf(new Object[] { new Integer(isolationLevel), statementInfo, scope });
            return idx < 0 ? null : (BaseTable) activeStatements.get2(idx);
        }
    }

    /** Removes unusable statements from the list of registered statements */
    private void closeIdleStatements() {
        synchronized (activeStatements) {
            for (int i = activeStatements.getSize() - 1; i >= 0; i--) {
                BaseTable base = (BaseTable) activeStatements.get2(i);
                base.restartScan();
                // A statement used elsewhere stays registered; only ones with a use count of at
                // most one are disposed.
                if (base.getRefCount() <= 1) {
                    activeStatements.deleteAt(i);
                    try {
                        base.release(0);
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    /**
     * Closes all statements between <code>filestatements</code> and the end of
     * the list of statements
     */
    private void closeFrom(int filestatements) {
        synchronized (activeStatements) {
            // Only statements added after the first filestatements are touched; earlier ones are
            // kept.
            for (int i = activeStatements.getSize() - 1; i >= filestatements; i--) {
                BaseTable base = (BaseTable) activeStatements.get2(i);
                base.resetScan();
                if (base.getRefCount() <= 1) {
                    activeStatements.deleteAt(i);
                    try {
                        base.release(0);
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    protected boolean prepareAll() {
        state = STATE_PREPARING;
        try {
            // Returns false at the first inactive operation or at the first error, after notifying
            // and clearing the listeners.
            for (int i = 0; i < operations.getSize(); i++) {
                Switchable op = (Switchable) operations.get2(i);
                try {
                    if (!op.isActive()) {
                        fireListeners();
                        return false;
                    }
                } catch (SQLException e) {
                    fireListeners();
                    return false;
                }
            }
        } finally {
            // The state is always reset, even on early return.
            state = STATE_IDLE;
        }
        return true;
    }

    /** Commits all statements registered in this transaction. */
    protected void commit() throws SQLException {
        state = STATE_COMMITTING;
        try {
            // Operations are activated for isolation levels 1, 2, 4 and 8; with no isolation (0)
            // commit just clears the lists.
            switch (isolationLevel) {
                case 1:
                case 2:
                case 4:
                case 8:
                    prepareStatements();
                    SQLException myError;
                    for (int i = 0; i < operations.getSize(); i++) {
                        Switchable op = (Switchable) operations.get2(i);
                        try {
                            // Activation runs in list order, so when operation i fails only
                            // operations 0 to i-1 need undoing.
                            op.activate();
                        } catch (SQLException e) {
                            myError = e;
                            // We need to undo all preceding statements.
                            for (int j = i - 1; j >= 0; j--) {
                                Switchable o = (Switchable) operations.get2(j);
                                try {
                                    o.setActive(true);
                                } catch (SQLException e1) {
                                    e1.setNextException(myError);
                                    myError = e1;
                                }
                            }
                            SQLException e2 = SQLState
                                    .SQLException("commit failed:"
                                            + myError.getMessage(), 262144);
                            e2.setNextException(myError);
                            throw e2;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reached only when all operations were activated; on failure the operations and
            // savepoints stay in place.
            closeIdleStatements();
            operations.clear();
            savepoints.clear();
        } finally {
            // Listeners are always notified and cleared, whether the commit worked or not.
            fireListeners();
            state = STATE_IDLE;
        }
    }

    /** Creates a savepoint on the current state, replacing one with the same name. */
    protected TransactionSavepoint setSavepoint(String name) throws SQLException {
        // A new savepoint with the same name takes the place of the old one.
        if (name != null)
            savepoints.removeObject(name);
        // Records the operation count and the statement count, so a rollback can undo just what
        // came after.
        TransactionSavepoint savepoint = new TransactionSavepoint(name, operations
                .getSize(), activeStatements.getSize());
        savepoints.add(savepoint);
        return savepoint;
    }

    /** Removes a savepoint on the current state. You cannot rollback to this state afterwards. */
    protected void releaseSavepoint(String name) throws SQLException {
        if (!savepoints.removeObject(name))
            throw SQLState.SQLException("savepoint " + name
                    + " not found", 262144);
    }

    /** Undoes all statements executed. */
    protected void rollback() throws SQLException {
        // A full rollback undoes every operation, drops all savepoints and closes every statement
        // the rollback allows; it ends the transaction, so the listeners give back its locks.
        try {
            rollbackRange(0, operations.getSize() - 1, 0, 0);
        } finally {
            fireListeners();
        }
    }

    /**
     * Undoes all statements back to the named savepoint.
     */
    protected void rollbackTo(String name) throws SQLException {
        int idx = savepoints.indexOf(name);
        if (idx < 0)
            throw SQLState.SQLException("savepoint " + name
                    + " not found", 262144);
        TransactionSavepoint savepoint = (TransactionSavepoint) savepoints.get2(idx);
        // Savepoints from idx on are dropped, so the named savepoint is gone after the rollback.
        rollbackRange(savepoint.type, operations.getSize() - 1, idx, savepoint.holdability);
    }
    
    /**
     * Undoes the operations from <code>firstActiveStatement</code> up to and including <code>last</code>,
     * keeps only the first <code>savepointStackFrames</code> savepoints and closes the statements
     * from <code>lastActiveStatement</code> on.
     */
    private void rollbackRange(int firstActiveStatement, int last, int savepointStackFrames, int lastActiveStatement) throws SQLException {
        state = STATE_ROLLING_BACK;
        SQLException e = null;
        try {
            // Undone in reverse order, and every operation is removed even when undoing it fails;
            // the errors are chained with the last first.
            for (int i = last; i >= firstActiveStatement; i--) {
                Switchable op = (Switchable) operations.removeAt(i);
                SQLException e1 = null;
                try {
                    op.setActive(false);
                } catch (SQLException se) {
                    e1 = se;
                    e1.setNextException(e);
                    e = e1;
                }
            }
            // Zero drops all savepoints; otherwise only the first savepointStackFrames are kept.
            if (savepointStackFrames == 0)
                savepoints.clear();
            else {
                while (savepoints.getSize() > savepointStackFrames)
                    savepoints.deleteAt(savepoints.getSize() - 1);
            }
            closeFrom(lastActiveStatement);
            // The error is thrown only after the savepoints and statements have been cleaned up.
            if (e != null) {
                SQLException e2 = SQLState.SQLException("rollback failed:"
                        + e.getMessage(), 262144);
                e2.setNextException(e);
                throw e2;
            }
        } finally {
            state = STATE_IDLE;
        }
    }

    /**
     * Adds a listener to the transaction that is notified when the transaction
     * ends.
     */
    public void addListener(BindingSlot l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Adds a listener to the transaction that is notified when the transaction
     * ends.
     */
    public void addListener(TransactionEndListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /** Registers as listener every binding slot among the operations that asks for it. */
    private void prepareStatements() throws SQLException {
        try {
            for (int i = 0; i < operations.getSize(); i++) {
                Switchable op = (Switchable) operations.get2(i);
                if (op instanceof BindingSlot) {
                    if (((BindingSlot) op).checkValue(this))
                        addListener((BindingSlot) op);
                }
            }
        } catch (SQLException e) {
            fireListeners();
            SQLException e1 = SQLState.SQLException("prepare failed:"
                    + e.getMessage(), 262144);
            e1.setNextException(e);
            throw e1;
        }
    }

    private void fireListeners() {
        synchronized (listeners) {
            // Each listener is removed before it is called, so it runs once per transaction end; a
            // listener error is ignored.
            for (int i = listeners.getSize() - 1; i >= 0; i--)
                try {
                    Object o = listeners.removeAt(i);
                    if (o instanceof BindingSlot)
                        ((BindingSlot) o).setValue(this);
                    else if (o instanceof TransactionEndListener)
                        ((TransactionEndListener) o).transactionEnded();
                } catch (SQLException e) {
                    // Ignore
                }
        }
    }

    public void registerNamed(MetaRecord namedObj) throws SQLException {
        // Names are stored without regard to case; a second object with the same name takes the
        // place of the first.
        namedObjects.put(namedObj.getName(), namedObj);
    }
    
    protected MetaRecord findNamed(String name) {
        return (MetaRecord) namedObjects.get(name);
    }
}
