/*
 * Decides what happens when a pooled connection's last lock is released. The connection is either
 * closed at once or handed to one of two process-wide expiring-cache threads, which are given this
 * object and LEVEL_ONE. Which thread is used depends on autoRetry. Both threads are created lazily
 * and shared by all instances through static fields guarded by monitor.
 */
package com.dorlafen.storage;

import com.dorlafen.global.Expirable;
import com.dorlafen.global.ExpiringCacheThread;

import java.sql.SQLException;

public abstract class ConnectionBase extends LockableObject implements Expirable {

    protected static final int LEVEL_ONE = 1;
    protected static final int LEVEL_TWO = 2;
    protected static final int LEVEL_THREE = 3;
	private static transient Object monitor=new Object();
    protected static final int LEVEL_FOUR = 4;
    protected static final int LEVEL_ONE_ALIAS = 1;
	
	private int retryLimit;
	protected boolean autoRetry=true;
	private static transient ExpiringCacheThread retryCleaner=null;
	private static transient ExpiringCacheThread plainCleaner=null;
	
	protected ConnectionBase(String url,String url2,int timeout,
			int bitmode,int limit) throws SQLException {
		super(url, url2,timeout,bitmode);
		retryLimit=limit;
	}
	protected void onLastUnlock(int futureTimeout)throws SQLException {
		// A zero timeout falls back to the limit given at construction. A negative value, whether
		// passed in or taken from that limit, closes the connection immediately.
		if(futureTimeout==0) futureTimeout=retryLimit;
	    if(futureTimeout<0) {
	        closeInPool();
	    } else {                
	        ExpiringCacheThread cln;
	        synchronized(monitor) {
	            if(autoRetry) {
	                if(retryCleaner==null) retryCleaner = new ExpiringCacheThread();
	                cln = retryCleaner;
	            } else {
	                if(plainCleaner==null) plainCleaner = new ExpiringCacheThread();
	                cln = plainCleaner;
	            }
	        }
	        cln.schedule(this,LEVEL_ONE,futureTimeout,autoRetry);
	    }
	}
	/**
	 * Closes only a level-one entry that is not stale, and ignores close failures.
	 */
	public synchronized void closeIfCurrent(int type) {
		if(!isStale(type)) {
	        if(type==LEVEL_ONE) {
	            try {
	                closeInPool();
	            } catch(SQLException ex) {}
	        }
	    }
	}
	public boolean isStale(int type) {
		// A level-one entry is stale once the lock has expired or the connection is no longer
		// valid, so it is not closed; other types are always stale.
		if(type == LEVEL_ONE) return lock.isClosed() || !isValid();
        return true;
	}

}
