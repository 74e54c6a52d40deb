package com.dorlafen.sql;

/**
 * A record of type 171 that holds a session context.
 */
class ContextRecord extends BaseRecord {
    SessionContext context;

    protected ContextRecord(SessionContext c) {
        type = 171;
        context = c;
    }
}
