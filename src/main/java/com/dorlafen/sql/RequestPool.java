package com.dorlafen.sql;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.ObjectList;

import java.sql.SQLException;

/**
 * Tracks the requests of a session.
 */
public class RequestPool {
    /**
     * The session owns this pool and is told to drop it once no requests are pending.
     */
    private TableBase session;
    /**
     * Queued requests.
     */
    private CircularLinkedList pendingQueue = new CircularLinkedList();
    /**
     * Running requests.
     */
    protected ObjectList activeRequests = new ObjectList();
    /**
     * Running requests by key.
     */
    protected CaseFoldHashMap requestsById = new CaseFoldHashMap();
    /**
     * Seen requests.
     */
    private ObjectList seenKeys = new ObjectList();
    protected int timeout;

    /**
     * Create a pool for the given session.
     */
    public RequestPool(TableBase session) throws SQLException {
        this.session = session;
        // Read once at construction; later limit changes are not picked up.
        this.timeout = session.getLimit(true, 3000);
    }

    protected int getTimeout() {
        return timeout;
    }

    /**
     * Add request to sync set.
     */
    protected void addRequest(FilteredTable tc) {
        // Locks the queue, like removeRequest.
        synchronized (pendingQueue) {
            pendingQueue.add(tc);
        }
    }

    /**
     * Remove request from sync set; the pool is removed from the session once empty.
     */
    protected void removeRequest(FilteredTable tc) {
        synchronized (pendingQueue) {
            pendingQueue.removeObject(tc);
            if (pendingQueue.size() == 0) {
                // Called while the queue is still locked, so an add made through the lock cannot
                // come between the size check and the removal.
                session.removeHandler(this);
            }
        }
    }

    /**
     * Determine if no requests are running.
     */
    protected boolean isIdle() {
        synchronized (activeRequests) {
            return (activeRequests.getSize() == 0);
        }
    }

    /**
     * Register a running request.
     */
    protected void registerRequest(RecordEntry request) {
        // is it already registered?
        synchronized (activeRequests) {
            // A request is registered only once: its key must convert to a positive number, not
            // have been marked seen, and not already be running.
            if ((session.bytesToInt(request.key) > 0) && !hasSeen(request.key)
                && (requestsById.get(request.key) == null)) {
                activeRequests.add(request);
                requestsById.put(request.key, request);
            }
        }
    }

    /**
     * Mark request as seen.
     */
    protected void markSeen(byte[] visitId) {
        synchronized (seenKeys) {
            seenKeys.add(visitId);
        }
    }

    /**
     * Determine if request was seen before.
     */
    protected boolean hasSeen(byte[] visitId) {
        // seenKeys is not locked here, while markSeen does lock it.
        return (seenKeys.contains(visitId));
    }

}
