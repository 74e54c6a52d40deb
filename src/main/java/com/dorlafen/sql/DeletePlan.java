package com.dorlafen.sql;

/**
 * The plan of a DELETE (statement code 77): the rows of the WHERE clause are removed.
 */
class DeletePlan extends Plan {
    protected FilterState whereClause;
}
