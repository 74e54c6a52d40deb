package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Stored item whose operations are serialized by a semaphore
 *
 */

public abstract class AbstractLobStorage extends RandomAccessStore {
  protected Object syncLock = new Object();
  protected Semaphore semaphore = null; // Control the number of owners
  protected String fileName = null; // Item name, used for exception reporting purposes
  protected int mode = 6;

  /** Provide the item name */
  public String toString() {
    return fileName;
  }

  /** Create with the item name, mode and semaphore queue size */
  protected AbstractLobStorage(String name, int mode, int queueSize) {
    this.fileName = name;
    this.mode = mode;
    // The semaphore has one permit, so operations run one at a time; queueSize is passed to the
    // semaphore as its second argument.
    this.semaphore = new Semaphore(1, queueSize); // At most one operation
  }

  /**
   * Mark the start of a transaction, wait if necessary, and call the endOp method to complete these transactions.
   */
  protected void beginOp() throws SQLException {
    // A null semaphore marks a closed item.
    if (this.semaphore == null)
      throw SQLState.SQLException(
          "Failed to access file " + fileName + " for it has been closed.",
          393216);

    try {
      this.semaphore.acquire();
    } catch (InterruptedException ic) {
      // One interrupt is absorbed and the wait is retried; a second interrupt fails the operation.
      try { // Wait once more after an interrupt
        this.semaphore.acquire();
      } catch (InterruptedException ex) {
        throw SQLState.SQLException(ex.getMessage(), 721152);
      }
    }
  }

  /** Release this call  */
  protected void endOp() {
    if (this.semaphore != null)
      this.semaphore.release();
  }

  /** Switch to the given mode where allowed; returns whether the mode was changed */
  public boolean supportsMode(int mode) throws SQLException {
    if (this.mode == mode)
      return false;

    // Mode pairs fold toward mode 3: modes 0 and 2 with a request of 5 or 6, and the other modes
    // with a request of 0 to 3. Modes 1 and 3 never change.
    switch (this.mode) {
      case 0:
      case 2:
        switch (mode) {
          case 0:
          case 1:
          case 2:
          case 3:
            return false;
          case 5:
          case 6:
            mode = 3;
        }
        break;
      case 1:
      case 3:
        return false;
      default:
        switch (mode) {
          case 0:
          case 1:
          case 2:
          case 3:
            mode = 3;
            break;
          case 5:
          case 6:
            return false;
        }
    }

    // The mode is checked a second time because folding to 3 can produce the current mode.
    if (this.mode == mode)
      return false;

    setMode(mode);
    return true;
  }

}
