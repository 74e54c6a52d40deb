/*
 * Holds only static int constants and a public no-argument constructor, so no code runs beyond
 * field initialization. In DorlafenParameterMetaData, typeForCode gives ASTERISK, UPLUS and UMINUS
 * the type DOUBLE, the string operators together with LIKE and ILIKE VARCHAR, and AND, OR and NOT
 * BIT. typeForValue lets PLUS, MINUS, the comparison codes, IN, BETWEEN and EXISTS take the type
 * of the opposite operand. Codes outside those groups leave a parameter marker untyped there.
 */
package com.dorlafen.sql;

/**
 * Integer codes for tokens, operators and statement kinds. The codes run consecutively from 0.
 * They serve as case labels in switches, for example in DorlafenParameterMetaData, and as statement
 * kinds, such as the ALTER kind set in AlterTableStatement. They must stay distinct compile-time
 * constants, since duplicate values in one switch will not compile. Renumbering changes the
 * meaning of any code already produced elsewhere.
 */
public class SymbolID {
    /**
     * EOF and error take the first two values, 0 and 1.
     */
    static final public int EOF = 0;
    static final public int error = 1;
    /**
     * Codes 2 to 13 name catalog, index, database, sequence and view statements.
     */
    static final public int CREATE_CATALOG = 2;

    static final public int CREATE_INDEX = 3;

    static final public int DROP_INDEX = 4;

    static final public int CREATE_DATABASE = 5;

    static final public int DROP_DATABASE = 6;

    static final public int PACK_DATABASE = 7;

    static final public int TRUNCATE_DATABASE = 8;

    static final public int ALTER_SEQUENCE = 9;

    static final public int CREATE_SEQUENCE = 10;

    static final public int DROP_SEQUENCE = 11;

    static final public int CREATE_VIEW = 12;

    static final public int DROP_VIEW = 13;

    /**
     * Punctuation codes run from 14 to 21; ASTERISK, at 20, is the only one the parameter metadata
     * code types, mapping it to DOUBLE.
     */
    static final public int SEMICOLON = 14;

    static final public int COMMA = 15;

    static final public int LPAREN = 16;

    static final public int RPAREN = 17;

    static final public int LCURLY_BRACE = 18;

    static final public int RCURLY_BRACE = 19;

    static final public int ASTERISK = 20;

    static final public int PERIOD = 21;

    /**
     * PLUS and MINUS have no fixed type, so in x + ? the marker takes whatever type TypeUtil
     * reports for x.
     */
    static final public int PLUS = 22;

    static final public int MINUS = 23;

    /**
     * DIVIDE and MOD appear in neither typeForCode nor typeForValue, so a marker beside them is
     * left untyped.
     */
    static final public int DIVIDE = 24;

    static final public int MOD = 25;

    /**
     * STRINGCONCAT and STRINGSERACH map to VARCHAR in typeForCode.
     */
    static final public int STRINGCONCAT = 26;

    static final public int STRINGSERACH = 27;

    /**
     * UPLUS and UMINUS map to DOUBLE; a unary node has no right operand, so the operator alone
     * types the marker.
     */
    static final public int UPLUS = 28;

    static final public int UMINUS = 29;

    /**
     * EQUAL and codes 32 to 37 make a marker follow the opposite operand; COMPARISON_OPOERATOR, at
     * 31, sits between them but is not in that list.
     */
    static final public int EQUAL = 30;

    static final public int COMPARISON_OPOERATOR = 31;

    static final public int GREATER_THAN = 32;

    static final public int LESS_THAN = 33;

    static final public int GREATER_THAN_OR_EQUAL = 34;

    static final public int LESS_THAN_OR_EQUAL = 35;

    static final public int NOT_EQUAL = 36;

    static final public int EXACT_EQUAL = 37;

    /**
     * LIKE and ILIKE map to VARCHAR.
     */
    static final public int LIKE = 38;

    static final public int ILIKE = 39;

    /**
     * IN, BETWEEN and EXISTS also follow the opposite operand; IS, at 42, does not, and neither do
     * the later IS_NULL and IS_NOT_NULL.
     */
    static final public int IN = 40;

    static final public int BETWEEN = 41;

    static final public int IS = 42;

    static final public int EXISTS = 43;

    static final public int IF_EXISTS = 44;

    static final public int IF_NOT_EXISTS = 45;

    /**
     * JOIN_Type and UNION_Type each come directly before the codes of their group; none of codes
     * 44 to 62 gives a marker a type.
     */
    static final public int JOIN_Type = 46;

    static final public int JOIN = 47;

    static final public int INNER = 48;

    static final public int FULL = 49;

    static final public int NATURAL = 50;

    static final public int CROSS = 51;

    static final public int OUTER = 52;

    static final public int LEFT = 53;

    static final public int RIGHT = 54;

    static final public int USING = 55;

    static final public int UNION_Type = 56;

    static final public int UNION = 57;

    static final public int INTERSECT = 58;

    static final public int EXCEPT = 59;

    static final public int UNION_ALL = 60;

    static final public int INTERSECT_ALL = 61;

    static final public int EXCEPT_ALL = 62;

    /**
     * AND, OR and NOT map to BIT.
     */
    static final public int AND = 63;

    static final public int OR = 64;

    static final public int NOT = 65;

    /**
     * Codes 66 to 72 are in neither typing switch, so markers under them get no type.
     */
    static final public int BITWISE_OPOERATOR = 66;

    static final public int BITWISE_AND = 67;

    static final public int BITWISE_OR = 68;

    static final public int BITWISE_XOR = 69;

    static final public int BITWISE_LEFT_SHIFT = 70;

    static final public int BITWISE_RIGHT_SHIFT = 71;

    static final public int BITWISE_NOT = 72;

    /**
     * Codes 73 to 101 cover statement and clause keywords, and none of them is used by the typing
     * switches.
     */
    static final public int INSERT = 73;

    static final public int SELECT = 74;

    static final public int SELECT_FOR_UPDATE = 75;

    static final public int UPDATE = 76;

    static final public int DELETE = 77;

    static final public int DROP = 78;

    static final public int CREATE = 79;

    static final public int TRUNCATE = 80;

    static final public int PACK = 81;

    static final public int VALUES = 82;

    static final public int TABLE = 83;

    static final public int INTO = 84;

    static final public int INTO_OUTFILE = 85;

    static final public int FROM = 86;

    static final public int WHERE = 87;

    static final public int SET = 88;

    static final public int ROLLUP = 89;

    static final public int CUBE = 90;

    static final public int HAVING = 91;

    static final public int AS = 92;

    static final public int BY = 93;

    static final public int ASC = 94;

    static final public int DESC = 95;

    static final public int DISTINCT = 96;

    static final public int DISTINCTROW = 97;

    static final public int GROUP_BY = 98;

    static final public int ORDER_BY = 99;

    static final public int TOP = 100;

    static final public int PERCENT = 101;

    static final public int SQL_Type_1 = 102;

    static final public int SQL_Type_2 = 103;

    static final public int SQL_Type_3 = 104;

    static final public int SQL_Type_4 = 105;

    static final public int SQL_Type_NUMBER = 106;

    static final public int AND_4_BETWEEN = 107;

    /**
     * Codes 108 to 114 are token codes for type keywords, not java.sql.Types values, so they must
     * not be mixed with the SQL types stored in a ColumnDef.
     */
    static final public int CHAR = 108;

    static final public int CHARACTER = 109;

    static final public int INT = 110;

    static final public int DATE = 111;

    static final public int TIME = 112;

    static final public int TIMESTAMP = 113;

    static final public int OTHER = 114;

    static final public int NO = 115;

    static final public int UNIQUE = 116;

    static final public int CATALOG = 117;

    static final public int DATABASE = 118;

    static final public int TRIM = 119;

    static final public int CAST = 120;

    static final public int ALTER = 121;

    static final public int ADD = 122;

    static final public int COLUMN = 123;

    static final public int RENAME = 124;

    static final public int TO = 125;

    static final public int MODIFY = 126;

    static final public int IF = 127;

    /**
     * Codes 128 to 135 cover literal and name tokens; QUESTION_MARK, at 135, is the ? token.
     */
    static final public int CONSTANT = 128;

    static final public int NULL = 129;

    static final public int STRING = 130;

    static final public int INTEGER_VALUE = 131;

    static final public int FLOAT_VALUE = 132;

    static final public int NAME = 133;

    static final public int UNCPath = 134;

    static final public int QUESTION_MARK = 135;

    static final public int DEFAULT = 136;

    static final public int REFERENCES = 137;

    static final public int CHECK = 138;

    static final public int ALL = 139;

    static final public int ANY = 140;

    static final public int PRIMARY_KEY = 141;

    static final public int INDEX = 142;

    static final public int OF = 143;

    static final public int ON = 144;

    static final public int FOR = 145;

    static final public int REINDEX = 146;

    static final public int BACKSLASH = 147;

    static final public int CASE = 148;

    static final public int WHEN = 149;

    static final public int THEN = 150;

    static final public int ELSE = 151;

    static final public int END = 152;

    static final public int IS_NULL = 153;

    static final public int IS_NOT_NULL = 154;

    static final public int INTERVAL = 155;

    static final public int COMMA_INTERVAL = 156;

    static final public int SEQUENCE = 157;

    static final public int INCREMENT = 158;

    static final public int MINVALUE = 159;

    static final public int MAXVALUE = 160;

    static final public int START = 161;

    static final public int CACHE = 162;

    static final public int RESTART = 163;

    static final public int CYCLE = 164;

    static final public int CONNECT_BY = 165;

    static final public int PRIOR = 166;

    static final public int WITH = 167;

    static final public int PREVIOUS = 168;

    static final public int NEXT = 169;

    static final public int VALUE = 170;

    static final public int SET_TRANSACTION = 171;

    static final public int START_TRANSACTION = 172;

    static final public int ISOLATION_LEVEL = 173;

    static final public int READ = 174;

    static final public int UNCOMMITTED = 175;

    static final public int COMMITTED = 176;

    static final public int REPEATABLE = 177;

    static final public int SERIALIZABLE = 178;

    static final public int WRITE = 179;

    static final public int ONLY = 180;

    static final public int COMMIT = 181;

    static final public int ROLLBACK = 182;

    static final public int WORK = 183;

    static final public int SAVEPOINT = 184;

    static final public int RELEASE = 185;

    static final public int LOCK = 186;

    static final public int UNLOCK = 187;

    static final public int CALL = 188;

    static final public int PIVOT = 189;

    static final public int UNPIVOT = 190;

    static final public int AUTO_INCREMENT = 191;

    static final public int COMMENT = 192;

    static final public int DECLARE = 193;

    static final public int GROUP_CONCAT = 194;

    static final public int COMMENT4SQL = 195;

    //for DDL
    static final public int CONSTRAINT = 196;

    /**
     * FOREIGN_KEY through VIEW continue the DDL codes from 197 to 201.
     */
    static final public int FOREIGN_KEY = 197;

    static final public int Type_CASCADE = 198;

    static final public int CREATE_OR_REPLACE = 199;

    static final public int TEMPORARY = 200;

    static final public int VIEW = 201;
    
    /**
     * LIMIT, at 202, is the highest code, so a code appended after it leaves every existing value
     * unchanged.
     */
    static final public int LIMIT = 202;

    /**
     * The constructor keeps no state, since every member is static.
     */
    public SymbolID() {
    }
}
