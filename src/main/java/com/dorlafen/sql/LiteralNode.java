package com.dorlafen.sql;

/**
 * RELEASE SAVEPOINT name. It shares statement code 184 with SAVEPOINT (StringToken); the
 * dispatcher tells the two apart by class.
 */
class LiteralNode extends BaseRecord {
    protected String name;

    protected LiteralNode(String name) {
        type = SymbolID.SAVEPOINT;
        this.name = name;
    }
}
