/*
 * Holds the settings for a file-database connection and turns them into a JDBC connection, acting
 * as a JavaBeans-style DataSource and as a JNDI Referenceable. Settings arrive in three ways:
 * through the bean setters, through a Properties or Reference given to a constructor (both read by
 * applyConfig), or through setUrl, which fills subprotocol, host, port and database from a URL
 * that DorlafenDriver parses. getConnection runs through connect, which copies the set values into
 * a fresh Properties. It then calls connectWithProperties, which finds the SQLState.Driver_Infos
 * entry matching the subprotocol, loads that driver class the first time it is needed, and calls
 * DriverManager with the URL from getUrl. getReference writes the settings under keys that
 * applyConfig reads back, so a Reference from one instance can rebuild another.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ConnectionConfig;
import com.dorlafen.global.SQLState;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class DorlafenDataSource
    implements DataSource, Serializable, Referenceable
{
    /**
     * Transient, so a deserialized instance starts with no writer, and logPrint, logPrintln and
     * the driver-load failure path then write nothing.
     */
    private transient PrintWriter logWriter = null;
    /**
     * Seconds, starting at zero; applyConfig sets it from a "loginTimeout" entry, parsed as an
     * int.
     */
    private int loginTimeout = 0;

    private String subprotocol = null;
    private String host = null;
    /**
     * setHost puts this value back when a non-blank host is set while port is zero or below, and
     * sets port to 0 when the host is cleared.
     */
    private int port = 8029;
    /**
     * getReference writes it only together with a host; connect passes it as "serverType" whenever
     * it is not null.
     */
    private String serverType = null;

    private String database = null;
    private String user = null;
    private String password = null;
    private String charSet = null;
    private String lockType = null;
    /**
     * connect and getReference pass it only when it is zero or above, so a negative value leaves
     * the entry out entirely.
     */
    private int lockTimeout = 1000;
    private String tmpdir = null;
    /**
     * connect and getReference leave delayedClose, maxCacheSize and maxIdleTime out while each
     * still equals its initial value here (2, 4096, 30), so changing an initial value here also
     * changes when the entry is sent.
     */
    private int delayedClose = 2;
    private int maxCacheSize = 4096;
    private int maxIdleTime = 30;

    private String cryptType = null;
    private String cryptKey = null;
    /**
     * Tri-state text, null until set and then "true" or "false" from setStoreCryptKey;
     * getStoreCryptKey treats null as false.
     */
    private String storeCryptKey = null;

    private String schemaFile = null;
    private String odbcSchemaFile = null;
    private String createMissingFile4odbcSchemaFile = null;
    /**
     * connect sends this value under the key "DefaultExtension".
     */
    private String fileExtension = null;
    private String csvfileExtension = null;
    private String csvSeparator = null;
    private String csvEol = null;
    /**
     * Starts as a single double quote; connect and getReference pass "_CSV_Quoter" only when the
     * value differs from that.
     */
    private String csvQuoter = "\"";
    private String csvHeader = null;
    private String csvComment = null;
    private String csvColumnCount4EmptyFile = null;
    private String soloMode = null; // null: default is true
    /**
     * These String flags stay null until set, then hold "true" or "false". A null means the
     * getter's default applies, and connect and getReference leave the entry out.
     */
    private String readOnlyMode = null;
    private String odbcTrimBehavior = null;
    private String caseInsensitive = null;
    /**
     * getReference writes it only when it differs from 60; applyConfig skips an empty entry rather
     * than parsing it.
     */
    private int refreshInterval = 60;
    private String emptyDecimalAsZero = null;
    private String emptyStringAsNull = null;

    // property is case-sensitive, value is case-insensitive
    private String otherExtension = null;
    /**
     * Free text, unlike the flags above; applyConfig accepts it under "firstRowHasNames" or
     * "FirstRowHasNames".
     */
    private String firstRowHasNames = null;

    /**
     * -1 marks it unset. connect passes only values of zero or above, while getReference writes
     * any value other than -1.
     */
    private int maxScanRows = -1;
    /**
     * connect leaves it out at 1. getReference leaves it out at 1 and also when it is negative, so
     * a negative value comes back as 1 after a Reference round trip.
     */
    private int maxScanRows4ColumnCount = 1;

    private String ignoreDirtyData = null;
    private String ignoreDirtyXml = null;

    private String locale = null;
    private String dateFormat = null;
    private String timeFormat = null;
    private String timestampFormat = null;
    private String decimalFormat = null;
    private String decimalSeparator = null;
    private String groupingSeparator = null;

    private String fileDescriptionExtension = null;
    private String dir4fileDescription = null;

    private String dialect = null;
    /**
     * Like the counts above, 6 and 72 serve as the unset markers: connect and getReference send
     * these two only once they are changed.
     */
    private int width4SequenceNumberArea = 6;
    private int boundary4source = 72;

    private String versionNumber = null;
    private String blockSize = null;
    private String deletesAreVisible = null;
    private String deletesAreBlank = null;
    private String missingMemoFile = null;
    private String loadIndices = null;
    private String rowName = null;

    /**
     * The trimmed text last given to setUrl; getUrl returns it only while urlParsed is true.
     */
    private String url = null;
    /**
     * True once setUrl received a URL that parseConnectionInfo turned into a ConnectionConfig; a
     * blank URL clears it.
     */
    private boolean urlParsed = false;
    // one flag per entry of SQLState.Driver_Infos, set once its driver class is loaded
    private static boolean[] driverLoaded = new boolean[SQLState.Driver_Infos.length];

    ///////////////////////////////////////////////////////////////
    // implementation of javax.sql.DataSource interface
    // javax.sql.CommonDataSource interface methods
    ///////////////////////////////////////////////////////////////
    /**
     * Get the JDBC log <code>PrintWriter</code>.
     * <p>
     * @return The log PrintWriter object.
     */
    public PrintWriter getLogWriter () throws SQLException
    {
        return logWriter;
    }

    /**
     * Set the JDBC log <code>PrintWriter</code>.
     * <p>
     * @param out The log PrintWriter object.
     */
    public void setLogWriter (PrintWriter out) throws SQLException
    {
        logWriter = out;
    }

    /**
     * Print a message to the JDBC log.
     * <p>
     * @param msg The message to print to the log.
     */
    void logPrint (Object msg)
    {
        // The null check lets callers log without testing for a writer. Synchronizing on the
        // writer keeps one message from interleaving with another thread's message on the same
        // writer.
        if( logWriter != null ) {
            synchronized (logWriter) {
                logWriter.print (msg);
            }
        }
    }

    /**
     * Print a message to the JDBC log, and terminate the line.
     * <p>
     * @param msg The message to print to the log.
     */
    void logPrintln (Object msg)
    {
        // Same pattern as logPrint, but it ends the line after the message.
        if( logWriter != null ) {
            synchronized (logWriter) {
                logWriter.println (msg);
            }
        }
    }

    /**
     * Get the login timeout in seconds.
     * When a <code>DataSource</code> object is created, the login timeout is
     * initially zero.
     * <p>
     * @return the login timeout, in seconds.
     */
    public int getLoginTimeout() throws SQLException
    {
        return loginTimeout;
    }

    /**
     * Set the login timeout in seconds.
     * <p>
     * @param seconds the login timeout, in seconds.
     */
    public void setLoginTimeout (int seconds) throws SQLException
    {
        // There is no range check, so a negative number is stored as given.
        loginTimeout = seconds;
    }

    ///////////////////////////////////////////////
    // JavaBeans get and set methods
    ///////////////////////////////////////////////
    public String getSubprotocol()
    {
        return subprotocol;
    }

    public void setSubprotocol(String value)
    {
        subprotocol = value;
    }

    // IP number or host name of the database server
    public String getHost()
    {
        return host;
    }

    public void setHost(String value)
    {
        // The value is trimmed before the check, so " db1 " is stored as "db1" and "   " counts as
        // blank. A host set while port is 0 or below gets 8029 back; for example, after
        // setHost(null) left port at 0, setHost("db1") makes it 8029.
        if( value != null && (value = value.trim()).length() != 0 ) {
            host = value;
            if( port <= 0 )
                port = 8029;
        }
        else {
            // Clearing the host also zeroes the port; getUrl and getReference only emit a port
            // together with a host.
            host = null;
            port = 0;
        }
    }

    /**
     * Standard DataSource property name with the same effect as setHost, including its port
     * handling.
     */
    public void setServerName(String value)
    {
        setHost(value);
    }

    public String getServerName()
    {
        return getHost();
    }

    // port number of the database server
    public int getPort()
    {
        return port;
    }

    public void setPort(int value)
    {
        // Zero and negative values are ignored, so setPort(-5) leaves the port unchanged and
        // cannot undo the 0 that clearing the host sets.
        if( value > 0 )
            port = value;
    }

    public int getPortNumber()
    {
        return getPort();
    }

    public void setPortNumber(int value)
    {
        setPort(value);
    }

    public String getServerType()
    {
        return serverType;
    }

    public void setServerType(String value)
    {
        serverType = value;
    }

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String value)
    {
        database = value;
    }

    public String getDatabaseName()
    {
        return getDatabase();
    }

    public void setDatabaseName(String value)
    {
        setDatabase(value);
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String value)
    {
        // A null, empty or blank value stores null, so connect leaves "user" out unless a name is
        // passed in to getConnection.
        if( value != null && (value = value.trim()).length() != 0 ) {
            user = value;
        }
        else {
            user = null;
        }
    }

    /**
     * getUsername, getUserName and their setters are alternative spellings of the same user
     * property; applyConfig uses setUsername.
     */
    public String getUsername()
    {
        return getUser();
    }

    public void setUsername(String value)
    {
        setUser(value);
    }

    public String getUserName()
    {
        return getUser();
    }

    public void setUserName(String value)
    {
        setUser(value);
    }

    public void setPassword(String value)
    {
        // Trimmed like the user. A blank value is stored as null, which connect then omits unless
        // the caller passes a password.
        if( value != null && (value = value.trim()).length() != 0 ) {
            password = value;
        }
        else {
            password = null;
        }
    }

    public String getPassword()
    {
        return password;
    }

    public String getCharSet()
    {
        return charSet;
    }

    public void setCharSet(String charSet)
    {
        this.charSet = charSet;
    }

    public String getLockType()
    {
        return lockType;
    }

    public void setLockType(String lockType)
    {
        this.lockType = lockType;
    }

    public int getLockTimeout()
    {
        return lockTimeout;
    }

    public void setLockTimeout(int lockTimeout)
    {
        this.lockTimeout = lockTimeout;
    }

    public String getTmpdir()
    {
        return tmpdir;
    }

    public void setTmpdir(String value)
    {
        tmpdir = value;
    }

    public int getDelayedClose()
    {
        return delayedClose;
    }

    public void setDelayedClose(int value)
    {
        delayedClose = value;
    }

    public int getMaxCacheSize()
    {
        return maxCacheSize;
    }

    public void setMaxCacheSize(int maxCacheSize)
    {
        this.maxCacheSize = maxCacheSize;
    }

    public int getMaxIdleTime()
    {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int value)
    {
        maxIdleTime = value;
    }

    public String getCryptType()
    {
        return cryptType;
    }

    public void setCryptType(String cryptType)
    {
        this.cryptType = cryptType;
    }

    public String getCryptKey()
    {
        return cryptKey;
    }

    public void setCryptKey(String cryptKey)
    {
        this.cryptKey = cryptKey;
    }

    // default is false
    public boolean getStoreCryptKey()
    {
        // Only a stored "true", in any letter case, yields true; null or any other text yields
        // false.
        return storeCryptKey != null &&
            storeCryptKey.equalsIgnoreCase("true");
    }

    public void setStoreCryptKey(boolean b)
    {
        // Stores the text "true" or "false" rather than a boolean, so null can still mean never
        // set.
        storeCryptKey = b + "";
    }

    public String getSchemaFile()
    {
        return schemaFile;
    }

    public void setSchemaFile(String schemaFile)
    {
        this.schemaFile = schemaFile;
    }

    public String getOdbcSchemaFile()
    {
        return odbcSchemaFile;
    }

    public void setOdbcSchemaFile(String value)
    {
        odbcSchemaFile = value;
    }

    public String getCreateMissingFile4odbcSchemaFile()
    {
        return createMissingFile4odbcSchemaFile;
    }

    public void setCreateMissingFile4odbcSchemaFile(String createMissingFile4odbcSchemaFile)
    {
        this.createMissingFile4odbcSchemaFile = createMissingFile4odbcSchemaFile;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String value)
    {
        fileExtension = value;
    }

    public String getCsvfileExtension()
    {
        return csvfileExtension;
    }

    public void setCsvfileExtension(String csvfileExtension)
    {
        this.csvfileExtension = csvfileExtension;
    }

    public String get_CSV_Separator()
    {
        return csvSeparator;
    }

    public void set_CSV_Separator(String value)
    {
        csvSeparator = value;
    }

    public String get_CSV_EOL()
    {
        return csvEol;
    }

    public void set_CSV_EOL(String csvEol)
    {
        this.csvEol = csvEol;
    }

    public String get_CSV_Quoter()
    {
        return csvQuoter;
    }

    public void set_CSV_Quoter(String value)
    {
        csvQuoter = value;
    }

    public String get_CSV_Header()
    {
        return csvHeader;
    }

    public void set_CSV_Header(String value)
    {
        csvHeader = value;
    }

    public String get_CSV_Comment()
    {
        return csvComment;
    }

    public void set_CSV_Comment(String csvComment)
    {
        this.csvComment = csvComment;
    }

    public String get_CSV_ColumnCount4EmptyFile()
    {
        return csvColumnCount4EmptyFile;
    }

    public void set_CSV_ColumnCount4EmptyFile(String csvColumnCount4EmptyFile)
    {
        this.csvColumnCount4EmptyFile = csvColumnCount4EmptyFile;
    }

    /**
     * true (default) or false.
     */
    public boolean getSoloMode()
    {
        // Any stored text other than "true", in any case, means false, while null means true. Solo
        // mode therefore stays on until setSoloMode(false) is called.
        return soloMode == null || soloMode.equalsIgnoreCase("true");
    }

    /**
     * set true or false for getSoloMode().
     * @param b boolean.
     */
    public void setSoloMode(boolean b)
    {
        soloMode = b + "";
    }

    /**
     * true or false (default).
     */
    public boolean getReadOnlyMode()
    {
        return readOnlyMode != null && readOnlyMode.equalsIgnoreCase("true");
    }

    /**
     * set true or false for getReadOnlyMode().
     * @param b boolean.
     */
    public void setReadOnlyMode(boolean b)
    {
        readOnlyMode = b + "";
    }

    public boolean getODBCTrimBehavior()
    {
        // Null counts as true here, as it does for caseInsensitive, emptyDecimalAsZero and
        // emptyStringAsNull; only an explicit false turns these off.
        return odbcTrimBehavior == null ||
            odbcTrimBehavior.equalsIgnoreCase("true");
    }

    public void setODBCTrimBehavior(boolean b)
    {
        odbcTrimBehavior = b + "";
    }

    public boolean getCaseInsensitive()
    {
        return caseInsensitive == null ||
            caseInsensitive.equalsIgnoreCase("true");
    }

    public void setCaseInsensitive(boolean b)
    {
        caseInsensitive = b + "";
    }

    public int getRefreshInterval()
    {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval)
    {
        this.refreshInterval = refreshInterval;
    }

    /**
     * If it is true, return zero for an empty string for a decimal field.
     */
    public boolean getEmptyDecimalAsZero()
    {
        return emptyDecimalAsZero == null ||
            emptyDecimalAsZero.equalsIgnoreCase("true");
    }

    public void setEmptyDecimalAsZero(boolean b)
    {
        this.emptyDecimalAsZero = b + "";
    }

    /**
     * If it is true, return null for an empty character field.
     */
    public boolean getEmptyStringAsNull()
    {
        return emptyStringAsNull == null ||
            emptyStringAsNull.equalsIgnoreCase("true");
    }

    public void setEmptyStringAsNull(boolean b)
    {
        this.emptyStringAsNull = b + "";
    }

    public String getOtherExtension()
    {
        return otherExtension;
    }

    public void setOtherExtension(String value)
    {
        otherExtension = value;
    }

    public String getFirstRowHasNames()
    {
        return firstRowHasNames;
    }

    public void setFirstRowHasNames(String value)
    {
        firstRowHasNames = value;
    }

    public int getMaxScanRows()
    {
        return maxScanRows;
    }

    public void setMaxScanRows(int maxScanRows)
    {
        this.maxScanRows = maxScanRows;
    }

    public int getMaxScanRows4ColumnCount()
    {
        return maxScanRows4ColumnCount;
    }

    public void setMaxScanRows4ColumnCount(int maxScanRows4ColumnCount)
    {
        this.maxScanRows4ColumnCount = maxScanRows4ColumnCount;
    }

    public boolean getIgnoreDirtyData()
    {
        // Null or any text but "true" gives false, which matches the "default is false" note on
        // the setter.
        return ignoreDirtyData != null &&
            ignoreDirtyData.equalsIgnoreCase("true");
    }

    // default is false
    public void setIgnoreDirtyData(boolean b)
    {
        ignoreDirtyData = b + "";
    }

    public boolean getIgnoreDirtyXML()
    {
        return ignoreDirtyXml != null &&
            ignoreDirtyXml.equalsIgnoreCase("true");
    }

    // default is false
    public void setIgnoreDirtyXML(boolean b)
    {
        ignoreDirtyXml = b + "";
    }

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat()
    {
        return timeFormat;
    }

    public void setTimeFormat(String value)
    {
        timeFormat = value;
    }

    public String getTimestampFormat()
    {
        return timestampFormat;
    }

    public void setTimestampFormat(String value)
    {
        timestampFormat = value;
    }

    public String getDecimalFormat()
    {
        return decimalFormat;
    }

    public void setDecimalFormat(String value)
    {
        decimalFormat = value;
    }

    public String getDecimalSeparator()
    {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator)
    {
        this.decimalSeparator = decimalSeparator;
    }

    public String getGroupingSeparator()
    {
        return groupingSeparator;
    }

    public void setGroupingSeparator(String value)
    {
        groupingSeparator = value;
    }

    public String getFileDescriptionExtension()
    {
        return fileDescriptionExtension;
    }

    public void setFileDescriptionExtension(String fileDescriptionExtension)
    {
        this.fileDescriptionExtension = fileDescriptionExtension;
    }

    public String getDir4fileDescription()
    {
        return dir4fileDescription;
    }

    public void setDir4fileDescription(String value)
    {
        dir4fileDescription = value;
    }

    public String getDialect()
    {
        return dialect;
    }

    public void setDialect(String value)
    {
        dialect = value;
    }

    public int getWidth4SequenceNumberArea()
    {
        return width4SequenceNumberArea;
    }

    public void setWidth4SequenceNumberArea(int value)
    {
        width4SequenceNumberArea = value;
    }

    public int getBoundary4source()
    {
        return boundary4source;
    }

    public void setBoundary4source(int value)
    {
        boundary4source = value;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public void setVersionNumber(String value)
    {
        versionNumber = value;
    }

    public String getBlockSize()
    {
        return blockSize;
    }

    public void setBlockSize(String blockSize)
    {
        this.blockSize = blockSize;
    }

    public String getDeletesAreVisible()
    {
        return deletesAreVisible;
    }

    public void setDeletesAreVisible(String value)
    {
        deletesAreVisible = value;
    }

    public String getDeletesAreBlank()
    {
        return deletesAreBlank;
    }

    public void setDeletesAreBlank(String deletesAreBlank)
    {
        this.deletesAreBlank = deletesAreBlank;
    }

    public String getMissingMemoFile()
    {
        return missingMemoFile;
    }

    public void setMissingMemoFile(String value)
    {
        missingMemoFile = value;
    }

    public String getLoadIndices()
    {
        return loadIndices;
    }

    public void setLoadIndices(String loadIndices)
    {
        this.loadIndices = loadIndices;
    }

    public String getRowName()
    {
        return rowName;
    }

    public void setRowName(String rowName)
    {
        this.rowName = rowName;
    }

    ////////////////////////////////////////////////
    // URL properties
    ////////////////////////////////////////////////
    /**
     * Set the database URL. A URL that DorlafenDriver can parse also sets
     * the subprotocol, host, port and database.
     * @param value the database URL
     * String format:
     *   jdbc:database_type://host[:port]/database_name
     */
    public void setUrl(String value)
    {
        if( value != null && (value = value.trim()).length() != 0 ) {
            url = value;
            // parseConnectionInfo supplies a driverType index into SQLState.Driver_Infos, and the
            // first element of that entry becomes the subprotocol.
            ConnectionConfig cc = DorlafenDriver.parseConnectionInfo(value);
            if( cc != null ) {
                setSubprotocol(SQLState.Driver_Infos[cc.driverType][0]); //subprotocol
                // setHost must run before setPort because setHost rewrites port (0 for an empty
                // host, 8029 when port is not positive). In the reverse order, an empty parsed
                // host would wipe a parsed port.
                setHost(cc.host);
                setPort(cc.port);
                setDatabase(cc.dbName);
                // From here on, getUrl returns the URL text instead of building one from the
                // parts.
                urlParsed = true;
            }
        }
        else {
            // A blank or null URL clears the text and the flag; subprotocol, host, port and
            // database keep their current values.
            url = null;
            urlParsed = false;
        }
    }

    /**
     * retrieve the database URL string
     * @return String
     * @format
     *   jdbc:database_type://host[:port]/database_name
     */
    public String getUrl()
    {
        // A URL that DorlafenDriver parsed is returned exactly as given. Host, port or database set
        // after it are then not reflected here.
        if( urlParsed )
            return url;
        String _url = "jdbc:" + subprotocol + "://";
        if( host != null )
            _url += host + ":" + port;
        _url += "/";
        if( database != null )
            _url += database;
        return _url;
    }

    public void setURL(String value)
    {
        setUrl(value);
    }

    public String getURL()
    {
        return getUrl();
    }

    /////////////////////////////////////
    /**
     * creates an instance (use for a data bean)
     */
    public DorlafenDataSource()
    {
    }

    /**
     * creates an instance by a Reference instance.
     * @param ref Reference instance.
     */
    public DorlafenDataSource(Reference ref)
    throws Exception {
        // Exceptions from applyConfig propagate out of the constructor, such as a missing
        // subprotocol or a non-numeric number entry.
        applyConfig(ref);
    }

    /**
     * creates an instance by a Properties instance.
     * @param connOptions Properties instance.
     */
    public DorlafenDataSource(Properties connOptions)
    throws Exception {
        // A null Properties gives an instance with all initial values, because applyConfig returns
        // at once and skips the subprotocol check.
        applyConfig(connOptions);
    }

    /**
     * Reads one entry from either a Properties or a Reference; any other object, or a missing
     * entry, gives null. A Reference entry's content is cast to String, so non-String content
     * would throw ClassCastException.
     */
    protected static final String getConfigValue(Object config,
            String name) {
        String value = null;
        if( config instanceof Properties ) {
            value = ((Properties)config).getProperty(name);
        }
        else if( config instanceof Reference ) {
            RefAddr ra = ((Reference)config).get(name);
            if( ra != null )
                value = (String)ra.getContent();
        }
        return value;
    }

    /**
     * Tries name first and falls back to otherName only when name is absent. With both "url" and
     * "URL" present, "url" wins.
     */
    private static final String getConfigValue(Object config,
            String name, String otherName) {
        String value = getConfigValue(config, name);
        if( value == null )
            value = getConfigValue(config, otherName);
        return value;
    }

    private void applyConfig(Object config)
    throws Exception
    {
        // A null source leaves every field at its initial value.
        if( config == null )
            return;

        // The URL goes first, so its subprotocol, host, port and database form the baseline that
        // the explicit entries below may override.
        setUrl(getConfigValue(config, "url", "URL"));
        // Read as "username", or else "user"; getReference writes "username", so a round trip
        // keeps the name.
        setUsername(getConfigValue(config, "username", "user"));
        setPassword(getConfigValue(config, "password"));

        // Number entries go through Integer.parseInt, so non-numeric or empty text throws
        // NumberFormatException out of applyConfig. Only port and refreshInterval skip empty text
        // before parsing.
        String value = getConfigValue(config, "loginTimeout");
        if( value != null )
            setLoginTimeout(Integer.parseInt(value));

        // A non-empty explicit subprotocol replaces the one the URL gave.
        value = getConfigValue(config, "subprotocol");
        if( value != null && value.length() != 0 )
            setSubprotocol(value);
        // A subprotocol is required. The message tells apart a URL that was given but did not
        // parse from a source with no subprotocol at all.
        if( subprotocol == null ) {
            if( url != null && !urlParsed )
                throw new Exception("A wrong url: " + url);
            else
                throw new Exception(
                  "subprotocol can't be null! Now supports DBF, Text, CSV, Paradox,"
                  + " Access, Excel, XML, and Cobol.");
        }

        // Host is set before port for the same reason as in setUrl: setHost can rewrite the port.
        value = getConfigValue(config, "host");
        if( value != null && value.length() != 0 )
            setHost(value);
        value = getConfigValue(config, "port");
        if( value != null && value.length() != 0 )
            setPort(Integer.parseInt(value));

        value = getConfigValue(config, "database");
        if( value != null && value.length() != 0 )
            setDatabase(value);
        // Setters that receive the raw lookup, like this one, set their field to null when the
        // entry is absent.
        setServerType(getConfigValue(config, "serverType"));

        setCharSet(getConfigValue(config, "charSet"));
        setLockType(getConfigValue(config, "lockType"));

        value = getConfigValue(config, "lockTimeout");
        if( value != null )
            setLockTimeout(Integer.parseInt(value));
        setTmpdir(getConfigValue(config, "tmpdir"));
        value = getConfigValue(config, "delayedClose");
        if( value != null )
            setDelayedClose(Integer.parseInt(value));
        value = getConfigValue(config, "maxCacheSize");
        if( value != null )
            setMaxCacheSize(Integer.parseInt(value));
        value = getConfigValue(config, "maxIdleTime");
        if( value != null )
            setMaxIdleTime(Integer.parseInt(value));

        setCryptType(getConfigValue(config, "cryptType"));
        setCryptKey(getConfigValue(config, "cryptKey"));
        // A flag is stored as "true" only when the text equals "true" ignoring case, so "yes" or
        // "1" become "false".
        value = getConfigValue(config, "storeCryptKey");
        if( value != null )
            setStoreCryptKey("true".equalsIgnoreCase(value));

        setSchemaFile(getConfigValue(config, "schemaFile"));
        setOdbcSchemaFile(getConfigValue(config, "odbcSchemaFile"));
        setCreateMissingFile4odbcSchemaFile(getConfigValue(config, "createMissingFile4odbcSchemaFile"));
        setFileExtension(getConfigValue(config, "fileExtension"));
        setCsvfileExtension(getConfigValue(config, "csvfileExtension"));
        set_CSV_Separator(getConfigValue(config, "_CSV_Separator"));
        set_CSV_EOL(getConfigValue(config, "_CSV_EOL"));
        set_CSV_Quoter(getConfigValue(config, "_CSV_Quoter"));
        set_CSV_Header(getConfigValue(config, "_CSV_Header"));
        set_CSV_Comment(getConfigValue(config, "_CSV_Comment"));
        set_CSV_ColumnCount4EmptyFile(getConfigValue(config, "_CSV_ColumnCount4EmptyFile"));
        // An absent entry leaves soloMode null, so getSoloMode keeps reporting true.
        value = getConfigValue(config, "soloMode");
        if( value != null )
            setSoloMode("true".equalsIgnoreCase(value));

        value = getConfigValue(config, "readOnlyMode");
        if( value != null )
            setReadOnlyMode("true".equalsIgnoreCase(value));
        value = getConfigValue(config, "maxScanRows");
        if( value != null )
            setMaxScanRows(Integer.parseInt(value));
        value = getConfigValue(config, "maxScanRows4ColumnCount");
        if( value != null )
            setMaxScanRows4ColumnCount(Integer.parseInt(value));

        value = getConfigValue(config, "ignoreDirtyData");
        if( value != null )
            setIgnoreDirtyData("true".equalsIgnoreCase(value));
        value = getConfigValue(config, "ignoreDirtyXML");
        if( value != null )
            setIgnoreDirtyXML("true".equalsIgnoreCase(value));

        // Locale, formats and separators keep their field values when absent, because of the null
        // checks.
        value = getConfigValue(config, "locale");
        if( value != null )
            setLocale(value);
        value = getConfigValue(config, "dateFormat");
        if( value != null )
            setDateFormat(value);
        value = getConfigValue(config, "timeFormat");
        if( value != null )
            setTimeFormat(value);
        value = getConfigValue(config, "timestampFormat");
        if( value != null )
            setTimestampFormat(value);
        value = getConfigValue(config, "decimalFormat");
        if( value != null )
            setDecimalFormat(value);
        value = getConfigValue(config, "decimalSeparator");
        if( value != null )
            setDecimalSeparator(value);
        value = getConfigValue(config, "groupingSeparator");
        if( value != null )
            setGroupingSeparator(value);

        setFileDescriptionExtension(getConfigValue(config, "fileDescriptionExtension"));
        setDir4fileDescription(getConfigValue(config, "dir4fileDescription"));
        setDialect(getConfigValue(config, "dialect"));
        value = getConfigValue(config, "width4SequenceNumberArea");
        if( value != null )
            setWidth4SequenceNumberArea(Integer.parseInt(value));
        value = getConfigValue(config, "boundary4source");
        if( value != null )
            setBoundary4source(Integer.parseInt(value));

        setVersionNumber(getConfigValue(config, "versionNumber"));
        setBlockSize(getConfigValue(config, "blockSize"));
        // Accepts either capitalization of the key; the lower-case form wins when both are
        // present.
        setDeletesAreVisible(getConfigValue(config, "deletesAreVisible", "DeletesAreVisible"));
        setDeletesAreBlank(getConfigValue(config, "deletesAreBlank"));
        setMissingMemoFile(getConfigValue(config, "missingMemoFile", "MissingMemoFile"));
        setLoadIndices(getConfigValue(config, "loadIndices"));
        setRowName(getConfigValue(config, "rowName"));

        value = getConfigValue(config, "ODBCTrimBehavior");
        if( value != null )
            setODBCTrimBehavior("true".equalsIgnoreCase(value));
        // caseInsensitive can also come from "ODBCCaseInsensitiveBehavior"; getReference writes it
        // back as "caseInsensitive".
        value = getConfigValue(config, "caseInsensitive", "ODBCCaseInsensitiveBehavior");
        if( value != null )
            setCaseInsensitive("true".equalsIgnoreCase(value));
        value = getConfigValue(config, "refreshInterval");
        if( value != null && value.length() != 0 )
            setRefreshInterval(Integer.parseInt(value));
        value = getConfigValue(config, "emptyDecimalAsZero");
        if( value != null )
            setEmptyDecimalAsZero("true".equalsIgnoreCase(value));
        value = getConfigValue(config, "emptyStringAsNull");
        if( value != null )
            setEmptyStringAsNull("true".equalsIgnoreCase(value));
        // Stored as given, under either capitalization; connect later sends it under
        // "OtherExtensions".
        setOtherExtension(getConfigValue(config, "otherExtension", "OtherExtension"));
        value = getConfigValue(config, "firstRowHasNames", "FirstRowHasNames");
        if( value != null )
            setFirstRowHasNames(value);
    }

    /**
     * Establishes a connection with the configured user and password.
     * @return Connection of SQL.
     */
    public Connection getConnection()
    throws SQLException
    {
        // Passing the fields here gives the same result as passing nulls, because connect falls
        // back to the same fields.
        return getConnection(getUser(), getPassword());
    }

    public Connection getConnection(String username, String password)
    throws SQLException
    {
        return connect(username, password);
    }

    /**
     * Connect to a database.
     * <p>
     * @param username The name of the user to connect as, or null
     *                 to use the configured user.
     * @param password The password to connect with, or null
     *                 to use the configured password.
     * @return A <code>Connection</code> to the database.
     */
    protected Connection connect (String username, String password)
                          throws SQLException
    {
        // A null argument falls back to the field. An empty string does not, and is passed as
        // given.
        if( username == null )
            username = user;
        if( password == null )
            password = this.password;

        // A new Properties is built for each call. Values become entries only when set, or when
        // they differ from their initial value. Host and port are not entries; they reach the
        // driver through the URL from getUrl.
        Properties connOptions = new Properties();
        if( subprotocol != null )
            connOptions.put("subprotocol", subprotocol);
        if( serverType != null )
            connOptions.put("serverType", serverType);

        if( username != null )
            connOptions.put("user", username);
        if( password != null )
            connOptions.put("password", password);

        // The database goes into the options and also, through getUrl, into the URL path.
        if( database != null )
            connOptions.put("database", database);
        if( charSet != null )
            connOptions.put("charSet", charSet);
        if( lockType != null )
            connOptions.put("lockType", lockType);
        // Zero counts as set; only a negative lockTimeout is left out.
        if( lockTimeout >= 0 )
            connOptions.put("lockTimeout", lockTimeout+"");

        if( tmpdir != null )
            connOptions.put("tmpdir", tmpdir);
        // Compared with the initial field values, so an explicit 2 cannot be told apart from unset
        // and is left out.
        if( delayedClose != 2 )
            connOptions.put("delayedClose", delayedClose+"");
        if( maxCacheSize != 4096 )
            connOptions.put("maxCacheSize", maxCacheSize+"");
        if( maxIdleTime != 30 )
            connOptions.put("maxIdleTime", maxIdleTime+"");

        if( cryptType != null )
            connOptions.put("cryptType", cryptType);
        if( cryptKey != null )
            connOptions.put("cryptKey", cryptKey);
        // Sent as its stored text, "true" or "false", rather than through getStoreCryptKey, so an
        // unset flag sends nothing.
        if( storeCryptKey != null )
            connOptions.put("storeCryptKey", storeCryptKey);

        if( schemaFile != null )
            connOptions.put("schemaFile", schemaFile);
        if( odbcSchemaFile != null )
            connOptions.put("odbcSchemaFile", odbcSchemaFile);
        if( createMissingFile4odbcSchemaFile != null )
            connOptions.put("createMissingFile4odbcSchemaFile", createMissingFile4odbcSchemaFile);
        // DbfConnection reads the table file extension as DefaultExtension.
        if( fileExtension != null )
            connOptions.put("DefaultExtension", fileExtension);
        if( csvfileExtension != null )
            connOptions.put("csvfileExtension", csvfileExtension);
        if( csvSeparator != null )
            connOptions.put("_CSV_Separator", csvSeparator);
        if( csvEol != null )
            connOptions.put("_CSV_EOL", csvEol);
        // csvQuoter + "" turns the field into text; the entry is sent only when the quoter is not
        // a single double quote.
        if( !"\"".equals(csvQuoter) )
            connOptions.put("_CSV_Quoter", csvQuoter + "");
        if( csvHeader != null )
            connOptions.put("_CSV_Header", csvHeader);
        if( csvComment != null )
            connOptions.put("_CSV_Comment", csvComment);
        if( csvColumnCount4EmptyFile != null )
            connOptions.put("_CSV_ColumnCount4EmptyFile", csvColumnCount4EmptyFile);
        // Sent only after setSoloMode was called; an unset soloMode sends no entry even though
        // getSoloMode reports true for it.
        if( soloMode != null )
            connOptions.put("soloMode", soloMode);
        if( readOnlyMode != null )
            connOptions.put("readOnlyMode", readOnlyMode);

        // The >= 0 test already excludes -1, so every negative value, not only -1, is left out.
        if( maxScanRows != -1 && maxScanRows >= 0 )
            connOptions.put("maxScanRows", maxScanRows+"");
        if( maxScanRows4ColumnCount != 1 )
            connOptions.put("maxScanRows4ColumnCount", maxScanRows4ColumnCount+"");

        if( ignoreDirtyData != null ) {
            connOptions.put("ignoreDirtyData", ignoreDirtyData);
        }
        if( ignoreDirtyXml != null ) {
            connOptions.put("ignoreDirtyXML", ignoreDirtyXml);
        }

        if( locale != null ) {
            connOptions.put("locale", locale);
        }
        if( dateFormat != null ) {
            connOptions.put("dateFormat", dateFormat);
        }
        if( timeFormat != null ) {
            connOptions.put("timeFormat", timeFormat);
        }
        if( timestampFormat != null ) {
            connOptions.put("timestampFormat", timestampFormat);
        }
        if( decimalFormat != null ) {
            connOptions.put("decimalFormat", decimalFormat);
        }
        if( decimalSeparator != null ) {
            connOptions.put("decimalSeparator", decimalSeparator);
        }
        if( groupingSeparator != null ) {
            connOptions.put("groupingSeparator", groupingSeparator);
        }

        if( versionNumber != null ) {
            connOptions.put("versionNumber", versionNumber);
        }
        if( blockSize != null ) {
            connOptions.put("blockSize", blockSize);
        }
        if( deletesAreVisible != null ) {
            connOptions.put("deletesAreVisible", deletesAreVisible);
        }
        if( deletesAreBlank != null ) {
            connOptions.put("deletesAreBlank", deletesAreBlank);
        }
        if( missingMemoFile != null ) {
            connOptions.put("missingMemoFile", missingMemoFile);
        }
        if( loadIndices != null ) {
            connOptions.put("loadIndices", loadIndices);
        }

        if( fileDescriptionExtension != null ) {
            connOptions.put("fileDescriptionExtension", fileDescriptionExtension);
        }
        if( dir4fileDescription != null ) {
            connOptions.put("dir4fileDescription", dir4fileDescription);
        }
        if( dialect != null ) {
            connOptions.put("dialect", dialect);
        }
        if( width4SequenceNumberArea != 6 ) {
            connOptions.put("width4SequenceNumberArea", width4SequenceNumberArea+"");
        }
        if( boundary4source != 72 ) {
            connOptions.put("boundary4source", boundary4source+"");
        }

        if( rowName != null ) {
            connOptions.put("rowName", rowName);
        }

        // The DBF reading options, under the names DbfConnection reads.
        if( odbcTrimBehavior != null )
            connOptions.put("ODBCTrimBehavior", odbcTrimBehavior);
        if( caseInsensitive != null )
            connOptions.put("caseInsensitive", caseInsensitive);
        if( emptyDecimalAsZero != null )
            connOptions.put("emptyDecimalAsZero", emptyDecimalAsZero);
        if( emptyStringAsNull != null )
            connOptions.put("emptyStringAsNull", emptyStringAsNull);
        // The singular field goes out under the plural key "OtherExtensions".
        if( otherExtension != null )
            connOptions.put("OtherExtensions", otherExtension);

        return connectWithProperties(connOptions) ;
    }

    /**
     * Connect to a database using the property.
     * <p>
     * @param connOptions The options to use for making the connection.
     * @return A <code>Connection</code> to the database.
     */
    private Connection connectWithProperties(Properties connOptions)
                        throws SQLException
    {
        // driverType stays -1 when no subprotocol is set. Otherwise the loop stops at the first
        // entry whose first element equals the subprotocol ignoring case, or runs to
        // Driver_Infos.length when none matches. With three entries and no match, it ends at 3.
        int driverType = -1;
        if( subprotocol != null ) {
            while( ++driverType < SQLState.Driver_Infos.length ) {
                if( subprotocol.equalsIgnoreCase(SQLState.Driver_Infos[driverType][0]) )
                    break;
            }
        }
        // Either out-of-range value means no known driver, so no class is loaded and DriverManager
        // must find a driver for the URL on its own.
        if( driverType < 0 || driverType >= SQLState.Driver_Infos.length ) {
            return DriverManager.getConnection(getUrl(), connOptions);
        }
        else {
            // driverLoaded is static, so each driver type is loaded once for all instances. A
            // failed load leaves the flag false, and the next call tries again.
            if( !driverLoaded[driverType] ) {
                Exception ex = null;
                try {
                    // The third element of the matching entry names the driver class. Loading and
                    // instantiating it runs its static setup, which is where JDBC drivers
                    // conventionally register with DriverManager.
                    Class.forName(SQLState.Driver_Infos[driverType][2]).newInstance();
                }
                catch(Exception _ex) {
                    ex = _ex;
                }
                if( ex != null ) {
                    // Any failure to find, instantiate or access the class is wrapped with the
                    // cause attached. The cause's message also goes to the log writer, if one is
                    // set, before the throw.
                    SQLException se = SQLState.SQLException("Failed to load Driver class: " +
                             SQLState.Driver_Infos[driverType][2],
                        ex,
                        32768);
                    PrintWriter pw = getLogWriter();
                    if( pw != null )
                        pw.println(ex.getMessage());
                    throw se;
                }
                // Set only after the class loaded without an exception.
                driverLoaded[driverType] = true;
            }
            // The configured user fills the "user" entry only when connect() left it empty, so a
            // name passed to getConnection(username, password) is kept. This happens only on this
            // branch, not on the unmatched-subprotocol branch above.
            if( user != null && !connOptions.containsKey("user") ) {
                connOptions.put("user", user);
            }
            return DriverManager.getConnection(getUrl(), connOptions);
        }
    }

    /**
     * Returns a JNDI Reference object that can be used to reconstitute
     * this object via JNDI naming.
     * <p>
     * This method is implemented as part of the <code>javax.naming.Referenceable</code> interface.
     * <p>
     * @return A JNDI <code>Reference</code> object.
     */
    public Reference getReference () throws NamingException
    {
        // set factory to DorlafenObjectFactory
        Reference ref = new Reference (this.getClass().getName(),
                  "com.dorlafen.sql.DorlafenObjectFactory", null);
        // subprotocol and database are always added, even when null. The URL itself is not
        // written, so an instance rebuilt from this Reference derives its URL from the parts
        // through getUrl.
        ref.add (new StringRefAddr ("subprotocol", subprotocol));
        // host, port and serverType are written only when a host is set; without a host, none of
        // the three is carried over.
        if( host != null ) {
            ref.add (new StringRefAddr ("host", host));  // Domain Name or IP number of database server
            ref.add (new StringRefAddr ("port", port + "")); // port number
            ref.add (new StringRefAddr ("serverType", serverType));
        }

        ref.add (new StringRefAddr ("database", database));
        if( user != null ) {
            // Written as "username", the first name applyConfig tries for the user.
            ref.add (new StringRefAddr ("username", user));
        }
        if( password != null ) {
            ref.add (new StringRefAddr ("password", password));
        }

        if( charSet != null ) {
            ref.add (new StringRefAddr ("charSet", charSet));
        }
        if( lockType != null ) {
            ref.add (new StringRefAddr ("lockType", lockType));
        }
        // Same rule as in connect: values of zero and above are written.
        if( lockTimeout >= 0 ) {
            ref.add (new StringRefAddr ("lockTimeout", lockTimeout + ""));
        }

        if( schemaFile != null )
            ref.add (new StringRefAddr ("schemaFile", schemaFile));
        if( odbcSchemaFile != null )
            ref.add (new StringRefAddr ("odbcSchemaFile", odbcSchemaFile));
        if( createMissingFile4odbcSchemaFile != null ) {
            ref.add (
                new StringRefAddr ("createMissingFile4odbcSchemaFile", createMissingFile4odbcSchemaFile));
        }
        if( tmpdir != null ) {
            ref.add (new StringRefAddr ("tmpdir", tmpdir));
        }
        if( delayedClose != 2 ) {
            ref.add (new StringRefAddr ("delayedClose", delayedClose + ""));
        }
        if( maxCacheSize != 4096 ) {
            ref.add (new StringRefAddr ("maxCacheSize", maxCacheSize + ""));
        }
        if( maxIdleTime != 30 ) {
            ref.add (new StringRefAddr ("maxIdleTime", maxIdleTime + ""));
        }

        // Kept under "fileExtension" here, unlike the "DefaultExtension" key in connect, because
        // applyConfig reads "fileExtension".
        if( fileExtension != null ) {
            ref.add (new StringRefAddr ("fileExtension", fileExtension));
        }
        if( csvfileExtension != null ) {
            ref.add (new StringRefAddr ("csvfileExtension", csvfileExtension));
        }
        if( csvSeparator != null ) {
            ref.add (new StringRefAddr ("_CSV_Separator", csvSeparator));
        }
        if( csvEol != null ) {
            ref.add (new StringRefAddr ("_CSV_EOL", csvEol));
        }
        if( !"\"".equals(csvQuoter) ) {
            ref.add (new StringRefAddr ("_CSV_Quoter", csvQuoter));
        }
        if( csvHeader != null ) {
            ref.add (new StringRefAddr ("_CSV_Header", csvHeader));
        }
        if( csvComment != null ) {
            ref.add (new StringRefAddr ("_CSV_Comment", csvComment));
        }
        if( csvColumnCount4EmptyFile != null ) {
            ref.add (new StringRefAddr ("_CSV_ColumnCount4EmptyFile", csvColumnCount4EmptyFile));
        }
        if( soloMode != null ) {
            ref.add (new StringRefAddr ("soloMode", soloMode));
        }
        if( readOnlyMode != null ) {
            ref.add (new StringRefAddr ("readOnlyMode", readOnlyMode));
        }
        // maxScanRows is omitted only when it equals its default -1, and maxScanRows4ColumnCount
        // only when it equals its default 1 or is negative. applyConfig then keeps the defaults.
        if( maxScanRows != -1 ) {
            ref.add (new StringRefAddr ("maxScanRows", maxScanRows + ""));
        }
        if( maxScanRows4ColumnCount != 1 && maxScanRows4ColumnCount >= 0 ) {
            ref.add (new StringRefAddr ("maxScanRows4ColumnCount", maxScanRows4ColumnCount + ""));
        }

        if( ignoreDirtyData != null ) {
            ref.add (new StringRefAddr ("ignoreDirtyData", ignoreDirtyData));
        }
        if( ignoreDirtyXml != null ) {
            ref.add (new StringRefAddr ("ignoreDirtyXML", ignoreDirtyXml));
        }

        if( locale != null ) {
            ref.add (new StringRefAddr ("locale", locale));
        }
        if( dateFormat != null ) {
            ref.add (new StringRefAddr ("dateFormat", dateFormat));
        }
        if( timeFormat != null ) {
            ref.add (new StringRefAddr ("timeFormat", timeFormat));
        }
        if( timestampFormat != null ) {
            ref.add (new StringRefAddr ("timestampFormat", timestampFormat));
        }
        if( decimalFormat != null ) {
            ref.add (new StringRefAddr ("decimalFormat", decimalFormat));
        }
        if( decimalSeparator != null ) {
            ref.add (new StringRefAddr ("decimalSeparator", decimalSeparator));
        }
        if( groupingSeparator != null ) {
            ref.add (new StringRefAddr ("groupingSeparator", groupingSeparator));
        }

        if( fileDescriptionExtension != null ) {
            ref.add (new StringRefAddr ("fileDescriptionExtension", fileDescriptionExtension));
        }
        if( dir4fileDescription != null ) {
            ref.add (new StringRefAddr ("dir4fileDescription", dir4fileDescription));
        }
        if( dialect != null ) {
            ref.add (new StringRefAddr ("dialect", dialect));
        }
        if( width4SequenceNumberArea != 6 ) {
            ref.add (new StringRefAddr ("width4SequenceNumberArea", width4SequenceNumberArea + ""));
        }
        if( boundary4source != 72 ) {
            ref.add (new StringRefAddr ("boundary4source", boundary4source + ""));
        }

        if( rowName != null ) {
            ref.add (new StringRefAddr ("rowName", rowName));
        }

        if( versionNumber != null ) {
            ref.add (new StringRefAddr ("versionNumber", versionNumber));
        }
        if( blockSize != null ) {
            ref.add (new StringRefAddr ("blockSize", blockSize));
        }
        if( deletesAreVisible != null ) {
            ref.add (new StringRefAddr ("deletesAreVisible", deletesAreVisible));
        }
        if( deletesAreBlank != null ) {
            ref.add (new StringRefAddr ("deletesAreBlank", deletesAreBlank));
        }
        if( missingMemoFile != null ) {
            ref.add (new StringRefAddr ("missingMemoFile", missingMemoFile));
        }
        if( loadIndices != null ) {
            ref.add (new StringRefAddr ("loadIndices", loadIndices));
        }

        if( odbcTrimBehavior != null ) {
            ref.add (new StringRefAddr ("ODBCTrimBehavior", odbcTrimBehavior));
        }
        if( caseInsensitive != null ) {
            ref.add (new StringRefAddr ("caseInsensitive", caseInsensitive));
        }

        if( emptyDecimalAsZero != null ) {
            ref.add (new StringRefAddr ("emptyDecimalAsZero", emptyDecimalAsZero));
        }
        // Written only when it differs from 60; applyConfig parses it back when the entry is
        // present and non-empty.
        if( refreshInterval != 60 ) {
            ref.add (new StringRefAddr ("refreshInterval", refreshInterval + ""));
        }
        if( emptyStringAsNull != null ) {
            ref.add (new StringRefAddr ("emptyStringAsNull", emptyStringAsNull));
        }
        // Written under the lower-case key, which applyConfig tries before "OtherExtension".
        if( otherExtension != null ) {
            ref.add (new StringRefAddr ("otherExtension", otherExtension));
        }
        if( firstRowHasNames != null ) {
            ref.add (new StringRefAddr ("firstRowHasNames", firstRowHasNames));
        }

        return ref;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws; logging for this data source goes through the PrintWriter given to
        // setLogWriter.
        throw new SQLFeatureNotSupportedException("The data source does not use java.util.logging.");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // There is no wrapped delegate, so this is true only when this instance is itself of type
        // iface.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The only object unwrap can return is this one; there is no inner object to try next.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("DataSource is not a wrapper for " + iface.getName() + ".",
                SQLState.JDBC_VERSION_UNSUPPORTED);
    }
}
