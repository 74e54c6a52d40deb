package com.dorlafen.sql;

/**
 * SAVEPOINT name, statement code 184; text is the savepoint name. It shares the code with RELEASE
 * SAVEPOINT (ReleaseSavepointStatement); the dispatcher tells the two apart by class.
 */
class SavepointStatement extends BaseRecord {
    String text;

    protected SavepointStatement(String s) {
        // Code 184 is shared with RELEASE SAVEPOINT, so test the class, not the type.
        type = 184;
        text = s;
    }
}
