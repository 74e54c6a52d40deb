package com.dorlafen.storage;

/**
 * One-shot timed wait handler: a waiter is either signalled once or expires.
 */

class SignalLock {
    static final int STATE_FREE = 1;
    static final int STATE_ACQUIRED = 2;
    static final int STATE_EXPIRED = 3;
    /**
     * State leaves FREE once, to ACQUIRED by signal or to EXPIRED by timeout or interrupt, and
     * never returns.
     */
    int state = STATE_FREE;

    protected synchronized boolean signal() {
        // A false result tells the signaller that the waiter is already gone.
        if(state != STATE_FREE) return false;
        state = STATE_ACQUIRED;
        notify();
        return true;
    }

    protected synchronized boolean awaitTimeout(int timeout) throws InterruptedException {
        //if already signalled.
        if(state != STATE_FREE) return true;
        // A zero or negative timeout expires at once unless already signalled.
        if(timeout <= 0) {
            state = STATE_EXPIRED;
            return false;
        }
        long waitTime = timeout;
        // Remaining time is measured from start: with timeout 1000 and a wakeup at 400 ms, the
        // wait continues for 600 more.
        long start = System.currentTimeMillis();
        try {
            for(;;) {
                wait(waitTime);
                if(state != STATE_FREE) return true;
                // there may have been a spurious wakeup
                waitTime = timeout - (System.currentTimeMillis() - start);
                if(waitTime <= 0) {
                    state = STATE_EXPIRED;
                    return false;
                }
            }
        } catch(InterruptedException e) {
            if(state == STATE_FREE) { //not signalled yet, so give up.
                state = STATE_EXPIRED;
                throw e;
            } else {
                //already signalled: keep the interrupt for the caller.
                Thread.currentThread().interrupt();
                return true;
            }
        }
    }

    protected synchronized void await() throws InterruptedException {
        // There is no timeout here; the loop absorbs spurious wakeups.
        try {
            while(state == STATE_FREE) wait();
        } catch (InterruptedException e) {
            if(state == STATE_FREE) { //not signalled yet, so give up.
                state = STATE_EXPIRED;
                throw e;
            } else //already signalled: keep the interrupt for the caller.
                Thread.currentThread().interrupt();
        }
    }
}
