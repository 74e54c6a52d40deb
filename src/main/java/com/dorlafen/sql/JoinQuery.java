package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A join of two FROM items: left JOIN right [ON condition | USING (names)]. left is a table
 * source or, for a chain of joins, the JoinQuery of the joins before it. The join is the Cursor of
 * the columns taken from its sides (ColumnAlias); the executor runs it.
 */
class JoinQuery implements Cursor {
    protected Object left;
    protected Object right;
    /** The JOIN_Type tag: INNER 48, FULL 49, CROSS 51, LEFT 53 or RIGHT 54. */
    protected int joinType;
    protected boolean natural;
    /** The ON condition, the ObjectList of USING column names, or null. */
    protected Object condition;
    /** Set for a join in parentheses, which is one FROM item of its own. */
    protected boolean flattened;
    protected String alias;

    protected JoinQuery(Object left, Object right, int joinType, boolean natural, Object condition) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.natural = natural;
        this.condition = condition;
    }

    protected void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getValue(ColumnMetaData column, int options, String charset) throws SQLException {
        throw new UnsupportedOperationException("step 6: joins");
    }

    public int getRowCount() throws SQLException {
        throw new UnsupportedOperationException("step 6: joins");
    }

    public boolean next() throws SQLException {
        throw new UnsupportedOperationException("step 6: joins");
    }
}
