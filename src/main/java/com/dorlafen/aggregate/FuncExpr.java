package com.dorlafen.aggregate;

import com.dorlafen.global.DateUtil;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.util.DateUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * A call of a built-in scalar function: the function id and the argument expressions. The
 * arguments are evaluated through ExprFactory, then the function is computed. Except for the
 * functions that choose among their arguments (IIF, CASE, COALESCE, NULLIF), a NULL argument gives
 * NULL.
 * <p>
 * The ids are fixed where other code tests them: -2 is the row value VALUES (a, b, ...), 61 STR
 * (DbfIndex makes a virtual index on the numeric field of an STR() key, and DbfIndexSpec pads its
 * keys on the left), 68 UPPER and 69 LOWER (UPPER(a) LIKE UPPER(b) becomes ILIKE in
 * SqlExpression.createLike), 103 INTERVAL.
 */
public final class FuncExpr implements Constant, Serializable {

    static final int ROW = -2;
    static final int IIF = 1;
    static final int CASE = 2;
    static final int COALESCE = 3;
    static final int NULLIF = 4;
    static final int CAST = 5;
    static final int CONVERT = 6;
    static final int MAX = 7;
    static final int MIN = 8;
    static final int MOD = 9;
    static final int TRUNCATE = 10;
    static final int RECNO = 40;
    static final int DELETED = 41;
    static final int LEFT = 50;
    static final int RIGHT = 51;
    static final int SUBSTR = 52;
    static final int POSITION = 53;
    static final int RTRIM = 54;
    static final int LTRIM = 55;
    static final int ALLTRIM = 56;
    static final int TRIM_FROM = 57;
    static final int INSERT = 58;
    static final int CHAR = 59;
    static final int VAL = 60;
    static final int STR = 61;
    static final int UPPER = 68;
    static final int LOWER = 69;
    static final int DTOS = 80;
    static final int DTOC = 81;
    static final int CTOD = 82;
    static final int EXTRACT = 83;
    static final int DATE = 84;
    static final int TIME = 85;
    static final int TIMESTAMP = 86;
    static final int DATE_ADD = 87;
    static final int DATE_SUB = 88;
    static final int INTERVAL = 103;

    /**
     * One row per function: id, fewest and most arguments (-1: any number), result type (0: the
     * type of the arguments the result is taken from).
     */
    private static final int[][] FUNCTIONS = {
        {ROW, 1, -1, Types.ARRAY},
        {IIF, 3, 3, 0},
        {CASE, 2, -1, 0},
        {COALESCE, 1, -1, 0},
        {NULLIF, 2, 2, 0},
        {CAST, 4, 4, 0},
        {CONVERT, 2, 2, 0},
        {MAX, 2, -1, 0},
        {MIN, 2, -1, 0},
        {MOD, 2, 2, 0},
        {TRUNCATE, 2, 2, 0},
        {RECNO, 0, 0, Types.INTEGER},
        {DELETED, 0, 0, Types.BIT},
        {LEFT, 2, 2, Types.VARCHAR},
        {RIGHT, 2, 2, Types.VARCHAR},
        {SUBSTR, 2, 3, Types.VARCHAR},
        {POSITION, 2, 3, Types.INTEGER},
        {RTRIM, 1, 1, Types.VARCHAR},
        {LTRIM, 1, 1, Types.VARCHAR},
        {ALLTRIM, 1, 1, Types.VARCHAR},
        {TRIM_FROM, 3, 3, Types.VARCHAR},
        {INSERT, 4, 4, Types.VARCHAR},
        {CHAR, 1, 1, Types.VARCHAR},
        {VAL, 1, 1, Types.DOUBLE},
        {STR, 1, 3, Types.VARCHAR},
        {UPPER, 1, 1, Types.VARCHAR},
        {LOWER, 1, 1, Types.VARCHAR},
        {DTOS, 1, 1, Types.VARCHAR},
        {DTOC, 1, 1, Types.VARCHAR},
        {CTOD, 1, 1, Types.DATE},
        {EXTRACT, 2, 2, Types.INTEGER},
        {DATE, 0, 1, Types.DATE},
        {TIME, 0, 1, Types.TIME},
        {TIMESTAMP, 0, 1, Types.TIMESTAMP},
        {DATE_ADD, 2, 2, 0},
        {DATE_SUB, 2, 2, 0},
        {INTERVAL, 1, 2, Types.VARCHAR},
    };

    /** The canonical name of each row of FUNCTIONS; appendTo prints it. */
    private static final String[] NAMES = {"VALUES", "IIF", "CASE", "COALESCE", "NULLIF", "CAST",
        "CONVERT", "MAX", "MIN", "MOD", "TRUNCATE", "RECNO", "DELETED", "LEFT", "RIGHT", "SUBSTR",
        "POSITION", "RTRIM", "LTRIM", "ALLTRIM", "TRIM", "INSERT", "CHAR", "VAL", "STR", "UPPER",
        "LOWER", "DTOS", "DTOC", "CTOD", "EXTRACT", "DATE", "TIME", "TIMESTAMP", "DATE_ADD",
        "DATE_SUB", "INTERVAL"};

    /**
     * The parameter types of each row of FUNCTIONS, for parameter metadata; the last one repeats,
     * 0 is the result type.
     */
    private static final int[][] PARAMETERS = {
        {Types.OTHER}, {Types.BIT, 0}, {0}, {0}, {0}, {0, Types.VARCHAR, Types.INTEGER},
        {0, Types.VARCHAR}, {0}, {0}, {0}, {0, Types.INTEGER}, {}, {},
        {Types.VARCHAR, Types.INTEGER}, {Types.VARCHAR, Types.INTEGER},
        {Types.VARCHAR, Types.INTEGER}, {Types.VARCHAR, Types.VARCHAR, Types.INTEGER},
        {Types.VARCHAR}, {Types.VARCHAR}, {Types.VARCHAR}, {Types.VARCHAR},
        {Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR}, {Types.INTEGER},
        {Types.VARCHAR}, {Types.NUMERIC, Types.INTEGER}, {Types.VARCHAR}, {Types.VARCHAR},
        {Types.DATE}, {Types.DATE}, {Types.VARCHAR}, {Types.VARCHAR, Types.TIMESTAMP},
        {Types.TIMESTAMP}, {Types.TIMESTAMP}, {Types.TIMESTAMP}, {Types.TIMESTAMP, Types.INTEGER},
        {Types.TIMESTAMP, Types.INTEGER}, {Types.INTEGER, Types.VARCHAR}};

    /** Function names to ids, without regard to case: the canonical names and their aliases. */
    private static final IntHashMap FUNCTION_IDS = new IntHashMap(128, true);

    static {
        // VALUES (a, b) is only the printed form of the row value, not a function name
        for (int i = 1; i < NAMES.length; i++) {
            // NAMES[i] and PARAMETERS[i] describe FUNCTIONS[i], so the three tables must keep the
            // same order and length.
            FUNCTION_IDS.put(NAMES[i], FUNCTIONS[i][0]);
        }
        // These puts come after the loop, so an alias overrides a canonical name with the same
        // spelling. TRIM maps to RTRIM, not to TRIM_FROM, even though NAMES prints TRIM_FROM as
        // TRIM.
        FUNCTION_IDS.put("IF", IIF);
        FUNCTION_IDS.put("CASEWHEN", CASE);
        FUNCTION_IDS.put("NVL", COALESCE);
        FUNCTION_IDS.put("IFNULL", COALESCE);
        FUNCTION_IDS.put("SUBSTRING", SUBSTR);
        FUNCTION_IDS.put("AT", POSITION);
        FUNCTION_IDS.put("LOCATE", POSITION);
        // dBase TRIM() removes the trailing blanks; TRIM(... FROM x) is the SQL form
        FUNCTION_IDS.put("TRIM", RTRIM);
        FUNCTION_IDS.put("CHR", CHAR);
        FUNCTION_IDS.put("UCASE", UPPER);
        FUNCTION_IDS.put("LCASE", LOWER);
        FUNCTION_IDS.put("ADDDATE", DATE_ADD);
        FUNCTION_IDS.put("SUBDATE", DATE_SUB);
    }

    /**
     * Date part names: the field numbers of DateUtils.getField and addToDate (Calendar fields, or
     * DateUtils' own codes 301-307).
     */
    private static final String[] UNIT_NAMES = {"YEAR", "QUARTER", "MONTH", "WEEK", "DAY",
        "DAYOFYEAR", "DAYOFWEEK", "HOUR", "MINUTE", "SECOND", "MILLISECOND", "MICROSECOND"};
    /**
     * This table is parallel to UNIT_NAMES. interval() switches on 302 and 307 for QUARTER and
     * MONTH, so those codes must stay in step with it.
     */
    private static final int[] UNIT_FIELDS = {Calendar.YEAR, 302, 307, Calendar.WEEK_OF_YEAR,
        Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY,
        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND, 301};

    /** Type names of CAST and CONVERT; CONVERT also takes the JDBC names with an SQL_ prefix. */
    private static final String[] TYPE_NAMES = {"BIT", "LOGICAL", "BOOLEAN", "TINYINT", "SMALLINT",
        "INTEGER", "INT", "BIGINT", "REAL", "FLOAT", "DOUBLE", "DECIMAL", "NUMERIC", "NUMBER",
        "CHAR", "CHARACTER", "NCHAR", "VARCHAR", "NVARCHAR", "LONGVARCHAR", "MEMO", "CLOB",
        "BINARY", "VARBINARY", "LONGVARBINARY", "BLOB", "DATE", "TIME", "TIMESTAMP", "DATETIME"};
    private static final int[] TYPE_CODES = {Types.BIT, Types.BIT, Types.BOOLEAN, Types.TINYINT,
        Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT,
        Types.DOUBLE, Types.DECIMAL, Types.NUMERIC, Types.NUMERIC, Types.CHAR, Types.CHAR,
        Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.LONGVARCHAR, Types.CLOB,
        Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB, Types.DATE, Types.TIME,
        Types.TIMESTAMP, Types.TIMESTAMP};

    private final int id;
    private final Object[] args;
    /** The row of FUNCTIONS. */
    private final int slot;
    /** The target type of CAST and CONVERT. */
    private int castType;
    /** The row RECNO() and DELETED() read; set when the expression is bound to a table. */
    private transient Cursor owner = null;

    /**
     * @param id   a function id, as lookup returns it
     * @param args the argument expressions
     * @throws SQLException if the number of arguments does not fit the function, or a unit or
     *                      type name is unknown
     */
    public FuncExpr(int id, Object[] args) throws SQLException {
        this.id = id;
        // The caller's array is kept, not copied. The switch below writes upper-case names into
        // it, so the caller sees those changes.
        this.args = args == null ? new Object[0] : args;
        this.slot = slotOf(id);
        if (slot < 0) {
            throw SQLState.SQLException("Unknown function id " + id, 270336);
        }
        int[] def = FUNCTIONS[slot];
        // A maximum of -1 means no upper limit. SUBSTR with 4 arguments fails here because 4 > 3.
        if (this.args.length < def[1] || (def[2] >= 0 && this.args.length > def[2])) {
            throw SQLState.SQLException(new StringBuffer().append("function ").append(NAMES[slot])
                    .append("(").append((Object) ExprFactory.appendList(new StringBuffer(), this.args, 0,
                            this.args.length)).append(")").append(" has an error parameters list")
                    .toString(), 139299);
        }
        // Unit and type names are kept as upper case strings.
        switch (id) {
            case EXTRACT:
                // unitField only validates here and its result is dropped. The upper-case name
                // kept in args is what later calls cast to String and look up again.
                this.args[0] = nameArgument(this.args[0]);
                unitField((String) this.args[0]);
                break;
            case INTERVAL:
                // Without a unit, the amount is a number of days or an interval text.
                if (this.args.length > 1) {
                    this.args[1] = nameArgument(this.args[1]);
                    unitField((String) this.args[1]);
                }
                break;
            case CAST:
            case CONVERT:
                this.args[1] = nameArgument(this.args[1]);
                // castType is set only here, and the copying constructor takes it over.
                castType = typeCode((String) this.args[1]);
                break;
        }
    }

    /** A copy of call with other arguments; it reads the same row. */
    private FuncExpr(FuncExpr call, Object[] args) {
        this.id = call.id;
        this.args = args;
        this.slot = call.slot;
        this.castType = call.castType;
        // owner is transient, so a deserialized call has none and RECNO() and DELETED() throw
        // until setOwner is called. A copy shares the original's cursor.
        this.owner = call.owner;
    }

    /**
     * Returns the id of the built-in function with this name (any case), or -1.
     */
    public static int lookup(String name) {
        int id = FUNCTION_IDS.get(name);
        // Integer.MIN_VALUE from get is taken to mean no entry. No function id has that value.
        return id == Integer.MIN_VALUE ? -1 : id;
    }

    /**
     * The ids are not contiguous, so they cannot index FUNCTIONS directly.
     */
    private static int slotOf(int id) {
        for (int i = 0; i < FUNCTIONS.length; i++) {
            if (FUNCTIONS[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int functionId(String name) throws SQLException {
        int id = lookup(name);
        if (id < 0) {
            throw SQLState.SQLException("Syntax Error: unknown function " + name, 270336);
        }
        return id;
    }

    /** A function written with keywords in place of commas: SUBSTRING(s FROM a FOR b). */
    public static FuncExpr createCall(String name, Object arg1, Object arg2, Object arg3)
            throws SQLException {
        return new FuncExpr(functionId(name), new Object[]{arg1, arg2, arg3});
    }

    /** A function written with a keyword in place of the comma: POSITION(a IN b). */
    public static FuncExpr createCall(String name, Object arg1, Object arg2) throws SQLException {
        return new FuncExpr(functionId(name), new Object[]{arg1, arg2});
    }

    /**
     * NAME(expr, INTERVAL amount unit), as DATE_ADD(d, INTERVAL 3 MONTH): the second argument
     * becomes an INTERVAL node.
     */
    public static FuncExpr createCallWithType(String name, Object arg, Object amount, String unit)
            throws SQLException {
        return new FuncExpr(functionId(name),
                new Object[]{arg, new FuncExpr(INTERVAL, new Object[]{amount, unit})});
    }

    /**
     * CAST(expr AS typeName[(precision[, scale])]); 0 means not given.
     */
    public static FuncExpr createCast(Object expr, String typeName, int precision, int scale)
            throws SQLException {
        // cast, getDisplaySize and append all cast args[2] and args[3] to Number, so a CAST made
        // any other way needs Numbers in those places.
        return new FuncExpr(CAST, new Object[]{expr, typeName, ValueConverter.integerObject(precision),
            ValueConverter.integerObject(scale)});
    }

    /**
     * TRIM([BOTH | LEADING | TRAILING] [chars] FROM expr).
     */
    public static FuncExpr createTrim(Object expr, String chars, String mode) throws SQLException {
        // The mode is stored in upper case because compute compares it exactly with "TRAILING" and
        // "LEADING".
        String side = mode.toUpperCase();
        if (!side.equals("BOTH") && !side.equals("LEADING") && !side.equals("TRAILING")) {
            throw SQLState.SQLException("Syntax Error: TRIM(" + mode + " ...)", 270336);
        }
        return new FuncExpr(TRIM_FROM, new Object[]{expr, chars, side});
    }

    /**
     * A JDBC escape {name expr} whose argument is not a literal: {d ...}, {t ...} and {ts ...}
     * are casts, any other name a function of one argument.
     */
    public static FuncExpr createNamed(String name, Object arg) throws SQLException {
        String escape = name.toLowerCase();
        if (escape.equals("d")) {
            return createCast(arg, "DATE", 0, 0);
        } else if (escape.equals("t")) {
            return createCast(arg, "TIME", 0, 0);
        } else if (escape.equals("ts")) {
            return createCast(arg, "TIMESTAMP", 0, 0);
        }
        return new FuncExpr(functionId(name), new Object[]{arg});
    }

    /** A unit or type name: an unresolved name or a string, in upper case. */
    private static String nameArgument(Object arg) throws SQLException {
        // An alias with no inner expression is an unresolved name, such as a bare YEAR.
        if (arg instanceof AliasedExpression && ((AliasedExpression) arg).getInner() == null) {
            return ((AliasedExpression) arg).getName().toUpperCase();
        } else if (arg instanceof String) {
            return ((String) arg).toUpperCase();
        }
        throw SQLState.SQLException("Syntax Error: " + arg + " is not a name", 270336);
    }

    private static int unitField(String unit) throws SQLException {
        for (int i = 0; i < UNIT_NAMES.length; i++) {
            if (UNIT_NAMES[i].equals(unit)) {
                return UNIT_FIELDS[i];
            }
        }
        throw SQLState.SQLException("Syntax Error: unknown date part " + unit, 270336);
    }

    private static int typeCode(String typeName) throws SQLException {
        // The SQL_ prefix is stripped for CAST as well as for CONVERT. "SQL_VARCHAR" reads as
        // VARCHAR, and the error names the text as given.
        String name = typeName.startsWith("SQL_") ? typeName.substring(4) : typeName;
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(name)) {
                return TYPE_CODES[i];
            }
        }
        throw SQLState.SQLException("Syntax Error: unsupported data type " + typeName, 270336);
    }

    public int getFunctionId() {
        return id;
    }

    /** The same as getFunctionId. */
    public int getOperator() {
        return id;
    }

    /** The same as getFunctionId. */
    public int getKind() {
        return id;
    }

    public Object getArgument(int i) {
        return args[i];
    }

    public Object[] getArguments() {
        return args;
    }

    /** The same as getArguments. */
    public Object[] getOperands() {
        return args;
    }

    /**
     * Binds RECNO() and DELETED() to the cursor whose current row they read: getRowCount() gives
     * the record number, next() whether the row is deleted.
     */
    public void setOwner(Cursor owner) {
        this.owner = owner;
    }

    /** Whether argument i is one the result may be taken from. */
    private boolean isValueArgument(int i) {
        switch (id) {
            case IIF:
                return i > 0;
            case CASE:
                // CASE arguments alternate between conditions at even indexes and results at odd
                // ones. With an odd count, the last argument is the ELSE. For example, with 5
                // arguments, 0 and 2 are conditions, 1 and 3 are results, and 4 is the ELSE.
                return (i & 1) == 1 || i == args.length - 1;
            case NULLIF:
            case MOD:
            case TRUNCATE:
                return i == 0;
            default:
                return true;
        }
    }

    public int getSqlType() {
        int type = FUNCTIONS[slot][3];
        if (type != 0) {
            return type;
        }
        if (id == CAST || id == CONVERT) {
            return castType;
        } else if (id == DATE_ADD || id == DATE_SUB) {
            // a date stays a date when days, months or years are added
            Object unit = args[1] instanceof FuncExpr && ((FuncExpr) args[1]).id == INTERVAL
                    && ((FuncExpr) args[1]).args.length > 1
                    ? ((FuncExpr) args[1]).args[1] : "DAY";
            try {
                // The unit goes through addField here, just as in addInterval, so WEEK is tested
                // as the same field that is added.
                return TypeUtil.typeOf(args[0]) == Types.DATE
                        && DateUtils.isDateUnit(addField(unitField((String) unit))) ? Types.DATE : Types.TIMESTAMP;
            } catch (SQLException e) {
                // the unit was checked by the constructor
                return Types.TIMESTAMP;
            }
        }
        // The type of the first argument the result may come from whose type is known.
        for (int i = 0; i < args.length; i++) {
            if (isValueArgument(i)) {
                type = TypeUtil.typeOf(args[i]);
                // NULL and the other code tested here carry no type. When every value argument
                // gives one of them, the last such value is returned.
                if (type != Types.NULL && type != -80298029) {
                    break;
                }
            }
        }
        return type;
    }

    /**
     * The parameter type of each argument, for ParameterMetaData.
     */
    public int[] getTypeCodes() {
        int[] declared = PARAMETERS[slot];
        int[] codes = new int[args.length];
        for (int i = 0; i < codes.length; i++) {
            // The last declared type repeats, so SUBSTR's third argument gets INTEGER. RECNO and
            // DELETED declare none, which works only because they take no arguments and the loop
            // does not run.
            codes[i] = declared[Math.min(i, declared.length - 1)];
            // CASE conditions are reported as BIT, even though PARAMETERS lists only the result
            // type for CASE.
            if (id == CASE && !isValueArgument(i)) {
                codes[i] = Types.BIT;
            } else if (codes[i] == 0) {
                // For IIF, this gives arguments 1 and 2 the result type.
                codes[i] = getSqlType();
            }
        }
        return codes;
    }

    private static int literalInt(Object arg, int otherwise) {
        return arg instanceof Number ? ((Number) arg).intValue() : otherwise;
    }

    public int getDisplaySize(int options) throws SQLException {
        switch (id) {
            case LEFT:
            case RIGHT:
                return literalInt(args[1], ExprFactory.displaySizeOf(args[0], options));
            case SUBSTR:
                if (args.length > 2 && args[2] instanceof Number) {
                    return ((Number) args[2]).intValue();
                }
                // Without a literal length, the width is the source width less the skipped
                // characters: a width of 20 and a start of 5 give 16. A start that is not a
                // literal counts as 1.
                return ExprFactory.displaySizeOf(args[0], options) - literalInt(args[1], 1) + 1;
            case STR:
                // This is the same default length of 10 that compute uses.
                return args.length > 1 ? literalInt(args[1], 10) : 10;
            case DTOS:
                // DTOS gives yyyymmdd, 8 characters; DTOC gives mm/dd/yyyy, 10.
                return 8;
            case DTOC:
                return 10;
            case CHAR:
                return 1;
            case UPPER:
            case LOWER:
            case RTRIM:
            case LTRIM:
            case ALLTRIM:
            case TRIM_FROM:
                return ExprFactory.displaySizeOf(args[0], options);
            case INSERT:
                // This is an upper bound, because the replaced characters are not subtracted.
                return ExprFactory.displaySizeOf(args[0], options)
                        + ExprFactory.displaySizeOf(args[3], options);
            case INTERVAL:
                // the amount in the field text "0-amount-0"
                return ExprFactory.displaySizeOf(args[0], options) + 4;
            case CAST:
                // A precision of 0 falls through to the fixed size of the target type.
                if (((Number) args[2]).intValue() > 0) {
                    return ((Number) args[2]).intValue();
                }
                break;
        }
        // Types with a fixed size take it; any other type takes the widest argument the result may
        // come from.
        int size = ExprFactory.fixedSizeOf(getSqlType());
        if (size > 0) {
            return size;
        }
        for (int i = 0; i < args.length; i++) {
            if (isValueArgument(i)) {
                size = Math.max(size, ExprFactory.displaySizeOf(args[i], options));
            }
        }
        return size;
    }

    private Object argument(int i, int options, String charset) throws SQLException {
        return ExprFactory.evaluate(args[i], options, charset);
    }

    public Object getValue(int options, String charset) throws SQLException {
        switch (id) {
            case ROW:
                // a row keeps its NULL elements
                return ExprFactory.evaluateAll(args, options, charset);
            case IIF:
                // Only the chosen branch is evaluated.
                return argument(ValueConverter.toBoolean(argument(0, options, charset)) ? 1 : 2,
                        options, charset);
            case CASE:
                for (int i = 0; i + 1 < args.length; i += 2) {
                    if (ValueConverter.toBoolean(argument(i, options, charset))) {
                        return argument(i + 1, options, charset);
                    }
                }
                // With no ELSE and no true condition, the result is NULL.
                return (args.length & 1) == 1 ? argument(args.length - 1, options, charset) : null;
            case COALESCE:
                for (int i = 0; i < args.length; i++) {
                    Object value = argument(i, options, charset);
                    // Arguments after the first non-null one are not evaluated.
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            case NULLIF:
                Object first = argument(0, options, charset);
                Object second = argument(1, options, charset);
                // A NULL first argument gives NULL without evaluating the comparison.
                return first != null
                        && Boolean.TRUE.equals(ExprFactory.applyOperator(37, first, second, options, charset))
                        ? null : first;
            case RECNO:
            case DELETED:
                if (owner == null) {
                    throw SQLState.SQLException(NAMES[slot] + "() is used without a table row", 393216);
                }
                return id == RECNO ? (Object) ValueConverter.integerObject(owner.getRowCount())
                        : (owner.next() ? Boolean.TRUE : Boolean.FALSE);
            case DATE:
            case TIME:
            case TIMESTAMP:
                if (args.length == 0) {
                    // The clock is read again on every evaluation, so the value is not fixed per
                    // statement.
                    Date now = new Date(DateUtil.currentTimeMillis());
                    return id == DATE ? (Object) DateUtil.toSqlDate(now, null, true)
                            : id == TIME ? (Object) DateUtil.toSqlTime(now, null, true)
                            : new Timestamp(now.getTime());
                }
                // With an argument, DATE, TIME and TIMESTAMP fall through to the NULL check and
                // the conversion in compute.
                break;
            case INTERVAL:
                return interval(options, charset);
            case DATE_ADD:
            case DATE_SUB:
                Object date = argument(0, options, charset);
                if (date == null) {
                    return null;
                }
                return addInterval(ValueConverter.toUtilDate(date, charset), id == DATE_ADD, options, charset);
        }
        // The first NULL ends evaluation, so the arguments after it are never evaluated.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = argument(i, options, charset);
            if (values[i] == null) {
                return null;
            }
        }
        return compute(values, options, charset);
    }

    /** The functions whose arguments are all non-null. */
    private Object compute(Object[] v, int options, String cs) throws SQLException {
        switch (id) {
            case CAST:
            case CONVERT:
                return cast(v[0], cs);
            case MAX:
            case MIN:
                // compared as the > and < operators compare
                Object result = v[0];
                for (int i = 1; i < v.length; i++) {
                    Object greater = ExprFactory.applyOperator(id == MAX ? 32 : 33, v[i], result, options, cs);
                    if (Boolean.TRUE.equals(greater)) {
                        result = v[i];
                    }
                }
                return result;
            case MOD:
                // the MOD operator
                return ExprFactory.arithmetic(25, v[0], v[1]);
            case TRUNCATE:
                // ROUND_DOWN rounds toward zero: -2.567 with 2 gives -2.56. A negative count
                // clears integer digits: 1234 with -2 gives 1200. The result is then converted
                // back to the type of the first argument.
                BigDecimal n = ValueConverter.toBigDecimal(v[0], cs).setScale(ValueConverter.toInt(v[1], cs),
                        BigDecimal.ROUND_DOWN);
                return ValueConverter.convertToType(n, getSqlType(), cs);
            case LEFT:
            case RIGHT:
                String s = ValueConverter.toStringValue(v[0], cs);
                // The count is clamped to between 0 and the length, so LEFT('abc', 5) gives "abc"
                // and a negative count gives "".
                int count = Math.max(0, Math.min(ValueConverter.toInt(v[1], cs), s.length()));
                return id == LEFT ? s.substring(0, count) : s.substring(s.length() - count);
            case SUBSTR:
                s = ValueConverter.toStringValue(v[0], cs);
                // The start is 1-based. A start of 0 or below shortens the piece rather than
                // shifting it: SUBSTR('abcdef', 0, 3) gives start -1 and end 2, so "ab".
                int start = ValueConverter.toInt(v[1], cs) - 1;
                int end = v.length > 2 ? start + ValueConverter.toInt(v[2], cs) : s.length();
                start = Math.max(start, 0);
                end = Math.min(end, s.length());
                return start < end ? s.substring(start, end) : "";
            case POSITION:
                // The third argument is a 1-based start. A miss gives 0 because indexOf returns
                // -1.
                int from = v.length > 2 ? Math.max(ValueConverter.toInt(v[2], cs) - 1, 0) : 0;
                return ValueConverter.integerObject(ValueConverter.toStringValue(v[1], cs)
                        .indexOf(ValueConverter.toStringValue(v[0], cs), from) + 1);
            case RTRIM:
                return trim(ValueConverter.toStringValue(v[0], cs), " ", false, true);
            case LTRIM:
                return trim(ValueConverter.toStringValue(v[0], cs), " ", true, false);
            case ALLTRIM:
                return trim(ValueConverter.toStringValue(v[0], cs), " ", true, true);
            case TRIM_FROM:
                return trim(ValueConverter.toStringValue(v[0], cs), ValueConverter.toStringValue(v[1], cs),
                        !v[2].equals("TRAILING"), !v[2].equals("LEADING"));
            case INSERT:
                s = ValueConverter.toStringValue(v[0], cs);
                start = Math.min(Math.max(ValueConverter.toInt(v[1], cs) - 1, 0), s.length());
                // A negative length counts as 0, and a start past the end appends. For example,
                // INSERT('abcdef', 2, 3, 'XY') gives start 1 and end 4, so "aXYef".
                end = Math.min(Math.max(start + ValueConverter.toInt(v[2], cs), start), s.length());
                return s.substring(0, start) + ValueConverter.toStringValue(v[3], cs) + s.substring(end);
            case CHAR:
                // The cast keeps the low 16 bits, so CHAR(65) gives "A".
                return String.valueOf((char) ValueConverter.toInt(v[0], cs));
            case VAL:
                return val(v[0], cs);
            case STR:
                return str(ValueConverter.toBigDecimal(v[0], cs), v.length > 1 ? ValueConverter.toInt(v[1], cs) : 10,
                        v.length > 2 ? ValueConverter.toInt(v[2], cs) : 0);
            case UPPER:
                return ValueConverter.toStringValue(v[0], cs).toUpperCase();
            case LOWER:
                return ValueConverter.toStringValue(v[0], cs).toLowerCase();
            case DTOS:
                return DateUtils.toYyyymmdd(ValueConverter.toUtilDate(v[0], cs));
            case DTOC:
                int[] fields = DateUtil.toFieldArray(ValueConverter.toUtilDate(v[0], cs));
                // The year is padded to four digits but never cut.
                return digits(fields[1], 2) + "/" + digits(fields[2], 2) + "/" + digits(fields[0], 4);
            case CTOD:
                return ctod(ValueConverter.toStringValue(v[0], cs));
            case EXTRACT:
                return DateUtils.getField(ValueConverter.toUtilDate(v[1], cs), unitField((String) v[0]));
            case DATE:
                return ValueConverter.toSqlDate(v[0], cs, null);
            case TIME:
                return ValueConverter.toSqlTime(v[0], cs, null);
            case TIMESTAMP:
                return ValueConverter.toSqlTimestamp(v[0], cs, null);
        }
        throw SQLState.SQLException("Unknown function id " + id, 270336);
    }

    private Object cast(Object value, String cs) throws SQLException {
        Object result = ValueConverter.convertToType(value, castType, cs);
        // CONVERT has only two arguments, so args[2] may be read only for CAST.
        int precision = id == CAST ? ((Number) args[2]).intValue() : 0;
        if (precision > 0 && result != null) {
            switch (castType) {
                case Types.CHAR:
                case Types.VARCHAR:
                    String s = (String) result;
                    // Both CHAR and VARCHAR are cut to the precision, but only CHAR is padded.
                    // CAST('ab' AS CHAR(4)) gives "ab" followed by two blanks.
                    if (s.length() > precision) {
                        result = s.substring(0, precision);
                    } else if (castType == Types.CHAR) {
                        result = s + fill(' ', precision - s.length());
                    }
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // The scale comes from args[3] and is applied only when a precision was given.
                    // 2.345 with scale 2 gives 2.35.
                    result = ((BigDecimal) result).setScale(((Number) args[3]).intValue(),
                            BigDecimal.ROUND_HALF_UP);
                    break;
            }
        }
        return result;
    }

    private static String fill(char c, int count) {
        char[] chars = new char[Math.max(count, 0)];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    private static String digits(int value, int width) {
        String s = Integer.toString(value);
        // Longer values are kept whole: digits(12345, 4) gives "12345".
        return s.length() < width ? fill('0', width - s.length()) + s : s;
    }

    /** Removes the repeated occurrences of chars at the start and/or the end of s. */
    private static String trim(String s, String chars, boolean leading, boolean trailing) {
        // An empty chars would never advance the loops below, so it returns s unchanged.
        if (chars.length() == 0) {
            return s;
        }
        int start = 0;
        int end = s.length();
        // chars is removed as a whole sequence, not as a set of characters. For example, with
        // "xy", "xyxyab" becomes "ab" but "yxab" stays as it is.
        while (leading && s.startsWith(chars, start) && start < end) {
            start += chars.length();
        }
        // The check end - length >= start keeps the trailing pass out of the part the leading pass
        // already removed.
        while (trailing && end - chars.length() >= start && s.startsWith(chars, end - chars.length())) {
            end -= chars.length();
        }
        return s.substring(start, end);
    }

    /**
     * dBase STR(): the number rounded to dec decimals and right-aligned in len characters. When it
     * does not fit, fewer decimals are used; when the integer part does not fit, len asterisks.
     */
    private static String str(BigDecimal n, int len, int dec) {
        // A negative dec counts as 0.
        dec = Math.max(dec, 0);
        String s = n.setScale(dec, BigDecimal.ROUND_HALF_UP).toPlainString();
        // Decimals are dropped one at a time until the text fits. For example, 123.456 with len 5
        // and dec 2 gives "123.46" (6 characters), then "123.5". 12345 with len 3 gives "***". A
        // minus sign counts toward len.
        while (s.length() > len && dec > 0) {
            dec--;
            s = n.setScale(dec, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        if (s.length() > len) {
            return fill('*', len);
        }
        return fill(' ', len - s.length()) + s;
    }

    /**
     * dBase VAL(): the number at the start of the string after leading blanks, 0 if there is none.
     */
    private static Double val(Object value, String cs) throws SQLException {
        if (value instanceof Number) {
            return ValueConverter.doubleObject(((Number) value).doubleValue());
        }
        String s = ValueConverter.toStringValue(value, cs).trim();
        int i = 0;
        // A lone sign or a lone dot has no digits and gives 0, which keeps parseDouble from
        // failing. Scanning stops at the second dot or at any other character: "1.2.3" gives 1.2,
        // "1.5e3" gives 1.5, and "12abc" gives 12.
        if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            i++;
        }
        boolean dot = false;
        int digits = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' && !dot) {
                dot = true;
            } else if (c >= '0' && c <= '9') {
                digits++;
            } else {
                break;
            }
        }
        return ValueConverter.doubleObject(digits == 0 ? 0 : Double.parseDouble(s.substring(0, i)));
    }

    /**
     * dBase CTOD(): a mm/dd/yy[yy] date; two digit years are in the 1900s. An empty or invalid
     * date is NULL.
     */
    private static java.sql.Date ctod(String s) {
        // Any of / . - may separate the parts; the order is month, day, year.
        String[] parts = s.trim().split("[/.-]");
        if (parts.length != 3) {
            return null;
        }
        try {
            int year = Integer.parseInt(parts[2].trim());
            // The length is that of the trimmed text, so "5" and "05" both get 1900 added, but
            // "0005" does not.
            if (parts[2].trim().length() <= 2) {
                year += 1900;
            }
            return DateUtil.createSqlDate(year, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Calendar field to add for a unit: weeks are added as weeks of the month. */
    private static int addField(int field) {
        return field == Calendar.WEEK_OF_YEAR ? Calendar.WEEK_OF_MONTH : field;
    }

    /**
     * The value of INTERVAL amount unit: the text "years-months-days hours:minutes:seconds" that
     * DateUtils.addOrSubtract adds to a date. Without a unit the amount is days, and a string
     * amount is already such a text.
     */
    private Object interval(int options, String cs) throws SQLException {
        Object amount = argument(0, options, cs);
        // A string amount without a unit is already an interval text and is passed through
        // unchanged.
        if (amount == null || (amount instanceof String && args.length == 1)) {
            return amount;
        }
        String unit = args.length > 1 ? (String) args[1] : "DAY";
        String n = ValueConverter.toStringValue(amount, cs).trim();
        // DAYOFYEAR, DAYOFWEEK, MILLISECOND and MICROSECOND pass the constructor's unit check but
        // reach the throw below.
        switch (unitField(unit)) {
            case Calendar.YEAR:
                return n + "-0-0";
            case 302:
                // A quarter is 3 months, so 2 gives "0-6-0".
                return "0-" + (ValueConverter.toInt(amount, cs) * 3) + "-0";
            case 307:
                return "0-" + n + "-0";
            case Calendar.WEEK_OF_YEAR:
                // A week is 7 days, so 2 gives "0-0-14".
                return "0-0-" + (ValueConverter.toInt(amount, cs) * 7);
            case Calendar.DAY_OF_MONTH:
                return "0-0-" + n;
            case Calendar.HOUR_OF_DAY:
                return n + ":0:0";
            case Calendar.MINUTE:
                return "0:" + n + ":0";
            case Calendar.SECOND:
                return "0:0:" + n;
        }
        throw SQLState.SQLException("Syntax Error: INTERVAL ... " + unit, 270336);
    }

    /**
     * DATE_ADD and DATE_SUB: an INTERVAL node adds its unit, a number adds days, a string is an
     * interval text.
     */
    private Date addInterval(Date date, boolean add, int options, String cs) throws SQLException {
        Object interval;
        // For an INTERVAL node with a unit, only its amount is evaluated, and the unit is added as
        // a Calendar field. A one-argument INTERVAL goes down the text path below: a number turns
        // into "0-0-n" there.
        if (args[1] instanceof FuncExpr && ((FuncExpr) args[1]).id == INTERVAL
                && ((FuncExpr) args[1]).args.length > 1) {
            FuncExpr node = (FuncExpr) args[1];
            interval = node.argument(0, options, cs);
            if (interval == null) {
                return null;
            }
            // The amount is negated for DATE_SUB.
            int amount = ValueConverter.toInt(interval, cs);
            int field = addField(unitField((String) node.args[1]));
            return DateUtils.addToDate(field, add ? amount : -amount, date);
        }
        interval = argument(1, options, cs);
        if (interval == null) {
            return null;
        } else if (interval instanceof Number) {
            int days = ValueConverter.toInt(interval, cs);
            return DateUtils.addToDate(Calendar.DAY_OF_MONTH, add ? days : -days, date);
        }
        return DateUtils.addOrSubtract(add, date, ValueConverter.toStringValue(interval, cs));
    }

    public Object clone() {
        // The arguments are cloned, the cursor is shared, and the constructor's checks are
        // skipped.
        return new FuncExpr(this, ExprFactory.cloneAll(args));
    }

    public boolean equals(Object obj) {
        // Aliases are unwrapped, so a call compares equal to the same call under an alias.
        while (obj instanceof AliasedExpression) {
            obj = ((AliasedExpression) obj).getInner();
        }
        if (obj instanceof FuncExpr) {
            FuncExpr other = (FuncExpr) obj;
            return id == other.id && ValueConverter.arraysEqual(args, other.args);
        }
        return false;
    }

    public int hashCode() {
        // The hash is built from the text of the arguments. Changing an element of the array
        // getArguments returns changes the hash of a call that is already held in a hash set or
        // map.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public String toString() {
        return append(new StringBuffer(), false).toString();
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return append(buffer, true);
    }

    private static StringBuffer appendArgument(StringBuffer sb, Object arg, boolean canonical) {
        return canonical ? ExprFactory.appendValue(sb, arg) : ExprFactory.appendValue(sb, arg, true);
    }

    /**
     * The SQL text of the call, in the syntax the parser reads back.
     */
    private StringBuffer append(StringBuffer sb, boolean canonical) {
        switch (id) {
            case CAST:
                sb.append("CAST(");
                // The type name is printed as stored, in upper case.
                appendArgument(sb, args[0], canonical).append(" AS ").append(args[1]);
                int precision = ((Number) args[2]).intValue();
                int scale = ((Number) args[3]).intValue();
                if (precision > 0) {
                    sb.append('(').append(precision);
                    // The scale is printed only along with a precision, because cast uses the
                    // scale only when a precision is given.
                    if (scale > 0) {
                        sb.append(", ").append(scale);
                    }
                    sb.append(')');
                }
                return sb.append(')');
            case TRIM_FROM:
                // The printed order is mode, chars, FROM, expr, the reverse of the argument order.
                sb.append("TRIM(").append(args[2]).append(' ');
                appendArgument(sb, args[1], canonical).append(" FROM ");
                return appendArgument(sb, args[0], canonical).append(')');
            case INTERVAL:
                sb.append("INTERVAL ");
                appendArgument(sb, args[0], canonical);
                // The unit is printed bare, so it reads back as a name.
                return args.length > 1 ? sb.append(' ').append(args[1]) : sb;
            case CASE:
                sb.append("CASE");
                for (int i = 0; i + 1 < args.length; i += 2) {
                    appendArgument(sb.append(" WHEN "), args[i], canonical);
                    appendArgument(sb.append(" THEN "), args[i + 1], canonical);
                }
                if ((args.length & 1) == 1) {
                    appendArgument(sb.append(" ELSE "), args[args.length - 1], canonical);
                }
                return sb.append(" END");
        }
        // Calls made through an alias print under the canonical name: NVL(a, b) prints as
        // COALESCE(a, b).
        sb.append(NAMES[slot]).append(id == ROW ? " (" : "(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            appendArgument(sb, args[i], canonical);
        }
        return sb.append(')');
    }
}
