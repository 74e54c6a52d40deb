package com.dorlafen.sql;

/**
 * START TRANSACTION [modes], statement code 172. options is null when no mode was given.
 */
class StartTransactionStatement extends BaseRecord {
    protected SessionContext options;

    protected StartTransactionStatement(SessionContext options) {
        // Every instance is tagged as a START TRANSACTION statement here.
        type = SymbolID.START_TRANSACTION;
        this.options = options;
    }
}
