package com.dorlafen.sql;

import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ConnectionContext;
import com.dorlafen.sql.dbf.EmbeddedDriver;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for the subprotocols of SQLState.Driver_Infos (jdbc:dbf:...). A local database
 * is opened by the embedded driver; there is no client for a remote database server.
 */
public class DorlafenDriver implements Driver {

    /** 1 for the registered driver, 2 for the embedded one that opens local connections. */
    protected final int accessType;

    public DorlafenDriver(int accessType) {
        this.accessType = accessType;
    }

    /**
     * Registers the driver with the DriverManager.
     */
    public static void register(Driver d) {
        try {
            DriverManager.registerDriver(d);
        } catch (SQLException e) {
            // A registration failure becomes an unchecked exception carrying only the message, so
            // callers need not handle SQLException.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The context that receives the events of new connections. Embedded connections run in no pool
     * or server, so they have none and their events stop at the connection.
     */
    public static ConnectionContext getContext() {
        return null;
    }

    /**
     * Parses a url of this driver without properties.
     *
     * @return the host, port, database and driver type of the url, or null if it is not a url of
     *         this driver or cannot be parsed
     */
    public static ConnectionConfig parseConnectionInfo(String url) {
        // Urls of other drivers are turned away before any parsing is tried.
        if (UrlParser.driverTypeOf(url) < 0) {
            return null;
        }
        try {
            // Parsed as the registered driver (access type 1) with empty properties, so only what
            // the url itself carries is returned.
            return UrlParser.parse(1, url, new Properties());
        } catch (SQLException e) {
            // Any parse failure, checked or unchecked, is reported as null rather than thrown.
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean acceptsURL(String url) {
        return UrlParser.driverTypeOf(url) >= 0;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a url this driver doesn't accept lets DriverManager try the next
        // registered driver.
        if (!acceptsURL(url)) {
            return null;
        }
        // A null info is replaced, so the parser and the embedded driver always receive a
        // Properties.
        if (info == null) {
            info = new Properties();
        }
        ConnectionSettings settings = UrlParser.parse(accessType, url, info);
        // The url is parsed before this check, so a malformed url fails in the parser rather than
        // here; a remote url fails with code 32768.
        if (settings.remote) {
            throw SQLState.SQLException("Failed to connect " + url
                    + ": a remote database server is not supported by this driver.", 32768);
        }
        // The caller's url and info go to a new embedded driver; the parsed settings here serve
        // only the remote check.
        return new EmbeddedDriver().connect(url, info);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // No properties are described, and the result is an empty array rather than null.
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return SQLState.Version_Infos[0][0];
    }

    public int getMinorVersion() {
        return SQLState.Version_Infos[0][1];
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging.");
    }
}
