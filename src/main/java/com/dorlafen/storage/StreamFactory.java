/*
 * Loads an item by opening an SftpConnection from the URL, port, timeout and settings, with
 * userData cast to SftpFile.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

public class StreamFactory implements ItemLoader {
    public Object load(String url, int port, final Object userData,
            final int timeout, final ConnectionSettings settings,
            final Object connFactory) throws SQLException {
        return new SftpConnection(url, (SftpFile)userData, timeout, port, settings);
    }
}
