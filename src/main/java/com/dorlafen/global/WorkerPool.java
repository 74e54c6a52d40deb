package com.dorlafen.global;

/**
 * Thread group of PoolWorker threads that run queued tasks. A worker is started when a task
 * arrives and fewer workers are waiting than tasks are queued.
 */
public class WorkerPool extends ThreadGroup {

    private final ObjectList queue = new ObjectList();
    private boolean stopped;
    private int waiting;
    private int workers;

    public WorkerPool(String name) {
        super(name);
    }

    /**
     * Queues a task for the workers.
     */
    public synchronized void execute(Runnable task) {
        queue.add(task);
        // Starts a worker only when the waiting workers cannot cover the queue. With 1 waiting and
        // the queue now at 2, a new worker starts.
        if (waiting >= queue.getSize()) {
            notify();
        }
        else {
            // workers only numbers the thread names; it is never decremented.
            new PoolWorker(this, getName() + "-" + (++workers)).start();
        }
    }

    /**
     * Stops the workers once their current task ends; queued tasks are dropped.
     */
    public synchronized void shutdown() {
        stopped = true;
        // Clearing the queue makes every take return null, so workers end.
        queue.clear();
        notifyAll();
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Waits for the next task; null once the pool is stopped or the wait is interrupted.
     */
    synchronized Runnable take() {
        // A loop, not an if: a woken worker may find the task already taken by another, or wake
        // without a notify.
        while (queue.getSize() == 0 && !stopped) {
            waiting++;
            try {
                wait();
            }
            catch (InterruptedException e) {
                // An interrupted worker gets null and ends; the queued task stays for another
                // worker.
                return null;
            }
            finally {
                // In finally, so waiting stays exact on an interrupt as well.
                waiting--;
            }
        }
        // stopped is checked again after waking, since shutdown notifies all.
        return stopped ? null : (Runnable) queue.removeAt(0);
    }
}
