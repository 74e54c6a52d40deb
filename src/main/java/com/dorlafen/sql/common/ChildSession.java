package com.dorlafen.sql.common;

/**
 * A handle kept in a session's children list, found by its id and dropped once expired.
 */
public interface ChildSession {

    /**
     * @return the id of this child
     */
    int getId();

    /**
     * @return true if the child is no longer in use and may be removed from its session
     */
    boolean isExpired();
}
