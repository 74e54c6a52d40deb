/*
 * Contract to query, switch on, or set an object's active state; each call may throw SQLException.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public interface Switchable {
    public boolean isActive() throws SQLException;

    public void activate() throws SQLException;

    public void setActive(boolean x)
            throws SQLException;
}
