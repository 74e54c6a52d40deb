package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;
import java.util.BitSet;

/**
 * A join of two FROM items: left JOIN right [ON condition | USING (names)]. left is a table
 * source or, for a chain of joins, the JoinQuery of the joins before it. The join is the Cursor of
 * the columns taken from its sides (ColumnAlias); the executor runs it: next() moves to the next
 * joined row by nested loops, and the columns of a side an outer join fills with NULLs read null.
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

    /** The planned sides: a Record (a table or a table-valued FROM item) or a JoinQuery. */
    private Object leftSource;
    private Object rightSource;
    /** How FROM names a Record side; null for a join side. */
    private ColumnRef leftName;
    private ColumnRef rightName;

    /** The columns of the join (ColumnAlias): those of the left side, then those of the right side. */
    private ColumnMetaData[] columns;
    private int leftCount;
    /** For a USING or NATURAL column of the left part: its copy in the right part. */
    private ColumnMetaData[] merged;
    /** The right copies of the USING and NATURAL columns, which * and unqualified names pass over. */
    private boolean[] hidden;

    /** The join condition as AND terms (ON, or the equalities of USING and NATURAL); null for none. */
    protected Object[] on;
    private int options;
    private String charset;

    /**
     * Set by next() when the left side of the current row is filled with NULLs; getValue then
     * reads that side as null.
     */
    private boolean leftNull;
    private boolean rightNull;
    /**
     * Whether an outer row is current and the inner side is still being read for it.
     */
    private boolean outerOpen;
    /**
     * Whether the current outer row has joined at least one inner row.
     */
    private boolean matched;
    /** FULL JOIN: the second pass over the inner side, for its rows that matched no row. */
    private boolean unmatchedPass;
    /**
     * FULL JOIN only: the numbers of the inner rows that met the condition with some outer row.
     */
    private BitSet innerMatched;
    /**
     * Position of the current inner row, counted from 0 since the inner side was last rewound.
     */
    private int innerRow;
    private int position;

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

    /**
     * Takes the planned sides and makes the columns of the join; for USING and NATURAL also the
     * equalities of the join columns. An ON condition is bound by the planner into on.
     *
     * @param leftName how FROM names the left side when it is a Record, else null
     */
    protected void open(Object leftSource, ColumnRef leftName, Object rightSource, ColumnRef rightName,
            ConnectionSettings c) throws SQLException {
        this.leftSource = leftSource;
        this.leftName = leftName;
        this.rightSource = rightSource;
        this.rightName = rightName;
        options = c.formatOptions;
        charset = c.charSet;
        ColumnMetaData[] l = sideColumns(leftSource);
        ColumnMetaData[] r = sideColumns(rightSource);
        leftCount = l.length;
        columns = new ColumnMetaData[l.length + r.length];
        // merged and hidden are indexed like columns.
        merged = new ColumnMetaData[columns.length];
        hidden = new boolean[columns.length];
        for (int i = 0; i < columns.length; i++) {
            ColumnMetaData target = i < leftCount ? l[i] : r[i - leftCount];
            columns[i] = new ColumnAlias(this, target.getSource(), i, target);
            // the columns a side hides stay hidden
            Object side = i < leftCount ? leftSource : rightSource;
            // A nested join's hidden flags carry over, so a column it hides stays out of * and
            // NATURAL here.
            hidden[i] = side instanceof JoinQuery && ((JoinQuery) side).hidden[i < leftCount ? i : i - leftCount];
        }
        on = null;
        ObjectList names = condition instanceof ObjectList ? (ObjectList) condition : null;
        if (natural) {
            // the columns both sides have
            names = new ObjectList();
            for (int i = 0; i < leftCount; i++) {
                // Hidden left columns are skipped, so a column already merged in a nested join is
                // matched only once.
                if (!hidden[i] && lookup(rightSource, rightName, null, columns[i].getName()) != null) {
                    names.add(columns[i].getName());
                }
            }
        }
        if (names != null) {
            on = new Object[names.size()];
            for (int i = 0; i < on.length; i++) {
                String name = (String) names.get(i);
                ColumnMetaData a = lookup(leftSource, leftName, null, name);
                ColumnMetaData b = lookup(rightSource, rightName, null, name);
                if (a == null || b == null) {
                    throw SQLState.SQLException("Invalid column name: " + name, 213249);
                }
                // With 3 left columns and a USING column at right index 1, ri is 4.
                int li = a.getIndex();
                int ri = leftCount + b.getIndex();
                // The left copy points to its right copy so getValue can read it when the left
                // side is NULL.
                merged[li] = columns[ri];
                hidden[ri] = true;
                // One term per name; accepts() needs every term to match.
                on[i] = new SqlExpression(37, columns[li], columns[ri]);
            }
        }
    }

    /**
     * The columns of a side: a join gives all of its columns, the hidden ones too.
     */
    private static ColumnMetaData[] sideColumns(Object side) throws SQLException {
        // A nested join gives its ColumnAlias objects, whose indexes are positions in that join,
        // not in its tables.
        if (side instanceof JoinQuery) {
            return ((JoinQuery) side).columns;
        }
        Record r = (Record) side;
        ColumnMetaData[] result = new ColumnMetaData[r.getColumnCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = r.getColumn(i);
        }
        return result;
    }

    /**
     * The column name stands for in a FROM item, or null: a Record named ref (by its alias or
     * table name, when qualifier is given) or a join.
     *
     * @throws SQLException when an unqualified name is a column of both sides of a join
     */
    static ColumnMetaData lookup(Object item, ColumnRef ref, String qualifier, String name) throws SQLException {
        if (item instanceof JoinQuery) {
            return ((JoinQuery) item).findColumn(qualifier, name);
        }
        // With a qualifier, a Record side answers only when FROM names it so; a join side checks
        // the qualifier against its own tables.
        if (qualifier != null && !isNamed(ref, qualifier)) {
            return null;
        }
        return ((Record) item).findColumn(name);
    }

    /**
     * Whether FROM names an item so: by its alias, or by its table name when it has no alias.
     */
    static boolean isNamed(ColumnRef ref, String name) {
        return name.equalsIgnoreCase(ref.getAlias() != null ? ref.getAlias() : ref.getTableName());
    }

    /**
     * The column of the join a name stands for, or null. An unqualified name (or one qualified
     * with the alias of the join) is looked for on both sides, a USING or NATURAL column once;
     * another qualifier names a table inside the join.
     */
    protected ColumnMetaData findColumn(String qualifier, String name) throws SQLException {
        if (qualifier == null || qualifier.equalsIgnoreCase(alias)) {
            ColumnMetaData a = lookup(leftSource, leftName, null, name);
            ColumnMetaData b = lookup(rightSource, rightName, null, name);
            // Pseudo columns (negative index) skip the hidden check. A hidden right copy is
            // dropped so the name resolves to the left copy without ambiguity.
            if (b != null && b.getIndex() >= 0 && hidden[leftCount + b.getIndex()]) {
                b = null;
            }
            if (a != null && b != null) {
                throw SQLState.SQLException("Ambiguous column name: " + name, 213249);
            }
            // When neither side has the name, joined(null, ...) returns null.
            return a != null ? joined(a, 0) : joined(b, leftCount);
        }
        ColumnMetaData a = lookup(leftSource, leftName, qualifier, name);
        if (a != null) {
            return joined(a, 0);
        }
        return joined(lookup(rightSource, rightName, qualifier, name), leftCount);
    }

    /**
     * The column of the join for a column of a side whose columns start at offset. A pseudo column
     * of a table (a negative index, such as _LockFlag_) is none of the join's columns: it reads its
     * own table.
     */
    private ColumnMetaData joined(ColumnMetaData c, int offset) {
        return c == null ? null : c.getIndex() < 0 ? c : columns[offset + c.getIndex()];
    }

    /**
     * The columns * (qualifier null or the alias of the join) or qualifier.* stands for; null when
     * no table of the join has that name.
     */
    protected ColumnMetaData[] starColumns(String qualifier) throws SQLException {
        ObjectList result = new ObjectList();
        // For a nested table, qualifier.* collects all of that table's columns, hidden ones
        // included.
        if (qualifier == null || qualifier.equalsIgnoreCase(alias)) {
            for (int i = 0; i < columns.length; i++) {
                if (!hidden[i]) {
                    result.add(columns[i]);
                }
            }
        } else {
            addSide(result, leftSource, leftName, 0, qualifier);
            addSide(result, rightSource, rightName, leftCount, qualifier);
            if (result.size() == 0) {
                return null;
            }
        }
        ColumnMetaData[] array = new ColumnMetaData[result.size()];
        result.copyInto(array);
        return array;
    }

    private void addSide(ObjectList result, Object side, ColumnRef name, int offset, String qualifier)
            throws SQLException {
        ColumnMetaData[] found = null;
        if (side instanceof JoinQuery) {
            found = ((JoinQuery) side).starColumns(qualifier);
        } else if (isNamed(name, qualifier)) {
            found = sideColumns(side);
        }
        if (found != null) {
            for (int i = 0; i < found.length; i++) {
                // found holds positions within the side, so offset shifts them into this join's
                // columns.
                result.add(columns[offset + found[i].getIndex()]);
            }
        }
    }

    public Object getValue(ColumnMetaData column, int options, String charset) throws SQLException {
        int i = column.getIndex();
        // Indexes below leftCount belong to the left side.
        if (i < leftCount ? leftNull : rightNull) {
            // a USING column reads the other side's copy when its own side is filled with NULLs
            return merged[i] != null && !rightNull ? merged[i].getValue(options, charset) : null;
        }
        return ((ColumnAlias) column).target.getValue(options, charset);
    }

    /**
     * The number of joined rows read since the join was rewound.
     */
    public int getRowCount() throws SQLException {
        return position;
    }

    /**
     * Positions the join before its first row.
     */
    protected void reset() throws SQLException {
        // Only the outer side is rewound here; next() rewinds the inner side for every outer row.
        SqlExecutor.rewind(joinType == 54 ? rightSource : leftSource);
        outerOpen = false;
        unmatchedPass = false;
        leftNull = false;
        rightNull = false;
        position = 0;
        // A fresh BitSet for FULL JOIN forgets the matches of an earlier run.
        innerMatched = joinType == 49 ? new BitSet() : null;
    }

    /**
     * Moves to the next joined row. The outer side (the right one of a RIGHT JOIN, else the left
     * one) is read once; for each of its rows the inner side is read through and its rows that
     * meet the condition are joined. An outer join gives an outer row without a match once with an
     * inner side of NULLs; FULL JOIN at last also the inner rows that matched no outer row.
     */
    public boolean next() throws SQLException {
        // For RIGHT JOIN (54) the sides swap roles, so the right side drives the loop.
        boolean rightOuter = joinType == 54;
        Object outer = rightOuter ? rightSource : leftSource;
        Object inner = rightOuter ? leftSource : rightSource;
        // Cleared on every call, so NULL filling lasts for one returned row only.
        leftNull = false;
        rightNull = false;
        while (true) {
            if (unmatchedPass) {
                // Each inner row with no recorded match is given once, with the left side NULL.
                while (SqlExecutor.advance(inner)) {
                    innerRow++;
                    if (!innerMatched.get(innerRow)) {
                        leftNull = true;
                        position++;
                        return true;
                    }
                }
                return false;
            }
            if (!outerOpen) {
                if (!SqlExecutor.advance(outer)) {
                    // Only FULL JOIN goes on after the outer side is used up.
                    if (joinType != 49) {
                        return false;
                    }
                    unmatchedPass = true;
                    SqlExecutor.rewind(inner);
                    // Starts at -1 so the first advance makes it 0, the same numbering as the bits
                    // set in the first pass.
                    innerRow = -1;
                    continue;
                }
                outerOpen = true;
                matched = false;
                // The inner side is read again from its start for every outer row.
                SqlExecutor.rewind(inner);
                innerRow = -1;
            }
            while (SqlExecutor.advance(inner)) {
                innerRow++;
                // The method returns with outerOpen still set, so the next call goes on with the
                // following inner row for the same outer row.
                if (accepts()) {
                    matched = true;
                    if (innerMatched != null) {
                        innerMatched.set(innerRow);
                    }
                    position++;
                    return true;
                }
            }
            outerOpen = false;
            // INNER and CROSS skip an unmatched outer row. LEFT, RIGHT and FULL give it once, with
            // the other side NULL.
            if (!matched && (joinType == 53 || joinType == 54 || joinType == 49)) {
                if (rightOuter) {
                    leftNull = true;
                } else {
                    rightNull = true;
                }
                position++;
                return true;
            }
        }
    }

    /**
     * With no terms every pair is accepted; otherwise all terms must match.
     */
    private boolean accepts() throws SQLException {
        if (on != null) {
            for (int i = 0; i < on.length; i++) {
                if (!ExprFactory.matches(on[i], options, charset)) {
                    return false;
                }
            }
        }
        return true;
    }
}
