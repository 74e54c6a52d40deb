package com.dorlafen.storage;

import com.dorlafen.global.Expirable;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Guards the run of one statement against its query timeout. The connection schedules it on a
 * timer; when the time runs out before the statement has finished, the guard is stopped, and the
 * long loops of the statement (sorting, fetching) give up at their next throwIfStopped.
 */
public class QueryGuard implements Expirable {
    /** The statement text, for the error message. */
    private final String sql;
    /**
     * Volatile because finished is set by the statement's thread and read by the timer, while
     * stopped is set by the timer and read by the statement's thread.
     */
    private volatile boolean finished = false;
    private volatile boolean stopped = false;

    public QueryGuard(String sql) {
        this.sql = sql;
    }

    /** Marks the statement as finished, so its timer no longer stops it. */
    public void interrupt() {
        finished = true;
    }

    /** Throws once the query timeout has run out. */
    public void throwIfStopped() throws SQLException {
        if (stopped)
            throw SQLState.SQLException("Timeout Interrupted Exception: the query timeout ran out for " + sql, 721152);
    }

    /** A finished statement needs no timeout. */
    public boolean isStale(int id) {
        return finished;
    }

    /** Called by the timer when the query timeout has run out. */
    public void closeIfCurrent(int id) {
        // The id is not used. Once set, stopped is never cleared.
        if (!finished) stopped = true;
    }
}
