package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.ItemLoader;
import com.dorlafen.storage.QueryGuard;

import java.sql.SQLException;

/**
 * Item loader of the TimedTable pool: runs the query of a view, given as {connection, table,
 * view definition}, and keeps its rows.
 */
class CatalogQueryExecutor implements ItemLoader {

    /**
     * Runs the query of the view and returns a TimedTable holding the rows, which closes as soon
     * as no cursor reads it.
     */
    public Object load(String key, int type, Object args, int mode, ConnectionSettings settings, Object reference)
            throws SQLException {
        // args must be an Object[] holding the connection, the ColumnRef and the definition, in
        // that order; other types fail the casts.
        Object[] a = (Object[]) args;
        TimedTable rows = new TimedTable(key, ((ColumnRef) a[1]).getTableName(),
                runView((AbstractConnection) a[0], (ColumnRef) a[1], (String) a[2]), settings.lockTimeout,
                settings.lockTimeout, -1);
        // The args array itself is kept, not a copy.
        rows.source = a;
        return rows;
    }

    /**
     * Parses the definition (CREATE VIEW name [(columns)] AS query), plans and runs its query and
     * returns its rows. A column list of the view renames the columns of the query.
     */
    static ResultHandle runView(AbstractConnection conn, ColumnRef table, String sql) throws SQLException {
        CreateViewStatement view = null;
        StatementNode parsed = conn.parseSql(sql);
        // The last CREATE VIEW found wins if the definition holds more than one.
        for (int i = 0; i < parsed.buffer.size(); i++) {
            if (parsed.buffer.get(i) instanceof CreateViewStatement) {
                view = (CreateViewStatement) parsed.buffer.get(i);
            }
        }
        if (view == null) {
            throw SQLState.SQLException("Failed to open view " + table.getTableName()
                    + " because its definition is no query.", 270337);
        }
        // the query alone, so that a read-only connection reads the view too
        StatementNode query = new StatementNode();
        query.buffer.add(view.statement);
        // The size of the whole parse is kept, though only the query is in the buffer.
        query.size = parsed.size;
        SelectHandle h = new SelectHandle(new StatementBase(conn, query, sql));
        SelectPlan p;
        try {
            p = CursorFactory.openExpressionCursor(0, null, view.statement, h, 0, true, conn.getSettings());
        } catch (SQLException e) {
            // If the plan cannot be opened, the handle is released here before the error is
            // rethrown; once the plan exists, only the plan is released below.
            h.release(-1);
            throw e;
        }
        try {
            if (view.columnNames != null) {
                // Renaming stops at the shorter list; extra names are ignored and extra columns
                // keep their labels.
                for (int i = 0; i < p.columns.length && i < view.columnNames.size(); i++) {
                    p.columns[i].setLabel((String) view.columnNames.get(i));
                }
            }
            ResultHandle rows = SqlExecutor.executeQuery(false, p, new QueryGuard(sql), null, 0, 0, false, false,
                    conn.getSettings());
            // the rows outlive the tables, which close with the plan: memos are read at once
            if (rows instanceof ResultSetData) {
                ((ResultSetData) rows).readLobs();
            }
            return rows;
        } finally {
            // The plan is released on success and on failure, after the memos have been read.
            p.release(-1);
        }
    }
}
