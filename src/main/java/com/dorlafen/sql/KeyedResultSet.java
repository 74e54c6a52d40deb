/*
 * Unpivots a query: each source row with several value columns becomes one output row per non-null
 * value, with that value in the id column, the value column's name in the name column and the
 * other columns copied. prepareCommand must run first: it rewrites the caller's statement into an
 * inner query and returns an outer statement that reads from this table. defineColumns then opens
 * a cursor on the inner query and builds the column definitions. getResultSet runs that cursor
 * once and keeps the produced rows in memory, and close releases whatever is still held.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Table that turns a set of value columns of a query into rows holding
 * the value in the id column and the column name in the name column.
 * The rows are kept in memory in a result set.
 */
class KeyedResultSet extends ResultSetTable {
    /**
     * Inserted as the first operand of the inner statement in prepareCommand.
     */
    private Object owner;
    private String idColumn, nameColumn;
    private String[] extraValues;
    /**
     * Inner statement: the caller's select list without the id and name columns, followed by one
     * column per value name.
     */
    private ExpressionNode statement;
    /**
     * Cursor over the inner statement; set to null once getResultSet or close has released it.
     */
    private SelectPlan cursor;
    private ColumnDef[] columns2;
    private ResultSetData cachedResult;

    /** Positions of the columns that are passed through unchanged. */
    private int[] originalIndexes;
    /**
     * Positions of the id and name columns in the output row; -1 until prepareCommand finds or
     * appends them.
     */
    private int idIndex = -1, nameIndex = -1;

    protected KeyedResultSet(Object owner, String idColumn, String nameColumn, ObjectList names, String fileIdentifier, ConnectionSettings context) throws SQLException {
        super(fileIdentifier, context);
        this.owner = owner;
        this.idColumn = idColumn;
        this.nameColumn = nameColumn;
        // Value column names, in the order they are appended to the inner query and read back in
        // getResultSet.
        extraValues = new String[names.getSize()];
        names.copyInto(extraValues);
    }

    /**
     * Takes the id and name columns out of the select list of <code>statement</code>,
     * appends the value columns to it and returns a statement that selects
     * the original columns from this table.
     */
    protected ExpressionNode prepareCommand(ExpressionNode statement) throws SQLException {
        ObjectList row1 = new ObjectList(0);
        IntList indexList = new IntList();
        // Example: list a, id, b, name with value names x, y gives output a, id, b, name (idIndex
        // 1, nameIndex 3, originalIndexes 0 and 2) and inner list a, b, x, y.
        for(int i = 0; i < statement.leftList.getSize(); i++) {
            Object o = statement.leftList.get2(i);
            if(o instanceof AliasedExpression) {
                AliasedExpression col = (AliasedExpression)o;
                AliasedExpression col2 = new AliasedExpression(col.getName());
                col2.setAlias(col.getAlias());
                row1.add(col2);
                if(idColumn.equalsIgnoreCase(col.getName())
                        || nameColumn.equalsIgnoreCase(col.getName())) {
                    if(idColumn.equalsIgnoreCase(col.getName()))
                        idIndex = row1.getSize() - 1;
                    else
                        nameIndex = row1.getSize() - 1;
                    // The id and name columns exist only in the output, so they leave the inner
                    // list; i-- revisits the element that shifts into slot i.
                    statement.leftList.deleteAt(i);
                    i--;
                } else {
                    indexList.add(row1.getSize() - 1);
                }
            } else if(o != null) {
                // Non-aliased items stay in the inner list and are passed through under their
                // text.
                row1.add(new AliasedExpression(o.toString()));
                indexList.add(row1.getSize() - 1);
            }
        }
        // Output columns not named in the select list are appended at the end.
        if(idIndex < 0) {
            row1.add(new AliasedExpression(idColumn));
            idIndex = row1.getSize() - 1;
        }
        if(nameIndex < 0) {
            row1.add(new AliasedExpression(nameColumn));
            nameIndex = row1.getSize() - 1;
        }
        originalIndexes = indexList.toArray();
        for(int i = 0; i < extraValues.length; i++) {
            statement.leftList.add(new AliasedExpression(extraValues[i]));
        }
        statement.operands.insert(0, owner);
        this.statement = statement;
        ObjectList row2 = new ObjectList(1);
        row2.add(this);
        // Outer statement that selects the output columns from this table.
        ExpressionNode sl = new ExpressionNode(null, null, row1, null);
        sl.operands = row2;
        return sl;
    }

    
    protected void defineColumns(SelectHandle cols, SelectHandle columnsToSet, int paramCount, ConnectionSettings context) throws SQLException {
        SelectHandle tc = new SelectHandle(columnsToSet);
        try {
            // The caller's children are lent to the handle only while the cursor opens, then
            // cleared from cols even if opening fails.
            if(cols.children != null)
                tc.children = cols.children;
            cursor = CursorFactory.openExpressionCursor(0, null, statement, tc, paramCount, true, context);
        } finally {
            if(cols.children != null)
                cols.children = null;
        }
        columns2 = new ColumnDef[originalIndexes.length + 2];
        for(int i = 0; i < originalIndexes.length; i++) {
            // The first inner columns are the passthrough ones, in the order of originalIndexes.
            columns2[originalIndexes[i]] = ColumnMetaData.toColumn(tc.values[i], context.charSet);
        }
        // The name column must fit the longest value column name.
        int maxNameLength = 0;
        for(int i = originalIndexes.length; i < tc.values.length; i++) {
            int y = ((ColumnMetaData)((AliasedExpression)tc.values[i]).getInner()).getColumnName().length();
            if(y > maxNameLength)
                maxNameLength = y;
        }
        // The id column takes its SQL type, size, precision and scale from the first value column.
        ColumnMetaData col = (ColumnMetaData)((AliasedExpression)tc.values[originalIndexes.length]).getInner();
        columns2[idIndex] = new ColumnDef(null, 9, idColumn, col.getSqlType(), 1, col.getDisplaySize(), col.getPrecision(), col.getScale(), col.getAttributes());
        columns2[nameIndex] = new ColumnDef(null, 9, nameColumn, Types.VARCHAR, 0, maxNameLength, 0, 0, col.getAttributes());
        super.loadColumns(columns2, false, context.charSet);
    }
    /**
     * @see com.dorlafen.sql.ResultSetTable#getResultSet()
     */
    protected ResultSet getResultSet() throws SQLException {
        if(cachedResult == null) {
            // Runs only on the first call; later calls return the cached rows.
            ResultHandle rs = SqlExecutor.executeQuery(false, cursor, new QueryGuard(""), null, 0, 0, false, false, cursor.handle.owner.sessionContext);
            ObjectList resultRows = new ObjectList();
            int c = getColumnCount();
            int c2 = rs.getColumnCount();
            Object[] row1 = new Object[c];
            while(rs.next()) {
                for(int i = 0; i < originalIndexes.length; i++) {
                    row1[originalIndexes[i]] = rs.getObject(i + 1);
                }
                // One row for every value column that is not null.
                for(int i = 0; i < extraValues.length; i++) {
                    // Value columns are the last extraValues.length columns of the inner result;
                    // with 5 columns and 2 values, value i=0 is column 4.
                    row1[idIndex] = rs.getObject(c2 - extraValues.length + i + 1);
                    if(row1[idIndex] != null) {
                        row1[nameIndex] = extraValues[i];
                        resultRows.add(row1);
                        // The stored row is kept and a copy is reused, so later writes leave added
                        // rows unchanged. Example: a=1, b=2, x=5, y=null yields the single row 1,
                        // 5, 2, x.
                        row1 = com.dorlafen.global.ArrayUtil.cloneArray(row1);
                    }
                }
            }
            rs.close();
            cachedResult = new ResultSetData(columns2, resultRows, cursor.handle.owner.sessionContext.charSet);
            try {
                // Once the rows are cached the cursor is released, and nulling it keeps close from
                // releasing it again.
                cursor.release(-1);
            } finally {
                cursor = null;
            }
        }
        return cachedResult;
    }

    /**
     * Releases a cursor that was never consumed and closes the cached rows; a close failure on the
     * cache is dropped so both fields are still cleared.
     */
    protected void close(int arg) throws SQLException {
        super.close(arg);
        if(cursor != null) {
            try {
                cursor.release(arg);
            } finally {
                cursor = null;
            }
        }
        if(cachedResult != null) {
            try {
                cachedResult.close();
            } catch(SQLException e) {
            } finally {
                cachedResult = null;
            }
        }
    }
}
