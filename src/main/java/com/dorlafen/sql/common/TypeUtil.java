package com.dorlafen.sql.common;

import com.dorlafen.aggregate.Constant;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Static facts about type codes: java.sql.Types values and the driver's own codes 1112-1118,
 * which are first mapped to their JDBC type. Code 1112 is the currency type, NUMERIC with
 * precision 15 and scale 4. The code -80298029 stands for a type that is not known.
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * Numeric types are signed; all others are not.
     */
    public static boolean isSigned(int type) {
        // Driver codes are mapped first, so the currency code counts as signed through NUMERIC.
        switch (ProtocolConstants.toJdbcType(type)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Types of a fixed size have a fixed precision (the number of digits, or the length of the
     * date or time text); the others take the precision of the column, 0 without a column.
     *
     * @param type   type code
     * @param column the column, may be null
     */
    public static int getPrecision(int type, ColumnDef column) {
        // The currency code is checked before toJdbcType, because once mapped to NUMERIC it would
        // fall through to the default and take the column's precision instead of 15.
        if (type == ProtocolConstants.CODE_1112) {
            return 15;
        }
        switch (ProtocolConstants.toJdbcType(type)) {
            // The fixed precisions are the most digits of the type's range, as in 10 for
            // 2147483647 and 19 for 9223372036854775807; REAL keeps about 7 significant digits and
            // DOUBLE 15.
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            // Date and time precisions are text lengths: "yyyy-mm-dd" is 10, "hh:mm:ss" is 8 and
            // "yyyy-mm-dd hh:mm:ss" is 19.
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 19;
            // A null column gives 0 here rather than failing.
            default:
                return column == null ? 0 : column.getPrecision();
        }
    }

    /**
     * The currency type has scale 4; the others take the scale of the column, 0 without a column.
     *
     * @param type   type code
     * @param column the column, may be null
     */
    public static int getScale(int type, ColumnDef column) {
        // Tested before anything else, like in getPrecision, so currency always reports scale 4
        // whatever the column says.
        if (type == ProtocolConstants.CODE_1112) {
            return 4;
        }
        return column == null ? 0 : column.getScale();
    }

    /**
     * The Java class of the values of a type, as ResultSetMetaData.getColumnClassName gives it.
     */
    public static String className(int type) {
        switch (ProtocolConstants.toJdbcType(type)) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return "java.lang.String";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "java.math.BigDecimal";
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.REAL:
                return "java.lang.Float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "[B";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.NCLOB:
                return "java.sql.NClob";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.ARRAY:
                return "java.sql.Array";
            case Types.STRUCT:
                return "java.sql.Struct";
            case Types.REF:
                return "java.sql.Ref";
            default:
                return "java.lang.Object";
        }
    }

    /**
     * The type code of a value or expression: an expression node gives its own type, a Java value
     * the type of its class. Null, row values and other objects give -80298029.
     */
    public static int typeOf(Object value) {
        // Expression nodes come first so that they report their declared type rather than the type
        // of their Java class.
        if (value instanceof Constant) {
            return ((Constant) value).getSqlType();
        }
        // A null value matches none of the instanceof tests and ends in the unknown code.
        if (value instanceof String) {
            return Types.VARCHAR;
        }
        if (value instanceof Integer) {
            return Types.INTEGER;
        }
        if (value instanceof Short) {
            return Types.SMALLINT;
        }
        if (value instanceof Byte) {
            return Types.TINYINT;
        }
        // A BigInteger gives BIGINT whatever its size.
        if (value instanceof Long || value instanceof BigInteger) {
            return Types.BIGINT;
        }
        if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        }
        if (value instanceof Double) {
            return Types.DOUBLE;
        }
        if (value instanceof Float) {
            return Types.REAL;
        }
        if (value instanceof Money) {
            return ProtocolConstants.CODE_1112;
        }
        // Boolean values give BIT, not BOOLEAN.
        if (value instanceof Boolean) {
            return Types.BIT;
        }
        if (value instanceof Character || value instanceof char[]) {
            return Types.CHAR;
        }
        // java.sql.Date and Time extend java.util.Date, so they must be tested before the
        // java.util.Date check below or they would report TIMESTAMP.
        if (value instanceof java.sql.Date) {
            return Types.DATE;
        }
        if (value instanceof Time) {
            return Types.TIME;
        }
        if (value instanceof Timestamp || value instanceof java.util.Date) {
            return Types.TIMESTAMP;
        }
        if (value instanceof byte[]) {
            return Types.VARBINARY;
        }
        if (value instanceof Blob) {
            return Types.BLOB;
        }
        if (value instanceof Clob) {
            return Types.CLOB;
        }
        if (value instanceof InputStream) {
            return Types.LONGVARBINARY;
        }
        if (value instanceof Reader) {
            return Types.LONGVARCHAR;
        }
        return ProtocolConstants.MAGIC_NUMBER;
    }

    /**
     * The methods below all return typeOf(value) and give the same result.
     */
    public static int getType(Object value) {
        return typeOf(value);
    }

    public static int getSqlType(Object value) {
        return typeOf(value);
    }

    public static int sqlTypeOf(Object value) {
        return typeOf(value);
    }

    public static int jdbcTypeOf(Object value) {
        return typeOf(value);
    }

    public static int typeCode(Object value) {
        return typeOf(value);
    }

    public static int typeCodeOf(Object value) {
        return typeOf(value);
    }

    public static int getTypeCode(Object value) {
        return typeOf(value);
    }

    public static int keyTypeOf(Object value) {
        return typeOf(value);
    }

    /**
     * The SQL name of a type code. The currency and graphics codes have their own names, the other
     * driver codes the name of their JDBC type.
     *
     * @param strict whether a code without a name is an error; otherwise its number is returned
     */
    public static String typeName(int type, boolean strict) throws SQLException {
        // The currency and graphics codes are named before toJdbcType maps them; otherwise they
        // would take the name of their JDBC type.
        switch (type) {
            case ProtocolConstants.CODE_1112:
                return "CURRENCY";
            case ProtocolConstants.CODE_1113:
                return "GRAPHICS";
        }
        switch (ProtocolConstants.toJdbcType(type)) {
            case Types.BIT:
                return "BIT";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "REAL";
            case Types.FLOAT:
                return "FLOAT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.CHAR:
                return "CHAR";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.NCHAR:
                return "NCHAR";
            case Types.NVARCHAR:
                return "NVARCHAR";
            case Types.LONGNVARCHAR:
                return "LONGNVARCHAR";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BINARY:
                return "BINARY";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.LONGVARBINARY:
                return "LONGVARBINARY";
            case Types.NULL:
                return "NULL";
            case Types.OTHER:
                return "OTHER";
            case Types.JAVA_OBJECT:
                return "JAVA_OBJECT";
            case Types.DISTINCT:
                return "DISTINCT";
            case Types.STRUCT:
                return "STRUCT";
            case Types.ARRAY:
                return "ARRAY";
            case Types.BLOB:
                return "BLOB";
            case Types.CLOB:
                return "CLOB";
            case Types.NCLOB:
                return "NCLOB";
            case Types.REF:
                return "REF";
            case Types.DATALINK:
                return "DATALINK";
            default:
                // When strict is false an unnamed code comes back as its number, as in "9999".
                if (strict) {
                    throw SQLState.SQLException("Unknown SQL type " + type, 139264);
                }
                return String.valueOf(type);
        }
    }

    /**
     * Same result as typeName.
     */
    public static String sqlTypeName(int type, boolean strict) throws SQLException {
        return typeName(type, strict);
    }
}
