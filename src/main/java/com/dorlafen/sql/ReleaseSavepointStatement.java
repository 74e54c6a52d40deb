package com.dorlafen.sql;

/**
 * RELEASE SAVEPOINT name. It shares statement code 184 with SAVEPOINT (SavepointStatement); the
 * dispatcher tells the two apart by class.
 */
class ReleaseSavepointStatement extends BaseRecord {
    protected String name;

    protected ReleaseSavepointStatement(String name) {
        // SymbolID.SAVEPOINT is the shared code, so the type field alone cannot tell this from
        // SAVEPOINT.
        type = SymbolID.SAVEPOINT;
        this.name = name;
    }
}
