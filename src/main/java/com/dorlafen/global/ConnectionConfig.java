/*
 * Parses connection properties into public fields: host and port, credentials, character set, lock
 * timeout, idle limit and server type. It also builds a URL from the driver prefix and the
 * lower-cased database name, and an optional time-zone calendar. With null properties every field
 * keeps its declared default, and the URL stays null whenever databasePath is null. The static
 * helpers read properties with a default, a fallback key, or boolean parsing.
 */
package com.dorlafen.global;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * connection config
 */
public class ConnectionConfig {

    public int driverType;
    public Properties properties;
    public String rawPath = null;
    public String databasePath = null;
    public String url = null;
    public boolean remote = false;
    public String host = null;
    public int port = 0;
    public String dbName = null;
    public int serverType;
    public String user = null;
    public String password = null;
    public int lockTimeout = 1000;

    public String charSet = null;
    public boolean trace = false;
    /**
     * Default 1800000 ms is 30 minutes.
     */
    public int maxIdleMillis = 1800000;
    public Calendar calendar = null;

    public ConnectionConfig(int driverType, String databasePath, Properties properties, String dbName) throws SQLException {
        this.driverType = driverType;
        this.properties = properties;
        this.databasePath = databasePath;
        this.rawPath = databasePath;
        this.dbName = dbName;
        if (properties != null) {
            host = properties.getProperty("host");
            // An empty host counts as no host, which also keeps the connection local.
            if ((host != null) && (host.length() == 0)) {
                host = null;
            }
            if (host != null) {
                String portStr = properties.getProperty("port");
                if (portStr != null) {
                    port = Integer.parseInt(portStr);
                }
                // A missing, zero or negative port becomes 8029; a non-numeric one makes parseInt
                // throw NumberFormatException.
                if (port <= 0) {
                    port = 8029;
                }
            }
            user = properties.getProperty("user");
            password = properties.getProperty("password");
            charSet = ConnectionConfig.getStringProperty(properties, "charSet", null);
            String t = properties.getProperty("lockTimeout");
            if (t != null) {
                lockTimeout = Integer.parseInt(t);
                // Zero means the default 1000, while negative values are kept.
                if (lockTimeout == 0) {
                    lockTimeout = 1000;
                }
            }

            t = properties.getProperty("maxIdleTime");
            if (t != null) {
                // 1 - 1440 minutes
                maxIdleMillis = Integer.parseInt(t);
                // Example: "90" stays 90 and becomes 5400000 ms, "0" or "-3" becomes 30 minutes,
                // and "2000" is capped at 1440.
                if (maxIdleMillis <= 0) {
                    maxIdleMillis = 30;
                }
                else if (maxIdleMillis > 1440) {
                    maxIdleMillis = 1440;
                }
                // convert to millisecond
                maxIdleMillis = 60000 * maxIdleMillis;
            }

            serverType = SQLState.getServerType(properties.getProperty("serverType"));
            // Any server type except 5, together with a host, makes the connection remote; type 0
            // is then promoted to 1 and written back into the caller's properties.
            if ((serverType != 5) && (host != null)) {
                remote = true;
                if (serverType == 0) {
                    serverType = 1;
                    properties.setProperty("serverType", SQLState.Server_Type_Names[serverType]);
                }
            }

            if (databasePath != null) {
                // dbName must be non-null whenever databasePath is set.
                url = dbName.toLowerCase();
                if ((url.length() > 0) && ((url.charAt(url.length() - 1) == '/') || (url.charAt(url.length() - 1) == '\\'))) {
                    // drop the trailing path separator
                    url = url.substring(0, url.length() - 1);
                }

                // Example: dbName "Sales/" becomes "sales". That gives prefix + "/sales" locally,
                // or "//db:8029/" + prefix + server name + "/sales" for host db.
                if (host == null) {
                    url = SQLState.Driver_Infos[driverType][0] + "/" + url;
                }
                else {
                    url = "//" + host + ":" + port + "/" + SQLState.Driver_Infos[driverType][0] + SQLState.Server_Type_Names[serverType] + "/" + url;
                }
            }
            t = properties.getProperty("timezone");
            if (t != null) {
                if (t.equalsIgnoreCase("local")) {
                    calendar = DateUtil.getLocalCalendar();
                }
                else {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                    calendar = Calendar.getInstance(TimeZone.getTimeZone(t));
                }
            }
        }
    }

    public static final String getPropertyFallback(Properties properties, String key, String key2) {
        String ret = properties.getProperty(key);
        if (ret == null) {
            // fall back to the second key
            ret = properties.getProperty(key2);
        }
        return ret;
    }

    public static final String getStringProperty(Properties info, String key, String defaultValue) {
        String ret = info.getProperty(key);
        if (ret == null) {
            ret = defaultValue;
        }
        else {
            // The literal "null" and the empty string both read as null, while an absent key gives
            // the default.
            if ("null".equals(ret) || (ret.length() == 0)) {
                ret = null;
            }
        }
        return ret;
    }

    public static final boolean getBooleanProperty(Properties info, String key, boolean defaultValue) {
        String value = info.getProperty(key);
        // Any present value other than "true" in any letter case, such as "yes", reads as false.
        return (value == null) ? defaultValue : (value != null) && value.equalsIgnoreCase("true");
    }

    public static final boolean getBooleanPropertyFallback(Properties info, String key, String key2, boolean defaultValue) {
        // key2 is consulted only when key is absent, not when its value is empty.
        String value = ConnectionConfig.getPropertyFallback(info, key, key2);
        return (value == null) ? defaultValue : (value != null) && value.equalsIgnoreCase("true");
    }

}
