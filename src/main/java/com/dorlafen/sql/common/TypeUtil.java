package com.dorlafen.sql.common;

import com.dorlafen.global.ProtocolConstants;

import java.sql.Types;

/**
 * Static facts about type codes: java.sql.Types values and the driver's own codes 1112-1118,
 * which are first mapped to their JDBC type. Code 1112 is the currency type, NUMERIC with
 * precision 15 and scale 4.
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * Numeric types are signed; all others are not.
     */
    public static boolean isSigned(int type) {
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
        if (type == ProtocolConstants.CODE_1112) {
            return 15;
        }
        switch (ProtocolConstants.toJdbcType(type)) {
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
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 19;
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
}
