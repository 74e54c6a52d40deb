package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.parser.ParseStack;
import com.dorlafen.storage.ConnectionSettings;

/**
 * The state of one parse that TokenHandler's actions read and update.
 */
abstract class ParserState extends ParseStack {
    /** Subquery nesting level: 0 for the statement, +1 inside each "(SELECT". */
    int argIndex;
    /** Per nesting level, the SubqueryNode (derived table) entries recorded so far. */
    ObjectList argLists = new ObjectList(5);
    /** Per nesting level, the Subquery entries recorded so far, parallel to argLists. */
    ObjectList aliasLists = new ObjectList(5);
    /** The connection settings, or null for a parse without a connection. */
    protected ConnectionSettings location;
    /** The text being parsed. */
    String sourceText;
    /** The number of '?' parameters in the text. */
    int schema;

    /** The expression options handed to ExprFactory. */
    protected abstract int getMode();

    /** The charset handed to ExprFactory. */
    protected abstract String getCatalog();
}
