package com.dorlafen.sql.common;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * The savepoint Connection.setSavepoint returns (SqlUtil.createSavepoint). A savepoint set without
 * a name carries the name the transaction generated for it, which rollback(Savepoint) and
 * releaseSavepoint(Savepoint) pass on.
 */
public class DorlafenSavepoint implements Savepoint {

    private final int id;

    private final String name;

    public DorlafenSavepoint(int id, String name) {
        // The id and name are fixed once built.
        this.id = id;
        this.name = name;
    }

    public int getSavepointId() throws SQLException {
        return id;
    }

    public String getSavepointName() throws SQLException {
        return name;
    }

    /**
     * Only the name is shown, not the id.
     */
    public String toString() {
        return "Savepoint [name=" + name + "]";
    }
}
