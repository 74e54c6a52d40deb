package com.dorlafen.sql;

/**
 * Record carrying a text message, tagged with record type 182.
 */
class RollbackStatement extends BaseRecord {

    String message;

    protected RollbackStatement(String message) {
        this.type = 182;
        this.message = message;
    }
}
