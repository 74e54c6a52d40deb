/*
 * Opens embedded DBF connections: a URL this driver doesn't accept gives null, otherwise the URL
 * and properties are parsed into settings that build a new DbfConnection.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.UrlParser;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends DorlafenDriver {

	public EmbeddedDriver() throws SQLException {
		super(2);
	}

	public Connection connect(String url, Properties props) throws SQLException {
		DbfConnection ret = null;
		if (!acceptsURL(url)) {
			return null;
		}
		// A null property set is replaced by an empty one, so the parser always gets an object.
		if (props == null) {
			props = new Properties();
		}
		ConnectionSettings settings = UrlParser.parse(accessType, url, props);
		// An empty database path becomes null, and one trailing slash or backslash is dropped, so
		// "data/" becomes "data".
		if (settings.databasePath.length() == 0)
			settings.databasePath = null;
		else if (settings.databasePath.length() > 0 && (settings.databasePath.charAt(settings.databasePath.length() - 1) == '/' || settings.databasePath.charAt(settings.databasePath.length() - 1) == '\\'))
			settings.databasePath = settings.databasePath.substring(0, settings.databasePath.length() - 1);
		ret = new DbfConnection(settings, props, DorlafenDriver.getContext());
		try {
			// Any failure in configure is swallowed, and the connection is returned either way.
			ret.configure(200, ret);
		} catch (Throwable ex) {
		}
		return ret;
	}
}
