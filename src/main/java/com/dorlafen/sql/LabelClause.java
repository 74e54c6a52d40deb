package com.dorlafen.sql;

/**
 * Clause tagged with kind 7.
 */
class LabelClause extends BaseRecord
{
    protected String label;
    protected Boolean flag;

    protected LabelClause(String label, Boolean flag)
    {
        type = 7;
        this.label = label;
        this.flag = flag;
    }
}
