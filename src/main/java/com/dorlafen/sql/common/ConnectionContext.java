package com.dorlafen.sql.common;

import java.sql.SQLException;

/**
 * Receives the life-cycle events of the objects below it and passes them up to its own parent.
 * Codes: 100/101 a pool started/stopped, 200/201 a session opened/closed, 300/301 a handle added
 * to/removed from a session.
 */
public interface ConnectionContext {

    /**
     * Reports an event.
     *
     * @param event  event code
     * @param object the object the event is about
     * @throws SQLException if the receiver fails to handle it
     */
    void handleEvent(int event, Event object) throws SQLException;
}
