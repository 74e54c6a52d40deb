package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnDef;

/**
 * The plan of a SELECT (statement codes 74 and 75). The select expressions are the values of its
 * RowBuffer2 handle.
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
     * TOP n PERCENT: the percentage of the rows returned, -1 when not given.
     */
    protected int percent = -1;

    /**
     * The plans of a set operation (UNION ...), null for a plain query; subPlanIndex[i] is the
     * link code (57 UNION, 60 UNION ALL, ...) between subPlans[i] and subPlans[i + 1].
     */
    protected SelectPlan[] subPlans;
    protected int[] subPlanIndex;

    /**
     * The INTO OUTFILE name, or null.
     */
    protected String outFile;

    protected OrderSpec orderBy;

    /**
     * The GROUP BY mapping of the result columns to the group keys and aggregates, or null.
     */
    protected int[][] keyMap;

    /**
     * The columns of the result.
     */
    protected ColumnDef[] columns;
}
