package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.StorageFile;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Parses the urls of the driver into connection settings. A url is "jdbc:" + subprotocol + ":"
 * followed by either
 * <ul>
 * <li>"//host[:port]/database" for a database server (host and port go into the properties, where
 * ConnectionConfig reads them), with an empty host ("///c:/data") meaning the local path after it;
 * or</li>
 * <li>a path that StoreFactory resolves: "/dir", "c:/dir", "/dir/x.dbc", an archive such as
 * "/data/x.zip", "_memory_/name" (also "/_memory_/name"; "_memory_/" is the memory root), a remote
 * file url such as "ftp://..." or "sftp://...", or nothing at all for the root of the file
 * system.</li>
 * </ul>
 */
public final class UrlParser {

    /**
     * Only static methods; there are no instances.
     */
    private UrlParser() {
    }

    /**
     * @return the driver type of the url, 1 + the row of its subprotocol in SQLState.Driver_Infos,
     *         or -1 if the url is not one of this driver
     */
    static int driverTypeOf(String url) {
        // A null url gives -1, so parse reports it as an invalid url instead of throwing on null.
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < SQLState.Driver_Infos.length; i++) {
            // A subprotocol "x" gives the prefix "jdbc:x:". The match ignores case, and the first
            // matching row wins.
            String prefix = "jdbc:" + SQLState.Driver_Infos[i][0] + ":";
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                // Types start at 1, and parse subtracts 1 to get back to the row.
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * @param accessType 2 for an embedded connection, which is always local
     * @param url        the url
     * @param props      the connection properties; host and port of a server url are put into them
     * @return the settings, with databasePath and dbName set to the path of the url
     */
    public static ConnectionSettings parse(int accessType, String url, Properties props) throws SQLException {
        int driverType = driverTypeOf(url);
        if (driverType < 0) {
            throw SQLState.SQLException("Invalid url: " + url, 32768);
        }
        // The length of this driver's prefix is cut off, so the url's own casing of the prefix
        // does not matter.
        String path = url.substring(("jdbc:" + SQLState.Driver_Infos[driverType - 1][0] + ":").length());
        if (path.startsWith("//")) {
            // For "//h:5000/db" the host part is "h:5000" and the path is "db"; "//h" with no
            // further slash gives the path "".
            int slash = path.indexOf('/', 2);
            String host = slash < 0 ? path.substring(2) : path.substring(2, slash);
            // The slash after the host is dropped, so "///c:/data" gives an empty host and the
            // path "c:/data".
            path = slash < 0 ? "" : path.substring(slash + 1);
            // An empty host leaves props untouched.
            if (host.length() > 0) {
                int colon = host.indexOf(':');
                if (colon >= 0) {
                    // The port is stored as text without checks and can be empty, as in "//h:/db".
                    props.setProperty("port", host.substring(colon + 1));
                    host = host.substring(0, colon);
                }
                props.setProperty("host", host);
            }
        }
        // "/_memory_/name" names the memory database "_memory_/name", not a directory on disk.
        if (path.startsWith("/") && StorageFile.protocolIndex(path.substring(1)) == StorageFile.PROTOCOL_MEMORY) {
            path = path.substring(1);
        }
        // The same path serves as both databasePath and dbName.
        ConnectionSettings settings = new ConnectionSettings(driverType, path, props, path);
        // Only an access type of 2 forces local access; other types keep what ConnectionSettings
        // set.
        if (accessType == 2) {
            settings.remote = false;
        }
        return settings;
    }
}
