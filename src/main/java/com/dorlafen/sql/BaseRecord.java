package com.dorlafen.sql;

/**
 * Common shape of parsed clauses; each subclass constructor sets kind to identify itself.
 */
abstract class BaseRecord
{
    protected int kind;
    protected IndexNode2[] children;
    protected Subquery[] operands;
    protected String alias;
    protected String typeName;
}
