package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Shared file entry that is initialized once and released with a delayed close
 */
abstract class RemoteFile extends ValidatedBase {
  /** Construction state */
  protected static final int STATE_NEW = 1;
  /**
   * The state moves from NEW to INITIALIZING to READY, or back to NEW when initializing fails.
   * CLOSED is separate.
   */
  protected static final int STATE_INITIALIZING = 2;
  private int kind;
  /** Normal read/write state */
  protected static final int STATE_READY = 3;
  /** Closed state */
  protected static final int STATE_CLOSED = 4;
  /** Default Lock Mode */
  public static int defaultLockMode = 6;

  /** Data storage media */
  protected StorageFile file = null;

  /** Current state */
  protected int state = STATE_NEW;

  protected RemoteFile(String fullName,
                       StorageFile file, int mode, int kind,
                       ConnectionSettings settings) throws SQLException {
    super(fullName, file.getStem(), mode, settings.lockTimeout,
          settings.delayedCloseMillis);
    this.kind = kind;
    this.file = file;
  }

  /** Release the entry with the default lock mode and the delayed close time. */
  protected static final void release(RemoteFile entry,
                                      ConnectionSettings settings) throws
      SQLException {
    if (entry != null)
      entry.releaseLock(defaultLockMode, settings.delayedCloseMillis);
  }

  /** Ensure that the data is initialized, waiting while another thread initializes it */
  protected synchronized void awaitInitialized(ConnectionSettings settings) throws
      SQLException {
    // Only the first caller runs initialize. If it throws, the state returns to NEW and a later
    // caller runs it again.
    checkOpen();

    int span = 0;
    while (state != STATE_READY) {
      if (state == STATE_NEW) {
        state = STATE_INITIALIZING;
        try {
          initialize(settings);
          state = STATE_READY;
        } finally {
          if (state == STATE_INITIALIZING)
            state = STATE_NEW;
        }
        break;
      } else { // Another thread is initializing
        int timeout = settings.lockTimeout;
        // The wait is never shorter than 5 seconds, whatever lockTimeout is set to. The state is
        // polled every 20 ms.
        if (timeout < 5 * 1000) // Wait at least 5 seconds
          timeout = 5 * 1000;

        try {
          Thread.sleep(20);
          span += 20;
        } catch (InterruptedException ex) {}
        if (span > timeout)
          throw SQLState.SQLException("Timeout Interrupted Exception: beyond " +
                                      timeout + " msecs to initialize a database of " +
                                      getName() + ".", 721152);
      }
    }
  }

  /** Load the data. */
  protected abstract void initialize(ConnectionSettings settings) throws
      SQLException;

}
