package com.dorlafen.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A data source for connection pools: it hands out pooled connections that open their physical
 * connections through the data source's settings.
 */
public class DorlafenConnectionPoolDataSource extends DorlafenDataSource implements ConnectionPoolDataSource {

    public DorlafenConnectionPoolDataSource() {
    }

    /**
     * A data source rebuilt from the Reference of getReference (DorlafenObjectFactory).
     */
    public DorlafenConnectionPoolDataSource(Reference ref) throws Exception {
        super(ref);
    }

    public PooledConnection getPooledConnection() throws SQLException {
        // Uses the user and password set on this data source.
        return getPooledConnection(getUser(), getPassword());
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        // Each call builds a new pooled connection; none is cached or reused here.
        return new DorlafenPooledConnection(this, user, password);
    }

    /**
     * Opens a new physical connection for a pooled connection.
     */
    Connection getPhysicalConnection(String user, String password) throws SQLException {
        // Goes through the ordinary getConnection, so physical connections open with the same url
        // and settings as plain data source connections.
        return getConnection(user, password);
    }
}
