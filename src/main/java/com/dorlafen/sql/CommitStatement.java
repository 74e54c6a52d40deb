package com.dorlafen.sql;

/**
 * COMMIT, statement code 181. It has no fields.
 */
class CommitStatement extends BaseRecord
{
    /**
     * Only the statement code is set, since COMMIT carries no operands.
     */
    protected CommitStatement()
    {
        type = 181;
    }
}
