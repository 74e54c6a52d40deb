package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Base of the driver's result sets: the cursor state (result set type, 0-based row index, current
 * row values), fetch direction, closed flag and warning chain.
 */
public abstract class BaseResultSet implements ResultSet, Serializable {

    /**
     * ResultSet.TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE.
     */
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /**
     * 0-based index of the current row: -1 before the first row, the row count after the last.
     */
    protected int rowIndex = -1;

    /**
     * Values of the current row, null when the cursor is not on a row.
     */
    protected transient Object[] currentRow;

    protected int fetchDirection = ResultSet.FETCH_FORWARD;

    protected boolean closed = false;

    private transient SQLWarning warnings;

    /**
     * Counts the rows of this result set.
     *
     * @param force true to count all rows, even if they have not been read yet
     * @return the number of rows
     * @throws SQLException if any error occurs
     */
    public abstract int countRows(boolean force) throws SQLException;

    public int getType() throws SQLException {
        return resultSetType;
    }

    public void setType(int type) {
        resultSetType = type;
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchDirection(int direction) throws SQLException {
        fetchDirection = direction;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * @throws SQLException if this result set is closed
     */
    protected void checkOpen() throws SQLException {
        if (closed) {
            throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * Appends a warning to the chain.
     */
    protected void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("ResultSet is not a wrapper for " + iface.getName() + ".",
                SQLState.JDBC_VERSION_UNSUPPORTED);
    }
}
