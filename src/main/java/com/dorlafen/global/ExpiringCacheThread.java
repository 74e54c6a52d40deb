package com.dorlafen.global;

/**
 * A single worker thread that counts down the time to live of scheduled
 * entries and releases each entry once it has expired.
 * The thread ends itself after staying without entries for a while.
 */
public class ExpiringCacheThread extends WorkerBase {

    private ObjectList pending = new ObjectList(5);
    private ObjectList expired = new ObjectList(5);
    /**
     * One tick is 1000/64 = 15 ms after integer division, and every entry is counted down by that
     * much per tick.
     */
    private int intervalMs = 1000 / 64;
    /**
     * The thread stops after more than 7500 ms with no pending entries.
     */
    private static int maxIdleMs = 30000 / 4;
    private boolean running = false;

    public ExpiringCacheThread() {}

    /**
     * Schedules an entry, or resets the time to live of an entry already
     * scheduled, and starts the worker thread when needed.
     * @param  d object asked whether the entry expired and told to release it
     * @param  keyValue id of the entry
     * @param  timeToLive time in milliseconds until the entry is released
     * @param  daemon should new thread be daemon thread
     */
    public void schedule(
        Expirable  d, int keyValue, int timeToLive, boolean daemon) {

        ExpiringEntry entry  = new ExpiringEntry(d, keyValue, timeToLive);

        synchronized (lock) {
            // Finding an existing entry relies on ExpiringEntry equality, so rescheduling only
            // resets the time left instead of adding a second entry.
            int index = pending.indexOf(entry);

            if (index < 0) {
                pending.add(entry);
            } else {
                ExpiringEntry baseEntry = (ExpiringEntry) pending.get2(index);

                baseEntry.remainingMs = timeToLive;
            }

            if (!isActive()) {
                // The running flag is set before starting and cleared when run begins, so a second
                // caller waits rather than starting another thread.
                if (running) {

                    // spin wait while a thread is already being started
                    while (!isActive()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {

                            // ignore
                        }
                    }
                } else {
                    running = true;

                    Thread thread = new Thread(this);

                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.setDaemon(daemon);
                    thread.start();
                }
            }
        }
    }

    public void run() {

        // Clearing running first lets a caller blocked in schedule stop waiting once this thread
        // is live.
        running = false;
        thread  = Thread.currentThread();

        int idleMs = 0;

        while (thread != null) {
            Thread thr;

            synchronized (lock) {
                thr = thread;
            }

            // wait for one tick to elapse while we're not poised for shutdown
            try {
                if (thr != null) {
                    Thread.sleep(intervalMs);
                }
            } catch (InterruptedException e) {

                // ignore waking-up..
            }

            // count down each pending entry, moving it to the expired list once its time has come
            try {
                int i;

                synchronized (lock) {
                    // The count is read under the lock but entries are walked from the end, so
                    // removals during the pass do not shift entries not yet visited.
                    i = pending.getSize() - 1;
                }

                for (; i >= 0; i--) {
                    ExpiringEntry item = (ExpiringEntry) pending.get2(i);
                    // An entry is due once the expirable reports it expired or less than one more
                    // tick remains.
                    if (item.expirable.isStale(item.id) || item.remainingMs <= intervalMs) {

                        // this one has expired
                        synchronized (lock) {

                            // in light of interleaving
                            if (pending.getSize() > i && pending.get2(i) == item) {
                                expired.add(pending.removeAt(i));
                            } else if (pending.removeObject(item)) {
                                expired.add(item);
                            }
                        }
                    } else {
                        item.remainingMs -= intervalMs;
                    }
                }

                // release all expired entries outside the lock
                for (i = expired.getSize() - 1; i >= 0; i--) {
                    ExpiringEntry item = (ExpiringEntry) expired.removeAt(i);

                    // Release runs without the lock so a release that reschedules cannot deadlock
                    // against this loop.
                    item.expirable.closeIfCurrent(item.id);
                }

                synchronized (lock) {
                    if (pending.getSize() == 0) {
                        idleMs += intervalMs;

                        if (idleMs > maxIdleMs) {
                            terminate();

                            return;
                        }
                    } else {
                        idleMs = 0;
                    }
                }
            } catch (NullPointerException    e) {
            } catch (IndexOutOfBoundsException    e) {
            }
        }
    }
}
