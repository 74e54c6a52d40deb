package com.dorlafen.global;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

/**
 * Driver tables and the factory for the driver's SQLExceptions.
 * <p>
 * Error codes are SQLSTATE values packed as hex digits: 0x22023 (139299) is SQLSTATE "22023". The
 * exception carries the code both as its vendor code and, printed as five hex digits, as its
 * SQLState.
 */
public final class SQLState {

    /**
     * One row per driverType: subprotocol, short product name, driver class, description of the
     * data. driverType 0 and 1 both name the DBF driver (DBFDriver passes 1, and
     * AbstractConnection.getVersionIndex maps 1 to 0).
     */
    public static final String[][] Driver_Infos = {
        {"dbf", "DBF", "com.dorlafen.sql.dbf.DBFDriver", "dBase/FoxPro/Clipper DBF files"},
        {"dbf", "DBF", "com.dorlafen.sql.dbf.DBFDriver", "dBase/FoxPro/Clipper DBF files"}
    };

    /**
     * {major, minor} driver version, with the same rows as Driver_Infos.
     */
    public static final int[][] Version_Infos = {
        {5, 2},
        {5, 2}
    };

    /**
     * Names of the serverType property, indexed by server type. 0 is no server, 1 the default
     * remote server (the only type whose idle sessions are closed), 5 a FileProxy service that
     * keeps the connection local. The name follows the subprotocol in a remote url, e.g.
     * //host:8029/dbfServer/db.
     */
    public static final String[] Server_Type_Names = {
        "", "Server", "Server2", "Server3", "Server4", "FileProxy"
    };

    /**
     * Code for a JDBC method the connection's class does not have (SQLSTATE 0A000, feature not
     * supported).
     */
    public static final int JDBC_VERSION_UNSUPPORTED = 0xA000;

    /**
     * The running Java platform as 10 + its feature release: 1.4 gives 14, 1.8 gives 18, 17 gives
     * 27.
     */
    public static final int currentVMVersion = vmVersion();

    /**
     * Cipher names for the cryptType property; getCryptMethod returns index + 1.
     */
    private static final String[] CRYPT_METHODS = {"DES", "DESede", "Blowfish", "AES"};

    private SQLState() {
    }

    /**
     * Turns java.specification.version into 10 + the feature release: "1.8" drops "1." to give 18,
     * and "17" gives 27. Anything after a further dot is dropped. A value that is not a number
     * there throws NumberFormatException, which fails the class's initialisation.
     */
    private static int vmVersion() {
        String version = System.getProperty("java.specification.version", "1.0");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int dot = version.indexOf('.');
        if (dot >= 0) {
            version = version.substring(0, dot);
        }
        return 10 + Integer.parseInt(version);
    }

    /**
     * The code as five uppercase hex digits, e.g. 40960 gives "0A000".
     */
    private static String toState(int code) {
        // Pads to five digits: 0xA000 prints "A000", which becomes "0A000". A code above 0xFFFFF
        // keeps all of its digits.
        String hex = Integer.toHexString(code).toUpperCase();
        return hex.length() >= 5 ? hex : "00000".substring(hex.length()) + hex;
    }

    public static SQLException SQLException(String message, int code) {
        return new SQLException(message, toState(code), code);
    }

    /**
     * A null message takes the cause's text.
     */
    public static SQLException SQLException(String message, Throwable cause, int code) {
        // The message and the cause must not both be null, since a null message reads
        // cause.toString().
        return new SQLException(message == null ? cause.toString() : message, toState(code), code, cause);
    }

    /**
     * Converts a failure of a reflective call: the target of an InvocationTargetException is
     * unwrapped, an SQLException is returned as it is, anything else is wrapped with code 0x60000.
     */
    public static SQLException SQLException(Throwable t) {
        // Only one level is unwrapped. An InvocationTargetException with no target is wrapped
        // itself.
        if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        if (t instanceof SQLException) {
            return (SQLException) t;
        }
        // 0x60000 prints as SQLState "60000". The message is the cause's text.
        return SQLException(null, t, 0x60000);
    }

    /**
     * A value that cannot be converted to the target type, e.g. "a boolean value".
     */
    public static SQLException transferValueException(Object value, String target) {
        // The message shows the value's class and its toString, or "null".
        String from = value == null ? "null" : value.getClass().getName() + ": " + value;
        return SQLException("Failed to transfer " + from + " to " + target + ".", 0x22000);
    }

    /**
     * A new exception with the message, taking state and code from next and chaining it behind.
     */
    public static SQLException setNextException(String message, SQLException next) {
        // next must not be null: its state and code are read before chaining.
        SQLException e = new SQLException(message, next.getSQLState(), next.getErrorCode());
        e.setNextException(next);
        return e;
    }

    /**
     * The error thrown when the evaluation version has run its allowed number of operations.
     */
    public static SQLException limitedFunction(String product) {
        // The same code as JDBC_VERSION_UNSUPPORTED, SQLState "0A000".
        return SQLException("The evaluation limit of " + product + " has been reached.", 0xA000);
    }

    public static boolean isSunJVM() {
        // A plain substring test on java.vendor, case-sensitive.
        return System.getProperty("java.vendor", "").indexOf("Sun") >= 0;
    }

    /**
     * Whether NIO file locking cannot be trusted on SMB shares, which holds for VMs before 1.5.
     */
    public static boolean hasLameNIO4Samba() {
        // True for 1.4 and earlier, which currentVMVersion reports as 14 or less.
        return currentVMVersion < 15;
    }

    /**
     * The cryptType property as a method code: 0 for none (null or empty), otherwise 1 + the index
     * of the cipher name in DES, DESede, Blowfish, AES (case ignored).
     */
    public static int getCryptMethod(String name) throws SQLException {
        if (name == null || name.length() == 0) {
            return 0;
        }
        for (int i = 0; i < CRYPT_METHODS.length; i++) {
            if (CRYPT_METHODS[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        // 0x22023 prints as SQLState "22023".
        throw SQLException("Unknown cryptType: " + name, 0x22023);
    }

    /**
     * Index of the name in Server_Type_Names, case ignored; 0 for null or an unknown name.
     */
    public static int getServerType(String name) {
        if (name != null) {
            for (int i = 0; i < Server_Type_Names.length; i++) {
                // Index 0 is the empty name, so "" and unknown names both give 0, the same as no
                // server.
                if (Server_Type_Names[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
