/*
 * Holds one parsed SQL text split into statement nodes, a lazily opened Plan per node, a parameter
 * block (cursor) and named-parameter maps. getOrCreateResult opens a node's plan on first use and
 * binds its parameter markers to the block; checkParameters verifies that the current parameter
 * row is complete. closeStatements releases everything once. modCount lets holders of a saved
 * change id tell whether the statement changed since they saved it.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.CachedBlock;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

class StatementBase implements com.dorlafen.global.Expirable {
    private String sql;
    protected AbstractConnection connection;
    protected ConnectionSettings sessionContext;
    protected StatementNode statementInfo;
    protected BaseRecord statements[];
    protected Plan results[];
    protected transient boolean batchMode = false;
    protected CachedBlock cursor;
    protected CaseFoldHashMap paramTable;
    private CaseFoldHashMap namedParams;
    private int modCount;

    protected String getSql() {
        return sql;
    }

    protected String getSqlText(int n) {
        if (statements != null && n < statements.length) {
            // Out of range, or after closeStatements sets the array to null, this falls back to
            // the whole SQL text.
            return statements[n].sqlText;
        } else {
            return sql;
        }
    }
    protected StatementBase(AbstractConnection conn, StatementNode stmts, String sql) throws SQLException {
        this.connection = conn;
        this.sessionContext = conn.getSettings();
        this.statementInfo = stmts;
        this.sql = sql;
        statements = new BaseRecord[stmts.buffer.size()];
        stmts.buffer.copyInto(statements);
        results = new Plan[statements.length];
        cursor = new CachedBlock();
        // On a read-only connection every node must be of type 74, or construction fails.
        if (conn.isReadOnly() == true) {
            for (int x=0;x<statements.length;x++)
                if (statements[x].type != 74) {
                    throw SQLState.SQLException("Error: The database is in read-only mode so that you can only use SELECT sql command, ohterwise please use Connection.setReadOnly(false) first.", 147456);
                }
        }
    }

    protected void finalize() {
        closeStatements(-1);
    }

    protected final synchronized Plan getOrCreateResult(int idx, StatementImpl parent) throws SQLException {
        if (results[idx] == null) {
            ColumnHolder recs;
            // Types 12, 74 and 75 get a SelectHandle; all others get a ColumnHolder.
            switch (statements[idx].type) {
                case 12: recs = new SelectHandle(this); break;
                case 74:
                case 75:
                    recs = new SelectHandle(this); break;
                default: recs = new ColumnHolder(this);
            }
            try {
                switch (statements[idx].type) {
                    // The last flag is true unless the parent's concurrency is 1008.
                    case 12: results[idx] = CursorFactory.openExpressionCursor(0, null, ((CreateViewStatement)statements[idx]).statement, (SelectHandle)recs, parent.getFetchSize(), parent.getResultSetConcurrency() != 1008, sessionContext); break;
                    case 73: results[idx] = CursorFactory.openBatchCursor(batchMode, (ValueClause)statements[idx], recs, parent.getFetchSize(), sessionContext); break;
                    case 74:
                    case 75: results[idx] = CursorFactory.openExpressionCursor(0, null, (ExpressionNode)statements[idx], (SelectHandle)recs, parent.getFetchSize(), parent.getResultSetConcurrency() != 1008, sessionContext); break;
                    case 76: results[idx] = CursorFactory.openColumnSpecCursor((UpdateStatement)statements[idx], recs, parent.getFetchSize(), sessionContext); break;
                    case 77: results[idx] = CursorFactory.openIndexSpecCursor((BitClause)statements[idx], recs, parent.getFetchSize(), sessionContext); break;
                }
            } catch (SQLException e) { recs.release(-1); throw e; }
            if (results[idx] != null) bindParameters(results[idx]);
        }
        return results[idx];
    }

    /**
     * Binds the parameter markers of a new plan to the parameter block (cursor), whose current row
     * holds their values.
     */
    private void bindParameters(Plan plan) {
        // Sized by the statement's parameter count; collectParams fills the slots of markers found
        // in the plan.
        ParameterMetaDataFactory[] found = new ParameterMetaDataFactory[statementInfo.size];
        DorlafenParameterMetaData.collectParams(found, plan);
        for (int x=0;x<found.length;x++)
            if (found[x] != null) found[x].marker.bind(cursor);
    }

    /**
     * Fails when a parameter of the current parameter row has no value; setting a value, or
     * registering an out parameter, marks it in byteRows. The markers of a view definition (a
     * procedure) are given values only when it is called.
     */
    protected void checkParameters() throws SQLException {
        if (statements.length == 1 && statements[0].type == 12) return;
        // e.g. with 3 parameters and current row [1,0,1] this throws for parameter 2; a null
        // byteRows throws for parameter 1; 0 parameters pass.
        for (int x=0;x<statementInfo.size;x++)
            if (cursor.byteRows == null || cursor.byteRows[cursor.index][x] == 0)
                throw SQLState.SQLException("No value is set for parameter " + (x+1) + ".", 139299);
    }

    protected void closeStatements(int flags) {
        // The null check on statements makes later calls, including the one from finalize, do
        // nothing.
        if (statements != null) {
            statements = null;
            if (results != null) {
                for (int x=0;x<results.length;x++)
                    if (results[x] != null) {
                        results[x].release(flags);
                        results[x] = null;
                    }
                results = null;
            }
            if (cursor != null) {
                cursor.clear();
                cursor = null;
            }
            if (paramTable != null) {
                // Values are taken before the map is cleared, then each binding is released.
                Object[] params = paramTable.values();
                paramTable.clear();
                paramTable = null;
                for (int x=0;x<params.length;x++) {
                     ((ParamBinding)params[x]).release();
                }
            }
            if (namedParams != null) {
                namedParams.clear();
                namedParams = null;
            }
            connection = null;
        }
    }

    protected int findParamIndex(String name) throws SQLException {
        if (this.namedParams != null) {
            ParameterRef r = (ParameterRef) this.namedParams.get(name);
            // Ordinals are 0-based, so the returned index is 1-based.
            if (r != null) return r.getOrdinal()+1;
        }
        Object[] names = this.paramTable.keys();
        for (int x=0;x<names.length;x++) {
             // Each key is a call statement whose first argument's ordinal offsets the
             // sub-statement's own parameters, e.g. offset 2 and sub-ordinal 0 give 3.
             int cols = ((CallStatement)names[x]).arguments[0].getOrdinal();
             ParamBinding pb = (ParamBinding)this.paramTable.get(names[x]);
             if (pb.subPS.cachedStatement.namedParams !=null) {
                 ParameterRef r = (ParameterRef)pb.subPS.cachedStatement.namedParams.get(name);
                 if (r!=null) return cols+r.getOrdinal()+1;
             }
        }
        throw SQLState.SQLException(new StringBuffer().append("An invalid parameter name ").append(name).toString(), 139299);
    }

    protected synchronized int getModCount() {
        return modCount;
    }

    protected synchronized void incrementModCount() {
        this.modCount++;
    }

    protected ParameterRef getOrCreateNamedParam(String name) {
        if (namedParams == null) namedParams = new CaseFoldHashMap(100, true);
        ParameterRef t = (ParameterRef) namedParams.get(name);
        if (t == null) {
            // A new name takes the next ordinal and raises the parameter count, so bindParameters
            // and checkParameters also cover it; a repeated name returns the existing reference.
            t = new ParameterRef(statementInfo.size++);
            t.setName(name);
            namedParams.put(name, t);
        }
        return t;
    }

    public synchronized boolean isStale(int changeId) {
       // A caller saves getModCount and later passes it here; any incrementModCount in between
       // makes it stale.
       return this.modCount != changeId;
    }

    public synchronized void closeIfCurrent(int changeId) {
        // Closes only when no change has happened since changeId was taken.
        if (!isStale(changeId)) closeStatements(-1);
    }
}
