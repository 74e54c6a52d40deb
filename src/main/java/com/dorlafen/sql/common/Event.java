package com.dorlafen.sql.common;

/**
 * An object whose life cycle is reported through {@link ConnectionContext#handleEvent}: pools,
 * sessions and the handles a session keeps.
 */
public interface Event {
}
