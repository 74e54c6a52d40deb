package com.dorlafen.sql;

/**
 * PACK DATABASE [IF EXISTS] name, statement code 7. A null ifExists means the clause was not given.
 */
class PackDatabaseStatement extends BaseRecord
{
    protected String databaseName;
    /**
     * A Boolean so that null can mark IF EXISTS as absent.
     */
    protected Boolean ifExists;

    protected PackDatabaseStatement(String databaseName, Boolean ifExists)
    {
        type = 7;
        this.databaseName = databaseName;
        this.ifExists = ifExists;
    }
}
