package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.Subquery;
import com.dorlafen.util.DateUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The expression kernel: evaluates expression trees, applies the operators (codes of SymbolID),
 * sizes and types values, copies trees and renders them as SQL text, and builds the nodes the
 * parser asks for.
 * <p>
 * An expression is a literal value (null, String, Number, Boolean, a java.util.Date, Character,
 * char[] or byte[]), an Object[] of expressions (a row value or a list), a {@link Constant} node
 * or a {@link Subquery}. Evaluation takes the format option bits of the connection (8 compares
 * text without regard to case) and the charset of the data. NULL follows SQL's three-valued
 * logic: an operator with a NULL operand gives NULL, except AND, OR and IS [NOT] NULL.
 */
public final class ExprFactory {

    /** The type of an expression whose type is not known yet. */
    private static final int UNKNOWN = -80298029;

    /**
     * The format option bit that makes text comparisons and $ ignore case.
     */
    private static final int CASE_INSENSITIVE = 8;

    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long DAY_MILLIS = 86400000L;

    private ExprFactory() {
    }

    // ---- evaluation --------------------------------------------------------------------------

    /**
     * Evaluates an expression. A node gives its value, a subquery the first value of its column
     * (null without a row), an array the array of its evaluated elements, a literal itself.
     */
    public static Object evaluate(Object expr, int options, String charset) throws SQLException {
        if (expr instanceof Constant) {
            return ((Constant) expr).getValue(options, charset);
        }
        if (expr instanceof Subquery) {
            Object[] values = ((Subquery) expr).getColumnValues(options, charset);
            // Only the first value is used; an empty result gives NULL.
            return values == null || values.length == 0 ? null : values[0];
        }
        if (expr instanceof Object[]) {
            Object[] items = (Object[]) expr;
            Object[] values = new Object[items.length];
            // Nested arrays are evaluated recursively and keep their shape.
            evaluateArray(items, values, options, charset);
            return values;
        }
        return expr;
    }

    /** Same as {@link #evaluate(Object, int, String)}. */
    public static Object evaluateValue(Object expr, int options, String charset) throws SQLException {
        return evaluate(expr, options, charset);
    }

    /** Same as {@link #evaluate(Object, int, String)}. */
    public static Object evaluateAt(Object expr, int options, String charset) throws SQLException {
        return evaluate(expr, options, charset);
    }

    /** Same as {@link #evaluate(Object, int, String)}. */
    public static Object evalParam(Object expr, int options, String charset) throws SQLException {
        return evaluate(expr, options, charset);
    }

    /** Same as {@link #evaluate(Object, int, String)}. */
    public static Object buildValue(Object expr, int options, String charset) throws SQLException {
        return evaluate(expr, options, charset);
    }

    /** Evaluates each expression of source into the same slot of target (may be source). */
    public static void evaluateArray(Object[] source, Object[] target, int options, String charset)
            throws SQLException {
        for (int i = 0; i < source.length; i++) {
            target[i] = evaluate(source[i], options, charset);
        }
    }

    /** Same as {@link #evaluateArray}: evaluates the column expressions into a row. */
    public static void copyValues(Object[] columns, Object[] row, int options, String charset)
            throws SQLException {
        evaluateArray(columns, row, options, charset);
    }

    /** Evaluates the expressions into a new array. */
    public static Object[] evaluateAll(Object[] exprs, int options, String charset) throws SQLException {
        Object[] values = new Object[exprs.length];
        evaluateArray(exprs, values, options, charset);
        return values;
    }

    /**
     * Evaluates an expression and converts the value to a type code (java.sql.Types or a driver
     * code; -1, LONGVARCHAR, gives a char[]). NULL stays NULL.
     */
    public static Object convertValue(int type, Object expr, int options, String charset)
            throws SQLException {
        Object value = evaluate(expr, options, charset);
        // NULL is returned without conversion, whatever the type.
        return value == null ? null : ValueConverter.convertToType(value, type, charset);
    }

    /** Same as {@link #convertValue}. */
    public static Object convert(int type, Object expr, int options, String charset) throws SQLException {
        return convertValue(type, expr, options, charset);
    }

    /** Same as {@link #convertValue}. */
    public static Object evaluateAs(int type, Object expr, int options, String charset)
            throws SQLException {
        return convertValue(type, expr, options, charset);
    }

    /** Evaluates a condition: only TRUE (or a value that converts to true) passes; NULL fails. */
    public static boolean matches(Object condition, int options, String charset) throws SQLException {
        return ValueConverter.toBoolean(evaluate(condition, options, charset));
    }

    /** Same as {@link #matches}. */
    public static boolean isTrue(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    /** Same as {@link #matches}. */
    public static boolean evalBoolean(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    /** Same as {@link #matches}. */
    public static boolean accepts(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    /** Same as {@link #matches}. */
    public static boolean checkCondition(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    /** Same as {@link #matches}. */
    public static boolean matchesParam(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    /** Same as {@link #matches}. */
    public static boolean isBitSet(Object condition, int options, String charset) throws SQLException {
        return matches(condition, options, charset);
    }

    // ---- operators ---------------------------------------------------------------------------

    /**
     * Applies an operator to two values (the right one is ignored by the unary operators 28, 29,
     * 65, 72, 153 and 154). Two arrays compare as row values. Comparisons, AND, OR, NOT and $
     * give a Boolean, or null for unknown.
     */
    public static Object applyOperator(int op, Object left, Object right, int options, String charset)
            throws SQLException {
        // Only two arrays compare as rows; an array beside a scalar goes through the scalar
        // operators.
        if (left instanceof Object[] && right instanceof Object[]) {
            return applyOp(op, (Object[]) left, (Object[]) right, options, charset);
        }
        switch (op) {
        case 63: {
            // FALSE decides AND even beside NULL: NULL AND FALSE is FALSE, NULL AND TRUE is NULL.
            Boolean l = toLogic(left);
            Boolean r = toLogic(right);
            if (Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r)) {
                return Boolean.FALSE;
            }
            return l == null || r == null ? null : Boolean.TRUE;
        }
        // TRUE decides OR even beside NULL: NULL OR TRUE is TRUE, NULL OR FALSE is NULL.
        case 64: {
            Boolean l = toLogic(left);
            Boolean r = toLogic(right);
            if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r)) {
                return Boolean.TRUE;
            }
            return l == null || r == null ? null : Boolean.FALSE;
        }
        case 65: {
            Boolean l = toLogic(left);
            return l == null ? null : (l.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
        }
        // IS [NOT] NULL tests the operand before any conversion and never gives NULL.
        case 153:
            return left == null ? Boolean.TRUE : Boolean.FALSE;
        case 154:
            return left == null ? Boolean.FALSE : Boolean.TRUE;
        }
        // From here on, every operator gives NULL for a NULL left operand.
        if (left == null) {
            return null;
        }
        // The operand is converted once here, so unary plus on a char[] gives a String.
        left = toText(left);
        switch (op) {
        case 28:
            return left;
        case 29:
            return negate(left, charset);
        case 72:
            // Int-sized operands keep an Integer result: ~5 is -6.
            if (isInt(left)) {
                return ValueConverter.integerObject(~((Number) left).intValue());
            }
            return ValueConverter.longObject(~ValueConverter.toLong(left, charset));
        }
        // This is checked only after the unary operators, which ignore right.
        if (right == null) {
            return null;
        }
        right = toText(right);
        switch (op) {
        // 30 and 37 are both equality.
        case 30:
        case 37:
            return order(left, right, options, charset) == 0 ? Boolean.TRUE : Boolean.FALSE;
        case 36:
            return order(left, right, options, charset) != 0 ? Boolean.TRUE : Boolean.FALSE;
        case 32:
            return order(left, right, options, charset) > 0 ? Boolean.TRUE : Boolean.FALSE;
        case 33:
            return order(left, right, options, charset) < 0 ? Boolean.TRUE : Boolean.FALSE;
        case 34:
            return order(left, right, options, charset) >= 0 ? Boolean.TRUE : Boolean.FALSE;
        case 35:
            return order(left, right, options, charset) <= 0 ? Boolean.TRUE : Boolean.FALSE;
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
            return calculate(op, left, right, charset);
        case 26:
            return ValueConverter.toStringValue(left, charset) + ValueConverter.toStringValue(right, charset);
        case 27: {
            String l = ValueConverter.toStringValue(left, charset);
            String r = ValueConverter.toStringValue(right, charset);
            // $ asks whether left occurs in right: 'b' $ 'abc' is TRUE.
            if ((options & CASE_INSENSITIVE) != 0) {
                l = l.toLowerCase();
                r = r.toLowerCase();
            }
            return r.indexOf(l) >= 0 ? Boolean.TRUE : Boolean.FALSE;
        }
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
            return bitwise(op, left, right, charset);
        }
        // This is reached only with two non-null operands; an unknown code with a NULL operand
        // gives NULL instead.
        throw SQLState.SQLException("Unsupported operator code " + op + ".", 139264);
    }

    /** Same as {@link #applyOperator}. */
    public static Object evaluate(int op, Object left, Object right, int options, String charset)
            throws SQLException {
        return applyOperator(op, left, right, options, charset);
    }

    /** Same as {@link #applyOperator}. */
    public static Object compare(int op, Object left, Object right, int options, String charset)
            throws SQLException {
        return applyOperator(op, left, right, options, charset);
    }

    /** Same as {@link #applyOperator}. */
    public static Object compareValues(int op, Object left, Object right, int options, String charset)
            throws SQLException {
        return applyOperator(op, left, right, options, charset);
    }

    /**
     * Same as {@link #applyOperator}; the two type codes are those of the values, which the
     * operators read from the values themselves.
     */
    public static Object compareValues(int op, int leftType, Object left, int rightType, Object right,
            int options, String charset) throws SQLException {
        return applyOperator(op, left, right, options, charset);
    }

    /** The arithmetic operators 20, 22, 23, 24 and 25 on two numbers. */
    public static Object arithmetic(int op, Object left, Object right) throws SQLException {
        // Operands are read with no format options and a null charset.
        return applyOperator(op, left, right, 0, null);
    }

    /**
     * Compares two row values of the same length; their elements are evaluated first. Equality
     * needs every pair equal; an ordering compares the first pair that differs. A NULL pair that
     * is reached leaves the result unknown.
     */
    public static Object applyOp(int op, Object[] left, Object[] right, int options, String charset)
            throws SQLException {
        boolean unknown = false;
        // The loop runs over the elements of left; right needs at least as many.
        for (int i = 0; i < left.length; i++) {
            Object l = evaluate(left[i], options, charset);
            Object r = evaluate(right[i], options, charset);
            if (l == null || r == null) {
                // An ordering is unknown as soon as it meets a NULL pair. Equality and <> go on,
                // since a later differing pair still decides: (1, NULL) = (2, 3) is FALSE.
                if (op != 30 && op != 36 && op != 37) {
                    return null;
                }
                unknown = true;
                continue;
            }
            int c = order(toText(l), toText(r), options, charset);
            if (c != 0) {
                // The first differing pair decides, so > and >= agree here, as do < and <=.
                switch (op) {
                case 36:
                    return Boolean.TRUE;
                case 32:
                case 34:
                    return c > 0 ? Boolean.TRUE : Boolean.FALSE;
                case 33:
                case 35:
                    return c < 0 ? Boolean.TRUE : Boolean.FALSE;
                // For equality, one differing pair makes the result FALSE.
                default:
                    return Boolean.FALSE;
                }
            }
        }
        // All non-null pairs are equal but some pair was NULL, so the result is unknown.
        if (unknown) {
            return null;
        }
        // When every pair is equal, =, >= and <= hold, and <>, > and < do not.
        return op == 30 || op == 37 || op == 34 || op == 35 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Builds a binary operator node. Two literal operands are folded into the value, evaluated
     * with the options and charset of the parser.
     */
    public static Object binary(int op, Object left, Object right, int options, String charset)
            throws SQLException {
        // Folding happens while parsing, so a literal division by zero fails before execution.
        if (!isParameter(left) && !isParameter(right)) {
            return applyOperator(op, left, right, options, charset);
        }
        return new SqlExpression(op, left, right);
    }

    /** Builds a unary operator node (28, 29, 65, 72, 153 IS NULL, 154 IS NOT NULL). */
    public static Object unary(int op, Object operand) {
        return new SqlExpression(op, operand, null);
    }

    /**
     * Simplifies a condition once it is parsed: logical and unary nodes whose operands are
     * literals are evaluated, and AND/OR drop a literal operand that does not decide the result.
     */
    public static Object resolve(Object expr, int options, String charset) throws SQLException {
        // Only exact SqlExpression nodes are simplified.
        if (expr == null || expr.getClass() != SqlExpression.class) {
            return expr;
        }
        SqlExpression node = (SqlExpression) expr;
        switch (node.opCode) {
        case 28:
        case 29:
        case 63:
        case 64:
        case 65:
        case 72:
        case 153:
        case 154:
            break;
        default:
            return expr;
        }
        // Operands are simplified first, so literal subtrees fold bottom up; the node is changed
        // in place.
        node.left = resolve(node.left, options, charset);
        node.right = resolve(node.right, options, charset);
        if (!isParameter(node.left) && !isParameter(node.right)) {
            // When all operands are literals, the node becomes its value.
            return node.getValue(options, charset);
        }
        if (node.opCode == 63 || node.opCode == 64) {
            // FALSE decides AND, and TRUE decides OR, whatever the other operand is.
            Boolean decisive = node.opCode == 63 ? Boolean.FALSE : Boolean.TRUE;
            if (decisive.equals(node.left) || decisive.equals(node.right)) {
                return decisive;
            }
            // The remaining Boolean is the neutral one (TRUE for AND, FALSE for OR), so x AND TRUE
            // gives x. A NULL literal is not a Boolean and stays.
            if (node.left instanceof Boolean) {
                return node.right;
            }
            if (node.right instanceof Boolean) {
                return node.left;
            }
        }
        return node;
    }

    /**
     * Splits a tree of one operator (63 AND, 64 OR) into the list of its operands; any other
     * expression gives a list of itself, null an empty list.
     */
    public static ObjectList toList(Object expr, int op) {
        ObjectList list = new ObjectList();
        addTerms(list, expr, op);
        return list;
    }

    /** Same as {@link #toList}. */
    public static ObjectList make(Object expr, int op) {
        return toList(expr, op);
    }

    private static void addTerms(ObjectList list, Object expr, int op) {
        // Nested nodes of the same operator flatten in order: (a AND b) AND c gives a, b, c. Null
        // operands are skipped.
        if (expr != null && expr.getClass() == SqlExpression.class && ((SqlExpression) expr).opCode == op) {
            addTerms(list, ((SqlExpression) expr).left, op);
            addTerms(list, ((SqlExpression) expr).right, op);
        } else if (expr != null) {
            list.add(expr);
        }
    }

    /**
     * The type of the result of an operator whatever its operands, or -80298029 when it depends
     * on them.
     */
    public static int opType(int op) {
        switch (op) {
        case 27:
        case 30:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 43:
        case 63:
        case 64:
        case 65:
        case 139:
        case 140:
        case 153:
        case 154:
            return Types.BIT;
        case 26:
            return Types.VARCHAR;
        default:
            return UNKNOWN;
        }
    }

    /**
     * The type of the result of an operator from the types of its operands: DOUBLE over DECIMAL
     * over BIGINT over INTEGER for numbers (a division gives DECIMAL at least), dates plus a
     * number stay dates, the difference of two dates is a number of days, two strings added
     * are a string. An unknown operand type gives the other one.
     */
    public static int opType(int op, int leftType, int rightType) {
        int fixed = opType(op);
        if (fixed != UNKNOWN) {
            return fixed;
        }
        // Driver codes are mapped to JDBC codes before the checks below.
        leftType = ProtocolConstants.toJdbcType(leftType);
        rightType = ProtocolConstants.toJdbcType(rightType);
        switch (op) {
        // Unary operators take the type of their operand.
        case 28:
        case 29:
        case 72:
            return leftType;
        }
        // An unknown or NULL operand type gives the other type.
        if (leftType == UNKNOWN || leftType == Types.NULL) {
            return rightType;
        }
        if (rightType == UNKNOWN || rightType == Types.NULL) {
            return leftType;
        }
        // Dates are checked before text, so DATE + VARCHAR stays DATE.
        if (isDateType(leftType) || isDateType(rightType)) {
            // Two DATEs subtract to whole days (INTEGER); with a TIME or TIMESTAMP the days may be
            // fractional (DECIMAL).
            if (op == 23 && isDateType(leftType) && isDateType(rightType)) {
                return leftType == Types.DATE && rightType == Types.DATE ? Types.INTEGER : Types.DECIMAL;
            }
            return isDateType(leftType) ? leftType : rightType;
        }
        if (isCharacterType(leftType) && isCharacterType(rightType)) {
            return Types.VARCHAR;
        }
        // Bitwise operators give BIGINT or INTEGER whatever the other type, DOUBLE included.
        if (op >= 67 && op <= 71) {
            return leftType == Types.BIGINT || rightType == Types.BIGINT ? Types.BIGINT : Types.INTEGER;
        }
        // A floating type outranks DECIMAL: DECIMAL * REAL is DOUBLE.
        if (isFloatType(leftType) || isFloatType(rightType)) {
            return Types.DOUBLE;
        }
        // Division is at least DECIMAL because calculate never divides integers as integers:
        // INTEGER / INTEGER is DECIMAL. A character operand is read as a number.
        if (op == 24 || leftType == Types.DECIMAL || leftType == Types.NUMERIC || rightType == Types.DECIMAL
                || rightType == Types.NUMERIC || isCharacterType(leftType) || isCharacterType(rightType)) {
            return Types.DECIMAL;
        }
        // Two integer types stay INTEGER unless one is BIGINT.
        return leftType == Types.BIGINT || rightType == Types.BIGINT ? Types.BIGINT : Types.INTEGER;
    }

    /**
     * The type of a node from the type of its operator (see {@link #opType(int, int, int)});
     * when that is not known, the type of the first operand whose type is.
     */
    public static int coerceOperands(int type, Object[] operands, int options, Object expr)
            throws SQLException {
        // A known type is kept; only Constant operands supply one, never literals.
        for (int i = 0; type == UNKNOWN && i < operands.length; i++) {
            if (operands[i] instanceof Constant) {
                type = ((Constant) operands[i]).getSqlType();
            }
        }
        return type;
    }

    /** The binding strength of an operator, used to parenthesise operands in SQL text. */
    public static int precedenceOf(int op) {
        // A higher number binds tighter; codes not listed (9) are treated as atoms.
        switch (op) {
        case 64:
            return 1;
        case 63:
            return 2;
        case 65:
            return 3;
        case 30:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 43:
        case 139:
        case 140:
        case 153:
        case 154:
            return 4;
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
            return 5;
        case 22:
        case 23:
        case 26:
        case 27:
            return 6;
        case 20:
        case 24:
        case 25:
            return 7;
        case 28:
        case 29:
        case 72:
            return 8;
        default:
            return 9;
        }
    }

    /** The SQL text of an operator; minus keeps a blank so that two signs never form a comment. */
    public static String operatorText(int op) {
        switch (op) {
        case 20:
            return "*";
        case 22:
        case 28:
            return "+";
        case 23:
            return " - ";
        case 24:
            return "/";
        case 25:
            return "%";
        case 26:
            return "||";
        case 27:
            return " $ ";
        case 29:
            return "- ";
        case 30:
        case 37:
            return "=";
        case 32:
            return ">";
        case 33:
            return "<";
        case 34:
            return ">=";
        case 35:
            return "<=";
        case 36:
            return "<>";
        case 63:
            return "AND";
        case 64:
            return "OR";
        case 65:
            return "NOT ";
        case 67:
            return "&";
        case 68:
            return "|";
        case 69:
            return "^";
        case 70:
            return "<<";
        case 71:
            return ">>";
        case 72:
            return "~";
        case 139:
            return "ALL";
        case 140:
            return "ANY";
        case 153:
            return " IS NULL";
        case 154:
            return " IS NOT NULL";
        // Unknown codes have no text.
        default:
            return "";
        }
    }

    // ---- types and sizes ---------------------------------------------------------------------

    /**
     * The fixed length in bytes of the values of a type, or -1 when it varies (character,
     * binary, decimal and large object types).
     */
    public static int fixedSizeOf(int type) {
        // This driver code takes 8 bytes and is checked before the mapping below.
        if (type == ProtocolConstants.CODE_1112) {
            return 8;
        }
        switch (ProtocolConstants.toJdbcType(type)) {
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
            return 1;
        case Types.SMALLINT:
            return 2;
        case Types.INTEGER:
        case Types.REAL:
            return 4;
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return 8;
        default:
            return -1;
        }
    }

    /** Same as {@link #fixedSizeOf}. */
    public static int getTypeLength(int type) {
        return fixedSizeOf(type);
    }

    /** Same as {@link #fixedSizeOf}. */
    public static int typeOf(int type) {
        return fixedSizeOf(type);
    }

    /**
     * The size of the values of an expression: a node tells its own, a literal its length (the
     * characters of a text, the bytes of a fixed-size value), an array the sum of its elements.
     */
    public static int sizeOf(Object expr, int options) throws SQLException {
        if (expr instanceof Constant) {
            return ((Constant) expr).getDisplaySize(options);
        }
        if (expr == null) {
            return 0;
        }
        if (expr instanceof String) {
            return ((String) expr).length();
        }
        if (expr instanceof char[]) {
            return ((char[]) expr).length;
        }
        if (expr instanceof byte[]) {
            return ((byte[]) expr).length;
        }
        if (expr instanceof BigDecimal) {
            // BigDecimal counts its plain text, without an exponent: 1E+3 counts as 1000, which is
            // 4 characters.
            return ((BigDecimal) expr).toPlainString().length();
        }
        if (expr instanceof Object[]) {
            Object[] items = (Object[]) expr;
            int size = 0;
            for (int i = 0; i < items.length; i++) {
                size += sizeOf(items[i], options);
            }
            return size;
        }
        // A fixed-size class gives the width of its type, not its digits: the Integer 7 counts 4.
        // Other classes count their text.
        int size = fixedSizeOf(valueType(expr));
        return size > 0 ? size : expr.toString().length();
    }

    /** The size of a value of the given type: the fixed size of the type, else that of expr. */
    public static int sizeOf(int type, Object expr, int options) throws SQLException {
        int size = fixedSizeOf(type);
        return size > 0 ? size : sizeOf(expr, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int displaySizeOf(Object expr, int options) throws SQLException {
        return sizeOf(expr, options);
    }

    /** Same as {@link #sizeOf(int, Object, int)}. */
    public static int displaySizeOf(int type, Object expr, int options) throws SQLException {
        return sizeOf(type, expr, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int getValueLength(Object value, int options) throws SQLException {
        return sizeOf(value, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int typeOfValue(Object value, int options) throws SQLException {
        return sizeOf(value, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int createExpression(Object value, int options) throws SQLException {
        return sizeOf(value, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int lengthOf(Object value, int options) throws SQLException {
        return sizeOf(value, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int exprWidth(Object expr, int options) throws SQLException {
        return sizeOf(expr, options);
    }

    /** Same as {@link #sizeOf(Object, int)}. */
    public static int getKeyWidth(Object expr, int options) throws SQLException {
        return sizeOf(expr, options);
    }

    /** Whether a number is of one of the classes the arithmetic computes with. */
    public static boolean isNumeric(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigDecimal || value instanceof Double
                || value instanceof Float;
    }

    public static boolean isCharacterType(int type) {
        switch (type) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            return true;
        default:
            return false;
        }
    }

    /** Whether a type says nothing about its values (unknown, NULL, OTHER, JAVA_OBJECT). */
    public static boolean isGenericType(int type) {
        return type == UNKNOWN || type == Types.NULL || type == Types.OTHER || type == Types.JAVA_OBJECT;
    }

    /**
     * Whether an expression has to be evaluated later: anything but a value (a literal, or a memo
     * read as a Clob or Blob), and an array holding such an expression.
     */
    public static boolean isParameter(Object expr) {
        // An array is a value only if every element is.
        if (expr instanceof Object[]) {
            Object[] items = (Object[]) expr;
            for (int i = 0; i < items.length; i++) {
                if (isParameter(items[i])) {
                    return true;
                }
            }
            return false;
        }
        // null is the NULL literal and counts as a value.
        return !(expr == null || expr instanceof String || expr instanceof Number || expr instanceof Boolean
                || expr instanceof java.util.Date || expr instanceof Character || expr instanceof char[]
                || expr instanceof byte[] || expr instanceof java.sql.Clob || expr instanceof java.sql.Blob);
    }

    /** Same as {@link #isParameter}. */
    public static boolean isDynamic(Object expr) {
        return isParameter(expr);
    }

    // ---- copies and searches -----------------------------------------------------------------

    /** A copy of an expression: nodes are cloned, arrays copied element by element. */
    public static Object copyValue(Object expr) {
        if (expr instanceof Constant) {
            return ((Constant) expr).clone();
        }
        if (expr instanceof Object[]) {
            return cloneAll((Object[]) expr);
        }
        return expr;
    }

    /** Same as {@link #copyValue}. */
    public static Object copyOf(Object expr) {
        return copyValue(expr);
    }

    /** Same as {@link #copyValue}. */
    public static Object toValue(Object expr) {
        return copyValue(expr);
    }

    /** Copies the expressions of an array into an array of the same class; null stays null. */
    public static Object[] cloneAll(Object[] exprs) {
        if (exprs == null) {
            return null;
        }
        // clone keeps the runtime class of the array; the elements are then copied recursively.
        Object[] copy = exprs.clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] = copyValue(copy[i]);
        }
        return copy;
    }

    /** The index of the first element equal to value from start on, or -1. */
    public static int indexOf(Object[] values, Object value, int start) {
        for (int i = start; i < values.length; i++) {
            if (ValueConverter.valuesEqual(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    // ---- SQL text ----------------------------------------------------------------------------

    /**
     * Appends the canonical text of an expression, the one equals and hashCode of the nodes
     * compare: a node its appendTo, a literal its SQL form.
     */
    public static StringBuffer appendValue(StringBuffer buffer, Object expr) {
        if (expr instanceof Constant) {
            return ((Constant) expr).appendTo(buffer);
        }
        if (expr instanceof Object[]) {
            Object[] items = (Object[]) expr;
            buffer.append('(');
            appendValues(buffer, items, 0, items.length);
            return buffer.append(')');
        }
        // Canonical text always quotes literals.
        return appendLiteral(buffer, expr, true);
    }

    /**
     * Appends the SQL text of an expression as written (its toString); with quote, literals are
     * written as SQL literals, else as their plain text.
     */
    public static StringBuffer appendValue(StringBuffer buffer, Object expr, boolean quote) {
        if (expr instanceof Object[]) {
            Object[] items = (Object[]) expr;
            buffer.append('(');
            appendValuesPlain(buffer, items, 0, items.length);
            return buffer.append(')');
        }
        // Nodes and subqueries are written with their toString.
        if (isParameter(expr)) {
            return buffer.append(expr.toString());
        }
        return appendLiteral(buffer, expr, quote);
    }

    /** Same as {@link #appendValue(StringBuffer, Object)}. */
    public static StringBuffer appendQuoted(StringBuffer buffer, Object expr) {
        return appendValue(buffer, expr);
    }

    /** Same as {@link #appendValue(StringBuffer, Object)}. */
    public static StringBuffer append(StringBuffer buffer, Object expr) {
        return appendValue(buffer, expr);
    }

    /** Same as {@link #appendValue(StringBuffer, Object)}. */
    public static StringBuffer appendTo(StringBuffer buffer, Object expr) {
        return appendValue(buffer, expr);
    }

    /** Same as {@link #appendValue(StringBuffer, Object, boolean)}. */
    public static StringBuffer appendExpression(StringBuffer buffer, Object expr, boolean quote) {
        return appendValue(buffer, expr, quote);
    }

    /** The SQL text of an expression, as {@link #toSql}. */
    public static StringBuffer appendExpression(StringBuffer buffer, Object expr) {
        return appendValue(buffer, expr, true);
    }

    /** Same as {@link #appendExpression(StringBuffer, Object)}. */
    public static StringBuffer appendSql(StringBuffer buffer, Object expr) {
        return appendValue(buffer, expr, true);
    }

    /** The SQL text of an expression, which the parser reads back to the same expression. */
    public static String toSql(Object expr) {
        return appendValue(new StringBuffer(), expr, true).toString();
    }

    /** Same as {@link #toSql}. */
    public static String format(Object expr) {
        return toSql(expr);
    }

    /** Appends the canonical text of exprs[offset..offset+length), separated by commas. */
    public static StringBuffer appendValues(StringBuffer buffer, Object[] exprs, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                buffer.append(',');
            }
            appendValue(buffer, exprs[i]);
        }
        return buffer;
    }

    /** Same as {@link #appendValues}. */
    public static StringBuffer appendCanonical(StringBuffer buffer, Object[] exprs, int offset, int length) {
        return appendValues(buffer, exprs, offset, length);
    }

    /** Same as {@link #appendValues}. */
    public static StringBuffer appendQuotedList(StringBuffer buffer, Object[] exprs, int offset, int length) {
        return appendValues(buffer, exprs, offset, length);
    }

    /** Appends the SQL text of exprs[offset..offset+length), separated by commas. */
    public static StringBuffer appendValuesPlain(StringBuffer buffer, Object[] exprs, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                buffer.append(',');
            }
            appendValue(buffer, exprs[i], true);
        }
        return buffer;
    }

    /** Same as {@link #appendValuesPlain}. */
    public static StringBuffer appendPlain(StringBuffer buffer, Object[] exprs, int offset, int length) {
        return appendValuesPlain(buffer, exprs, offset, length);
    }

    /** Same as {@link #appendValuesPlain}. */
    public static StringBuffer appendList(StringBuffer buffer, Object[] exprs, int offset, int length) {
        return appendValuesPlain(buffer, exprs, offset, length);
    }

    /** The text of a composite index key: the expressions joined by '+'. */
    public static String joinNames(Object[] exprs) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < exprs.length; i++) {
            if (i > 0) {
                buffer.append('+');
            }
            appendValue(buffer, exprs[i], true);
        }
        return buffer.toString();
    }

    private static StringBuffer appendLiteral(StringBuffer buffer, Object value, boolean quote) {
        // Without quote, and for null and numbers, the plain text is used: null gives null, and a
        // BigDecimal 1E+3 gives 1000.
        if (!quote || value == null || value instanceof Number) {
            return buffer.append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                    : String.valueOf(value));
        }
        if (value instanceof Boolean) {
            return buffer.append(((Boolean) value).booleanValue() ? "TRUE" : "FALSE");
        }
        if (value instanceof java.util.Date) {
            // Dates use the JDBC escape syntax {d '...'}, {t '...'} and {ts '...'}.
            if (value instanceof java.sql.Date) {
                return buffer.append("{d '").append(value).append("'}");
            }
            if (value instanceof Time) {
                return buffer.append("{t '").append(value).append("'}");
            }
            // Any other Date is written as a timestamp of its time.
            Timestamp ts = value instanceof Timestamp ? (Timestamp) value
                    : new Timestamp(((java.util.Date) value).getTime());
            return buffer.append("{ts '").append(ts).append("'}");
        }
        String text;
        if (value instanceof char[]) {
            text = new String((char[]) value);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            char[] chars = new char[bytes.length];
            // Each byte becomes one char from 0 to 255, so the text has exactly one char per byte.
            for (int i = 0; i < bytes.length; i++) {
                chars[i] = (char) (bytes[i] & 0xFF);
            }
            text = new String(chars);
        } else {
            text = value.toString();
        }
        buffer.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote is doubled: it's becomes 'it''s'.
            if (c == '\'') {
                buffer.append('\'');
            }
            buffer.append(c);
        }
        return buffer.append('\'');
    }

    // ---- functions ---------------------------------------------------------------------------

    /** A call without arguments, as {@link #createFunctionWithArgs}. */
    public static Object createFunction(String name) throws SQLException {
        return createFunctionWithArgs(name, new Object[0]);
    }

    /**
     * Builds a function call: an aggregate (COUNT(*) comes as one null argument) or a built-in
     * function.
     */
    public static Object createFunctionWithArgs(String name, Object[] args) throws SQLException {
        // Aggregates are looked up first, so an aggregate name hides a built-in function of the
        // same name.
        AggregateFunction aggregate = AggregateFunction.create(name, false, args);
        if (aggregate != null) {
            return aggregate;
        }
        int id = FuncExpr.lookup(name);
        // A negative id means the name is unknown.
        if (id < 0) {
            throw SQLState.SQLException("Syntax Error: unknown function " + name, 270336);
        }
        return new FuncExpr(id, args);
    }

    // ---- value helpers -----------------------------------------------------------------------

    private static Boolean toLogic(Object value) throws SQLException {
        // NULL stays unknown; other values convert to a truth value.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return ValueConverter.toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * char[] and Character take part in operators as strings, a Clob (a memo read from its file)
     * as its text and a Blob as its bytes.
     */
    private static Object toText(Object value) throws SQLException {
        value = ValueConverter.lobContent(value);
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /**
     * Compares two non-null values: numbers by value, strings as CHAR values (the shorter one
     * padded with blanks; without regard to case under option 8), dates by time, booleans with
     * FALSE first, bytes unsigned. A string against a number or date compares with its text, a
     * boolean against anything with its truth value; other pairs are a type mismatch.
     */
    private static int order(Object left, Object right, int options, String charset)
            throws SQLException {
        // Two numbers compare by value before the Boolean rule applies.
        if (left instanceof Number && right instanceof Number) {
            return compareNumbers((Number) left, (Number) right);
        }
        // A Boolean against anything compares truth values, FALSE before TRUE.
        if (left instanceof Boolean || right instanceof Boolean) {
            boolean l = ValueConverter.toBoolean(left);
            boolean r = ValueConverter.toBoolean(right);
            return l == r ? 0 : (l ? 1 : -1);
        }
        if (left instanceof java.util.Date && right instanceof java.util.Date) {
            // Two timestamps compare with their nanoseconds; other date pairs compare by
            // milliseconds.
            if (left instanceof Timestamp && right instanceof Timestamp) {
                return ((Timestamp) left).compareTo((Timestamp) right);
            }
            long l = ((java.util.Date) left).getTime();
            long r = ((java.util.Date) right).getTime();
            return l < r ? -1 : (l == r ? 0 : 1);
        }
        if (left instanceof byte[] || right instanceof byte[]) {
            // A byte[] pairs only with a byte[] or a String converted with charset. Bytes compare
            // unsigned, and a prefix sorts first.
            if ((left instanceof byte[] || left instanceof String) && (right instanceof byte[] || right instanceof String)) {
                byte[] l = ValueConverter.toBytes(left, charset);
                byte[] r = ValueConverter.toBytes(right, charset);
                int n = Math.min(l.length, r.length);
                for (int i = 0; i < n; i++) {
                    if (l[i] != r[i]) {
                        return (l[i] & 0xFF) - (r[i] & 0xFF);
                    }
                }
                return l.length - r.length;
            }
        } else if ((left instanceof String && (right instanceof String || right instanceof Number
                || right instanceof java.util.Date))
                || (right instanceof String && (left instanceof Number || left instanceof java.util.Date))) {
            String l = ValueConverter.toStringValue(left, charset);
            String r = ValueConverter.toStringValue(right, charset);
            boolean ignoreCase = (options & CASE_INSENSITIVE) != 0;
            // The shorter string is padded with blanks: 'ab' equals 'ab  '.
            int n = Math.max(l.length(), r.length());
            for (int i = 0; i < n; i++) {
                char x = i < l.length() ? l.charAt(i) : ' ';
                char y = i < r.length() ? r.charAt(i) : ' ';
                if (x != y && ignoreCase) {
                    // Upper then lower case, the same folding String.equalsIgnoreCase uses, so
                    // letters with several case forms match.
                    x = Character.toLowerCase(Character.toUpperCase(x));
                    y = Character.toLowerCase(Character.toUpperCase(y));
                }
                if (x != y) {
                    return x - y;
                }
            }
            return 0;
        }
        // Reached for a byte[] against other classes and for pairs such as a date against a
        // number.
        throw SQLState.SQLException("Data type mismatch: can't compare " + describe(left) + " with "
                + describe(right) + ".", 139264);
    }

    private static int compareNumbers(Number left, Number right) {
        // Any floating operand compares as a double; otherwise the comparison is exact and ignores
        // scale: 1 equals 1.00.
        if (isFloating(left) || isFloating(right)) {
            double l = left.doubleValue();
            double r = right.doubleValue();
            return l < r ? -1 : (l > r ? 1 : 0);
        }
        return toBigDecimal(left).compareTo(toBigDecimal(right));
    }

    /**
     * + - * / % on two values. Two strings are joined by + (and by - with the blanks of the
     * first one moved to the end, as dBase does); a string beside a number is read as a number;
     * a date plus or minus a number moves by that many days (by an interval text, as INTERVAL gives
     * it, by that interval), and two dates subtract to the days between them.
     */
    private static Object calculate(int op, Object left, Object right, String charset) throws SQLException {
        if (left instanceof String && right instanceof String && (op == 22 || op == 23)) {
            String l = (String) left;
            if (op == 22) {
                return l + right;
            }
            // The blanks at the end of left move behind right: 'ab  ' - 'cd' gives 'abcd  '.
            int end = l.length();
            while (end > 0 && l.charAt(end - 1) == ' ') {
                end--;
            }
            return l.substring(0, end) + right + l.substring(end);
        }
        // Any date operand goes to the date rules; a string beside a date is read as an interval,
        // not as a number.
        if (left instanceof java.util.Date || right instanceof java.util.Date) {
            return dateArithmetic(op, left, right);
        }
        // A string is read as a BigDecimal; if that gives null, the result is NULL.
        Number l = toNumber(op, left, right, left, charset);
        Number r = toNumber(op, left, right, right, charset);
        if (l == null || r == null) {
            return null;
        }
        if (isFloating(l) || isFloating(r)) {
            double x = l.doubleValue();
            double y = r.doubleValue();
            switch (op) {
            case 20:
                return new Double(x * y);
            case 22:
                return new Double(x + y);
            case 23:
                return new Double(x - y);
            default:
                // A floating division by zero raises an error instead of giving infinity or NaN.
                if (y == 0) {
                    throw divisionByZero();
                }
                return new Double(op == 24 ? x / y : x % y);
            }
        }
        // Division never takes the long path: 7 / 2 gives 3.5, not 3.
        if (op != 24 && isIntegral(l) && isIntegral(r)) {
            long x = l.longValue();
            long y = r.longValue();
            try {
                long v;
                switch (op) {
                case 20:
                    // The exact operations throw on overflow, and the value is then computed as a
                    // BigDecimal: Long.MAX_VALUE + 1 gives 9223372036854775808.
                    v = Math.multiplyExact(x, y);
                    break;
                case 22:
                    v = Math.addExact(x, y);
                    break;
                case 23:
                    v = Math.subtractExact(x, y);
                    break;
                default:
                    if (y == 0) {
                        throw divisionByZero();
                    }
                    // Long.MIN_VALUE % -1 is 0 in Java and does not overflow.
                    v = x % y;
                }
                // The result is an Integer only when both operands are int-sized and the result
                // fits; 2147483647 + 1 gives a Long.
                return isInt(l) && isInt(r) && v == (int) v ? (Number) ValueConverter.integerObject((int) v)
                        : ValueConverter.longObject(v);
            } catch (ArithmeticException e) {
                // the exact value is computed below as a BigDecimal
            }
        }
        BigDecimal x = toBigDecimal(l);
        BigDecimal y = toBigDecimal(r);
        switch (op) {
        case 20:
            return x.multiply(y);
        case 22:
            return x.add(y);
        case 23:
            return x.subtract(y);
        default:
            if (y.signum() == 0) {
                throw divisionByZero();
            }
            if (op == 25) {
                return x.remainder(y);
            }
            try {
                // The quotient is exact when it terminates (10 / 4 is 2.5), else it has 16
                // significant digits: 1 / 3 is 0.3333333333333333.
                return x.divide(y);
            } catch (ArithmeticException e) {
                return x.divide(y, MathContext.DECIMAL64);
            }
        }
    }

    private static Object dateArithmetic(int op, Object left, Object right) throws SQLException {
        // TIME values take no part, so time + 1 is a type mismatch.
        boolean leftDate = left instanceof java.util.Date && !(left instanceof Time);
        boolean rightDate = right instanceof java.util.Date && !(right instanceof Time);
        if (leftDate && right instanceof Number && (op == 22 || op == 23)) {
            double days = ((Number) right).doubleValue();
            return addDays((java.util.Date) left, op == 22 ? days : -days);
        }
        // A number may come first only for +; 1 - date is a mismatch.
        if (rightDate && left instanceof Number && op == 22) {
            return addDays((java.util.Date) right, ((Number) left).doubleValue());
        }
        // d + INTERVAL n unit: the INTERVAL node gives the text "years-months-days hh:mm:ss"
        if (leftDate && right instanceof String && (op == 22 || op == 23)) {
            return DateUtils.addOrSubtract(op == 22, (java.util.Date) left, (String) right);
        }
        if (leftDate && rightDate && op == 23) {
            java.util.Date l = (java.util.Date) left;
            java.util.Date r = (java.util.Date) right;
            if (l instanceof java.sql.Date && r instanceof java.sql.Date) {
                // Two DATEs give whole local days as an Integer.
                return ValueConverter.integerObject((int) (dayNumber(l) - dayNumber(r)));
            }
            // Otherwise the days are fractional: 36 hours apart gives 1.5.
            BigDecimal millis = BigDecimal.valueOf(l.getTime() - r.getTime());
            try {
                return millis.divide(BigDecimal.valueOf(DAY_MILLIS));
            } catch (ArithmeticException e) {
                return millis.divide(BigDecimal.valueOf(DAY_MILLIS), MathContext.DECIMAL64);
            }
        }
        throw mismatch(op, left, right);
    }

    /** A DATE moves by whole days, a timestamp by days and fractions of a day. */
    private static java.util.Date addDays(java.util.Date date, double days) {
        if (date instanceof java.sql.Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The fraction is dropped toward zero: 1.9 moves one day forward, -1.5 one day back.
            // The local calendar keeps the clock time across daylight saving changes.
            calendar.add(Calendar.DATE, (int) days);
            return new java.sql.Date(calendar.getTimeInMillis());
        }
        // A timestamp moves by exact milliseconds: 0.5 is 12 hours.
        return new Timestamp(date.getTime() + Math.round(days * DAY_MILLIS));
    }

    private static long dayNumber(java.util.Date date) {
        long millis = date.getTime();
        // The zone offset gives two instants of one local day the same number; floorDiv keeps days
        // before 1970 right.
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_MILLIS);
    }

    private static Number toNumber(int op, Object left, Object right, Object value, String charset)
            throws SQLException {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            return ValueConverter.toBigDecimal(value, charset);
        }
        throw mismatch(op, left, right);
    }

    private static Object bitwise(int op, Object left, Object right, String charset) throws SQLException {
        long l = ValueConverter.toLong(left, charset);
        long r = ValueConverter.toLong(right, charset);
        long v;
        switch (op) {
        case 67:
            v = l & r;
            break;
        case 68:
            v = l | r;
            break;
        case 69:
            v = l ^ r;
            break;
        case 70:
            v = l << r;
            break;
        default:
            // Java uses only the low 6 bits of a long shift count: 1 << 65 is 2.
            v = l >> r;
        }
        // A shift keeps an Integer when left is int-sized and the result fits, whatever the count:
        // 1 << 40 gives a Long.
        return isInt(left) && (op >= 70 || isInt(right)) && v == (int) v
                ? (Number) ValueConverter.integerObject((int) v) : ValueConverter.longObject(v);
    }

    private static Object negate(Object value, String charset) throws SQLException {
        // Integer.MIN_VALUE cannot be negated as an int and goes on to the next branch, which
        // gives the Long 2147483648.
        if (isInt(value) && ((Number) value).intValue() != Integer.MIN_VALUE) {
            return ValueConverter.integerObject(-((Number) value).intValue());
        }
        // Long.MIN_VALUE falls through to BigDecimal, which can hold its negation.
        if ((value instanceof Long || value instanceof Integer) && ((Number) value).longValue() != Long.MIN_VALUE) {
            return ValueConverter.longObject(-((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            // A Float comes back as a Double.
            return new Double(-((Number) value).doubleValue());
        }
        if (value instanceof Number || value instanceof String) {
            BigDecimal number = ValueConverter.toBigDecimal(value, charset);
            return number == null ? null : number.negate();
        }
        throw mismatch(29, value, null);
    }

    private static boolean isInt(Object value) {
        return value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    private static boolean isIntegral(Number value) {
        return isInt(value) || value instanceof Long;
    }

    private static boolean isFloating(Number value) {
        return value instanceof Double || value instanceof Float;
    }

    private static BigDecimal toBigDecimal(Number value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (isIntegral(value)) {
            return BigDecimal.valueOf(value.longValue());
        }
        // The conversion goes through the text, so 0.1 stays 0.1 rather than its binary expansion.
        return new BigDecimal(value.toString());
    }

    /** The java.sql.Types code of a literal value of a fixed-size class, else OTHER. */
    private static int valueType(Object value) {
        if (value instanceof Integer) {
            return Types.INTEGER;
        }
        if (value instanceof Long) {
            return Types.BIGINT;
        }
        if (value instanceof Short) {
            return Types.SMALLINT;
        }
        if (value instanceof Byte) {
            return Types.TINYINT;
        }
        if (value instanceof Double) {
            return Types.DOUBLE;
        }
        if (value instanceof Float) {
            return Types.REAL;
        }
        if (value instanceof Boolean) {
            return Types.BIT;
        }
        if (value instanceof java.util.Date) {
            // java.sql.Date and Time are tested first; any other Date counts as TIMESTAMP.
            return value instanceof java.sql.Date ? Types.DATE : (value instanceof Time ? Types.TIME : Types.TIMESTAMP);
        }
        return Types.OTHER;
    }

    private static boolean isDateType(int type) {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
    }

    private static boolean isFloatType(int type) {
        return type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
    }

    private static String describe(Object value) {
        return value == null ? "NULL" : value.getClass().getName() + " " + value;
    }

    private static SQLException mismatch(int op, Object left, Object right) {
        return SQLState.SQLException("Data type mismatch: can't apply " + operatorText(op).trim() + " to "
                + describe(left) + (right == null ? "" : " and " + describe(right)) + ".", 139264);
    }

    private static SQLException divisionByZero() {
        return SQLState.SQLException("Division by zero.", 0x22012);
    }
}
