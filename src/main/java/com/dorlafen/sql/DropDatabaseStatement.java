package com.dorlafen.sql;

/**
 * DROP DATABASE [IF EXISTS] name, statement code 6. A null ifExists means the clause was not given.
 */
class DropDatabaseStatement extends BaseRecord {
    protected String databaseName;
    protected Boolean ifExists;

    protected DropDatabaseStatement(String databaseName, Boolean ifExists) {
        type = SymbolID.DROP_DATABASE;
        this.databaseName = databaseName;
        // A Boolean rather than a boolean keeps null for an absent clause apart from false.
        this.ifExists = ifExists;
    }
}
