package com.dorlafen.sql.common;

/**
 * Registration data of a pool: its unique id, whether it is enabled and persistent, its timing
 * rule, and whether it is available. A pool starts available exactly when it is enabled.
 */
public abstract class BasePool {

    protected String guid;

    protected boolean enabled;

    protected boolean persistent;

    protected String timingRule;

    protected boolean available;

    protected BasePool(String guid, boolean enabled, boolean persistent, String timingRule) {
        this.guid = guid;
        this.enabled = enabled;
        this.persistent = persistent;
        this.timingRule = timingRule;
        // Availability starts equal to enabled. setAvailable changes only available, so the two
        // can differ later.
        this.available = enabled;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
