package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;

/**
 * Describes the rows a table cursor is asked to open (see Record.openCursor): the conditions of
 * the statement, which an index of the table may serve.
 */
public class CursorSpec {

    /** The AND terms of the WHERE clause, bound to the columns of the table. */
    public final Object[] conditions;

    /** The settings of the connection: format options, charset, lock timeout. */
    public final ConnectionSettings settings;

    /**
     * Stores both references as given, so later changes to the conditions array are seen by
     * whoever holds this spec.
     */
    public CursorSpec(Object[] conditions, ConnectionSettings settings) {
        this.conditions = conditions;
        this.settings = settings;
    }
}
