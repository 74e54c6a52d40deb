package com.dorlafen.sql;

/**
 * TRUNCATE DATABASE [IF EXISTS] name, statement code 8. A null ifExists means the clause was not
 * given.
 */
class TruncateDatabaseStatement extends BaseRecord {

    /**
     * Stored as given and never checked for null.
     */
    protected String databaseName;
    protected Boolean ifExists;

    /**
     * Always sets kind 8 and stores both arguments as given.
     */
    protected TruncateDatabaseStatement(String databaseName, Boolean ifExists) {
        this.type = 8;
        this.databaseName = databaseName;
        this.ifExists = ifExists;
    }
}
