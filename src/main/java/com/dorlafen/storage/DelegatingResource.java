/*
 * Wraps another RandomAccessStore and forwards operation brackets, close, mode, size, truncate and
 * region-lock calls to it. Lock positions pass through mapPosition, which returns them unchanged
 * here, so a subclass can shift them. Sizes and lengths are always passed unchanged.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

public abstract class DelegatingResource extends RandomAccessStore {
	
	protected RandomAccessStore delegate = null;

	public String toString() {
		return delegate.toString();
	}
	public DelegatingResource(RandomAccessStore resource) throws SQLException {
		delegate=resource;
	}

    protected void beginOp() throws SQLException {
    	delegate.beginOp();
    }
    protected void endOp() {
    	delegate.endOp();
    }

    /**
     * Closes the delegate. If that also fails, the given exception is chained after the close
     * failure, and the close failure is returned instead, so callers throw the newer error with
     * the first one attached.
     */
    protected SQLException closeWithException(SQLException ex) {
		try {
			delegate.closeImpl();
		} catch(SQLException cex) {
			cex.setNextException(ex);
			ex=cex;
		}
		return ex;
    }
    protected void finalize() throws SQLException {
    	super.finalize();
		delegate=null;
    }
    /**
     * A failed close goes to closeWithException, which calls the delegate's close once more before
     * returning the chained error.
     */
    protected void closeImpl() throws SQLException {
    	try {
    		delegate.closeImpl();
        } catch (SQLException ex) {
            throw closeWithException(ex);
        }
    }
    public boolean supportsMode(int rights) throws SQLException {
    	return delegate.supportsMode(rights);
    }
    public void setMode(int rights) throws SQLException {
    	delegate.setMode(rights);
    }
    protected long sizeImpl() throws SQLException {
    	return delegate.sizeImpl();
    }
    protected void truncateImpl(long size) throws SQLException {
    	delegate.truncateImpl(size);
    }
    protected long mapPosition(long pos) {
    	return pos;
    }
    public LockHandle lockRegion(Object att,long pos,long size,boolean shared,
            int timeOut) throws SQLException {
    	return delegate.lockRegion(att, mapPosition(pos),size, shared,timeOut);
    }
    public boolean testLock(long position,long size,boolean shared) throws SQLException {
    	return delegate.testLock(mapPosition(position),size,shared);
    }
    protected void unlockRegion(long pos,long len) throws SQLException {
    	delegate.unlockRegion(mapPosition(pos),len);
    }
}
