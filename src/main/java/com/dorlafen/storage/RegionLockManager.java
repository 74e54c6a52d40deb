package com.dorlafen.storage;

import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.LongHashMap;

/**
 * Region lock manager; threads waiting for a locked position are queued.
 *
 */
public class RegionLockManager {
  private CircularLinkedList queue = null;
  private LongHashMap locks = null;

  public RegionLockManager() {
    queue = new CircularLinkedList();
    locks = new LongHashMap(103);
  }

  /** Try to acquire the lock at the given position within the timeout */
  public boolean lock(long filePointer, int timeout) {
    // The interrupt flag is checked and cleared before any attempt to lock.
    if (Thread.interrupted())
      return false;

    LongKey key = new LongKey(filePointer);
    synchronized (locks) {
      // The first caller takes the position at once. Later callers are queued and wait until
      // unlock hands the lock to them or the timeout ends.
      if (locks.get(filePointer) == null) { // Not locked yet
        key.state = 2;
        locks.put(filePointer, key);
        return true;
      } else // Waiting for a lock release
        queue.offer(key);
    }

    try {
      return key.awaitTimeout(timeout);
    } catch (InterruptedException ex) {
      return false;
    }
  }

  /** Check whether the specified position is locked */
  public boolean isLocked(long filePointer) {
    synchronized (locks) {
      return locks.containsKey(filePointer);
    }
  }

  /**
   * Release the lock and hand it to the next waiter for the same position.
   * Returns whether the position was locked.
   */
  public boolean unlock(long filePointer) {
    boolean wasLocked;
    synchronized (locks) {
      wasLocked = locks.remove(filePointer) != null;
      transfer: {
        if (queue.getSize() > 0) {
          LongKey key;
          // Waiters for this position are handed the lock in queue order. One that fails signal
          // (for example, one that timed out) is skipped.
          do {
            int ix = -1;
            // The queued key is found by its position value, so a key must compare equal to a Long
            // of its position.
            if ( (ix = queue.indexOf(new Long(filePointer))) >= 0) // Waiters for the same position first
              key = (LongKey)queue.removeAt(ix);
            else
              break transfer;
          }
          while (!key.signal());
          locks.put(filePointer, key);
        }
      }
    }

    return wasLocked;
  }
}
