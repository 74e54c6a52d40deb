package com.dorlafen.global;

/**
 * Base of an object that runs itself on one worker thread at a time. The subclass's run method
 * stores its thread in thread and loops until terminate clears it.
 */
public abstract class WorkerBase implements Runnable {

    /**
     * Guards the subclass's shared state.
     */
    protected final Object lock = new Object();

    /**
     * The running worker thread, or null when none runs.
     */
    protected volatile Thread thread;

    /**
     * True while a worker thread is running.
     */
    protected boolean isActive() {
        // thread is volatile, so a clear by terminate on another thread is seen by the worker
        // loop.
        return thread != null;
    }

    /**
     * Asks the worker to stop: its loop ends once it sees thread is null.
     */
    protected void terminate() {
        // Does not interrupt: a worker blocked inside its loop ends only when it next checks
        // thread.
        thread = null;
    }
}
