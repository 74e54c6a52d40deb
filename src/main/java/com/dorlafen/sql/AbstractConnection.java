/*
 * Implements the shared part of a JDBC Connection over this engine's storage files: transactions,
 * statement tracking, table opening, execution dispatch, view definitions and catalog or database
 * files. Statements made here are kept in a list, with strong references for remote settings and
 * weak ones otherwise, so commit, close and findStatement can reach them. SQL goes through
 * getCachedStatement, which reuses a parsed StatementBase from pendingResults, then
 * executeStatement or executeBatchStatement. Those pick a plan via currentPlan and route each
 * record by its type in executeDispatch, and executeCached then keeps or closes the StatementBase.
 * Subclasses supply cursor opening, metadata queries and table file operations.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ExpiringCacheThread;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.BaseConnection;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.ConnectionContext;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.sql.common.SqlUtil;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * Holds the session (Transaction) whose autoCommit, isolationLevel, readOnly and holdability back
 * the JDBC getters and setters. Execution is serialized through synchronized methods on the
 * connection.
 */
public abstract class AbstractConnection extends BaseConnection implements Connection
{
	/**
	 * Shared by every connection in the class loader and indexed by config.driverType.
	 * executeDispatch raises these counters in trial mode and throws once a count passes its
	 * limit, so the limit is counted across connections, not per connection.
	 */
	private static int operationCounts[] = new int[SQLState.Driver_Infos.length];
	
	/**
	 * config is held as the base type; the cast relies on the constructor having been given a
	 * ConnectionSettings.
	 */
	protected ConnectionSettings getSettings()
	{
		return (ConnectionSettings)config;
	}
	
	/**
	 * Reports the connection URL. A null config, as left by finalize, yields an empty string
	 * instead of an exception.
	 */
	public String toString(){
		try{
			return (this.config).url;
		}
		catch(NullPointerException e)
		{
			return "";
		}
	}

	/**
	 * Groups each open table of this connection by the store its requireStore returns. For every
	 * table, the StatementHolder for that store (compared by identity) is found in the caller's
	 * vector or added to it, and the table is appended to its list. Tables whose store can't be
	 * obtained are skipped. The whole pass holds the openStatements lock.
	 */
	public void collectOpenStatements(Vector statements)
	{
		synchronized(openStatements)
		{
			for (int i=0;i<openStatements.size();i++ )
			{
				BaseTable st=(BaseTable)openStatements.elementAt(i);
				if(st!=null)
				{
					AbstractTable conn;
					try{
		                conn=st.requireStore();
					}
					catch(SQLException e)
					{
						continue;
					}
					StatementHolder connSt = null;
					// If several holders share the store the last one wins; this method adds a
					// holder only when none is found.
					for (int j=0;j<statements.size();j++ )
					{
						StatementHolder tmp = (StatementHolder) statements.elementAt(j);
						if(conn == tmp.connection){
							connSt=tmp;
						}
					}
					if(connSt == null)
					{
						connSt=new StatementHolder(conn);
						statements.addElement(connSt);
					}
					connSt.statements.addElement(st);
				}
			}
		}
	}
	
	public void collectAllChildrenInto(Vector statements)
	{
		collectOpenStatements(statements);
	}
	
	/**
	 * Opens the table like openTable but insists on an updatable cursor. Any other record is
	 * released before the error is thrown, so its resources don't stay open.
	 */
	public AbstractTableCursor openUpdatableTable(int op, ColumnRef table, int scrollType, int maxRows, boolean avoidOpenTime) throws SQLException
	{
		Record rs = openTable(op,table,scrollType, maxRows, avoidOpenTime);
		if(rs instanceof AbstractTableCursor)
		{
			return (AbstractTableCursor)rs;
		}
		SqlExecutor.release(rs, -1);
		throw SQLState.SQLException("Got an readonly table but wish to get an updatable table "+table.getTableName(), 147456);
	}
	
	
	/**
	 * Chooses where a table's rows come from. INFORMATION_SCHEMA names try the built-in metadata
	 * result first. Without a transaction and with a negative cacheTimeout, a fresh cursor is
	 * opened on each call. Otherwise the transaction is asked for a table it already holds for
	 * this file; if found, openCachedTable wraps it, else a new cursor is opened and, outside
	 * autocommit, may be registered with the transaction.
	 */
	protected Record openTable(int op, ColumnRef table, int scrollType, int concurrency, boolean avoidOpenTime)throws SQLException
	{
		// While other statements are open, the requested concurrency is forced to 1.
		if(getOpenStatementCount()>0)
		{
			concurrency = 1;
		}
		if("INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchemaName()))
		{
			// forType may return null; the lookup then falls through to an ordinary table file.
			SystemMetaDataResult rs = SystemMetaDataResult.forType(this, table);
			if(rs!=null)
			{
				return rs;
			}
		}
		StorageFile tableFile = getCachedTableFile(table);
		BaseTable st = null;
		Record rs;
		if(session.isolationLevel == Connection.TRANSACTION_NONE && (getSettings()).cacheTimeout < 0)//无事务机制允许读取文本最新内容
		{
			rs = openCursor(session,tableFile, table,scrollType,concurrency,avoidOpenTime);
			if(rs instanceof AbstractTableCursor)
			{
				trackTable(300, ((AbstractTableCursor)rs).dataSource);
			}
			return rs;
		}
		else
		{
		    st = session.findStatement(table,tableFile);
		    if (st == null)
		    {
			    rs = openCursor(session,tableFile, table, scrollType, concurrency,avoidOpenTime);
			    if (rs instanceof AbstractTableCursor)
			    {
					AbstractTableCursor rs2=(AbstractTableCursor)rs;
				    trackTable(300, rs2.dataSource);
				    // In autocommit the cursor is never registered. Otherwise ops 73, 75, 76 and
				    // 77 always register it, op 74 registers it only when cacheTimeout is not
				    // negative, and any other op returns the cursor unregistered.
				    if(!session.autoCommit)
				    {
					    switch(op)
					    {
					      	case 73:
					      	case 75:
					      	case 76:
					      	case 77:
					      		break;
					      	case 74:
					      		if(getSettings().cacheTimeout<0)
					      			return rs;
					      		break;
					      	default:
					      		return rs;
					    }
					    rs2.dataSource.restartScan();
					    session.registerStatement(rs2.dataSource);
				    }
			    }
		    }
		    else
		    {			  
		 	    return openCachedTable(st, table.getAlias(), scrollType, concurrency,avoidOpenTime);
		    }
		}
		return rs;		
	}
	
	/**
	 * Picks the cursor class from the isolation level. Read uncommitted and read committed get
	 * ScrollCursor; repeatable read and serializable get FilteredJdbcRowSet. A null transaction
	 * (level 0, equal to TRANSACTION_NONE) or any other level gets the plain CursorResultSet.
	 */
	public static CursorResultSet createTableCursor(Transaction tx, String req, ColumnRef table,int flags, ConnectionSettings settings)
	{
		int level = tx == null ? 0 : tx.isolationLevel;
		switch(level)
		{
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		case Connection.TRANSACTION_READ_COMMITTED:
			return new ScrollCursor(tx,req,table, flags, settings);
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			return new FilteredJdbcRowSet(tx,req,table, flags, settings);
		default:
			return new CursorResultSet(tx,req,table, flags, settings);
		}
	}
	
	/**
	 * Same choice for index cursors, except that read uncommitted is not listed. It therefore
	 * falls to the plain CachedQuery along with TRANSACTION_NONE and a null transaction.
	 */
	public static CachedQuery createIndexCursor(Transaction tx, String req, ColumnRef table,int flags, ConnectionSettings settings)
	{
		int level =  tx == null ? 0 : tx.isolationLevel;
		switch(level)
		{
		case Connection.TRANSACTION_READ_COMMITTED:
			return new RecordTable(tx,req,table, flags, settings);
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			return new FilteredTable(tx,req,table, flags, settings);
		default:
			return new CachedQuery(tx,req,table, flags, settings);
		}
	}
	
	/**
	 * Row cursor counterpart: read committed gets CachingCursor, and repeatable read and
	 * serializable get FilteredRowSet. Every other level, including read uncommitted, gets the
	 * plain StorageEngine.
	 */
	public static StorageEngine createRowCursor(Transaction tx, String req, ColumnRef table,int flags, ConnectionSettings settings)
	{
		int level = tx == null ? 0 : tx.isolationLevel;
		switch(level)
		{
		case Connection.TRANSACTION_READ_COMMITTED:
			return new CachingCursor(tx,req,table, flags, settings);
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			return new FilteredRowSet(tx,req,table, flags, settings);
		default:
			return new StorageEngine(tx,req,table, flags, settings);
		}
	}
	
	protected abstract Record openCursor(Transaction session,StorageFile tableFile, ColumnRef table, int scrollType, int concurrency, boolean forReading)throws SQLException;
	protected abstract AbstractTableCursor openCachedTable(BaseTable st, String req, int scrollType, int concurrency, boolean forReading)throws SQLException;
	
	/**
	 * Returns the most recently registered live statement whose operation equals op, or null. With
	 * weak references a collected statement reads as null and fails the instanceof test, so it is
	 * skipped but not removed.
	 */
	public StatementImpl findStatement(int op)
	{
		synchronized(statements)
		{
			for (int i = statements.size() - 1; i >= 0; i--)
			{
				Statement temp;
				if(config.remote)
				{
					temp = (Statement)statements.get(i);
				}
				else
				{
					temp=(Statement)((WeakReference)statements.get(i)).get();
				}
				if(temp instanceof StatementImpl)
				{
					if(((StatementImpl)temp).getOperation() == op)
					{
						return (StatementImpl)temp;
					}
				}
			}
			return null;
		}
	}
	
	private static final String informationSchemaName = "INFORMATION_SCHEMA";

	/**
	 * Formatting options for this connection. They are filled from the client info in the
	 * constructor and passed to the CSV and XML exporters of SELECT INTO OUTFILE.
	 */
	private FormatSettings connectionProperties = new FormatSettings();	
	public FormatSettings getFormatSettings()
	{
		return connectionProperties;
	}
	
	/**
	 * One parser shared by every statement of the connection. parseSql locks on it because the
	 * parse result stays in the parser between parse and getResult.
	 */
	private SqlParser parser;
	/**
	 * The transaction state this connection drives: commit, rollback, savepoints and the registry
	 * of tables opened inside a transaction all go through it.
	 */
	protected Transaction session;

	/** The tables LOCK TABLE locked (SqlExecutor.lockTables), each held open until UNLOCK TABLE or close. */
	ObjectList lockedTables = new ObjectList();

    /******************************************************************/
    protected AbstractConnection(ConnectionSettings c
    		, Properties clientInfo, ConnectionContext context) throws SQLException
    {
        // For remote settings with dataFormat 4096, the idle time and cache timeout are raised to
        // at least 300000 and 30000. For example, a cacheTimeout of 5000 becomes 30000 while 60000
        // is kept. The settings object itself is changed, so anything sharing it sees the new
        // values.
        super(c, clientInfo, context);
        if(c.remote && c.dataFormat==4096 )
        {
            if(c.maxIdleMillis<300000)
            {
            	c.maxIdleMillis=300000;
            }
            if(c.cacheTimeout<30000)
            {
            	c.cacheTimeout=30000;
            }
        }
        parser = new SqlParser(c);
        // driverType 10 fixes formatOptions at 5, whatever the settings held.
        if(c.driverType == 10)
        {
        	c.formatOptions=5;
        }
        
        if (clientInfo != null)
        {
        	this.connectionProperties.loadFrom(clientInfo);
        }
    }
    
    /**
     * 1003 and 1007 are the JDBC values of TYPE_FORWARD_ONLY and CONCUR_READ_ONLY, the defaults
     * every no-argument form in this class uses.
     */
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return this.prepareCall(sql, 1003, 1007);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Holdability defaults to the session's current value, which setHoldability changes.
        return this.prepareCall(sql, resultSetType, resultSetConcurrency, this.session.resultSetHoldability);
    }

    /**
     * The statement is registered only after its constructor succeeds, so a failed construction
     * leaves no entry for commit or close to visit.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        ensureOpen();
        CallableStatement statement = new CallableStatementImpl(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        registerStatement(statement);
        return statement;
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return sql;
    }

    /**
     * Switching the mode first commits pending work. Turning autocommit off while isolation is
     * TRANSACTION_NONE raises the level to read uncommitted, since applyIsolation would force
     * autocommit back on for NONE. Passing the current value does nothing, not even a commit.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException 
    {
    	synchronized(this)
    	{
            ensureOpen();
            if(session.autoCommit!=autoCommit)
            {
                commit();
                session.autoCommit = autoCommit;
                if (!session.autoCommit && session.isolationLevel == Connection.TRANSACTION_NONE)
                {
                	applyIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }
    	}
    }

    public boolean getAutoCommit() throws SQLException
    {
    	synchronized(this)
    	{
    		ensureOpen();
    		return session.autoCommit;
    	}
    }

    /**
     * Commits the session under the connection lock, then notifies each live statement through
     * onCommit under the statements lock. Failures don't stop the pass: each new exception gets
     * the earlier one chained behind it, and the newest is thrown only after every statement was
     * notified. Warnings are cleared on every commit.
     */
    public void commit() throws SQLException
    {
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
			try
			{
				session.commit();
			}catch(SQLException sqle2){sqle=sqle2;};
    	}
    	synchronized (statements) {
    		for (int i = statements.size() - 1; i >= 0; i--) {
				StatementImpl stmt;
				if (this.config.remote) {
					stmt = (StatementImpl) statements.get(i);
				} else {
					stmt = (StatementImpl) ((WeakReference) statements.get(i)).get();
				}
				if (stmt != null) {
					try {
						stmt.onCommit();
					} catch (SQLException sqle2) {
						sqle2.setNextException(sqle);
						sqle = sqle2;
					}
				}
			}
			clearWarnings();
    	}
		if(sqle != null )
		{
			throw sqle;
		}
    }
    
    /**
     * Unlike commit, rollback doesn't notify the statements; only the session is rolled back.
     */
    public void rollback() throws SQLException
    {
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
			try
			{
				session.rollback();
			}catch(SQLException sqle2){sqle=sqle2;};
    	}
		if(sqle != null)
		{
			throw sqle;
		}
    }
    
    /**
     * A null name rolls back the whole transaction, while an empty name is an error. Autocommit is
     * rejected before the session is asked, since savepoints are only handled outside it.
     */
    protected void rollbackToSavepoint(String savepointName) throws SQLException 
    {
    	if (savepointName == null)
    	{
            this.rollback();
            return;
        }
        if (savepointName.length() == 0)
        {
            throw SQLState.SQLException("savepoint name is null", 270337);
        }
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
            if (this.session.autoCommit)
            {
                throw SQLState.SQLException("connection is autocommit", 139299);
            }
            try
            {
            	session.rollbackTo(savepointName);
            }catch(SQLException sqle2){sqle=sqle2;};
    	}
		if(sqle != null)
		{
			throw sqle;
		}
    }
    
    /**
     * Null and empty names are both rejected here, unlike rollbackToSavepoint where null means a
     * full rollback.
     */
    protected void releaseSavepointByName(String savepointName) throws SQLException
    {
        if (savepointName == null || savepointName.length() == 0)
        {
            throw SQLState.SQLException("savepoint name is null", 270337);
        }
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
            if (this.session.autoCommit)
            {
                throw SQLState.SQLException("connection is autocommit", 139299);
            }
            try
            {
            	session.releaseSavepoint(savepointName);
            }catch(SQLException sqle2){sqle=sqle2;};
    	}
		if(sqle != null)
		{
			throw sqle;
		}
    }

    /**
     * Passes null as the name, so the session makes an unnamed savepoint.
     */
    protected TransactionSavepoint createUnnamedSavepoint() throws SQLException
    {
    	synchronized(this)
    	{
            this.ensureOpen();
            if(this.session.autoCommit)
            {
                throw SQLState.SQLException("connection is autocommit", 139299);
            }
            return this.session.setSavepoint(null);
    	}
    }
    
    protected TransactionSavepoint createNamedSavepoint(String savepointName) throws SQLException
    {
        if (savepointName == null || savepointName.length() == 0)
        {
            throw SQLState.SQLException("savepoint name is null", 270337);
        }
    	synchronized(this)
    	{
            this.ensureOpen();
            if (this.session.autoCommit)
            {
            	throw SQLState.SQLException("connection is autocommit", 139299);
            }
            return this.session.setSavepoint(savepointName);
    	}
    }

    /**
     * Close is idempotent: the flag is checked before the lock and again inside it, so two threads
     * can't both run the shutdown. Cached StatementBase objects are closed first, then the session
     * is rolled back and its resources released, locked tables are unlocked, and every registered
     * statement is closed. Failures are chained, newest first, and thrown at the end after
     * warnings, metadata and the parent report are handled.
     */
    public void close() throws SQLException
    {
    	if(closed)
    	{
    		return;
    	}
        synchronized (this)
        {
        	if(closed)
        	{
        		return;
        	}
			// Set before any cleanup, so a nested or concurrent close returns at once.
			closed = true;
			
	    	closePendingResults();
	    	
			SQLException sqle2 = null;
			try
			{
				session.rollback();
			}
			catch (SQLException sqle)
			{
				sqle2 = sqle;
			}
			finally
			{
				// releaseResources runs even when the rollback throws.
				session.releaseResources();
			}
			try
			{
				// This is the close-time release that the lockedTables field refers to; a null
				// table and false are passed for it.
				SqlExecutor.lockTables(null, false, this);
			}
			catch (SQLException sqle)
			{
				sqle.setNextException(sqle2);
				sqle2 = sqle;
			}

			try
			{
				synchronized (statements)
				{
					// close all statements
					for (int i = statements.size() - 1; i >= 0; i = statements.size() - 1)
					{
						Statement stmt;
						if(config.remote)
						{
							stmt = (Statement)statements.get(i);
						}
						else
						{
							stmt = (Statement)((WeakReference)statements.get(i)).get();
						}
						// The entry is removed before close is called, so every pass shrinks the
						// list by one.
						statements.removeAt(i);//fast remove
						if (stmt != null)
						{
							try
							{
								stmt.close();
							}
							catch (SQLException sqle)
							{
								sqle.setNextException(sqle2);
								sqle2 = sqle;
							}
						}
					}
				}
			}
			finally
			{
				clearWarnings();
				metaData = null;
				// Only a connection with a parent reports its close, through trackTable with 201.
				if(parent != null)
				{
					trackTable(201, this);	
				}
				if (sqle2 != null){
					throw sqle2;
				}
			}
        }
    }
    
    /**
     * Closes the connection if the application never did, ignoring any failure, then drops the
     * references; toString then returns an empty string.
     */
    protected void finalize()
    {
        try
        {
            this.close();
        }
        catch (SQLException throwaway)
        {
        }
        statements = null;
        config = null;
        session = null;
    }

    public boolean isClosed() throws SQLException
    {
    	return closed;
    }
    
    /******************************************************************/
    // Connection Attributes
    /******************************************************************/
    
    private transient DatabaseMetaData metaData = null;
    /**
     * Built on first use and cached; close sets it back to null.
     */
    public DatabaseMetaData getMetaData() throws SQLException
    {
        this.ensureOpen();
        if(metaData==null)
        {
            metaData =  new DatabaseMetaDataImpl(this, config.charSet);
        }
        return metaData;
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        synchronized(this)
        {
	        ensureOpen();
	        this.session.readOnly=readOnly;
        }
    }

    public boolean isReadOnly() throws SQLException
    {
        synchronized(this)
        {
			ensureOpen();
			return this.session.readOnly;
        }
    }

    /**
     * Stores the name after normalizeIdentifier: quotes are stripped, and a dot or an empty string
     * becomes null, which buildTablePath treats as no catalog prefix.
     */
    public void setCatalog(String catalog) throws SQLException
    {
        this.ensureOpen();
        this.getSettings().catalog = normalizeIdentifier(catalog);
    }
    
    public String getCatalog() throws SQLException
    {
        this.ensureOpen();
        return this.getSettings().catalog;
    }
    
    /**
     * Pending work is committed before the level is checked, so an invalid level still commits.
     * The five JDBC levels are accepted; anything else throws.
     */
    public void setTransactionIsolation(int level) throws SQLException 
    {
        synchronized(this)
        {
	        this.ensureOpen();
	        this.commit();
            if (level!=Connection.TRANSACTION_READ_UNCOMMITTED
                    && level!=Connection.TRANSACTION_READ_COMMITTED
                    && level!=Connection.TRANSACTION_REPEATABLE_READ
                    && level!=Connection.TRANSACTION_SERIALIZABLE
                    && level!=Connection.TRANSACTION_NONE)
            {
                throw SQLState.SQLException("Connection.setTransactionIsolation(int level) only accept "
                        +"Connection.TRANSACTION_READ_UNCOMMITTED, "
                        +"Connection.TRANSACTION_READ_COMMITTED, "
                        +"Connection.TRANSACTION_REPEATABLE_READ, "
                        +"Connection.TRANSACTION_SERIALIZABLE, or "
                        +"Connection.TRANSACTION_NONE", 139299);
            }
            this.applyIsolation(level);
        }
    }

    /**
     * The session commits only when the level actually changes. TRANSACTION_NONE also forces
     * autocommit on, which is why setAutoCommit(false) moves off NONE first.
     */
    protected void applyIsolation(int level) throws SQLException 
    {
        if(this.session.isolationLevel!=level)
        {
            this.session.commit();
        	this.session.isolationLevel = level;
        }
        if(level == Connection.TRANSACTION_NONE)
        {
        	this.session.autoCommit = true;
        }
    }

	public int getTransactionIsolation() throws SQLException
    {
        synchronized(this)
        {
	        ensureOpen();
	        return this.session.isolationLevel;
        }
    }

    private SQLWarning warnings = null;
    private Object warningLock = new Object();
	/**
	 * The first warning starts the chain; later ones are added through setNextWarning, which
	 * appends to the end. warningLock guards the field, apart from the connection lock.
	 */
	public void addWarning(SQLWarning warning)
    {
        synchronized (warningLock)
        {
            if (warnings == null)
            {
                warnings = warning;
            }
            else
            {
                warnings.setNextWarning(warning);
            }
        }
	}
	
    public SQLWarning getWarnings() throws SQLException
    {
        this.ensureOpen();
        synchronized (warningLock)
        {
            return this.warnings;
        }
    }

    /**
     * Unlike getWarnings this works on a closed connection, and close relies on it.
     */
    public void clearWarnings() throws SQLException
    {
        synchronized (warningLock)
        {
            warnings = null;
        }
    }

    protected int getDriverMajorVersion()
    {
        return SQLState.Version_Infos[this.getVersionIndex()][0];
    }

    protected int getDriverMinorVersion()
    {
        return SQLState.Version_Infos[this.getVersionIndex()][1];
    }
    
    protected int getDatabaseMajorVersion()
    {
        return SQLState.Version_Infos[this.getVersionIndex()][0];
    }

    protected int getDatabaseMinorVersion()
    {
        return SQLState.Version_Infos[this.getVersionIndex()][1];
    }

    /**
     * Positive driverTypes are shifted down by one and 0 stays 0. For example, driverType 3 reads
     * row 2 of Version_Infos and Driver_Infos, while both 0 and 1 read row 0.
     */
    protected int getVersionIndex()
    {
    	int index = config.driverType;
    	if(index>0){index--;}
        return index;
    }

    protected String getDriverDescription()
    {
        int i=this.getVersionIndex();
        return "Acme "+SQLState.Driver_Infos[i][0]+" JDBC Driver -- A Type 4 JDBC"+"3.0"+" driver for "+SQLState.Driver_Infos[i][3];
    }

    protected abstract String getProductName();    
    
    protected abstract ObjectList  queryColumns(String  catalog, String  schemaPattern, String  tableNamePattern, String[] columnNamePattern, String hasDefault)throws SQLException;
    protected abstract ObjectList  queryTables(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)throws SQLException;
    protected abstract ObjectList  queryIndexes(String catalog, String schemaPattern, String tableName, String hasDirty)throws SQLException;
    
    /**
     * Returns rows of the quoted-dot name and a catalog, one per entry of getCatalogList. It keeps
     * all entries when catalog is null, empty or the quoted dot, else only those equal to it
     * ignoring case. If nothing matched, one row for the requested catalog is returned, so for
     * catalog x with no such entry the result is the quoted dot and x.
     */
    protected ObjectList getSchemas(String catalog, String schemaPattern) throws SQLException
    {
    	ObjectList catlog = getCatalogList();
    	ObjectList list = new ObjectList(catlog.size());
    	
    	final String name="\".\"";
    	boolean isAll = catalog==null || catalog.length()==0 || catalog.equalsIgnoreCase(name);
        for (int i=0; i<catlog.size();i++){
        	String value = (String)((Object[])catlog.get(i))[0];
            if(isAll || (catalog.equalsIgnoreCase(value))){
            	list.add(new Object[]{name,value});
            }
        }
        if(list.size()==0){
        	list.add(new Object[]{name,catalog});
        }
        return list;
    }    

    /**
     * Walks the root directory through collectCatalogs and sorts the names by column 0,
     * lower-cased. A quoted-dot row is put first when getSupportedCatalogs returns null, when
     * driverType is 2, or when nothing was found.
     */
    protected ObjectList getCatalogList() throws SQLException {
		ObjectList list = new ObjectList(20);
		
		String[] ext = getSupportedCatalogs();
		
		collectCatalogs(list, getSettings().rootDirectory, null, ext);
		ObjectList result = sortAndTrimResult(list, new int[] { 0 },
				getDatabaseDirectory());
		
		if(ext==null || getSettings().driverType==2 || result.size()==0){
			Object[] direct=new Object[]{"\".\""};
			result.insertAt(0, direct);
		}
		
		return result;
	}
	
	protected String[] getSupportedCatalogs(){
		return null;
	}
	
	/**
	 * Returns null for a null or non-extractable entry instead of listing it.
	 */
	protected static final String[] listDirectoryNames(StorageFile directory)
			throws SQLException {
		if (directory == null || !directory.isExtractable())
		{
			return null;
		}
		return listFileNames(directory);
	}
	
	/**
	 * A listing failure is swallowed and reported as null, which collectCatalogs treats like an
	 * empty directory.
	 */
	protected static final String[] listFileNames(StorageFile directory){
		String[] result = null;
		try{
			result = directory.list();
		}catch(SQLException ex){}
		return result;
	}
	
	/**
	 * Recursive walk. Each extractable entry is added when no suffix list is given or driverType
	 * is 2, and is always descended into. A plain file is added only if its extension is in the
	 * suffix list. Each name is the entry's getFullName, prefixed with the parent's built name and
	 * a '/', so nested names carry their whole path from the root.
	 */
	private void collectCatalogs(ObjectList result,StorageFile dir, String pname, String[] extension) throws SQLException
	{
		if(dir==null) return;
		String[] name = listFileNames(dir);
		if(name!=null)
		{
			for (int i=0;i<name.length;i++ )
			{
				StorageFile sub = dir.resolveName(name[i]);
				if(sub.isExtractable())
				{
					String m_name=sub.getFullName();
					if(pname!=null){
						m_name=new StringBuffer(pname).append('/').append(m_name).toString();
					}
					if(extension == null || getSettings().driverType==2){
						result.add(new Object[]{m_name});
					}
					collectCatalogs(result,sub, m_name, extension);
				}
				else if(extension!=null
						&& sub.isPlainFile()
						&& sub.getExtension()!=null
						&& com.dorlafen.global.ArrayUtil.indexOf(extension, sub.getExtension())>=0)
				{
					String m_name=sub.getFullName();
					if(pname!=null){
						m_name=new StringBuffer(pname).append('/').append(m_name).toString();
					}
					result.add(new Object[]{m_name});
				}
			}
		}		
	}
	
    protected ObjectList getTableTypes() throws SQLException{
    	ObjectList list = new ObjectList(2);
        list.add(new Object[]{"TABLE"});
        list.add(new Object[]{"VIEW"});
        return list;
    }
    
    protected abstract ObjectList getTypeInfo() throws SQLException;
    
    protected abstract ObjectList queryPrimaryKeys(String catalog, String schema, String table, boolean attachMeta, boolean hasProperty)throws SQLException;
    protected abstract ObjectList queryExportedKeys(String catalog, String schema, String table) throws SQLException;
    protected abstract ObjectList queryIndexInfo(String catalog, String schema, String table, int unique, boolean forRowId)throws SQLException;

    /**
     * Asks queryTables for the _rowid_ column. When exactly one row comes back, returns Short 0,
     * the name, columns 4 to 8 of that row, and Short 2. No match or several matches give null.
     */
    protected Object[] getRowIdColumn(String catalog, String schema, String table) throws SQLException
    {
        ObjectList result = queryTables(catalog, schema, table, "_rowid_");
        if(result.size()==1)
        {
            Object[] row=(Object[])result.get(0);
            return new Object[]{new Short((short)0)
                    ,"_rowid_"
                    ,row[4]
                    ,row[5]
                    ,row[6]
                    ,row[7]
                    ,row[8]
                    ,new Short((short)2)
                    };
        }
        else
        {
            return null;
        }
    }

    protected abstract ObjectList queryImportedKeys(String catalog, String schema, String table) throws SQLException;    
    protected abstract ObjectList queryPrivileges(String catalog, String schema, String table)throws SQLException;
    protected abstract ObjectList queryColumnPrivileges(String catalog, String schema, String table)throws SQLException;
    protected abstract ObjectList queryTablePrivileges(String catalog, String schema, String table)throws SQLException;
    protected abstract ObjectList queryCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)throws SQLException;
    
    protected abstract ObjectList queryVersionColumns(String catalog, String schema, String table, int[] maxScale)throws SQLException;
    
    // sorts the rows by the given columns (strings compared unquoted and lower case)
    // each sort key row is Object[]{keys..., original row index}
    protected static final ObjectList sortAndTrimResult(ObjectList result, int[] sortOrder, String collationName) throws SQLException
    {
        if(result.size()<=1)
        {
            return result;
        }
        ObjectList sortArray = new ObjectList(result.size());
        for(int i = 0; i < result.size(); i++)
        {
            Object[] row=(Object[]) result.get(i);
            Object[] sort = new Object[sortOrder.length+1];
            for(int j=0; j < sortOrder.length; j++)
            {
                sort[j]=row[sortOrder[j]];
                if(sort[j] instanceof String)
                {
                    sort[j]=normalizeIdentifier((String)sort[j]).toLowerCase();
                }
            }
            sort[sortOrder.length]=new Integer(i);
            sortArray.add(sort);
        }
        
        int[] order = new int[sortOrder.length];
        for(int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        // Sorts on key positions 0 to n-1, leaving the trailing index out of the comparison, with
        // collationName passed to the list's sort.
        sortArray.sort(order, collationName);

        ObjectList returnOrder=new ObjectList(result.size());
        for(int i = 0; i < sortArray.size(); i++)
        {
            // The trailing Integer points back into result, so the original rows come back in key
            // order.
            returnOrder.add(result.get(((Number)((Object[])sortArray.get(i))[sortOrder.length]).intValue()));
        }

        return returnOrder;
    }
    
    /**
     * Same JDBC defaults as prepareCall, with holdability taken from the session.
     */
    public Statement createStatement() throws SQLException
    {
        return this.createStatement(1003, 1007);
    }
    
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
    	return this.createStatement(resultSetType, resultSetConcurrency, this.session.resultSetHoldability);
    }
    
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        this.ensureOpen();
        Statement stat = new StatementImpl(this, resultSetType, resultSetConcurrency, resultSetHoldability);
        registerStatement(stat);
        return stat;
    }
    
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return this.prepareStatement(sql, 1003, 1007);
    }
    
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return this.prepareStatement(sql, resultSetType, resultSetConcurrency, this.session.resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
    	return prepareStatementInternal(sql,resultSetType,resultSetConcurrency, resultSetHoldability, Boolean.TRUE);
    }
    
    /**
     * keySelection goes to PreparedStatementImpl as given: Boolean.TRUE, null, an int[] of column
     * indexes or a String[] of column names, depending on the caller.
     */
    public PreparedStatement prepareStatementInternal(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, Object keySelection) throws SQLException
    {
        this.ensureOpen();
        PreparedStatement statement = new PreparedStatementImpl(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability, keySelection);
        registerStatement(statement);
        return statement;
    }
    
    private Map typeMap= null;
    /**
     * Created empty on first read. setTypeMap may store null, and the next read then replaces it
     * with a new empty map.
     */
    public Map getTypeMap() throws SQLException
    {
        if(typeMap==null)
        {
            typeMap=new HashMap(0);
        }
        return typeMap;
    }

    public void setTypeMap(Map map) throws SQLException
    {
        this.typeMap=map;
    }

    /**
     * Returns config.charSet; the metadata methods here pass this value as the collation name to
     * sortAndTrimResult.
     */
    public String getDatabaseDirectory()
    {
        return config.charSet;
    }

    /**
     * Returns dataFormat, which StoreFactory.open receives as its cache size argument.
     */
    protected int getCacheSize()
    {
    	return getSettings().dataFormat;
    }
    
    protected void setVoidMode(boolean isVoidMode)
    {
    	this.config.trace=isVoidMode;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  MINIONS
    //
    ///////////////////////////////////////////////////////////////////////////

    private ObjectList statements = new ObjectList(100);

    /**
     * Remote settings keep strong references. Otherwise a WeakReference lets an unused statement
     * be collected, so every reader of the list must allow for get() returning null. Each add
     * happens under the statements lock.
     */
    private void registerStatement(Statement s)
    {
		if(config.remote)
		{
	        synchronized (statements) 
	        {
	            statements.add(s); // add a reference to the Statement
	        }
		}
		else
		{
	        WeakReference ref = new WeakReference(s);
	        synchronized (statements) 
	        {
	            statements.add(ref); // add a weak reference to the Statement
	        }
		}
    }

    /**
     * With weak references, the list is scanned from the newest end for the entry whose referent
     * is s, and only the first match is removed.
     */
    protected void unregisterStatement(Statement s)
    {
        synchronized (statements)
        {
            if(config.remote)
            {
                statements.removeObject(s);
            }
            else
            {
                for (int i = statements.size() - 1; i >= 0; i--)
                {
                    if(((WeakReference)statements.get(i)).get() == s)
                    {
                        statements.removeAt(i);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Decides the fate of a finished StatementBase. It is kept only when execution succeeded,
     * cacheTimeout is positive, it holds exactly one statement of record type 73 to 77, and that
     * plan has tables. A kept one goes into pendingResults and is scheduled on the timer.
     * Everything else is closed at once with the threshold.
     */
    protected void executeCached(StatementBase sst,boolean isOK){
    	int threshold = getSettings().cacheTimeout;
    	if(isOK && threshold>0 && sst.statements!=null && sst.statements.length==1){
    		switch(sst.statements[0].type){
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
    			if(sst.results[0]!=null && sst.results[0].source.tables!=null){
    		    	cacheResult(sst,threshold);
    				return;
    			}
    			break;
			default:
				break;
    		}
    	}
    	sst.closeStatements(threshold);
    }
    
    /**
     * Created lazily under the pendingResults lock and shared by cached statements and query
     * timeouts.
     */
    private transient ExpiringCacheThread timer = null;
    /**
     * Parsed statements waiting for reuse, keyed by their SQL text. A second statement with the
     * same SQL replaces the first in the map.
     */
    private CaseFoldHashMap pendingResults = new CaseFoldHashMap();
    /**
     * Above 300 entries the cache is pruned: entries without statements are dropped, and non-batch
     * ones are dropped and closed. If more than 150 still remain, all are closed. The statement is
     * then stored under its SQL and scheduled with its current mod count and the threshold.
     */
    private void cacheResult(StatementBase sst,int threshold){
		if(this.pendingResults.getCount()>300){
			synchronized(pendingResults)
			{
				Object[] list = this.pendingResults.values();
				for(int i=0;i<list.length;i++){
					StatementBase sb = (StatementBase)list[i];
					if(sb.statements==null){
						this.pendingResults.remove(sb.getSql());
					}
					else if(!sb.batchMode){
						this.pendingResults.remove(sb.getSql());
						sb.closeStatements(getSettings().cacheTimeout);
					}
				}
			}
			if(this.pendingResults.getCount()>150){
				this.closePendingResults();
			}
		}
		this.pendingResults.put(sst.getSql(),sst);
		synchronized (pendingResults) 
		{
			if (this.timer == null)
			{
				this.timer = new ExpiringCacheThread();
			}
		}
		this.timer.schedule(sst, sst.getModCount(),threshold,true);
    }

    /**
     * Always returns a guard for the SQL, but only a positive timeout schedules it, converting
     * seconds to milliseconds: a timeout of 30 schedules it at 30000 ms. With zero the guard stays
     * unscheduled, and executeBatchDispatch still interrupts it when done.
     */
    protected QueryGuard newTimedJob(int queryTimeout,String sql) throws SQLException
    {
		QueryGuard timedJob = new QueryGuard(sql);
		if (queryTimeout > 0)
		{
			synchronized (pendingResults) 
			{
				if (this.timer == null)
				{
					this.timer = new ExpiringCacheThread();
				}
			}
			this.timer.schedule(timedJob, 1, queryTimeout * 1000, true);
		}
		return timedJob;
    }
    
    /**
     * Takes a snapshot and empties the map under the lock, then closes each statement with -1
     * outside it, so closing doesn't hold the lock.
     */
    private void closePendingResults(){
    	Object[] objs;
    	synchronized(pendingResults)
		{
			objs = this.pendingResults.values();
			this.pendingResults.clear();
		}
		for(int i=0;i<objs.length;i++){
			((StatementBase)objs[i]).closeStatements(-1);
		}    	
    }
    
    /**
     * With parseSlash, SQL containing a backslash is unescaped first, so the cache key is the
     * unescaped text. A hit is removed from pendingResults, which hands it to this caller alone,
     * and its mod count is raised. If it still has statements, its parameter cursor is cleared and
     * it is reused. A miss, or a hit whose statements were closed, parses a new StatementBase.
     */
    protected StatementBase getCachedStatement(String sql,boolean parseSlash) throws SQLException
    {
    	if(parseSlash && sql.indexOf("\\")>=0){
    		sql = ValueConverter.charsToString(ByteCodec.unescape(sql.toCharArray()));
    	}
    	StatementBase sst = (StatementBase)(pendingResults.remove(sql));
		if(sst!=null){
			sst.incrementModCount();
			if(sst.statements!=null){
				// a new user starts with no parameter values
				sst.cursor.clear();
				return sst;
			}
		}
		
		return new StatementBase(this,parseSql(sql),sql);
    }
    
    /**
     * The plan of statement i of sst. Outside autocommit the tables of a plan are the ones its
     * transaction registered (openTable), where the transaction's changes wait; a plan made before
     * (in autocommit, or at another isolation level) is made again, from the SQL parsed again, as
     * planning binds the parsed statement to the tables of its plan.
     */
    private Plan currentPlan(StatementBase sst, int i, StatementImpl monitorStatement) throws SQLException
    {
    	// getOrCreateResult returns the stored plan for statement i or builds one.
    	Plan plan = sst.getOrCreateResult(i, monitorStatement);
    	if(!session.autoCommit && plan != null && plan.source != null && plan.source.tables != null)
    	{
    		Object[] tables = plan.source.tables;
    		for(int t=0;t<tables.length;t++)
    		{
    			// A single table the transaction never registered is enough to discard the plan;
    			// the remaining tables are not checked.
    			if(tables[t] instanceof AbstractTableCursor && !session.isRegistered(((AbstractTableCursor)tables[t]).dataSource))
    			{
    				synchronized(sst)
    				{
    					// Both slots change together under the StatementBase lock. The statement
    					// comes from index i of a fresh parse of the same SQL.
    					sst.results[i] = null;
    					sst.statements[i] = (BaseRecord)parseSql(sst.getSql()).buffer.get(i);
    				}
    				// The old plan is released with -1 only after the slots no longer point to it.
    				plan.release(-1);
    				return sst.getOrCreateResult(i, monitorStatement);
    			}
    		}
    	}
    	return plan;
    }

    /**
     * Runs every statement of a StatementBase in turn and appends each outcome to resultList. A
     * Number or ResultSet is added as is; an Object[] pair adds its first element, plus its second
     * when non-null. Numbers are summed, and in autocommit with an isolation level other than NONE
     * a positive sum commits once at the end. SQLExceptions pass through; anything else is
     * wrapped.
     */
    protected synchronized void executeBatchStatement(ObjectList resultList,StatementImpl monitorStatement, int type, StatementBase sst, Object[] scroller, Object oldResultSet) throws SQLException
    {
        try
        {
            // A parent is told before (202) and after (203) the run, with the current SQL set
            // first.
            if(parent!=null){
            	setCurrentSql(sst.getSql());
            	parent.handleEvent(202, this);
            }
            int count = 0;
            // One guard covers all statements of the batch.
            QueryGuard task = newTimedJob(monitorStatement.getQueryTimeout(),sst.getSql());
            for (int i=0;i<sst.statements.length;i++ )
            {
            	// every statement of a batch runs over the parameter rows from the first
            	if(scroller!=null) sst.cursor.index=((int[])scroller[0])[0];
            	Object obj=executeBatchDispatch(monitorStatement,type,sst,scroller,sst.statements[i],currentPlan(sst, i, monitorStatement),oldResultSet,task);
            	if (obj instanceof Number)
            	{
             	    count += ((Number) obj).intValue();
     				resultList.add(obj);
             	}
            	else if (obj instanceof ResultSet)
                {
            		resultList.add(obj);
                }
            	else if (obj instanceof Object[])
            	{
            		Object[] arr=(Object[])obj;
            		resultList.add(arr[0]);
            		if(arr[1]!=null)
            		{
            			resultList.add(arr[1]);
            		}
            	}
            }
            if(parent!=null){
            	parent.handleEvent(203, this);
            }
            // A batch of queries alone sums to 0 and so issues no commit.
            if (session.isolationLevel != Connection.TRANSACTION_NONE && session.autoCommit && count > 0)
            {
            	commit();
            }
        }
        catch(SQLException sqe)
        {
            throw sqe;
        }
        catch(Exception e)
        {
            throw SQLState.SQLException(null, e, 393216);
        }
    }
    
    /**
     * Single-statement counterpart of executeBatchStatement: runs statement 0. In autocommit with
     * a level other than NONE it commits when the result is a positive Number, or an Object[]
     * whose first element is a positive Number. A result set or a count of 0 issues no commit.
     */
    protected synchronized Object executeStatement(StatementImpl monitorStatement, int type, StatementBase sst, Object[] scroller, Object oldResultSet) throws SQLException
    {
        try
        {
            if(parent!=null){
            	setCurrentSql(sst.getSqlText(0));
            	parent.handleEvent(202, this);
            }
            QueryGuard task = newTimedJob(monitorStatement.getQueryTimeout(),sst.getSql());
            Object obj=executeBatchDispatch(monitorStatement,type,sst,scroller,sst.statements[0],currentPlan(sst, 0, monitorStatement),oldResultSet,task);
            if(parent!=null){
            	parent.handleEvent(203, this);
            }
            if (session.isolationLevel != Connection.TRANSACTION_NONE
            		&& session.autoCommit
            			&& ((obj instanceof Number && ((Number) obj).intValue()>0)
            				|| (obj instanceof Object[] && (((Object[])obj)[0] instanceof Number && ((Number) ((Object[])obj)[0]).intValue()>0))
            				))
            {
            	commit();
            }
            return obj;
        }
        catch(SQLException sqe)
        {
            throw sqe;
        }
        catch(Exception e)
        {
            throw SQLState.SQLException(null, e, 393216);
        }
    }
    
    /**
     * Used in trial mode. Marks a single-table select with a fetch hint of 100 for driverTypes 12,
     * 14 and 16, and 1000 otherwise. When the where clause has conditions and the select has no
     * parameters and no positive limit, any SqlExpression with an opCode other than 41 drops the
     * hint. A select without tables recurses into its first sub-plan and into each later one whose
     * preceding subPlanIndex entry is 60.
     */
    private void applyBatchHints(SelectPlan select) throws SQLException{
		if(select.source.tables!=null){
			boolean singleTable = select.source.tables.length==1;
			if(singleTable){
				int fetchSize;
				switch(config.driverType)
		    	{
		    	case 12:
		    	case 14:
		    	case 16:
		    		fetchSize = 100;
		    		break;
		    	default:
		    		fetchSize = 1000;
					break;
		    	}
				// only plain equality conditions keep the hint
				if(select.whereClause.conditions!=null && select.params==null && select.limit<=0){
					for(int j=0;j<select.whereClause.conditions.length;j++){
						if(select.whereClause.conditions[j] instanceof SqlExpression &&
								((SqlExpression)select.whereClause.conditions[j]).opCode != 41){
							singleTable = false;
							break;
						}
					}
				}
				if(singleTable){
					SqlExecutor.applyFetchHint(select.whereClause, select.source.tables, 0, fetchSize);
				}
			}
		}
		else if(select.subPlans!=null){
			applyBatchHints(select.subPlans[0]);
			for(int i=1;i<select.subPlans.length;i++){
				if(select.subPlanIndex[i-1]==60){
					applyBatchHints(select.subPlans[i]);
				}
			}
		}
    }
    
    /**
     * Checks the calling JDBC method against the record kind and applies trial-mode hints. It then
     * runs the record once, or once per parameter row. With a scroller, scroller[0] is an int[] of
     * first and last row, so {3, 9} gives len 7. A type 73 record may run all rows through one
     * bulkUpdate call; otherwise each row runs in turn. Per-row counts go to scroller[1], and the
     * return value is the number of rows run.
     */
    private Object executeBatchDispatch(StatementImpl monitorStatement, int type, StatementBase sst, Object[] scroller, BaseRecord record, Plan preparable, Object oldResultSet, QueryGuard task) throws SQLException
    {
    	switch(type)
    	{
	    	// Type 74 callers accept only record types 74, 75, 195 and 188; type 76 callers accept
	    	// anything but 74 and 75. Other caller types are not checked.
	    	case 74:
	    		if(!(record.type==74
	    				|| record.type==75
	    				|| record.type==195
	    				|| record.type==188))
	    		{
					throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery", 155648);
				}
	    		break;
	    	case 76:
	    		if(record.type==74
	    				|| record.type==75)
	    		{
					throw SQLState.SQLException("Error: Please use executeQuery, not executeUpdate", 155648);
				}
	    		break;
    	}
    	// In trial mode, selects get fetch hints and the bulk path below is skipped.
    	final boolean use_solar_loicense = getSettings().trialMode;
    	if(use_solar_loicense){
    		switch(record.type){
    		case 74:
    		case 75:
    			applyBatchHints((SelectPlan)preparable);
    			break;
    		}
    	}
    	if (scroller == null)
    	{
    		Object ret = executeDispatch(monitorStatement,type,sst,record,preparable,oldResultSet,task);
    		task.interrupt();
    		return ret;
    	}
    	int[] r = (int[]) scroller[0];
    	int len = r[1] - r[0] + 1;
    	// bulk update of more than five rows with one value set
    	if(len>5 && !use_solar_loicense)
    	{
			switch(record.type)
	    	{
	    	case 73:
	    		CachedResult sstat = (CachedResult)preparable;
	    		// The bulk path needs exactly one row of values and no joins. A parameter value
	    		// records its target ordinal and parameter index. A constant is evaluated once
	    		// into presetValues. Any dynamic value cancels the bulk path, so the rows run one
	    		// by one.
	    		if(sstat.values!=null && sstat.values.length==1
	    				&& sstat.source.joins==null)
	    		{
		    		Object[] vals=sstat.values[0], presetValues = new Object[vals.length];
		    		boolean updateAll=true;
		    		IntList updatables = new IntList(), updatableValues = new IntList();
		    		for(int i=0;i<vals.length;i++){
		    			if(vals[i] instanceof ParameterRef){
		    				updatables.add(sstat.ordinals[i]);
		    				updatableValues.add(((ParameterRef)vals[i]).getIndex());
		    			}
		    			else if(ExprFactory.isDynamic(vals[i])){
		    				updateAll=false;
		    				break;
		    			}
		    			else{
		    				// Constants are evaluated here once, with the connection's format
		    				// options and charSet, not once per row.
		    				presetValues[i] = ExprFactory.evaluate(vals[i],getSettings().formatOptions,config.charSet); 
		    			}
		    		}
	    			// The parameter count must also equal the width of the parameter rows, unless
	    			// the cursor has no object rows. With no parameters at all, null arrays are
	    			// passed to bulkUpdate.
	    			if(updateAll && (sst.cursor.objectRows==null || updatableValues.size()==sst.cursor.objectRows[0].length)){
	    				int[] updatables_ = null, updatableValues_ = null;
	    				if(updatables.size()>0){
	    					updatables_ = updatables.toArray();
	    					updatableValues_ = updatableValues.toArray();
	    				}
	    				return new Integer(SqlExecutor.bulkUpdate(sstat, sst, scroller, len,presetValues,updatables_,updatableValues_,getSettings()));
	    			}
	    		}
	    		break;
	    	}
    	}
		// One slot per row; a row whose result isn't a Number keeps 0.
		int[] updateCounts = new int[len];
        int m = 0;
		try
		{
			for (m = 0; m < len; m++)
			{
				Object value = executeDispatch(monitorStatement,type,sst,record,preparable,oldResultSet,task);
				if(value instanceof Number)
				{
					updateCounts[m] = ((Number)value).intValue();
				}
				// Advancing the cursor index makes the next executeDispatch read the next
				// parameter row.
				sst.cursor.index++;
			}
			task.interrupt();
			return new Integer(m);
		}
		finally
		{
			// Reached only when a row threw. The counts go through copyRange with m, the number of
			// rows that finished, and are handed back through scroller[1] while the exception
			// propagates.
			if (m < len) // came to an early end
			{
				updateCounts = com.dorlafen.global.ArrayUtil.copyRange(updateCounts, 0, m, m);
			}
			scroller[1] = updateCounts;
		}
    }
    
    /**
     * Single slot used by inserts on this connection. executeStatement and executeBatchStatement
     * are synchronized, so one insert uses it at a time.
     */
    private Object[] lastResultHolder = new Object[1];

    /**
     * Routes one parsed record by record.type. Cases that call closePendingResults and commit
     * first close every cached statement and end the running transaction before they run. Counts
     * are returned as boxed Integers. Type 195 and the select cases return result objects, and
     * type 73 may return a pair of count and ResultSet. An unknown type throws.
     */
    private Object executeDispatch(StatementImpl monitorStatement, int type, StatementBase sst, BaseRecord record, Plan plan, Object oldResultSet, QueryGuard task) throws SQLException
    {
    	switch(record.type)
    	{
    	case 2:
    		return new Integer(createCatalog(((CreateCatalogStatement)record).ifNotExists!=null, ((CreateCatalogStatement)record).name));
    	case 3:
    		closePendingResults();
    		commit();
    		return new Integer(createTableEntry(((CreateIndexStatement)record).ifNotExists!=null, ((CreateIndexStatement)record).table, ((CreateIndexStatement)record).tableType, ((CreateIndexStatement)record).virtual!=null, ((CreateIndexStatement)record).columns));
    	case 4:
    		closePendingResults();
    		commit();
    		return new Integer(insertRows(((DropIndexStatement)record).ifExists!=null, ((DropIndexStatement)record).table, ((DropIndexStatement)record).indexFile, ((DropIndexStatement)record).indexNames));
    	case 5:
    	{
    		CreateDatabaseStatement node = (CreateDatabaseStatement)record;
    		InputStream stream = null;
    		// The source parameter is bound to the current parameter row. Only an InputStream
    		// value is used; any other value leaves the stream null, which createDatabase rejects.
    		if(node.source!=null){
    			ParameterRef param = node.source;
    			param.bind(sst.cursor);
    			Object value = param.getValue(getSettings().formatOptions, getDatabaseDirectory());
    			if(value instanceof InputStream){
    				stream = (InputStream)value;
    			}
    		}
    		return new Integer(createDatabase(node.ifNotExists!=null, node.databaseName, stream));
    	}
    	case 6:
    		closePendingResults();
    		commit();
    		return new Integer(dropDatabase(((DropDatabaseStatement)record).ifExists!=null, ((DropDatabaseStatement)record).databaseName));
    	case 7:
    		closePendingResults();
    		commit();
    		return new Integer(renameSchema(((PackDatabaseStatement)record).ifExists!=null, ((PackDatabaseStatement)record).databaseName));
    	case 8:
    		closePendingResults();
    		commit();
    		return new Integer(dropSchema(((TruncateDatabaseStatement)record).ifExists!=null, ((TruncateDatabaseStatement)record).databaseName));
    	case 9:
    		return new Integer(SequenceManager.alterSequence(this, ((AlterSequenceStatement)record).sequenceName, ((AlterSequenceStatement)record).options));
    	case 10:
    		return new Integer(SequenceManager.createSequence(this, ((CreateSequenceStatement)record).ifNotExists!=null, ((CreateSequenceStatement)record).name, ((CreateSequenceStatement)record).attributes));
    	case 11:
    		return new Integer(SequenceManager.dropSequence(this, ((DropSequenceStatement)record).ifExists!=null, ((DropSequenceStatement)record).sequence));
    	case 12:
    		return new Integer(SqlExecutor.createView((CreateViewStatement)record, sst, monitorStatement, getSettings()));
    	case 13:
    		closePendingResults();
    		commit();
    		return new Integer(dropView((DropViewStatement)record));
    	case 73:
    	{
    		// trial mode limits the number of executed statements
    		if(getSettings().trialMode){
    			// The counter is static and per driverType, so all connections of that type add to
    			// one count; the 504th such statement throws.
    			operationCounts[config.driverType]++;
    			if(operationCounts[config.driverType]>503){
    				throw SQLState.limitedFunction("Acme "+SQLState.Driver_Infos[getVersionIndex()][0]+" "+getProductName());
    			}
    		}
    		// The single-element holder lets executeInsert hand back a result set in place of
    		// oldResultSet. When it does, the count and the result set are returned together.
    		lastResultHolder[0] = oldResultSet;
    		// The holder is passed only when oldResultSet is non-null; otherwise executeInsert
    		// gets null and the count is returned alone.
    		Object result = new Integer(SqlExecutor.executeInsert(sst.batchMode, (CachedResult)plan, task, monitorStatement, oldResultSet==null ? null : lastResultHolder, getSettings()));
    		if(lastResultHolder[0] instanceof ResultSet){
    			result = new Object[]{result, lastResultHolder[0]};
    		}
    		return result;
    	}
    	case 74:
    	case 75:
    	{
    		// Selects cost 1 when remote and 10 otherwise, and throw once the count passes 502.
    		// Starting from 0, the 51st local select throws. Trial mode also caps rows at 100 for
    		// driverTypes 12, 14 and 16, and 1000 otherwise.
    		if(getSettings().trialMode){
    			if(config.remote){
    				operationCounts[config.driverType]++;
    			}
    			else{
    				operationCounts[config.driverType]+=10;
    			}
    			if(operationCounts[config.driverType]>502){
    				throw SQLState.limitedFunction("Acme "+SQLState.Driver_Infos[getVersionIndex()][0]+" "+getProductName());
    			}
    			switch(config.driverType){
    			case 12:
    			case 14:
    			case 16:
    				monitorStatement.maxRowsLimit = 100L;
    				break;
    			default:
    				monitorStatement.maxRowsLimit = 1000L;
    				break;
    			}
    		}
    		SelectPlan select = (SelectPlan)plan;
    		StorageFile outFile = null;
    		int csv = 1;
    		// For INTO OUTFILE the target is resolved under the root directory, or under its
    		// parent when the root is a single file, and must stay inside it.
    		if(select.outFile!=null){
    			if(isReadOnly()){
    				throw SQLState.SQLException("Error: SELECT INTO OUTFILE sql can't be used for readonly connection", 147456);
    			}
    			StorageFile dir = getSettings().rootDirectory;
    			if(dir.isPlainFile()){
    				dir = dir.getParent();
    			}
    			// an .xml suffix writes xml, anything else csv
    			if(select.outFile.length()>4 && select.outFile.charAt(select.outFile.length()-4)=='.'
    					&& (select.outFile.charAt(select.outFile.length()-3)=='x' || select.outFile.charAt(select.outFile.length()-3)=='X')
    					&& (select.outFile.charAt(select.outFile.length()-2)=='m' || select.outFile.charAt(select.outFile.length()-2)=='M')
    					&& (select.outFile.charAt(select.outFile.length()-1)=='l' || select.outFile.charAt(select.outFile.length()-1)=='L')){
    				// The xml test needs a name longer than four characters, so a bare .xml goes
    				// the csv way. For example, out.XML writes xml and out.txt writes csv.
    				outFile = dir.resolveUri(select.outFile, null);
    				csv = 0;
    			}
    			else{
    				// The csv branch passes the csvfileExtension property as the extension, or csv
    				// when it is missing or a single dot.
    				String property = config.properties.getProperty("csvfileExtension");
    				if(property==null || property.equalsIgnoreCase(".")){
    					property = "csv";
    				}
    				outFile = dir.resolveUri(select.outFile, property);
    			}
    			// Names that resolve outside the directory are rejected, as are existing entries
    			// that aren't plain files.
    			if(!dir.isAncestorOf(outFile)){
    				throw SQLState.SQLException("Failed to select into outfile "+select.outFile+" since it is an invalid file name.", 245760);
    			}
    			if(outFile.exists() && !outFile.isPlainFile()){
    				throw SQLState.SQLException("Failed to select into outfile "+outFile+" because there is a directory with the same name.", 245760);
    			}
    		}
    		// The select runs first; its result is then exported and still returned to the caller.
    		ResultHandle result = SqlExecutor.executeQuery(sst.batchMode, select, task, monitorStatement, monitorStatement.getMaxRows(), monitorStatement.getFetchSize(), false, false, getSettings());
    		if(outFile!=null){
    			if(csv!=0){
    				SqlExecutor.exportCsv(result, outFile, getFormatSettings(), getSettings());
    			}
    			else{
    				SqlExecutor.exportXml(result, outFile, getFormatSettings(), getSettings());
    			}
    		}
    		return result;
    	}
    	case 76:
    		if(getSettings().trialMode){
    			operationCounts[config.driverType]++;
    			// Same shared counter; statements of this type throw past 504.
    			if(operationCounts[config.driverType]>504){
    				throw SQLState.limitedFunction("Acme "+SQLState.Driver_Infos[getVersionIndex()][0]+" "+getProductName());
    			}
    		}
    		return new Integer(SqlExecutor.executeUpdate(sst.batchMode, (StatementKey)plan, task, monitorStatement, getSettings()));
    	case 77:
    		return new Integer(SqlExecutor.executeDelete(sst.batchMode, (DeferredResult)plan, task, monitorStatement, getSettings()));
    	case 78:
    		closePendingResults();
    		commit();
    		return new Integer(dropTable(((DropTableStatement)record).ifExists!=null, ((DropTableStatement)record).table));
    	case 79:
    		return new Integer(SqlExecutor.executeTableCommand((CreateTableStatement)record, sst, task, monitorStatement, getSettings()));
    	case 80:
    		closePendingResults();
    		commit();
    		return new Integer(dropIndex(((TruncateTableStatement)record).ifExists!=null, ((TruncateTableStatement)record).table));
    	case 81:
    		closePendingResults();
    		commit();
    		return new Integer(createIndex(((PackTableStatement)record).ifExists!=null, ((PackTableStatement)record).table));
    	case 88:
    		return new Integer(SqlExecutor.executeSet((SetStatement)record, sst, getSettings().formatOptions, config.charSet));
    	case 121:
    		closePendingResults();
    		commit();
    		return new Integer(alterTableEntry(((AlterTableStatement)record).table, ((AlterTableStatement)record).actions));
    	case 146:
    		closePendingResults();
    		commit();
    		return new Integer(updateRows(((ReindexStatement)record).table, ((ReindexStatement)record).indexNames));
    	case 171:
    	case 172:
    	{
    		// A SetTransactionStatement supplies its context. Any other record here is cast to
    		// StartTransactionStatement, which turns autocommit off before its options apply.
    		SessionContext options;
    		if(record instanceof SetTransactionStatement){
    			options = ((SetTransactionStatement)record).context;
    		}
    		else{
    			setAutoCommit(false);
    			options = ((StartTransactionStatement)record).options;
    		}
    		if(options!=null){
    			// The level is applied only when it isn't -80298029, and readOnly only when
    			// non-null; setTransactionIsolation commits first.
    			if(options.isolationLevel!=-80298029){
    				setTransactionIsolation(options.isolationLevel);
    			}
    			if(options.readOnly!=null){
    				setReadOnly(options.readOnly);
    			}
    		}
    		return ProtocolConstants.INTEGER_ZERO;
    	}
    	case 181:
    		commit();
    		return ProtocolConstants.INTEGER_ZERO;
    	case 182:
    		rollbackToSavepoint(((RollbackStatement)record).savepoint);
    		return ProtocolConstants.INTEGER_ZERO;
    	case 184:
    		if(record instanceof SavepointStatement){
    			createNamedSavepoint(((SavepointStatement)record).text);
    		}
    		else{
    			releaseSavepointByName(((ReleaseSavepointStatement)record).name);
    		}
    		return ProtocolConstants.INTEGER_ZERO;
    	case 186:
    		return new Integer(SqlExecutor.lockTables(((LockTableStatement)record).table, true, this));
    	case 187:
    		return new Integer(SqlExecutor.lockTables(((UnlockTableStatement)record).table, false, this));
    	case 188:
    		// Only a CallableStatementImpl can run a procedure call; any other statement gets an
    		// error.
    		if(monitorStatement instanceof CallableStatementImpl){
    			return ((CallableStatementImpl)monitorStatement).callProcedure((CallStatement)record, type);
    		}
    		throw SQLState.SQLException("Stored procedure can be only used in CallableStatement", 270337);
    	case 193:
    		return new Integer(SqlExecutor.executeDeclare((DeclareStatement)record, sst, getSettings().formatOptions, config.charSet));
    	case 195:
    	{
    		// When the caller's type is neither 74 nor 75, this record yields null. Otherwise its
    		// SQL text comes back as a one-row result with a single COMMENT column, sized to the
    		// text and tied to the calling statement.
    		if(type!=74 && type!=75){
    			return null;
    		}
    		ObjectList rows = new ObjectList(1);
    		rows.add(new Object[]{record.sqlText});
    		ColumnDef[] columns = {new ColumnDef(null, 0, "COMMENT", 12, 1,
    				ExprFactory.lengthOf(record.sqlText, getSettings().formatOptions), 0, 0, config.charSet)};
    		ResultSetData result = new ResultSetData(columns, rows, config.charSet);
    		result.setStatement(monitorStatement);
    		return result;
    	}
    	default:
    		throw SQLState.SQLException("Inner error: an unsupported sql type: "+type+" for "+sst.getSql(), 40960);
    	}
    }
    
    protected abstract int insertRowsWithKeys(boolean createTable, ColumnRef table, ObjectList keys, ObjectList[] values)throws SQLException;
    protected abstract int insertFromStream(boolean createTable, ColumnRef table,InputStream in)throws SQLException;
    protected abstract int dropTable(boolean doDrop,ColumnRef table)throws SQLException;
    
    /**
     * getViewCache builds the location of the view storage from these two names, depending on
     * whether the database is a single file.
     */
    private static final String vwsDirectoryName = "vws";
    private static final String hdbviewDirectoryName = "hdbview";
    /**
     * One CacheBase per database name; a null name is stored under the empty string.
     */
    private CaseFoldHashMap viewCache = new CaseFoldHashMap(16, true);//CaseInsensitiveMap
    
    /**
     * Returns the view definitions of a database, creating and caching its CacheBase on first use.
     * keyIndex maps each view's table path to its slot in rowList, and valueMap holds temporary
     * views. If the storage no longer exists, the persistent lists are emptied. If it is a plain
     * file modified since the last load, it is parsed again and each CreateViewStatement is
     * indexed in file order.
     */
    protected synchronized CacheBase getViewCache(String dbname) throws SQLException
    {
    	String db=dbname==null?"":dbname;
    	CacheBase sv = (CacheBase)viewCache.get(db);
    	if(sv==null){
    		sv = new CacheBase();
    		viewCache.put(db,sv);
    		StorageFile dbdir = resolvePath(dbname,null);
    		if(dbdir.isPlainFile()){
    			sv.storage=dbdir.resolveChild(dbdir.getStem(),vwsDirectoryName);
    		}
    		else{
    			sv.storage=dbdir.resolveUri(hdbviewDirectoryName,vwsDirectoryName);
    		}
    	}
    	// valueMap is left alone in both branches, so temporary views survive a reload.
    	if(!sv.storage.exists()){
    		sv.rowList.clear();
    		sv.keyIndex.clear();
    	}
    	else if(sv.storage.isPlainFile() && sv.lastAccess<sv.storage.getLastModified()){
    		// reload the view definitions after the file changed
    		sv.lastAccess=sv.storage.getLastModified();
    		sv.rowList.clear();
    		sv.keyIndex.clear();
    		String buffer = readViewDefinition(sv.storage);
    		if(buffer.length()>0){
        		StatementNode node = parseSql(buffer);
        		for(int i=0;i<node.buffer.size();i++){
    				BaseRecord lv = (BaseRecord)node.buffer.get(i);
    				if(lv instanceof CreateViewStatement){
    					CreateViewStatement vn = (CreateViewStatement)lv;
    					String tn = AbstractConnection.buildTablePath(this, vn.view);
            			sv.keyIndex.put(tn,sv.rowList.size());
            			sv.rowList.add(vn.sqlText);
    				}
    	    	}
    		}
    	}
    	return sv;
    }

    /**
     * Parses each persistent and temporary view definition on its own and adds rows by type. Type
     * 71 adds ten-column rows for views whose parsed size is 0, and 61 adds eight-column rows.
     * Types 63 and 62 build a ProcedureMetadata from the SELECT part. Names are filtered with
     * matchesPattern, and a definition that fails to parse is skipped silently.
     */
    protected void collectViews(int type,ObjectList result,String catalog,String schemaPattern,String tableNamePattern,String struture,String delimiter) throws SQLException
    {
    	CacheBase sv=getViewCache(catalog);
    	if(sv!=null){
	    	ObjectList list = new ObjectList(sv.rowList.size()+sv.valueMap.getCount());
	    	list.addAll(sv.rowList);
	    	list.addArray(sv.valueMap.values(), 0);
	    	for(int i=0;i<list.size();i++){
	    		String req = (String)list.get(i);
	    		try{
		    		StatementNode node = parseSql(req);
		    		if(type==71 && node.size == 0){
			    		for(int j=0;j<node.buffer.size();j++){
		    				BaseRecord lv = (BaseRecord)node.buffer.get(j);
		    				if(lv instanceof CreateViewStatement){
		    					CreateViewStatement vn = (CreateViewStatement)lv;
		    					String tn=vn.view.getTableName();
		    					if(matchesPattern(tn,tableNamePattern)){
					    	    	Object[] data = new Object[10];
					    	    	data[0] = catalog;
					    	    	data[1] = schemaPattern;
					    	    	data[2] = tn;
					    	    	data[3] = "VIEW";
					    	    	data[4] = tn;
					    	    	data[5] = null;
					    	    	data[6] = null;
					    	    	data[7] = null;
					    	    	data[8] = null;
					    	    	data[9] = null;
					    	    	result.add(data);
		    					}
		    				}
		    	    	}
		    		}
		    		else if(type==61){
			    		for(int j=0;j<node.buffer.size();j++){
		    				BaseRecord lv = (BaseRecord)node.buffer.get(j);
		    				if(lv instanceof CreateViewStatement){
		    					CreateViewStatement vn = (CreateViewStatement)lv;
		    					String tn=vn.view.getTableName();
		    					if(matchesPattern(tn,tableNamePattern)){
					    	    	Object[] data = new Object[8];
					    	    	data[0] = catalog;
					    	    	data[1] = schemaPattern;
					    	    	data[2] = tn;
					    	    	data[3] = new Short((short)node.size);
					    	    	data[4] = new Short((short)0);
					    	    	data[5] = new Short((short)1);
					    	    	data[6] = vn.sqlText;
					    	    	data[7] = new Short((short)2);
					    	    	result.add(data);
		    					}
		    				}
		    	    	}
		    		}
		    		else if(type==63 || type==62){
			    		for(int j=0;j<node.buffer.size();j++){
			    			BaseRecord statement = (BaseRecord)node.buffer.get(j);
		    				if(statement instanceof CreateViewStatement){
		    					CreateViewStatement vn = (CreateViewStatement)statement;
		    					if(matchesPattern(vn.view.getTableName(),tableNamePattern)){
		    						String tn=vn.view.getTableName();
		    						// The text after the view name is searched for SELECT,
		    						// ignoring case, and the body starts there. Type 63 adds the
		    						// first match and ends the whole search; 62 describes its
		    						// parameters into result.
		    						String sql=req.substring(vn.sqlText.indexOf(tn)+tn.length());
			    					sql=sql.substring(sql.toUpperCase().indexOf("SELECT"));
			    					ProcedureMetadata cmd=new ProcedureMetadata(sql,node.size,true);
		    						if(type==63){
		    							result.add(cmd);
		    							return;
		    						}else{
		    					    	cmd.describeParams(this,result, catalog, null, tn, struture);
		    						}
		    					}
		    				}
		    	    	}
		    		}
	    		}
		    	catch(SQLException ex){}
	    	}
    	}
    }
    
    /**
     * Like collectViews type 71, except that each matching view whose parsed size is 0 is opened
     * as a table and its column info added. The opened table is released even if adding fails. A
     * view that fails to parse or open is skipped.
     */
    protected void collectTables(int type,ObjectList result,String catalog,String schemaPattern,String tableNamePattern,String struture) throws SQLException
    {
    	CacheBase sv=getViewCache(catalog);
    	if(sv!=null){
	    	ObjectList list = new ObjectList(sv.rowList.size()+sv.valueMap.getCount());
	    	list.addAll(sv.rowList);
	    	list.addArray(sv.valueMap.values(), 0);
	    	for(int i=0;i<list.size();i++){
	    		String req = (String)list.get(i);
	    		try{
		    		StatementNode node = parseSql(req);
		    		if(node.size==0){
			    		for(int j=0;j<node.buffer.size();j++){
		    				BaseRecord lv = (BaseRecord)node.buffer.get(j);
		    				if(lv instanceof CreateViewStatement){
		    					CreateViewStatement vn = (CreateViewStatement)lv;
		    					if(matchesPattern(vn.view.getTableName(),tableNamePattern)){
			    	            	CursorResult sst=TimedTable.openTableByName(this,vn.view,vn.sqlText);
			    	            	try{
			    	            		Record.addColumnInfo(type, result, sst, catalog, schemaPattern, struture);
			    	            	}
			    	            	finally{
			    	                    SqlExecutor.release(sst, -1);
			    	            	}
		    					}
		    				}
		    	    	}
		    		}
	    		}
	    		catch(SQLException ex){}
	    	}
    	}
    }
    
    /**
     * Stores or replaces a view in the current catalog. A new persistent view takes the next
     * rowList slot, and its SQL plus CRLF is appended to the file. A replacement overwrites its
     * slot and rewrites the file from all non-null slots. Temporary views touch only valueMap.
     * Without orReplace an existing name fails; since the two checks use different maps, a
     * temporary and a persistent view can share a name.
     */
    protected int createView(CreateViewStatement vn)throws SQLException
    {
    	CacheBase v=getViewCache(getCatalog());
    	String tn = AbstractConnection.buildTablePath(this, vn.view);
    	int index=v.keyIndex.get(tn);
    	if(index<0){
    		if(vn.temporary){
    			// Temporary definitions stay in memory only, in valueMap, and are never written
    			// to storage. A second definition for the same name needs orReplace.
    			if(((String)v.valueMap.get(tn))!=null && !vn.orReplace)
    			{
    				throw SQLState.SQLException("Failed to create view "+tn+" because there is a defined view.", 245760);
    			}
    			v.valueMap.put(tn,vn.sqlText);
    		}
    		else{
        		v.keyIndex.put(tn,v.rowList.size());
        		v.rowList.add(vn.sqlText);
        		
            	SerialBuffer buf = new SerialBuffer(100);
            	buf.write(StringCodec.toBytes(vn.sqlText, config.charSet));
        		buf.writeByte((byte)'\r');
        		buf.writeByte((byte)'\n');

            	
        		// Writing at raf.size() leaves the definitions already in the file untouched.
        		RandomAccessStore raf = StoreFactory.open(v.storage, 3, getCacheSize(), getSettings());
        		raf.writeRangeAt(raf.size(), buf.ensureCapacity(buf.size()),0,buf.size());
            	raf.close();
    		}
    	}
    	else {
    		if(!vn.orReplace)
    		{
    			throw SQLState.SQLException("Failed to create view "+tn+" because there is a defined view.", 245760);
    		}
    		if(vn.temporary){
    			v.valueMap.put(tn,vn.sqlText);
    		}
    		else{
        		v.rowList.set(index,vn.sqlText);
            	
            	SerialBuffer buf = new SerialBuffer(100);
        		for(int i=0;i<v.rowList.size();i++){
        			String str = (String)v.rowList.get(i);
        			if(str!=null){
    	            	buf.write(StringCodec.toBytes(str, config.charSet));
    	        		buf.writeByte((byte)'\r');
    	        		buf.writeByte((byte)'\n');
        			}
        		}

        		RandomAccessStore raf = StoreFactory.open(v.storage, 3, getCacheSize(), getSettings());
        		// Truncating to the new length before writing from offset 0 leaves no stale bytes
        		// when the rewritten text is shorter.
        		raf.truncate(buf.size());
        		raf.writeRangeAt(0L, buf.ensureCapacity(buf.size()),0,buf.size());
            	raf.close();
    		}
    	}
    	return 1;
    }
    
    /**
     * Removes a view, trying persistent ones through keyIndex first and then valueMap. A dropped
     * persistent view leaves a null slot in rowList, so the other views keep their indexes. The
     * file is rewritten from the remaining slots, or deleted when none remain.
     */
    protected int dropView(DropViewStatement vnode)throws SQLException
    {
    	CacheBase sv=getViewCache(getCatalog());
		String tn = AbstractConnection.buildTablePath(this, vnode.view);
    	int index=sv.keyIndex.remove(tn);
    	if(index<0){
    		if(((String)sv.valueMap.remove(tn))==null){
    			// A non-null ifExists marks the drop as tolerant of a missing view, which returns
    			// 0 instead of failing.
    			if(vnode.ifExists!=null){
    				return 0;
    			}
    			throw SQLState.SQLException("Failed to drop view "+tn+" because it doesn't exist.", 212992);
    		}
    	}
    	else {
    		sv.rowList.set(index,null);

    		SerialBuffer buf = new SerialBuffer(100);
    		for(int i=0;i<sv.rowList.size();i++){
    			String str = (String)sv.rowList.get(i);
    			if(str!=null){
	            	buf.write(StringCodec.toBytes(str, config.charSet));
	        		buf.writeByte((byte)'\r');
	        		buf.writeByte((byte)'\n');
    			}
    		}

    		if(buf.size()==0){
    			sv.storage.delete();
    		}
    		else{
        		RandomAccessStore raf = StoreFactory.open(sv.storage, 3, getCacheSize(), getSettings());
    			raf.truncate(buf.size());
    			raf.writeRangeAt(0L, buf.ensureCapacity(buf.size()),0,buf.size());
    			raf.close();
    		}
    	}
    	return 1;
    }
    
    /**
     * A persistent definition wins over a temporary one of the same name; null when neither
     * exists.
     */
    protected String getViewDefinition(ColumnRef dnode)throws SQLException
    {
    	CacheBase v=getViewCache(getCatalog());
		String tn = AbstractConnection.buildTablePath(this, dnode);
    	int index=v.keyIndex.get(tn);
    	if(index<0){
    		return (String)v.valueMap.get(tn);
    	}
    	else {
    		return (String)v.rowList.get(index);
    	}
    }
    
    /**
     * Procedures are looked up among the view definitions via collectViews type 63, which stops at
     * the first match; no match throws.
     */
    protected ProcedureMetadata getProcedure(String catalog, String schemaPattern, String name) throws SQLException{
    	ObjectList list = new ObjectList();
    	collectViews(63,list,catalog,null,name,null,getDatabaseDirectory());
    	if(list.size()>0){
    		return (ProcedureMetadata)list.get(0);
    	}
    	throw SQLState.SQLException("Stored procedure "+name+" doesn't exist.", 212992);
    }
    /**
     * The normalized column-name pattern filters by view name, with null or empty meaning %. Rows
     * are sorted by columns 1 and 2.
     */
    protected ObjectList getProcedureColumns(String catalog,String procedureNamePattern,String columnNamePattern) throws SQLException
    {
    	normalizeIdentifier(procedureNamePattern);
    	String tableNamePattern = normalizeIdentifier(columnNamePattern);
    	if(tableNamePattern==null||tableNamePattern.length()==0)
    	{
    	    tableNamePattern="%";
    	}
    	
        int[] sortOrder={1, 2};
        ObjectList result = new ObjectList();
    	collectViews(61,result,catalog,null,tableNamePattern,null,getDatabaseDirectory());
        return sortAndTrimResult(result, sortOrder,getDatabaseDirectory());
    }
    /**
     * Type 62 collection: each matching view's parameters are described using the normalized
     * structure argument, then rows are sorted by columns 1 and 2.
     */
    protected ObjectList getProcedureTables(String catalog,String procedureNamePattern, String columnNamePattern,String ensureCompatible) throws SQLException
    {
    	String catalog2=normalizeIdentifier(catalog);
    	normalizeIdentifier(procedureNamePattern);
    	String tableNamePattern = normalizeIdentifier(columnNamePattern);
    	String struture = normalizeIdentifier(ensureCompatible);
        int[] sortOrder={1, 2};
        ObjectList result = new ObjectList();
    	collectViews(62,result,catalog2,null,tableNamePattern,struture,getDatabaseDirectory());
        return sortAndTrimResult(result, sortOrder,getDatabaseDirectory());
    }
    
    protected abstract int dropIndex(boolean doDrop,ColumnRef indexNode)throws SQLException;
    protected abstract int createIndex(boolean create,ColumnRef indexNode)throws SQLException;

    protected abstract int alterTableEntry(ColumnRef indexNodes,CompactHashMap renamings)throws SQLException;
    protected abstract int createTableEntry(boolean create,ColumnRef table,String insertType,boolean virtual,ColumnDescriptor[] attributes)throws SQLException;
    protected abstract int insertRows(boolean createTable, ColumnRef table,String insertions,ObjectList values)throws SQLException;
    protected abstract int updateRows(ColumnRef table, ObjectList values) throws SQLException;
    
    /**
     * Each pass strips one pair of matching outer single or double quotes while more than two
     * characters remain. A dot, an empty string or a lone double quote then maps to null. Example:
     * x wrapped in single quotes inside double quotes loses both pairs and becomes x. Two quote
     * characters alone stay as they are, since the loop needs a length above 2.
     */
    protected static final String normalizeIdentifier(String value){
    	while(value != null && value.length()>2 && 
    			((value.charAt(0)== '\'' && value.charAt(value.length()-1) == '\'')
    			|| (value.charAt(0) == '\"' && value.charAt(value.length()-1) == '\"')
    			)
    	){
    		value=value.substring(1, value.length()-1);
    	}
    	if(".".equals(value) || "".equals(value)
    			|| "\"".equals(value))
    	{
    		return null;
    	}
    	return value;
    }
    
    /**
     * Drops a database file under the root. The name must pass StorageFile.isArchive, normalize to
     * a non-empty value and resolve inside the root. A missing file returns 0 with dropIfExist,
     * else throws. Only an extractable entry is deleted, returning 1.
     */
    protected int dropDatabase(boolean dropIfExist, String dbname) throws SQLException
    {
    	if (!StorageFile.isArchive(dbname))
		{
    		throw SQLState.SQLException("Refuse to drop database "+dbname+" since it has not compressed file suffix.", 249856);	
		}
    	dbname=normalizeIdentifier(dbname);
        if(dbname!=null && dbname.length()>0)
        {
        	StorageFile dbdir = getSettings().rootDirectory.resolveName(dbname);
        	if(getSettings().rootDirectory.isAncestorOf(dbdir)){
    	    	if(!dbdir.exists())
    	    	{
    	    		if(dropIfExist)
    	    		{
    	    			return 0;
    	    		}
    	    		throw SQLState.SQLException("Failed to drop database "+dbdir+" because it doesn't exist.", 249856);
    	    	}
    			if(!dbdir.isExtractable()){
    				throw SQLState.SQLException("Failed to drop database "+dbdir+" because it is a directory, not a file.", 249856);
    			}
    			dbdir.delete();
    			return 1;
        	}
        }
        throw SQLState.SQLException("Failed to drop database "+dbname+" since it is an invalid database name.", 249856);
    }
    
    /**
     * Does nothing and reports 0; subclasses may override.
     */
    protected int dropSchema(boolean dropIfExist, String schemaName) throws SQLException
    {
    	return 0;
    }
    
    /**
     * Does nothing and reports 0; subclasses may override.
     */
    protected int renameSchema(boolean dropIfExist, String schemaName) throws SQLException
    {
    	return 0;
    }
    
    /**
     * Creates a database file under the root from the given stream, with the same suffix, name and
     * root checks as dropDatabase. An existing file returns 0 with createIfNotExist, else throws,
     * and a null stream throws. Missing parent directories are made, the stream is copied from
     * offset 0 and the file is closed in finally. Any failure in that part, including a failed
     * mkdirs, becomes a generic create error.
     */
    protected int createDatabase(boolean createIfNotExist, String dbname, InputStream dbfile) throws SQLException
    {
    	if (!StorageFile.isArchive(dbname))
		{
    		throw SQLState.SQLException("Refuse to create database "+dbname+" since it has not compressed file suffix.", 249856);	
		}
        dbname=normalizeIdentifier(dbname);
        if(dbname!=null && dbname.length()>0)
        {
        	StorageFile dbfile2 = getSettings().rootDirectory.resolveName(dbname);
        	if(getSettings().rootDirectory.isAncestorOf(dbfile2)){
            	if(dbfile2.exists())
            	{
            		if(createIfNotExist)
            		{
            			return 0;
            		}
            		throw SQLState.SQLException("Failed to create database "+dbname+" since it exists.", 249856);
            	}
            	if(dbfile==null){
            		throw SQLState.SQLException("Can not create database "+dbname+" for null inputstream.", 393216);
            	}
            	try{
	            	StorageFile parentDir = dbfile2.getParent();
	    			if(!parentDir.exists() && !parentDir.mkdirs()){
	    				throw SQLState.SQLException("Failed to create directory "+parentDir, 393216);  				
	    			}
	            	RandomAccessStore tf = StoreFactory.open(dbfile2,1,getCacheSize(),getSettings());
	            	try{
	            		tf.copyFrom(0L, dbfile);
	            	}
	            	finally{
		                tf.close();
		                dbfile=null;
	            	}
            		return 1;
            	}
            	catch(Exception ex){
            		throw SQLState.SQLException("Failed to create database "+dbname+".", 249856);
            	}
        	}
        }
        throw SQLState.SQLException("Failed to create database "+dbname+" since it is an invalid database name.", 249856);
    }
    
    /**
     * Makes a catalog directory under the root with mkdirs. An existing one returns 0 with
     * createIfNotExist, else fails; names that normalize to null or resolve outside the root are
     * rejected.
     */
    protected int createCatalog(boolean createIfNotExist, String catalogName) throws SQLException
    {
    	catalogName=normalizeIdentifier(catalogName);
        if(catalogName!=null && catalogName.length()>0)
        {
        	StorageFile catalog = getSettings().rootDirectory.resolveName(catalogName);
        	if(getSettings().rootDirectory.isAncestorOf(catalog)){
            	if(catalog.exists())
            	{
            		if(createIfNotExist)
            		{
            			return 0;
            		}
            		throw SQLState.SQLException("Failed to create catalog "+catalogName+" since it exists.", 249856);
            	}
            	if(catalog.mkdirs()){
            		return 1;
            	}
            	throw SQLState.SQLException("Failed to create catalog "+catalogName+".", 249856);
        	}
        }
        throw SQLState.SQLException("Failed to create catalog "+catalogName+" since it is an invalid catalog name.", 249856);    	
    }
    
    /**
     * Reads the storage line by line from offset 0, decoding each line with the settings' charset.
     * Only non-empty lines are kept, each followed by CRLF. readLineInto returns the bytes
     * consumed, which advance the offset, and 0 or less ends the loop. A zero-length file gives an
     * empty string.
     */
    protected String readViewDefinition(StorageFile storage)throws SQLException
    {
		final int size=(int)storage.getLength();
		String buffer="";
		if(size>0){
			RandomAccessStore raf = StoreFactory.open(storage,6,getCacheSize(),getSettings());
			StringBuffer definitionBuf = new StringBuffer(size);
			int offset=0;
	    	SerialBuffer in = new SerialBuffer(100);
	    	byte[] buf = new byte[512];
	    	int len;// seek for return-newline
	    	while((len=raf.readLineInto(offset, in, buf))>0){
	    		offset+=len;
	    		String def = in.decode(getSettings().charSet);
				in.reset();
				if (def != null && def.length() != 0)
				{
					definitionBuf.append(def);
					definitionBuf.append('\r');
					definitionBuf.append('\n');
				}
	    	}	    	
	    	raf.close();
	    	return definitionBuf.toString();
		}
		return buffer;
    }
    
    /**
     * Appends the database and then the catalog name to the root, skipping null or empty parts;
     * with both empty the root itself is returned.
     */
    protected StorageFile resolvePath(String dbname,String catalogName) throws SQLException
    {
    	StorageFile dbdir = getSettings().rootDirectory;
		if (dbname != null && dbname.length() > 0 )
		{
			dbdir = dbdir.resolveName(dbname);
		}
		if (catalogName != null && catalogName.length() > 0 )
		{
			dbdir = dbdir.resolveName(catalogName);
		}
		return dbdir;
    }
    
    /**
     * When creating, a table name with a '.' after its first character is resolved as a whole file
     * name. Otherwise, and always when opening, the extension is applied through resolveUri. So
     * creating t.csv keeps that name, while t gets the extension.
     */
    protected static final StorageFile resolveTableFile(AbstractConnection conn,StorageFile baseDir,ColumnRef table,String extension,boolean forCreating)throws SQLException
    {
    	StorageFile tableFile;
    	String name = AbstractConnection.buildTablePath(conn, table);
    	if(forCreating){
    		if(table.getTableName().indexOf('.')>0)
    		{
    			tableFile=baseDir.resolveName(name);
    		}
    		else
    		{
    			tableFile=baseDir.resolveUri(name, extension);
    		}
    	}
    	else{
    		tableFile=baseDir.resolveUri(name, extension);
    	}
    	return tableFile;
    }
    
    /**
     * Joins catalog, schema and table with '/'. The connection's catalog goes in front when one is
     * set and StorageFile.protocolIndex returns -1 for the path. Example: schema s, table t and
     * connection catalog db give db/s/t; without a connection catalog the result is s/t.
     */
    private static final String buildTablePath(AbstractConnection conn, ColumnRef table) throws SQLException
    {
		String rc = null;
		StringBuffer sb = new StringBuffer(64);
		if(table.getCatalogName()!=null)
		{
			sb.append(table.getCatalogName()).append('/');
		}
		if(table.getSchemaName()!=null)
		{
			sb.append(table.getSchemaName()).append('/');
		}
		sb.append(table.getTableName());
		rc = sb.toString();
		if(conn.getCatalog()!=null && StorageFile.protocolIndex(rc)==-1){
			sb.insert(0, '/').insert(0, conn.getCatalog());
			rc = sb.toString();
		}
		return rc;
    }
    
    /**
     * Resolved table files, keyed by the path buildTablePath makes.
     */
    private CaseFoldHashMap fileCache = new CaseFoldHashMap();
    /**
     * Returns the cached file for the table's path. It calls createTableFile when there is none or
     * the cached file no longer exists. Past 300 entries the whole cache is cleared before the new
     * one is added. All of this runs under the fileCache lock.
     */
    protected StorageFile getCachedTableFile(ColumnRef table)throws SQLException{
    	String name = AbstractConnection.buildTablePath(this, table);
    	StorageFile realFile = null;
    	synchronized(fileCache){
    		realFile = (StorageFile)fileCache.get(name);
    		if(realFile==null || !realFile.exists()){
    			realFile=createTableFile(table);
    			if(fileCache.getCount()>300){
    				fileCache.clear();
    			}
        		fileCache.put(name, realFile);
    		}
    	}//synchronized(fileCache)
    	return realFile;
    }
    
    protected abstract StorageFile createTableFile(ColumnRef table)throws SQLException;
    
	/**
	 * Both JDBC holdability values are accepted and stored on the session; only other values
	 * throw.
	 */
	public void setHoldability(int holdability) throws SQLException
	{
		if(holdability!= ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability!= ResultSet.CLOSE_CURSORS_AT_COMMIT){
			throw SQLState.SQLException("Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT", 139299);
		}
		this.session.resultSetHoldability = holdability;
	}

	public int getHoldability() throws SQLException
	{
		return this.session.resultSetHoldability;
	}

	/**
	 * The session's savepoint is wrapped by SqlUtil into a java.sql.Savepoint carrying its id and
	 * name.
	 */
	public Savepoint setSavepoint() throws SQLException
	{
		synchronized(this)
		{
			TransactionSavepoint savepoint = this.createUnnamedSavepoint();
			return SqlUtil.createSavepoint(savepoint.getSavepointId(), savepoint.getName());
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		synchronized(this)
		{
			TransactionSavepoint savepoint = this.createNamedSavepoint(name);
			return SqlUtil.createSavepoint(savepoint.getSavepointId(), savepoint.getName());
		}
	}

	/**
	 * Rolls back to the savepoint's name. A null savepoint and autocommit are rejected before the
	 * session is asked.
	 */
	public void rollback(Savepoint savepoint) throws SQLException
	{
		if(savepoint==null)
		{
			throw SQLState.SQLException("savepoint is null", 139299);
		}
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
            if (this.session.autoCommit)
            {
                throw SQLState.SQLException("connection is autocommit", 139299);
            }
            try
            {
            	session.rollbackTo(savepoint.getSavepointName());
            }catch(SQLException sqle2){sqle=sqle2;};
    	}
		if(sqle != null)
		{
			throw sqle;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if(savepoint==null)
		{
			throw SQLState.SQLException("savepoint is null", 139299);
		}
    	SQLException sqle = null;
    	synchronized(this)
    	{
	        ensureOpen();
            if (this.session.autoCommit)
            {
                throw SQLState.SQLException("connection is autocommit", 139299);
            }
            try
            {
            	session.releaseSavepoint(savepoint.getSavepointName());
            }catch(SQLException sqle2){sqle=sqle2;};
    	}
		if(sqle != null)
		{
			throw sqle;
		}
	}

	/**
	 * Generated keys are requested with Boolean.TRUE only for RETURN_GENERATED_KEYS; any other
	 * value passes null.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return prepareStatementInternal(sql, 1003, 1007, this.session.resultSetHoldability, autoGeneratedKeys==Statement.RETURN_GENERATED_KEYS ? Boolean.TRUE:null);
	}

	/**
	 * The column indexes are passed on as the key selection.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return prepareStatementInternal(sql, 1003, 1007, this.session.resultSetHoldability, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return prepareStatementInternal(sql, 1003, 1007, this.session.resultSetHoldability, columnNames);
	}

	/**
	 * An empty Clob held in memory, for a parameter value.
	 */
	public Clob createClob() throws SQLException
	{
		return new com.dorlafen.global.StringClob(null, config.charSet);
	}

	/**
	 * An empty Blob held in memory, for a parameter value.
	 */
	public Blob createBlob() throws SQLException
	{
		return new com.dorlafen.global.SerialBlob(null, config.charSet);
	}

	public NClob createNClob() throws SQLException
	{
		throw SQLState.SQLException("Connection.createNClob() is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

	public SQLXML createSQLXML() throws SQLException
	{
		throw SQLState.SQLException("Connection.createSQLXML() is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw SQLState.SQLException("Connection.createArrayOf() is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw SQLState.SQLException("Connection.createStruct() is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

	/**
	 * An embedded connection is valid until it is closed.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		return !closed;
	}

	/**
	 * A Properties object of its own, starting empty, apart from the one given to the constructor.
	 */
	private Properties clientInfo = new Properties();

	/**
	 * A null value removes the name instead of storing it.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		if(value == null)
		{
			clientInfo.remove(name);
		}
		else
		{
			clientInfo.setProperty(name, value);
		}
	}

	/**
	 * Replaces the whole set with a copy, so later changes to the caller's object don't reach the
	 * connection; null clears everything.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		Properties info = new Properties();
		if(properties != null)
		{
			info.putAll(properties);
		}
		clientInfo = info;
	}

	public String getClientInfo(String name) throws SQLException
	{
		return clientInfo.getProperty(name);
	}

	/**
	 * Returns a copy, so callers can't change the stored properties through it.
	 */
	public Properties getClientInfo() throws SQLException
	{
		Properties info = new Properties();
		info.putAll(clientInfo);
		return info;
	}

	/**
	 * Schemas are not supported, so the request is ignored and getSchema returns null.
	 */
	public void setSchema(String schema) throws SQLException
	{
		ensureOpen();
	}

	public String getSchema() throws SQLException
	{
		ensureOpen();
		return null;
	}

	/**
	 * Closes at once on the calling thread.
	 */
	public void abort(Executor executor) throws SQLException
	{
		close();
	}

	/**
	 * An embedded connection has no network, so there is no network timeout.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		ensureOpen();
	}

	public int getNetworkTimeout() throws SQLException
	{
		ensureOpen();
		return 0;
	}

	/**
	 * Only interfaces this object itself implements count; no wrapped object is consulted.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if(iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw SQLState.SQLException("Connection is not a wrapper for " + iface.getName() + ".", SQLState.JDBC_VERSION_UNSUPPORTED);
	}

    private static int checkResultSetType(int resultSetType) throws SQLException
    {
	    switch (resultSetType)
	    {
        case ResultSet.TYPE_FORWARD_ONLY:
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            return(resultSetType);
	    }
	
	    throw SQLState.SQLException("Invalid resultSet type: "+resultSetType, 139299);
    }

    private static int checkResultSetConcurrency(int resultSetConcurrency) throws SQLException
    {
	    switch (resultSetConcurrency)
	    {
        case ResultSet.CONCUR_READ_ONLY:
        case ResultSet.CONCUR_UPDATABLE:
            return(resultSetConcurrency);
	    }
	
	    throw SQLState.SQLException("Invalid resultSet concurrency: "+resultSetConcurrency, 139299);
    }
    
    /**
     * Passes no suffix list or holder, so a path naming a plain file is rejected.
     */
    public static void openDatabase(ConnectionSettings c) throws SQLException{
    	openOrCreateDatabase(c,null);
    }
    
	/**
	 * Resolves the database path of the settings to its root directory.
	 * @param c connection settings that receive the root directory
	 * @param inputStream the accepted file suffixes, or a holder that receives the suffix of a database file
	 * @throws SQLException
	 */
	public static void openOrCreateDatabase(ConnectionSettings c, Object inputStream) throws SQLException{
    	// Extractable stores are used as they are. A plain file needs a second argument: a
    	// String[] must contain its extension, while an Object[] holder receives the extension in
    	// slot 0 and the root becomes the file's parent. A memory store whose mkdirs succeeds is
    	// taken as new. Otherwise, when isAvailable is true the path is rejected, and when false
    	// the store is kept. An empty path gives a DiskStorageFile with a null path.
    	final String dbname = c.databasePath;
    	if(dbname!=null && dbname.length()>0){
    		StorageFile dbdir = StoreFactory.resolveStore(dbname,c);
    		if(dbdir.isExtractable()){			
    		}else{
				if(dbdir.isPlainFile()){
					if(inputStream==null)
					{
						throw SQLState.SQLException(dbname+" isn't a database directory path!", 188416);
					}
					if(inputStream instanceof String[]){
						if(dbdir.getExtension()==null || com.dorlafen.global.ArrayUtil.indexOf((String[])inputStream,dbdir.getExtension())<0){
							throw SQLState.SQLException(dbname+" isn't a database file with correct suffix!", 188416);
						}
					}
					else{
						Object[] outValue = (Object[])inputStream;
						outValue[0] = dbdir.getExtension();
						dbdir = dbdir.getParent();
					}
				}
				// a named memory database is made by its first connection
				else if(dbdir instanceof com.dorlafen.storage.MemoryStorageFile && dbdir.mkdirs()){}
				else if(dbdir.isAvailable()){
					throw SQLState.SQLException(dbname+" doesn't exist or can't be accessed. If you're using mapped drives to access database files, you may need to check the security permissions.", 188416);
				}
    		}    		
    		c.rootDirectory = dbdir;
    	}
    	else{
    		c.rootDirectory=new DiskStorageFile(null,c);
    	}
    }
	
	/**
	 * parse and getResult both run under the parser's lock, as the result stays in the parser
	 * between them. SQLExceptions pass through; other exceptions and errors become a can't-parse
	 * SQLException, and errors keep their cause.
	 */
	protected StatementNode parseSql(String req) throws SQLException
	{
		try{
			synchronized(parser){
				parser.parse(req);
				return (StatementNode)parser.getResult().value;
			}
		}catch(SQLException ex){
			throw ex;
		}
		catch(Exception ex){
			throw SQLState.SQLException("Can't parse "+req+"!", 270337);
		}
		catch(Error ex){
			throw SQLState.SQLException("Can't parse "+req+"!", ex, 270337);
		}
	}
	
	/**
	 * Null, empty or a lone % match everything; otherwise both sides are lower-cased and compared
	 * with CharSearch.like, so matching ignores case.
	 */
	protected static boolean matchesPattern(String actualValue, String expectedValue)
    {
    	if(expectedValue==null || expectedValue.length()==0
    			|| (expectedValue.length()==1 && expectedValue.charAt(0)=='%'))
    	{
    		return true;	
    	}
        if(com.dorlafen.util.CharSearch.like(actualValue.toLowerCase(), expectedValue.toLowerCase()))
    	{
        	return true;
    	}
    	return false;
    }
	
	/**
	 * Opens the file with no transaction, scroll type 6 and concurrency 0, adds its column info,
	 * and releases it in finally.
	 */
	protected static void collectFromTable(int type, ObjectList result, AbstractConnection conn,StorageFile tableFile, String catalog, String schemaPattern, String tableNamePattern, String struture) throws SQLException
    {
    		ColumnRef table = new ColumnRef(catalog, schemaPattern, tableNamePattern, null);
        	Record sst=conn.openCursor(null,tableFile, table, 6, 0,false);
        	try{
        		Record.addColumnInfo(type, result, sst, catalog, schemaPattern, struture);
        	}
        	finally{
                SqlExecutor.release(sst, -1);
        	}
    }
	
	/**
	 * Returns an empty list for anything that isn't a plain file. Only types 51 and 52 are
	 * handled, and the cursor is released even when the type is rejected.
	 */
	protected static final ObjectList collectIndexInfo(int type, boolean unique,AbstractConnection conn,StorageFile storage, String catalog, String schemaPattern, String tableNamePattern) throws SQLException{
    	if(!storage.isPlainFile()){
    		return new ObjectList();
    	}
		ColumnRef table = new ColumnRef(catalog, schemaPattern, tableNamePattern, null);
		ObjectList result = null;
    	Record sst=conn.openCursor(null,storage, table, 6, 0,true);
    	try{
	    	switch(type)
	    	{
        	case 51:
        	case 52:
	    		result = sst.getEntries(type,unique, conn.getDatabaseDirectory());
	    		break;
	    	default:
	    		throw SQLState.SQLException("Internal Error in getTableIndexInfo: "+type, 270337);
	    	}
    	}
    	finally{
            SqlExecutor.release(sst, -1);
    	}    	
    	return result;
	}
}
