package com.dorlafen.sql.common;

/**
 * Read-only description of a connection's host, user, database and security and read-only flags.
 */
public interface ConnectionInfo {

    /**
     * Returns the host name
     *
     * @return the host name
     */
    String getHostName();

    /**
     * Returns the name of the current user
     *
     * @return the name of the current user
     */
    String getUserName();

    /**
     * Returns true if connected over a secure channel
     *
     * @return true if connected over a secure channel
     */
    boolean isSecure();

    /**
     * Returns true if the database is read-only
     *
     * @return true if the database is read-only
     */
    boolean isReadOnly();

    /**
     * Returns the name of the database
     *
     * @return the name of the database
     */
    String getDatabaseName();
}
