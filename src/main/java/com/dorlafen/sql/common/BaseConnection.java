package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * A session that is a JDBC connection: it holds the connection settings as its config and knows
 * whether it was closed.
 */
public abstract class BaseConnection extends AbstractSession {

    /** Set once by close(). */
    protected boolean closed = false;

    /** The children of the session (AbstractSession.children): the tables its statements keep open. */
    protected Vector openStatements = children;

    /**
     * @param c       the settings parsed from the url and the properties
     * @param info    the connection properties; the subclasses read their own keys from them
     * @param context the pool or driver context that receives the events of this session, or null
     */
    protected BaseConnection(ConnectionSettings c, Properties info, ConnectionContext context) {
        // Field initializers, openStatements = children among them, run after this call returns,
        // so openStatements points to the Vector children holds at that moment; replacing children
        // later would not update it.
        super(c, context);
    }

    /**
     * Throws when the connection is closed.
     */
    protected void ensureOpen() throws SQLException {
        if (closed) {
            throw SQLState.SQLException("Connection is already closed.", 32768);
        }
    }

    /** Same as ensureOpen, for the statements of the connection. */
    public void checkOpen() throws SQLException {
        // Public so that statements can check the connection; it behaves exactly like ensureOpen.
        ensureOpen();
    }

    protected int getOpenStatementCount() {
        // Counts the session's children, the open tables, through the children field.
        return children.size();
    }

    /** Same as handleEvent: 300/301 add/remove a table, 201 drops them all. */
    protected void trackTable(int event, Event object) throws SQLException {
        handleEvent(event, object);
    }

    /** Same as handleEvent; event 200 stamps the creation time. */
    public void configure(int event, Event object) throws SQLException {
        handleEvent(event, object);
    }

    /** Sets the SQL the connection runs as its description. */
    protected void setCurrentSql(String sql) {
        setDescription(sql);
    }
}
