/*
 * Implements the JDBC Statement by handing SQL to the owning connection, which supplies a cached
 * parsed statement and runs it, and by keeping the update counts and result sets produced in one
 * ordered list. Each execute path checks that the statement is open, runs the parsed statement
 * through dispatchExecute and returns it to the connection in a finally block. dispatchExecute
 * first closes the previous results and then records the new ones. getResultSet, getUpdateCount
 * and getMoreResults walk that list through a cursor index. The list is guarded by synchronizing
 * on itself, and close and cancel empty it, as does commit when cursors close at commit.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Calendar;

public class StatementImpl implements Statement {

	protected AbstractConnection connection = null;

	/**
	 * Ordered results of the last execution: Number entries are update counts and ResultSet
	 * entries are open cursors, with resultIndex selecting the current one.
	 */
	protected ObjectList results = new ObjectList(10);
	/**
	 * SQL strings queued by addBatch, run one by one as updates by executeBatch.
	 */
	protected ObjectList batch = new ObjectList(10);

	protected int maxFieldSize = 0;
	protected long maxRows = 0;
	/** Row cap of the evaluation build, set by the connection before each query; 0 for none. */
	long maxRowsLimit = 0;
	private int fetchSize = 0;
	private int fetchDirection = ResultSet.FETCH_FORWARD;
	private int queryTimeout = 0;
	private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
	private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	private int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

	private static final transient Object idLock = new Object();
	private static transient int idCounter = 0;
	private int statementId;

	private boolean closed = false;

	static final int CLOSE_CURRENT_RESULT = 1;
	static final int KEEP_CURRENT_RESULT = 2;
	static final int CLOSE_ALL_RESULTS = 3;

	private boolean escapeProcessing = false;

	private SQLWarning warnings = null;

	String cursorName;

	private int resultIndex = 0;

	static final int RETURN_GENERATED_KEYS = 1; // JDBC 3.0
	static final int SUCCESS_NO_INFO = -2; // JDBC 2.0
	// Exception indicator code in Batch results.
	static final int EXECUTE_FAILED = -3; // JDBC 2.0

	static final int NO_GENERATED_KEYS = 2; // JDBC 3.0

	private boolean generatedKeysEnabled = false;

	private boolean poolable = false;

	/**
	 * Ids run 1, 2, … up to Integer.MAX_VALUE and then restart at 1, because the counter is reset
	 * to 0 before the increment. The static lock keeps two statements from drawing the same id
	 * concurrently.
	 */
	private static int nextId() {
		synchronized (idLock) {
			if (idCounter == Integer.MAX_VALUE)
				idCounter = 0;
			return ++idCounter;
		}
	}

	public int getStatementId() {
		return statementId;
	}

	/**
	 * The statement id doubles as the operation id.
	 */
	public int getOperation() {
		return getStatementId();
	}

	/**
	 * Scans from the newest entry back, so if two results share an id the one added last is
	 * returned; null when none matches.
	 */
	public ResultHandle findResult(int resultId) {
		synchronized (results) {
			for (int i = results.size() - 1; i >= 0; --i) {
				Object o = results.get2(i);
				if (o instanceof ResultHandle) {
					ResultHandle cr = (ResultHandle) o;
					if (cr.getResultId() == resultId)
						return cr;
				}
			}
		}
		return null;
	}

	protected Calendar getCalendar() {
		// Null once the connection reference is gone, as after finalize.
		return connection != null ? connection.getCalendar() : null;
	}

	protected Calendar getDefaultCalendar() {
		return getCalendar();
	}

	/**
	 * All three settings are validated before an id is drawn, so an invalid value throws and no id
	 * is consumed.
	 */
	protected StatementImpl(AbstractConnection connection, int type, int concurrency, int holdability)
			throws SQLException {
		this.connection = connection;
		resultSetType = checkResultSetType(type);
		resultSetConcurrency = checkResultSetConcurrency(concurrency);
		resultSetHoldability = checkResultSetHoldability(holdability);
		this.statementId = nextId();
	}

	private int checkResultSetType(int type) throws SQLException {
		switch (type) {
			case ResultSet.TYPE_FORWARD_ONLY:
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
			case ResultSet.TYPE_SCROLL_SENSITIVE:
				return type;
			default:
				throw SQLState.SQLException("Invalid resultSet type: " + type, 139299);
		}
	}

	private int checkResultSetConcurrency(int concurrency) throws SQLException {
		switch (concurrency) {
			case ResultSet.CONCUR_READ_ONLY:
			case ResultSet.CONCUR_UPDATABLE:
				return concurrency;
			default:
				throw SQLState.SQLException("Invalid resultSet concurrency: " + concurrency,
						139299);
		}
	}

	private int checkResultSetHoldability(int holdability) throws SQLException {
		switch (holdability) {
			case ResultSet.HOLD_CURSORS_OVER_COMMIT:
			case ResultSet.CLOSE_CURSORS_AT_COMMIT:
				return holdability;
			default:
				throw SQLState.SQLException("Invalid resultSet holdability: " + holdability,
						139299);
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		checkOpen();
		Object res = executeInternal(74, sql, null);
		return (ResultSet) res;
	}

	public int executeUpdate(String sql) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, Boolean.TRUE);
	}

	/**
	 * Each queued string runs as an update and its count is appended. Any further Number entries
	 * left in results after index 0 are appended too, so the returned array can be longer than the
	 * batch. For example, an entry whose script leaves results [3, 5] returns 3 and contributes 3
	 * and then 5.
	 */
	public int[] executeBatch() throws SQLException {
		checkOpen();
		try {
			IntList result = new IntList(batch.size());
			int i = 0;
			for (; i < batch.size(); ++i) {
				try {
					String sql = (String) batch.get2(i);
					int count = executeUpdateInternal(sql, null);
					result.add(count);
					if (results.size() > 1) {
						for (int k = 1; k < results.size(); ++k) {
							Object o = results.get2(k);
							if (o instanceof Number) {
								result.add(((Number) o).intValue());
							}
						}

					}

				} catch (SQLException e) {
					// The counts gathered before the failure go into the exception, and the
					// original error is chained behind it.
					BatchUpdateException b = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(),
							result.toArray());
					b.setNextException(e);
					throw b;
				}
			}
			return result.toArray();
		} finally {
			// The batch is cleared whether it succeeds or throws, so a failed batch is not rerun
			// by the next call.
			clearBatch();
		}
	}

	/**
	 * Called on commit; whether results close depends only on the holdability chosen at
	 * construction.
	 */
	void onCommit() throws SQLException {
		closeCursorsIfNeeded();
	}

	void closeCursorsIfNeeded() throws SQLException {
		// close all results when cursors are closed at commit.
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			closeAllResults();
	}

	public boolean execute(String sql) throws SQLException {
		checkOpen();
		Object res = executeInternal(-80298029, sql, Boolean.TRUE);
		return res instanceof ResultSet;
	}

	/**
	 * resultIndex is reset even when a close throws, so the cursor never points past an emptied
	 * list.
	 */
	private void closeAllResults() throws SQLException {
		// close all result
		synchronized (results) {
			try {
				closeResults(results.size());
			} finally {
				resultIndex = 0;
			}
		}
	}

	/**
	 * Removes up to maxI entries from the front of the list. Update counts are simply dropped and
	 * result sets are closed. Each close is attempted even if an earlier one failed, and the
	 * failures are chained with the latest first and thrown after the loop. Example: maxI 2 over
	 * [rs1, 5, rs2] closes rs1, drops 5 and leaves rs2 at the front.
	 */
	private void closeResults(int maxI) throws SQLException {
		SQLException warn = null;
		synchronized (results) {
			int i = maxI;
			while (i > 0 && results.size() > 0) {
				--i;
				Object o = results.removeAt(0);
				if (o instanceof ResultSet) {
					try {
						ResultSet rs = (ResultSet) o;
						rs.close();
					} catch (SQLException e) {
						e.setNextException(warn);
						warn = e;
					}
				}
			}
		}
		if (warn != null) {
			throw warn;
		}
	}

	/**
	 * The finally block hands the parsed statement back to the connection even when execution
	 * throws.
	 */
	private Object executeInternal(int kind, String sql, Object option) throws SQLException {
		StatementBase statement = connection.getCachedStatement(sql, escapeProcessing);
		try {
			return dispatchExecute(kind, statement, null, option);
		} finally {
			connection.executeCached(statement, isGeneratedKeysEnabled());
		}
	}

	/**
	 * A null result, as when the single statement yields no recorded value, counts as 0 rows.
	 */
	protected int executeUpdateInternal(String sql, Object option) throws SQLException {
		Object r = executeInternal(76, sql, option);
		if (r == null)
			return 0;
		else
			return ((Number) r).intValue();
	}

	/**
	 * Returns a snapshot of every recorded result rather than just the first one chosen for the
	 * kind.
	 */
	protected Object[] executeAndGetResults(int kind, String sql, Object option) throws SQLException {
		checkOpen();
		StatementBase statement = connection.getCachedStatement(sql, escapeProcessing);
		try {
			dispatchExecute(kind, statement, null, option);
			return results.toArray();
		} finally {
			connection.executeCached(statement, isGeneratedKeysEnabled());
		}
	}

	// kind: 74 = query, 76 = update, -80298029 = any statement
	protected Object dispatchExecute(int kind, StatementBase statement, Object[] pvals, Object options)
			throws SQLException {
		// Parameters are checked before the previous results are closed, so a parameter error
		// leaves the earlier results readable.
		statement.checkParameters();
		closeAllResults();

		Object firstAlterResult = null;

		// With one statement the result is recorded whatever the kind. It is returned only if it
		// suits the kind: counts for update or any, result sets for query or any.
		if (statement.statements.length == 1) {
			Object result = connection.executeStatement(this, kind, statement, pvals, options);
			if (result instanceof Number) {
				synchronized (results) {
					results.add(result);
				}
				if (kind == 76 || kind == -80298029)
					firstAlterResult = result;
			} else if (result instanceof ResultSet) {
				synchronized (results) {
					results.add(result);
				}
				if (kind == 74 || kind == -80298029)
					firstAlterResult = result;
			} else if (result instanceof Object[]) {
				// A two-element array: element 0 is recorded and returned, and element 1 is
				// recorded after it only when non-null.
				Object[] returnedResult = (Object[]) result;
				synchronized (results) {
					results.add(returnedResult[0]);
				}
				if (returnedResult[1] != null) {
					synchronized (results) {
						results.add(returnedResult[1]);
					}
				}
				firstAlterResult = returnedResult[0];
			} else {
				// Any other value, including null, is returned without being recorded.
				firstAlterResult = result;
			}
		} else {
			ObjectList returnedList = new ObjectList();
			try {
				connection.executeBatchStatement(returnedList, this, kind, statement, pvals, options);
			} finally {
				// Runs in finally so that results produced before a failure are still recorded and
				// can be closed later. Only ResultSet and Number entries are kept, and the first
				// one matching the query or update kind is returned.
				if (returnedList.size() > 0) {
					Object result = null;
					int i;
					int len = returnedList.size();
					for (i = 0; i < len; ++i) {
						result = returnedList.get2(i);
						if (result instanceof ResultSet) {
							synchronized (results) {
								results.add(result);
							}
							if (firstAlterResult == null && kind == 74)
								firstAlterResult = result;
						} else if (result instanceof Number) {
							synchronized (results) {
								results.add(result);
							}
							if (firstAlterResult == null && kind == 76)
								firstAlterResult = result;
						}
					}
					if (firstAlterResult == null) {
						// For the any-statement kind the loop never picks a result, so the first
						// returned entry is used.
						if (kind == -80298029) {
							firstAlterResult = returnedList.get2(0);
						}
					}
				}
			}
		}
		return firstAlterResult;
	}

	protected String getSqlText() throws SQLException {
		checkOpen();
		// The value comes from the connection's database directory, and it is read only while the
		// statement and its connection are open.
		return connection.getDatabaseDirectory();
	}

	/**
	 * The charset that values are converted with.
	 */
	protected String getConversionContext() throws SQLException {
		return getSqlText();
	}

	/**
	 * Check if the current statement is done.
	 * 
	 * @throws SQLException
	 *             When the current statement is close or something wrong of the
	 *             connection.
	 */
	protected void checkOpen() throws SQLException {
		// once the statement is closed, it can't be reused again
		if (closed) {
			throw SQLState.SQLException("This statement is already closed.", 270339);
		}
		// A closed connection also makes every statement call that checks openness fail.
		connection.checkOpen();
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * The flag is set before closing results, so a failure while closing still leaves the
	 * statement closed. The connection forgets the statement in every case, and a second call does
	 * nothing.
	 */
	public void close() throws SQLException {
		if (!closed) {
			// first flag as closed.
			closed = true;
			try {
				// close all result sets that open from this statement.
				closeAllResults();
			} finally {
				connection.unregisterStatement(this);
			}
		}
	}

	public ResultSet getResultSet() throws SQLException {
		synchronized (results) {
			// Reads the entry at resultIndex without removing it; an update count there gives
			// null.
			if (results.size() > resultIndex) {
				Object o = results.get2(resultIndex);
				if (o instanceof ResultSet)
					return (ResultSet) o;
			}
		}
		return null;
	}

	public int getUpdateCount() throws SQLException {
		synchronized (results) {
			if (results.size() > resultIndex) {
				Object o = results.get2(resultIndex);
				if (o instanceof Number)
					return ((Number) o).intValue();
			}
		}
		// -1 signals that the current entry is missing or is a result set.
		return -1;
	}

	public boolean getMoreResults() throws SQLException {
		return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
	}

	public boolean getMoreResults(int current) throws SQLException {
		// Removes the first resultIndex+1 entries, that is the current result and all before it,
		// so the entry after the current one becomes index 0.
		if (current == Statement.CLOSE_ALL_RESULTS) {
			// close all and future results
			try {
				closeResults(resultIndex + 1);
			} finally {
				resultIndex = 0;
			}
		} else if (current == Statement.CLOSE_CURRENT_RESULT) {
			// close current result
			synchronized (results) {
				// Removing the current entry shifts the next one into resultIndex, so the index
				// stays put. Example: with [rs, 7] at index 0, rs is closed and 7 becomes current,
				// so the call returns false and getUpdateCount gives 7.
				if (results.size() > resultIndex) {
					Object o = results.removeAt(resultIndex);
					if (o instanceof ResultSet) {
						ResultSet rs = (ResultSet) o;
						rs.close();
					}
				}
			}
		} else {
			// Keeping the current result just moves the cursor on; entries before it stay open.
			++resultIndex;
		}
		// True only when the next result is a ResultSet; an update count gives false.
		return getResultSet() != null;
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		if (max < 0) {
			String err;
			err = "Error: max>=0 in Statement.setMaxFieldSize(int max), but you have used " + max + ".";
			throw SQLState.SQLException(err, 139299);
		}
		this.maxFieldSize = max;
	}

	public int getMaxRows() throws SQLException {
		// A limit beyond the int range is reported as 0.
		return maxRows <= 0x7fffffff ? ((int) maxRows) : 0;
	}

	public void setMaxRows(int max) throws SQLException {
		if (max < 0) {
			String err;
			err = "Error: max>=0 in Statement.setMaxRows(int max), but you have used " + max + ".";
			throw SQLState.SQLException(err, 139299);
		}
		this.maxRows = max;
	}

	/**
	 * @param b
	 *            boolean, if true, escape sequence processing is enabled
	 * @see Statement#setEscapeProcessing
	 */
	public void setEscapeProcessing(boolean b) throws SQLException {
		this.escapeProcessing = b;
	}

	/**
	 * @return int, query time out, in seconds.
	 * @see Statement#setQueryTimeout
	 */
	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		if (seconds < 0) {
			throw SQLState.SQLException(
					"Error: seconds>=0 in Statement.setQueryTimeout(int seconds), but you have used " + seconds + ".",
					139299);
		}
		this.queryTimeout = seconds;
	}

	public void cancel() throws SQLException {
		// closes all open results; a running query is not interrupted.
		closeAllResults();
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.warnings;
	}

	protected void addWarning(SQLWarning w) {
		// setNextWarning appends to the end of the existing chain, so the first warning stays at
		// the head.
		if (warnings == null)
			warnings = w;
		else
			warnings.setNextWarning(w);
	}

	public void clearWarnings() throws SQLException {
		this.warnings = null;
	}

	public void setCursorName(String cursor) throws SQLException {
		// A null name is stored as an empty string.
		if (cursor == null) {
			this.cursorName = "";
		} else {
			this.cursorName = cursor;
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		switch (direction) {
			case ResultSet.FETCH_FORWARD:
			case ResultSet.FETCH_REVERSE:
			case ResultSet.FETCH_UNKNOWN: {
				// Every accepted direction is stored as FETCH_FORWARD, so getFetchDirection
				// reports forward whatever was requested.
				this.fetchDirection = ResultSet.FETCH_FORWARD;
				break;
			}
			default:
				throw SQLState.SQLException("Statement.setFetchDirection(int direction) only accept "
						+ "ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE or ResultSet." + "FETCH_UNKNOWN",
						217353);
		}
	}

	public int getFetchDirection() throws SQLException {
		return this.fetchDirection;
	}

	public void setFetchSize(int rows) throws SQLException {
		if (rows < 0) {
			throw SQLState.SQLException("Error: rows>=0 in Statement.setFetchSize(int rows), but you have used "
					+ rows + ".", 139299);
		}
		this.fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return this.fetchSize;
	}

	public int getResultSetConcurrency() throws SQLException {
		return this.resultSetConcurrency;
	}

	public int getResultSetType() throws SQLException {
		return this.resultSetType;
	}

	public void addBatch(String command) throws SQLException {
		// Null commands are ignored rather than rejected.
		if (command != null) {
			batch.add((Object) command);
		}
	}

	public void clearBatch() throws SQLException {
		batch.clear();
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	protected void finalize() throws SQLException {
		// close runs before the connection is dropped because close needs it to unregister the
		// statement.
		generatedKeysEnabled = false;
		close();
		connection = null;
		results = null;
		batch = null;
		warnings = null;
	}

	/**
	 * Returns the auto-generated keys.
	 * 
	 * @see Statement#getGeneratedKeys
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		java.sql.ResultSet result = null;
		// Advancing closes the current result, and a following result set is taken as the keys.
		// Otherwise an empty one-column INTEGER result set named GENERATED_KEY, bound to this
		// statement, is returned.
		if (this.getMoreResults())
			result = getResultSet();
		if (result == null) {
			ColumnDef[] colDesc = new ColumnDef[1];
			colDesc[0] = new ColumnDef(null, 0, "GENERATED_KEY", java.sql.Types.INTEGER, 0, 11, 0, 0, null);
			ObjectList rows = new ObjectList(1);
			result = new ResultSetData(colDesc, rows, null);
			((ResultSetData) result).setStatement(this);
		}
		return result;
	}

	/**
	 * @see Statement#executeUpdate(String,int)
	 * @see Statement#RETURN_GENERATED_KEYS
	 */
	public int executeUpdate(String sql, int options) throws SQLException {
		checkOpen();
		// Only RETURN_GENERATED_KEYS turns key generation on for this call; any other option
		// passes null.
		return executeUpdateInternal(sql, (options == RETURN_GENERATED_KEYS ? Boolean.TRUE : null));
	}

	/**
	 * @see Statement#executeUpdate(String,int[])
	 */
	public int executeUpdate(String sql, int[] indexes) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, indexes);
	}

	/**
	 * @see Statement#executeUpdate(String,String[])
	 */
	public int executeUpdate(String sql, String[] names) throws SQLException {
		checkOpen();
		return executeUpdateInternal(sql, names);
	}

	/**
	 * @see Statement#execute(String,int)
	 * @see Statement#RETURN_GENERATED_KEYS
	 */
	public boolean execute(String sql, int options) throws SQLException {
		checkOpen();
		// true only when the result chosen for the any-statement kind is a result set; an update
		// count gives false.
		Object res = executeInternal(-80298029, sql,
				(options == RETURN_GENERATED_KEYS) ? Boolean.TRUE : null);
		return res instanceof ResultSet;
	}

	/**
	 * @see Statement#execute(String,int[])
	 */
	public boolean execute(String sql, int[] indexes) throws SQLException {
		checkOpen();
		Object res = executeInternal(-80298029, sql, indexes);
		return res instanceof ResultSet;
	}

	/**
	 * @see Statement#execute(String,String[])
	 */
	public boolean execute(String sql, String[] names) throws SQLException {
		checkOpen();
		Object res = executeInternal(-80298029, sql, names);
		return res instanceof ResultSet;
	}

	/**
	 * Gets this statement's result set holdability - CLOSE_CURSORS_AT_COMMIT
	 * or HOLD_CURSORS_OVER_COMMIT.
	 * 
	 * @see Statement#getResultSetHoldability
	 */
	public int getResultSetHoldability() throws SQLException {
		return resultSetHoldability;
	}

	public void setGeneratedKeysEnabled(boolean on) throws SQLException {
		checkOpen();
		this.generatedKeysEnabled = on;
	}

	public boolean isGeneratedKeysEnabled() throws SQLException {
		return generatedKeysEnabled;
	}

	/**
	 * Closing on completion is not supported: the statement stays open when its results close.
	 */
	public void closeOnCompletion() throws SQLException {
		checkOpen();
		// The open check runs first, so on a closed statement the closed error wins over the
		// unsupported one.
		throw SQLState.SQLException("Statement.closeOnCompletion() is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return false;
	}

	/**
	 * Statements are not pooled; the hint is only kept.
	 */
	public void setPoolable(boolean poolable) throws SQLException {
		// The hint is stored for isPoolable and nothing else reads it.
		checkOpen();
		this.poolable = poolable;
	}

	public boolean isPoolable() throws SQLException {
		checkOpen();
		return poolable;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; any interface it does not implement raises an
		// exception.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Statement is not a wrapper for " + iface.getName() + ".",
				SQLState.JDBC_VERSION_UNSUPPORTED);
	}

}
