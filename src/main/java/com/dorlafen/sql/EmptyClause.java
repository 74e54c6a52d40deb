package com.dorlafen.sql;

/**
 * Clause with no fields, tagged with kind 181.
 */
class EmptyClause extends BaseRecord
{
    protected EmptyClause()
    {
        type = 181;
    }
}
