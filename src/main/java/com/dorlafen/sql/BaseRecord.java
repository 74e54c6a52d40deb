package com.dorlafen.sql;

/**
 * Common shape of parsed statements and clauses; each subclass constructor sets type, the statement
 * code (a SymbolID value), to identify itself.
 */
abstract class BaseRecord
{
    protected int type;
    /** The derived tables and subqueries of the statement (TokenHandler attaches them). */
    protected SubqueryNode[] lobSource;
    protected Subquery[] subquery;
    protected String alias;
    protected String typeName;
    /** The statement's own SQL text, and the value of its terminator token. */
    protected String sqlText;
    protected String name;
}
