/*
 * Counting semaphore whose waiters queue as nodes; release hands its permit straight to the first
 * queued node that accepts a signal, and adds to the count only when none is waiting. A positive
 * timeoutMillis turns acquire into a timed tryAcquire. While cancelled, no permit is taken,
 * acquirers always queue, and releases only add to the count; drain clears the flag and signals
 * queued nodes while permits remain. After halt, an uncancelled release has no effect.
 */
package com.dorlafen.storage;

/**
 * A counting semaphore.  Conceptually, a semaphore maintains a set of
 * permits. Each {@link #acquire} blocks if necessary until a permit is
 * available, and then <em>takes</em> it. Each {@link #release} adds a permit,
 * potentially releasing a blocking acquirer.
 *
 * However, no actual permit objects are used; the Semaphore just keeps a
 * count of the number available and acts accordingly.
 */

public class Semaphore {
    private int permits;
    private NodeQueue waiters = null;
    private int timeoutMillis = 0;
    private boolean cancelled = false;
    private boolean running = true;

    public Semaphore(int permits) {
        this.permits = permits;
        waiters = new NodeQueue();
    }
    public Semaphore(int permits, int timeoutMillis) {
        this(permits);
        this.timeoutMillis = timeoutMillis;
    }

    public void acquire() throws InterruptedException {
        if(timeoutMillis > 0) {
            // On the timed path, running out of time is reported as an InterruptedException with a
            // message.
            if(!tryAcquire(timeoutMillis))
                throw new InterruptedException("Timeout Interrupted Exception: beyond " + timeoutMillis+ " msecs.");
        } else {
            if (Thread.interrupted())
                throw new InterruptedException();
            if (tryTakePermit())
                return;
            LinkedNode node = new LinkedNode();
            // tryEnqueue either takes a permit that appeared since the first attempt, or queues
            // the node under the same lock so a release cannot slip in between; the thread waits
            // only when queued.
            if (!tryEnqueue(node))
                node.await();
        }
    }
    public boolean tryAcquire(int timeout) throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
        if (tryTakePermit()) return true;
        // A zero or negative timeout means no waiting at all, so false is returned at once.
        if (timeout <= 0)
            return false;
        LinkedNode node = new LinkedNode();
        if (tryEnqueue(node)) return true;
        return node.awaitTimeout(timeout);
    }
    public void cancel() {
        cancelled = true;
    }
    public void drain() {
        if(cancelled) {
            cancelled = false;
            while (permits > 0) {
                LinkedNode released = null;
                synchronized(this) {
                    released = waiters.dequeue();
                }
                if(released == null) return;
                // A node that refuses the signal is dropped without using a permit.
                if (released.signal()) permits--;
            }
        }
    }

    protected void halt() {
        this.running = false;
    }
    public synchronized void release() {
        if(cancelled) permits++;
        else while(running) {
            LinkedNode released = null;
            synchronized(this) {
                released = waiters.dequeue();
            }
            if(released == null) {
                permits++;
                return;
            } else if (released.signal()) return;
        }
    }

    public synchronized void release(int permits) {
        if (permits < 0) throw new IllegalArgumentException("Negative argument");
        // Releases one at a time, so each permit can wake a different waiter.
        for (int i = 0; i < permits; ++i) release();
    }
    public synchronized int availablePermits() { return permits; }
    public synchronized boolean noWaiters() { return waiters.head == null; }


    protected synchronized boolean tryTakePermit() {
        if(cancelled) return false;
        boolean taken = permits > 0;
        if (taken) --permits;
        return taken;
    }
    protected synchronized boolean tryEnqueue(LinkedNode node) {
        // While cancelled, the node is always queued and false returned, so the caller waits until
        // drain signals it.
        if (cancelled) {
            waiters.enqueue(node);
            return false;
        }
        boolean taken = permits > 0;
        if (taken) --permits;
        else waiters.enqueue(node);
        return taken;
    }
}
