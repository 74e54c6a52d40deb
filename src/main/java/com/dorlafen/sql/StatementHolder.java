package com.dorlafen.sql;

import java.util.Vector;

/**
 * The open statements of one table, as collected by AbstractConnection.collectOpenStatements.
 */
public class StatementHolder {

    public AbstractTable connection;

    /**
     * Starts empty and is filled by the collector, never by this class.
     */
    public Vector statements = new Vector();

    public StatementHolder(AbstractTable conn) {
        this.connection = conn;
    }
}
