/*
 * Daemon thread at minimum priority, placed in the pool's thread group. It keeps taking Runnables
 * from the pool and running them until the pool reports stopped. A null from take is skipped. An
 * Error is printed and rethrown, which ends the thread.
 */
package com.dorlafen.global;

/**
 * pool worker
 */
class PoolWorker extends Thread {

    private WorkerPool pool;

    PoolWorker(WorkerPool pool, String name) {
        super(pool, name);
        this.pool = pool;
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
    }

    public void run() {
        while (!pool.isStopped()) {
            Runnable r = pool.take();
            if (r != null) {
                try {
                    r.run();
                }
                catch (Error e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
}
