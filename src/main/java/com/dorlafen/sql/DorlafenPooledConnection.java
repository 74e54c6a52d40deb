package com.dorlafen.sql;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Pooled connection that hands out at most one live logical DorlafenConnection at a time, held
 * through a weak reference.
 */
public class DorlafenPooledConnection
    extends
    ConnectionEventSupport
    implements PooledConnection {
    private com.dorlafen.sql.DorlafenConnectionPoolDataSource dataSource=null;
    private String user=null;
    private String password=null;
    private WeakReference connectionRef=null;

	/**
	 * Skips building the event when nobody is listening.
	 */
	protected void onError(SQLException e) {
		synchronized(listeners) {
			if (listeners.size() == 0) return;
		}
		fireEvent(new ConnectionEvent(this, e));
	}


    public DorlafenPooledConnection(com.dorlafen.sql.DorlafenConnectionPoolDataSource ds,String user,String password) throws SQLException{
        this.dataSource=ds;
        this.user=user;
        this.password=password;
        // Opens a logical connection at once, so a failure to get a physical connection surfaces
        // from the constructor.
        this.getConnection();
    }
    /**
     * Closes the current handle if it is still reachable, then drops all listeners.
     */
    public synchronized void close() throws SQLException {
        if(this.connectionRef!=null){
            DorlafenConnection conn=(DorlafenConnection)this.connectionRef.get();
            if(conn!=null){
                conn.close();
                conn=null;
            }
            this.connectionRef=null;
       }
        synchronized(listeners) {
            listeners.clear();
        }
 }
    /**
     * Errors while closing during finalization are ignored.
     */
    protected void finalize(){
        try{
            this.close();
        }catch(SQLException e){
        }
    }

    /**
     * Each call first closes the previously returned handle, then wraps a new physical connection
     * from the data source. The old handle is closed without a connectionClosed event: the pooled
     * connection is not handed back, it goes on with the new handle (the first call replaces the
     * handle the constructor opened).
     */
    public synchronized Connection getConnection() throws SQLException {
        if(this.connectionRef!=null){
            DorlafenConnection conn=(DorlafenConnection)this.connectionRef.get();
            if(conn!=null){
                conn.doClose(false);
                conn=null;
            }
            this.connectionRef=null;
       }
       DorlafenConnection conn=new DorlafenConnection(this, this.dataSource.getPhysicalConnection(this.user,this.password));
       // The weak reference lets an abandoned handle be collected. Once it is gone, close() can no
       // longer reach it.
       this.connectionRef=new WeakReference(conn);
       return conn;
    }

    /**
     * Statements are not pooled, so there are no statement events to listen to.
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
