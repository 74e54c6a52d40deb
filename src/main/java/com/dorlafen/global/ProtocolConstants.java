/*
 * Shared constants for the connection protocol, type codes, option flags and error codes, plus
 * reusable empty arrays and boxed values. It also holds one mapper from internal type codes to
 * java.sql.Types values. Every member is static, so the class is used only through them.
 */
package com.dorlafen.global;

import java.math.BigDecimal;

public final class ProtocolConstants {

    /**
     * getBytes() encodes with the platform default charset, so these byte arrays follow that
     * charset.
     */
    public static final byte[] PROTOCOL_BANNER = "Example Remote Connection".getBytes();
    public static final byte[] VERSION_BYTES = "v5.3".getBytes();
    public static final int MAGIC_NUMBER = -80298029;

    public static final String ROWID_COLUMN = "_rowid_";
    public static final int NO_INDEX = -1;

    public static final String LOCK_FLAG_COLUMN = "_LockFlag_";

    public static final int NEGATIVE_TWO = -2;

    /**
     * Each flag is a distinct single bit, so flags can be combined with | and tested with &.
     */
    public static final byte FLAG_ONE = (byte) 0x01;
    public static final byte FLAG_TWO = (byte) 0x02;
    public static final byte FLAG_FOUR = (byte) 0x04;

    public static final String MEMORY_TABLE = "_memory_";

    /**
     * Every error code has the top bit set, so each one is negative as an int.
     */
    public static final int ERROR_CODE_1 = 0x80000064;
    public static final int ERROR_CODE_2 = 0x80000066;
    public static final int ERROR_CODE_3 = 0x80000067;
    public static final int ERROR_CODE_4 = 0x80000068;
    public static final int ERROR_CODE_5 = 0x80000069;
    public static final int ERROR_CODE_6 = 0x8000006A;
    public static final int ERROR_CODE_7 = 0x8000006B;

    public static final int BASE_TYPE = 1;
    public static final int TYPE_ELEVEN = 11;
    public static final int TYPE_TWENTY_ONE = 21;
    public static final int TYPE_TWENTY_TWO = 22;
    public static final int TYPE_THIRTY_ONE = 31;
    public static final int TYPE_THIRTY_TWO = 32;
    public static final int TYPE_FORTY_ONE = 41;
    public static final int TYPE_FIFTY_ONE = 51;
    public static final int TYPE_FIFTY_TWO = 52;
    public static final int TYPE_SIXTY_ONE = 61;
    public static final int TYPE_SIXTY_TWO = 62;
    public static final int TYPE_SIXTY_THREE = 63;
    public static final int TYPE_SEVENTY_ONE = 71;

    /**
     * Each hex value equals the decimal number in its name; for example, 0x12D is 301. The
     * declarations are not in numeric order.
     */
    public  static  final int TYPE_301 = 0x12D;
    public  static  final int TYPE_303 = 0x12f;
    public  static  final int TYPE_304 = 0x130;
    public  static  final int TYPE_305 = 0x131;
    public  static  final int TYPE_307 = 0x133;
	
    public  static  final int TYPE_302 = 0x12E;
    public  static  final int TYPE_308 = 0x134;
	
    public static final int TYPE_309 = 0x135;
	
    public  static  final int TYPE_310 = 0x136;
    public static  final int TYPE_311 = 0x137;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    public static final int MODE_QUAD = 4;

    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    /**
     * Each option is a separate power of two from 1 to 32, so options combine as bit flags; for
     * example, OPTION_TWO | OPTION_EIGHT is 10.
     */
    public static final int OPTION_ONE = 1;
    public static final int OPTION_TWO = 2;
    public static final int OPTION_FOUR = 4;
    public static final int OPTION_EIGHT = 8;
    public static final int OPTION_SIXTEEN = 16;
    public static final int OPTION_THIRTY_TWO = 32;

    /**
     * These are aliases that carry the values of the lowest and highest options.
     */
    public static final int OPTION_BASIC = OPTION_ONE;
    public static final int OPTION_HIGH = OPTION_THIRTY_TWO;

    /**
     * ANDing with 7 keeps the low three bits; for example, 13 & MASK_SEVEN is 5.
     */
    public static final int MASK_SEVEN = 0x7;

    /**
     * A shared empty array of chars, used in place of allocating new arrays of length 0.
     */
    public static final char[] EMPTY_CHARS = new char[0];

    /**
     * A shared empty array of bytes, used in place of allocating new arrays of length 0.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * A shared empty array of ints, used in place of allocating new arrays of length 0.
     */
    public static final int[] EMPTY_INTS = new int[0];

    /**
     * An empty String.
     */
    public static final String EMPTY_STRING = "";

    /**
     * A shared empty array of String, used in place of allocating new arrays of length 0.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Built with new Integer, so these are separate instances from those Integer.valueOf returns;
     * compare them with equals rather than ==.
     */
    public static final Integer INTEGER_ONE = new Integer(1);
    public static final Integer INTEGER_ZERO = new Integer(0);
    /**
     * Built from the double 0.0, which yields zero with scale 0.
     */
    public static final BigDecimal BIG_DECIMAL_ZERO = new BigDecimal(0.0);
    /**
     * These are compile-time constants, so toJdbcType can use them as case labels.
     */
    public static final int CODE_1112 = 1112;
    public static final int CODE_1113 = 1113;
    public static final int CODE_1114 = 1114;
    public static final int CODE_1115 = 1115;
    public static final int CODE_1116 = 1116;
    public static final int CODE_1117 = 1117;
    public static final int CODE_1118 = 1118;

    public static final int CODE_2000 = 2000;
    public static final int CODE_2004 = 2004;
    public static final int CODE_2005 = 2005;
    public static final int CODE_2003 = 2003;
    public static final int CODE_16 = 16;


    // Maps internal type codes to java.sql.Types values; other codes pass through unchanged.
    public static final int toJdbcType(int lang){
        // For example, toJdbcType(1115) returns Types.INTEGER, while toJdbcType(12), which is not
        // listed, comes back as 12. Codes 1113, 1114 and 1118 all map to LONGVARBINARY.
        switch (lang){
            case CODE_1112:return java.sql.Types.NUMERIC;
            case CODE_1113: case CODE_1114: case CODE_1118: return java.sql.Types.LONGVARBINARY;
            case CODE_1115: return java.sql.Types.INTEGER;
            case CODE_1116: return java.sql.Types.SMALLINT;
            case CODE_1117: return java.sql.Types.BINARY;
            default: return lang;
        }
    }

}
