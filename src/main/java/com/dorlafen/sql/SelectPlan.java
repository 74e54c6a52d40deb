package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnDef;

/**
 * The plan of a SELECT (statement codes 74 and 75). The select expressions are the values of its
 * SelectHandle handle; a grouped query keeps its HAVING terms in the handle's snapshot and its
 * aggregate functions and column readers in the handle's extraData.
 */
class SelectPlan extends Plan {
    protected FilterState whereClause;

    /**
     * The parameter markers of the whole query, or null when it has none.
     */
    protected Object[] params;

    /**
     * The most rows returned (LIMIT count or TOP n), -1 for no limit.
     */
    protected int limit = -1;

    /**
     * The rows skipped before the first returned (LIMIT offset).
     */
    protected int offset;

    /**
     * LIMIT with parameter markers: {offset, count}, evaluated when the query runs; null otherwise.
     */
    protected Object[] limitParams;

    /**
     * TOP n PERCENT: the percentage of the rows returned, -1 when not given.
     */
    protected int percent = -1;

    /**
     * The plans of a set operation (UNION ...), null for a plain query; subPlanIndex[i] is the
     * link code (57 UNION, 58 INTERSECT, 59 EXCEPT, 60-62 the same with ALL) between the rows of
     * subPlans[0..i] and subPlans[i + 1].
     */
    protected SelectPlan[] subPlans;
    /**
     * Holds one link per pair of neighbouring plans. For example, A UNION B EXCEPT C gives
     * subPlans {A, B, C} and subPlanIndex {57, 59}, and the links apply left to right.
     */
    protected int[] subPlanIndex;

    /**
     * The INTO OUTFILE name, or null.
     */
    protected String outFile;

    /**
     * SELECT ... INTO: the names of the session variables the first row is stored in, or null.
     */
    protected com.dorlafen.global.ObjectList into;

    protected OrderSpec orderBy;

    /**
     * The GROUP BY mapping of the result columns to the group keys and aggregates, or null.
     */
    protected int[][] keyMap;

    /**
     * The columns of the result.
     */
    protected ColumnDef[] columns;

    /**
     * The subqueries of FROM (derived tables), run before the rows are read; null for none.
     */
    protected Subquery[] derived;

    /**
     * Whether the rows are grouped (GROUP BY, or aggregate functions over all rows).
     */
    protected boolean grouped;

    /**
     * The GROUP BY keys, or null; with ROLLUP (TRUE) or CUBE (FALSE) rollup is set.
     */
    protected Object[] groupBy;
    /**
     * Null without ROLLUP or CUBE, so test for null before unboxing, or a NullPointerException
     * follows.
     */
    protected Boolean rollup;

    /**
     * The select values of a grouped query as its groups give them (readers for the columns).
     */
    protected Object[] groupValues;

    /**
     * For each function of the handle's extraData: the expression a column reader carries through
     * the groups, null for an aggregate function.
     */
    protected Object[] readerSources;

    /**
     * START WITH ... CONNECT BY: {start condition or null, Boolean NOCYCLE or null, the PRIOR
     * expression, the expression of the child row}; null without CONNECT BY.
     */
    protected Object[] connectBy;

    /**
     * SELECT DISTINCT.
     */
    protected boolean distinct;

    /**
     * DISTINCT ON: the positions in a result row of the values a row must differ in; null
     * otherwise.
     */
    protected int[] distinctOn;

    /**
     * Whether the query reads columns of an enclosing query (a correlated subquery), so that it
     * runs again for each row of that query.
     */
    protected boolean correlated;

    /**
     * Gives back the handles of the parts of a set operation too.
     */
    protected void release(int id) {
        // A plain query has no parts, so only its own handle is released.
        if (subPlans != null) {
            for (int i = 0; i < subPlans.length; i++) {
                // Each part releases its own parts too, so nested set operations are all reached
                // with the same id.
                subPlans[i].release(id);
            }
        }
        // This plan's own handle is released last, after those of all its parts.
        super.release(id);
    }
}
