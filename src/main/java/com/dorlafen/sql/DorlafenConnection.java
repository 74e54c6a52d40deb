package com.dorlafen.sql;

import java.sql.Connection;

/**
 * The logical connection a pooled connection hands out. Its close and its errors are reported to
 * the pooled connection's listeners; closing it closes the physical connection it wraps, since
 * the pooled connection opens a new one for each handle.
 */
public class DorlafenConnection extends ConnectionWrapper {

    public DorlafenConnection(DorlafenPooledConnection pooledConnection, Connection physicalConnection) {
        // Both arguments go to the wrapper unchanged, so each physical connection gets its own
        // handle.
        super(pooledConnection, physicalConnection);
    }
}
