package com.dorlafen.sql;

/**
 * START TRANSACTION [modes], statement code 172. options is null when no mode was given.
 */
class OperatorNode extends BaseRecord {
    protected SessionContext options;

    protected OperatorNode(SessionContext options) {
        type = SymbolID.START_TRANSACTION;
        this.options = options;
    }
}
