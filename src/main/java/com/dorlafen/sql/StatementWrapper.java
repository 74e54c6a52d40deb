/*
 * Forwards every java.sql.Statement call to a wrapped statement while routing failures to the
 * owning ConnectionWrapper. Each delegating method catches SQLException, passes it to handleError,
 * which hands it to owner.reportError, and then rethrows the same exception, so callers still see
 * the driver's error. The three methods that return a ResultSet wrap a non-null result in a
 * ResultSetWrapper tied to the owner and to this statement. getConnection returns the owner rather
 * than the driver's connection, so objects reached through the wrapper stay inside the wrapping
 * layer.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A simple wrapper of {@link java.sql.Statement}
 */
public class StatementWrapper implements Statement {
    /**
     * we store the {@link ConnectionWrapper} so we can report sql exceptions
     */
    protected ConnectionWrapper owner;
    /**
     * the real statement
     */
    private Statement statement;
    /**
     * whether the statement is closed
     */
    private boolean closed;

    /**
     * Constructor
     * @param s the real statement
     * @param c the connection
     */
    public StatementWrapper(Statement s, ConnectionWrapper c) {
        // Both references are kept as given: handleError calls owner on every failure, and every
        // delegating method uses statement.
        this.owner = c;
        this.statement = s;
    }

    /**
     * This is called when an SQLException is caught
     * @param s the exception
     */
    protected void handleError(SQLException s) {
        // The single point every caught exception passes through; a subclass can override it to
        // change the reporting, but the rethrow sits in each caller, so an override cannot swallow
        // the error.
        owner.reportError(s);
    }

    /**
     * Only the wrapped statement is closed; the wrapper keeps no list of the ResultSetWrapper
     * objects it handed out, so their cleanup rests with the wrapped statement.
     */
    public void close() throws SQLException {
        try {
            statement.close();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Returns only the driver's flag; a result produced here has to be fetched through
     * getResultSet to come back wrapped.
     */
    public boolean execute(String arg1) throws SQLException {
        try {
            return statement.execute(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Returns the ConnectionWrapper without consulting the wrapped statement, so this call neither
     * fails nor reports, and callers never reach the driver's connection through it.
     */
    public Connection getConnection() throws SQLException {
        return owner;
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return statement.getWarnings();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            statement.clearWarnings();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * A null from the driver stays null instead of being wrapped; any other set is wrapped with
     * this statement as its parent.
     */
    public ResultSet executeQuery(String arg1) throws SQLException {
        try {
            ResultSet r = statement.executeQuery(arg1);
            return (r == null ? (ResultSet) null : new ResultSetWrapper(r,
                    owner, this));
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int executeUpdate(String arg1) throws SQLException {
        try {
            return statement.executeUpdate(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        try {
            return statement.getMaxFieldSize();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Setters like this one change the wrapped statement directly; the wrapper keeps no copy, so
     * the matching getter always reads the driver's value.
     */
    public void setMaxFieldSize(int arg1) throws SQLException {
        try {
            statement.setMaxFieldSize(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getMaxRows() throws SQLException {
        try {
            return statement.getMaxRows();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setMaxRows(int arg1) throws SQLException {
        try {
            statement.setMaxRows(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setEscapeProcessing(boolean arg1) throws SQLException {
        try {
            statement.setEscapeProcessing(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getQueryTimeout() throws SQLException {
        try {
            return statement.getQueryTimeout();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setQueryTimeout(int arg1) throws SQLException {
        try {
            statement.setQueryTimeout(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * No locking is added, so a cancel from another thread goes straight to the wrapped statement
     * while an execute may still be running there.
     */
    public void cancel() throws SQLException {
        try {
            statement.cancel();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setCursorName(String arg1) throws SQLException {
        try {
            statement.setCursorName(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * A new ResultSetWrapper is made on every call, so two calls give two distinct wrapper objects
     * even if the driver returns the same set.
     */
    public ResultSet getResultSet() throws SQLException {
        try {
            ResultSet r = statement.getResultSet();
            return (r == null ? (ResultSet) null : new ResultSetWrapper(r,
                    owner, this));
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getUpdateCount() throws SQLException {
        try {
            return statement.getUpdateCount();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Advancing is delegated; a result reached afterwards has to be fetched through getResultSet
     * again to come back wrapped.
     */
    public boolean getMoreResults() throws SQLException {
        try {
            return statement.getMoreResults();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setFetchDirection(int arg1) throws SQLException {
        try {
            statement.setFetchDirection(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return statement.getFetchDirection();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setFetchSize(int arg1) throws SQLException {
        try {
            statement.setFetchSize(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return statement.getFetchSize();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        try {
            return statement.getResultSetConcurrency();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getResultSetType() throws SQLException {
        try {
            return statement.getResultSetType();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void addBatch(String arg1) throws SQLException {
        try {
            statement.addBatch(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void clearBatch() throws SQLException {
        try {
            statement.clearBatch();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * The update-count array comes straight from the driver; a batch failure is reported like any
     * other SQLException before it propagates.
     */
    public int[] executeBatch() throws SQLException {
        try {
            return statement.executeBatch();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * This overload and the key-column overloads below pass their extra arguments through
     * unchanged; generated keys are then read, wrapped, through getGeneratedKeys.
     */
    public boolean execute(String arg1, int[] arg2) throws SQLException {
        try {
            return statement.execute(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean execute(String arg1, int arg2) throws SQLException {
        try {
            return statement.execute(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean execute(String arg1, String[] arg2) throws SQLException {
        try {
            return statement.execute(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int executeUpdate(String arg1, int[] arg2) throws SQLException {
        try {
            return statement.executeUpdate(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int executeUpdate(String arg1, int arg2) throws SQLException {
        try {
            return statement.executeUpdate(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int executeUpdate(String arg1, String[] arg2) throws SQLException {
        try {
            return statement.executeUpdate(arg1, arg2);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean getMoreResults(int arg1) throws SQLException {
        try {
            return statement.getMoreResults(arg1);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Wrapped the same way as executeQuery's result, so errors raised while reading generated keys
     * also reach the owner.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            ResultSet r = statement.getGeneratedKeys();
            return (r == null ? (ResultSet) null : new ResultSetWrapper(r,
                    owner, this));
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public int getResultSetHoldability() throws SQLException {
        try {
            return statement.getResultSetHoldability();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    protected void checkOpen() throws SQLException {
        if (this.closed) {
            throw SQLState.SQLException("This statement is already closed.",
                    0x42003);
        }
    }

    /**
     * The closed state is asked of the wrapped statement on each call.
     */
    public boolean isClosed() throws SQLException {
        try {
            return statement.isClosed();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void setPoolable(boolean poolable) throws SQLException {
        try {
            statement.setPoolable(poolable);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean isPoolable() throws SQLException {
        try {
            return statement.isPoolable();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public void closeOnCompletion() throws SQLException {
        try {
            statement.closeOnCompletion();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return statement.isCloseOnCompletion();
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    /**
     * Both unwrap and isWrapperFor are answered by the wrapped statement, not by the wrapper
     * itself.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return statement.unwrap(iface);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return statement.isWrapperFor(iface);
        } catch (SQLException s) {
            handleError(s);
            throw s;
        }
    }
}
