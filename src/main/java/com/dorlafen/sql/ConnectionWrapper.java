/*
 * Sits between callers and a driver Connection. Nearly every JDBC method fetches the live
 * connection through getConnection, forwards the call, and on SQLException hands the exception to
 * reportError before rethrowing it. Statement factories wrap each non-null driver statement in the
 * matching wrapper type, passing this object as owner. The JDBC 4 methods reach the driver by
 * reflection on its runtime class, so a driver class lacking one yields an SQLException with
 * SQLState.JDBC_VERSION_UNSUPPORTED. Close state lives in two fields: connection becomes null only
 * after a successful driver close, while closed is set even when that close fails.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps a driver connection so every SQLException thrown by a delegated call is first passed to
 * the error listener and then rethrown unchanged. Statements it creates are wrapped too and point
 * back to this wrapper; metadata is returned unwrapped.
 */
class ConnectionWrapper implements Connection {

	/**
	 * The delegate for all forwarded calls. It is set to null only after the driver close
	 * succeeds, and from then on getConnection throws.
	 */
	private Connection connection = null;
	
	/**
	 * Set in doClose's finally block, so it becomes true even when the driver close throws.
	 * isClosed reports this flag without asking the driver.
	 */
	protected boolean closed = false;
	
	/**
	 * May be null, in which case reportError does nothing.
	 */
	private ConnectionEventSupport errorListener = null;
	
	/**
	 * Passes ex, which may be null, to the listener if one is set. Callers still decide whether to
	 * rethrow.
	 */
	protected void reportError(SQLException ex) {
		if( errorListener != null ){
			errorListener.onError(ex);
		}
	}
	
	/**
	 * Every forwarding method goes through here, so after a successful close each one fails with
	 * this SQLException (code 32768). The try blocks of the forwarding methods also report it to
	 * the listener. The reflective JDBC 4 methods call it outside their try blocks, so there a
	 * closed connection is thrown but not reported.
	 */
	protected synchronized Connection getConnection() throws SQLException{
		if( connection == null ){
			throw SQLState.SQLException("Try to use a closed connection.", 32768 );
		}
		return connection;
	}
	
	/**
	 * Closing this wrapper closes conn, so conn should not be closed separately by the caller.
	 */
	public ConnectionWrapper(ConnectionEventSupport errorListener, Connection conn) {
		this.errorListener = errorListener;
		this.connection = conn;
	}

	/**
	 * Locks the wrapper and passes true, so the listener is also called with null once the driver
	 * connection has closed.
	 */
	public synchronized void close() throws SQLException {
		doClose(true) ;
	}
	
	/**
	 * Runs at most once, because later calls see closed and return. With auto-commit off, pending
	 * work is rolled back first. A failure there is only reported, so the driver close still runs.
	 * If the driver close throws, connection stays set but closed still becomes true through
	 * finally, and the exception propagates to the caller. check decides whether the listener gets
	 * the null call: close asks for it and abort does not.
	 */
	protected void doClose(boolean check) throws SQLException {
		if( !closed ){
			try{
				try{
					if( !this.getAutoCommit() ){
						this.rollback();
					}
				}catch(SQLException ex){
					// fire error event
					reportError(ex);
				}
				// Reached even when the rollback above failed.
				this.getConnection().close();
				if( check ){
					reportError(null) ;
				}
				// Cleared only after a successful driver close, so later forwarded calls fail in
				// getConnection.
				connection = null ;
			}finally{
				closed = true;
			}
		}
	}

	/**
	 * Runs close when the garbage collector finalizes the wrapper. Any SQLException is dropped
	 * because no caller exists to receive it.
	 */
	protected void finalize() {
		try {
			close();
		} catch (SQLException ex) {
		}

	}
	
	public void clearWarnings() throws SQLException {
		try{
			this.getConnection().clearWarnings();
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public void commit() throws SQLException {
		try{
			this.getConnection().commit();
		}catch(SQLException ex){
			this.reportError(ex) ;
			throw ex;
		}
	}

	/**
	 * Every statement factory below has this shape. A non-null driver statement is wrapped with
	 * this object as its owner, and a null result comes back as null.
	 */
	public Statement createStatement() throws SQLException {
		try{
			Statement stmt = this.getConnection().createStatement();
			return stmt == null ? null : new StatementWrapper( stmt, this );
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatement stmt;
		try {
			stmt = this.getConnection().prepareStatement(sql);
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * doClose calls this. A failure here is reported once in this catch and again in doClose's
	 * catch.
	 */
	public boolean getAutoCommit() throws SQLException {
		try{
			return this.getConnection().getAutoCommit() ;
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public String getCatalog() throws SQLException {
		try{
			return this.getConnection().getCatalog();
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * The driver's metadata object is returned as is, without a wrapper.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return this.getConnection().getMetaData();
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	
	}

	public int getTransactionIsolation() throws SQLException {
		try{
			return this.getConnection().getTransactionIsolation();
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	
	public SQLWarning getWarnings() throws SQLException {
		try{
			return this.getConnection().getWarnings();
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * Reads only the local flag. It therefore never reaches the driver or the listener, even after
	 * the driver connection has failed.
	 */
	public boolean isClosed() throws SQLException {

		return closed ;
	}

	public boolean isReadOnly() throws SQLException {
		try{
			return this.getConnection().isReadOnly() ;
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		try{
			return this.getConnection().nativeSQL(sql);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try{
			CallableStatement stmt = this.getConnection().prepareCall(sql);
			return stmt == null ? null : new CallableStatementWrapper(stmt, this);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * doClose also calls this. A failure is then reported twice: once here and once in doClose's
	 * catch, which swallows it so the close can go on.
	 */
	public void rollback() throws SQLException {
		try{
			this.getConnection().rollback();
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
		
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try{
			this.getConnection().setAutoCommit(autoCommit);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try{
			this.getConnection().setCatalog(catalog);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try{
			this.getConnection().setReadOnly(readOnly);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try{
			this.getConnection().setTransactionIsolation(level);
		}catch(SQLException ex){
			this.reportError(ex);
			throw ex;
		}
	}

	public Map getTypeMap() throws SQLException {
		try {
			return this.getConnection().getTypeMap();
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public void setTypeMap(Map map) throws SQLException {
		try {
			this.getConnection().setTypeMap(map);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			Statement stmt = this.getConnection().createStatement(
					resultSetType, resultSetConcurrency);
			return stmt == null ? null : new StatementWrapper(stmt, this);

		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			CallableStatement stmt = this.getConnection().prepareCall(sql, resultSetType,
					resultSetConcurrency);
			return stmt == null ? null : new CallableStatementWrapper(stmt, this);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}

	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		PreparedStatement stmt;
		try {
			stmt = this.getConnection().prepareStatement(sql, resultSetType,
					resultSetConcurrency);
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			this.getConnection().setHoldability(holdability);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return this.getConnection().getHoldability();
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * Savepoints are the driver's own objects. rollback(Savepoint) and releaseSavepoint hand them
	 * straight back to the driver.
	 */
	public Savepoint setSavepoint() throws SQLException {
		try {
			return this.getConnection().setSavepoint();
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return this.getConnection().setSavepoint(name);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			this.getConnection().rollback(savepoint);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			this.getConnection().releaseSavepoint(savepoint);
		} catch (SQLException ex) {
			this.reportError(ex);

			throw ex;
		}
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			Statement stmt = this.getConnection().createStatement(resultSetType, 
					resultSetConcurrency, resultSetHoldability );
			return stmt == null ? null : new StatementWrapper(stmt, this)  ;
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			PreparedStatement stmt = this.getConnection().prepareStatement(sql, 
					resultSetType, resultSetConcurrency, resultSetHoldability) ;
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this) ;
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}
	
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			CallableStatement stmt = this.getConnection().prepareCall(sql, resultSetType, 
					resultSetConcurrency, resultSetHoldability);
			return stmt == null ? null : new CallableStatementWrapper(stmt, this);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}
	
	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		try {
			PreparedStatement stmt = this.getConnection().prepareStatement(sql, autoGeneratedKeys);
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this);	
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			PreparedStatement stmt = this.getConnection().prepareStatement(sql, columnIndexes);
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this);
			
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		try {
			PreparedStatement stmt = this.getConnection().prepareStatement(sql, columnNames);
			return stmt == null ? null : new PreparedStatementWrapper(stmt, this);
		} catch (SQLException ex) {
			this.reportError(ex);
			throw ex;
		}
	}

	/**
	 * java 6
	 */
	public Array createArrayOf(String typeName, Object[] elements)  throws SQLException{
		// The method is looked up on the driver's runtime class, so a class without it fails with
		// JDBC_VERSION_UNSUPPORTED. Any failure of the invoked call is passed to
		// SQLState.SQLException(ex), including the driver's SQLException, which reflection
		// delivers inside an InvocationTargetException. None of the reflective methods in this
		// class call reportError, so the listener never sees these failures.
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createArrayOf", new Class[]{String.class, Object[].class } );
		} catch (Exception ex) {
			throw SQLState.SQLException("java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Array) method.invoke(conn, new Object[]{typeName, elements} );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	/**
	 * Same reflective pattern as createArrayOf, looked up with an empty parameter list and invoked
	 * with an empty argument array.
	 */
	public Blob createBlob() throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createBlob", new Class[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Blob) method.invoke(conn, new Object[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public Clob createClob() throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createClob", new Class[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Clob) method.invoke(conn, new Object[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public NClob createNClob() throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createNClob", new Class[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (NClob) method.invoke(conn, new Object[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public SQLXML createSQLXML() throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createSQLXML", new Class[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (SQLXML) method.invoke(conn, new Object[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("createStruct", new Class[]{String.class, Object[].class } );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Struct) method.invoke(conn, new Object[]{typeName, attributes} );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public Properties getClientInfo() throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("getClientInfo", new Class[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Properties) method.invoke(conn, new Object[0] );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public String getClientInfo(String name) throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("getClientInfo", new Class[]{String.class} );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (String) method.invoke(conn, new Object[]{name} );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public boolean isValid(int timeout) throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			// int.class is needed because isValid takes a primitive int. A lookup with
			// Integer.class would not match, and the boxed timeout is unboxed again by invoke.
			method = conn.getClass().getMethod("isValid", new Class[]{int.class} );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			// invoke returns a boxed Boolean, which is unboxed here. A null result would throw
			// NullPointerException, and the catch below would turn it into an SQLException.
			return (Boolean) method.invoke(conn, new Object[]{timeout} );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("isWrapperFor", new Class[]{Class.class} );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			return (Boolean) method.invoke(conn, new Object[]{iface} );
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	/**
	 * The Connection signature allows only SQLClientInfoException as a checked exception. The
	 * closed-connection error, a missing method and any invocation failure are therefore each
	 * turned into one that keeps only the message, with an empty map of failed properties.
	 */
	public void setClientInfo(Properties properties)  throws SQLClientInfoException{	
		Connection conn ;
		try {
			conn = this.getConnection();// check closed
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), new HashMap<String, ClientInfoStatus>() );
		}
		Method method = null;
		try {
			method = conn.getClass().getMethod("setClientInfo", new Class[]{Properties.class} );
		} catch (Exception ex) {
			throw new SQLClientInfoException("Terracotta is using java version 1.5", new HashMap<String, ClientInfoStatus>() );
		}
		try {
			 method.invoke(conn, new Object[]{properties} );
		} catch (Exception ex) {
			throw new SQLClientInfoException(
					ex.getMessage(),new HashMap<String, ClientInfoStatus>() );
		} 
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		Connection conn ;
		try {
			conn = this.getConnection();// check closed
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), new HashMap<String, ClientInfoStatus>() );
		}
		Method method = null;
		try {
			method = conn.getClass().getMethod("setClientInfo", new Class[]{String.class, String.class} );
		} catch (Exception ex) {
			throw new SQLClientInfoException("Terracotta is using java version 1.5", new HashMap<String, ClientInfoStatus>() );
		}
		try {
			method.invoke(conn, new Object[]{name, value} );
		} catch (Exception ex) {
			throw new SQLClientInfoException(
					ex.getMessage(),new HashMap<String, ClientInfoStatus>() );
		} 
	}

	/**
	 * Because of erasure, the cast to T is unchecked and does no checking here. A result of the
	 * wrong type fails with ClassCastException where the caller uses it.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Connection conn = this.getConnection();// check closed
		Method method = null;
		try {
			method = conn.getClass().getMethod("unwrap", new Class[]{Class.class} );
		} catch (Exception ex) {
			throw SQLState.SQLException("Terracotta is using java version 1.5", SQLState.JDBC_VERSION_UNSUPPORTED);
		}
		try {
			@SuppressWarnings("unchecked")
			T ret = (T) method.invoke(conn, new Object[]{iface} );
			return ret;
		} catch (Exception ex) {
			throw SQLState.SQLException(ex);
		} 
	}

	public void setSchema(String schema) throws SQLException {

	}

	public String getSchema() throws SQLException {
		return null;
	}
	
	/**
	 * Closes through doClose(false). It does the same rollback and driver close as close, but the
	 * listener gets no null call and the wrapper is not locked.
	 */
	public void abort(Executor e)throws SQLException{
        doClose(false);
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {

	}

}
