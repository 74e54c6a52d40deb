package com.dorlafen.sql;

/**
 * SET TRANSACTION modes, statement code 171. context holds the isolation level and access mode
 * given.
 */
class SetTransactionStatement extends BaseRecord {
    SessionContext context;

    protected SetTransactionStatement(SessionContext c) {
        type = 171;
        // The context is kept as given, so the statement holds no copy of it.
        context = c;
    }
}
