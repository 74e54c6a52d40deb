/*
 * Static helpers for the SQL layer: byte type-code constants, the calling thread's hash (negated
 * when negative), which AbstractSession's shorter constructor stores as the session's initial
 * state, and a factory that builds a savepoint by reflection from a session id and an encoded
 * name.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Savepoint;

public class SqlUtil {
    // type codes
    public static final byte TYPE_0A = 0;
    public static final byte TYPE_2A = 2;
    public static final byte TYPE_3A = 3;
    /**
     * Several names share a value (TYPE_0A and TYPE_0B are both 0; the 2 and 3 pairs likewise), so
     * a code compared against these tells the value, not which name was meant.
     */
    public static final byte TYPE_0B = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2B = 2;
    public static final byte TYPE_3B = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    public static final byte TYPE_16 = 16;
    public static final byte TYPE_19 = 19;
    public static final byte TYPE_20 = 20;
    public static final byte TYPE_21 = 21;
    public static final byte TYPE_22 = 22;
    public static final byte TYPE_27 = 27;
    public static final byte TYPE_28 = 28;
    public static final byte TYPE_29 = 29;
    public static final byte TYPE_30 = 30;
    public static final byte TYPE_31 = 31;
    public static final byte TYPE_32 = 32;
    public static final byte TYPE_33 = 33;

    /**
     * Identifier hash of this thread
     *
     * @return the hash code of the current thread, negated if it is negative
     */
    public static int currentThreadHash() {
        int hash = Thread.currentThread().hashCode();
        return hash < 0 ? -hash : hash;
    }

    /**
     * factory of savepoint
     */
    public static Savepoint createSavepoint(int sessionId, String encodedName) throws SQLException {
        try {
            // The class is looked up by name at run time, and the first public constructor it
            // reports must accept an Integer and a String in that order.
            Constructor constructor = Class.forName("com.dorlafen.sql.common.DorlafenSavepoint").getConstructors()[0];
            return (Savepoint) constructor.newInstance(new Integer(sessionId), encodedName);
        } catch (InvocationTargetException e1) {
            // A failure thrown inside the constructor arrives wrapped, so it is unwrapped: an
            // SQLException passes through unchanged, and any other cause is wrapped with a null
            // message but kept as the cause.
            Throwable cause = e1.getTargetException();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw SQLState.SQLException(null, cause, 393216);
        } catch (Exception e1) {
            // Lookup failures such as a missing class, an empty constructor array or a result that
            // is not a Savepoint end here; only their text is kept, not the exception itself.
            throw SQLState.SQLException(e1.toString(), 393216);
        }
    }
}
