/*
 * Keeps a list of JDBC connection event listeners and dispatches events to them. Listeners are
 * added once each and removed by identity through the list. fireEvent calls every listener while
 * holding the list's lock, and subclasses supply onError.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public abstract class ConnectionEventSupport
{
  protected ObjectList listeners = null;

  public ConnectionEventSupport() {
    this.listeners = new ObjectList();
  }

  /**
   * Locks both this object and the list; a listener that is already present is not added a second
   * time.
   */
  public synchronized void addConnectionEventListener(ConnectionEventListener paramConnectionEventListener) {
    synchronized (this.listeners) {
      if (!this.listeners.contains(paramConnectionEventListener)) {
        this.listeners.add(paramConnectionEventListener);
      }
    }
  }
  public synchronized void removeConnectionEventListener(ConnectionEventListener paramConnectionEventListener) {
    synchronized (this.listeners) {
      this.listeners.removeObject(paramConnectionEventListener);
    }
  }

  protected abstract void onError(SQLException paramSQLException);

  protected void fireEvent(ConnectionEvent paramConnectionEvent) {
    SQLException localObject = paramConnectionEvent.getSQLException();
    synchronized (this.listeners) {
      for (int i = 0; i < this.listeners.size(); ++i) {
        ConnectionEventListener localConnectionEventListener = (ConnectionEventListener)this.listeners.get(i);
        // An event without an SQLException is delivered as a close, and one carrying an exception
        // as an error.
        if (localObject == null)
          localConnectionEventListener.connectionClosed(paramConnectionEvent);
        else
          localConnectionEventListener.connectionErrorOccurred(paramConnectionEvent);
      }
    }
  }
}
