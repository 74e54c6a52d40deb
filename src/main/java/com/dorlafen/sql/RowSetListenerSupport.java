/*
 * Holds the RowSetListeners for one RowSet and notifies them of cursor moves, row changes and
 * row-set changes, each time with a new RowSetEvent whose source is that row set. Adding ignores
 * null and duplicates. Each fire method walks the list from the most recently added listener to
 * the first while holding the list's lock, so an add or remove waits until the notification ends.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

public class RowSetListenerSupport {

  private ObjectList listeners = new ObjectList();
  private RowSet rowSet = null;

  public RowSetListenerSupport(RowSet rowSet) {

    this.rowSet = rowSet;
  }

  public void addRowSetListener(RowSetListener listener) {

    if (listener != null) {

      synchronized (listeners) {
        if (!listeners.contains(listener)) {
          listeners.add(listener);
        }
      }
    }

  }

  public void removeRowSetListener(RowSetListener listener) {

    synchronized (listeners) {
      listeners.removeObject(listener);
    }

  }

  public void fireCursorMoved() {

    // The unlocked size check skips creating the event when no listener is registered.
    if (listeners.size() > 0) {

      RowSetEvent event = new RowSetEvent(rowSet);

      synchronized (listeners) {

        // Runs in reverse, so the most recently added listener hears first; listener callbacks run
        // while the lock is held.
        for (int i = listeners.size() - 1; i >= 0; i--) {
          ( (RowSetListener) listeners.get(i)).cursorMoved(event);
        }
      }

    }
  }

  public void fireRowChanged() {

    if (listeners.size() > 0) {

      RowSetEvent event = new RowSetEvent(rowSet);

      synchronized (listeners) {

        for (int i = listeners.size() - 1; i >= 0; i--) {
          ( (RowSetListener) listeners.get(i)).rowChanged(event);
        }
      }
    }

  }

  public void fireRowSetChanged() {

    if (listeners.size() > 0) {

      RowSetEvent event = new RowSetEvent(rowSet);

      synchronized (listeners) {

        for (int i = listeners.size() - 1; i >= 0; i--) {
          ( (RowSetListener) listeners.get(i)).rowSetChanged(event);
        }
      }
    }

  }

}
