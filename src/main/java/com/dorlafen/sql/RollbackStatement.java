package com.dorlafen.sql;

/**
 * ROLLBACK [TO SAVEPOINT savepoint], record type 182; savepoint is null for a plain ROLLBACK.
 */
class RollbackStatement extends BaseRecord {

    String savepoint;

    protected RollbackStatement(String savepoint) {
        // Code 182 marks a rollback; which kind is decided only by savepoint.
        this.type = 182;
        // Null means roll back the whole transaction.
        this.savepoint = savepoint;
    }
}
