/*
 * Exercises the built-in scalar functions, built by name through
 * ExprFactory.createFunctionWithArgs or through FuncExpr factories for special syntax such as
 * SUBSTRING with a length, TRIM with a side, CAST, DATE_ADD with an INTERVAL and CONVERT, and
 * evaluated with option 0 and a null context. Besides results, it checks the metadata a FuncExpr
 * reports (function id, SQL type, display size, kind, SQL text) and the SQLStates raised when a
 * call is malformed. Function names are matched without regard to case, as the lower-case "upper"
 * and "left" show.
 */
package com.dorlafen.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/**
 * The built-in scalar functions, built by name as the parser builds them and evaluated as the
 * executor evaluates them.
 */
public class FunctionTest {

    private static Object call(String name, Object... args) throws SQLException {
        // Building can fail on its own, before any evaluation: wrongCalls catches its
        // SQLException.
        return ExprFactory.createFunctionWithArgs(name, args);
    }

    private static Object eval(Object expr) throws SQLException {
        return ExprFactory.evaluate(expr, 0, null);
    }

    private static Object eval(String name, Object... args) throws SQLException {
        return eval(call(name, args));
    }

    @Test
    public void stringFunctions() throws SQLException {
        assertEquals("ABC", eval("upper", "abc"));
        assertEquals("abc", eval("LCASE", "ABC"));
        // Positions start at 1: start 2 with length 3 takes "bcd" from "abcdef".
        assertEquals("bcd", eval("SUBSTR", "abcdef", 2, 3));
        assertEquals("cdef", eval("SUBSTRING", "abcdef", 3));
        assertEquals("bc", eval(FuncExpr.createCall("SUBSTRING", "abcdef", 2, 2)));
        // The position is counted from 1, so "c" in "abcd" is found at 3.
        assertEquals(3, eval(FuncExpr.createCall("POSITION", "c", "abcd")));
        assertEquals("ab", eval("LEFT", "abcdef", 2));
        assertEquals("ef", eval("RIGHT", "abcdef", 2));
        // dBase TRIM() drops the trailing blanks only
        assertEquals("  ab", eval("TRIM", "  ab  "));
        // LTRIM drops only the leading blanks, the mirror of TRIM above, and ALLTRIM drops both.
        assertEquals("ab  ", eval("LTRIM", "  ab  "));
        assertEquals("ab", eval("ALLTRIM", "  ab  "));
        // createTrim removes the given character from the named side only; LEADING leaves the
        // trailing "xx".
        assertEquals("abxx", eval(FuncExpr.createTrim("xxabxx", "x", "LEADING")));
        assertEquals("ab", eval(FuncExpr.createTrim("xxabxx", "x", "BOTH")));
        // STR: right-aligned, rounded, fewer decimals when too wide, asterisks on overflow
        assertEquals("        42", eval("STR", 42));
        // 123.456 rounds to 123.46, six characters, and is padded to the width of 8.
        assertEquals("  123.46", eval("STR", 123.456, 8, 2));
        // 123.46 does not fit in 5, so one decimal is dropped and the value is rounded again to
        // 123.5.
        assertEquals("123.5", eval("STR", 123.456, 5, 2));
        // 123456 needs 6 characters even with no decimals, more than the width 5, so the result is
        // 5 asterisks.
        assertEquals("*****", eval("STR", 123456, 5));
        // VAL skips the leading blanks and reads the numeric prefix, stopping at "kg"; a string
        // with no digits gives 0.0.
        assertEquals(12.5, ((Double) eval("VAL", "  12.5kg")).doubleValue(), 0);
        assertEquals(0.0, ((Double) eval("VAL", "kg")).doubleValue(), 0);
        assertNull(eval("UPPER", (Object) null));

        FuncExpr str = (FuncExpr) call("STR", 1, 8, 2);
        assertEquals(61, str.getFunctionId());
        assertEquals(Types.VARCHAR, str.getSqlType());
        // The display size equals the requested width 8, not the length of any value.
        assertEquals(8, str.getDisplaySize(0));
        assertEquals(68, ((FuncExpr) call("UCASE", "a")).getKind());
        // The SQL text puts the name in upper case and quotes the string argument.
        assertEquals("LEFT('abc', 2)", ((FuncExpr) call("left", "abc", 2)).appendTo(new StringBuffer()).toString());
    }

    @Test
    public void dateFunctions() throws SQLException {
        Date day = Date.valueOf("2005-01-31");
        assertEquals("20050131", eval("DTOS", day));
        // DTOC gives month/day/year with a four-digit year.
        assertEquals("01/31/2005", eval("DTOC", day));
        assertEquals(Date.valueOf("2005-12-31"), eval("CTOD", "12/31/2005"));
        // The two-digit year 05 is read as 1905.
        assertEquals(Date.valueOf("1905-01-02"), eval("CTOD", "01/02/05"));
        // An impossible month or day gives NULL rather than an error, and so does an empty date
        // made of blanks and slashes.
        assertNull(eval("CTOD", "13/45/2005"));
        assertNull(eval("CTOD", "  /  /  "));
        assertEquals(1, eval("EXTRACT", "MONTH", day));
        // The field may also be given as an identifier, here in lower case.
        assertEquals(2005, eval("EXTRACT", new AliasedExpression("year"), day));

        // DATE_ADD(d, INTERVAL 1 MONTH) keeps the day in the month; hours make a timestamp
        FuncExpr add = FuncExpr.createCallWithType("DATE_ADD", day, 1, "MONTH");
        // 2005-01-31 plus one month would be Feb 31; 2005 is not a leap year, so the day is
        // clamped to the 28th.
        assertEquals(Date.valueOf("2005-02-28"), eval(add));
        assertEquals(Types.DATE, add.getSqlType());
        assertTrue(add.toString().startsWith("DATE_ADD(") && add.toString().endsWith(", INTERVAL 1 MONTH)"));
        // An hour unit makes the result a TIMESTAMP: midnight on the 31st minus 2 hours is 22:00
        // on the 30th.
        FuncExpr sub = FuncExpr.createCallWithType("SUBDATE", day, 2, "HOUR");
        assertEquals(Types.TIMESTAMP, sub.getSqlType());
        assertEquals(java.sql.Timestamp.valueOf("2005-01-30 22:00:00"), eval(sub));
        // A plain number as the interval adds days: Jan 31 + 3 is Feb 3.
        assertEquals(Date.valueOf("2005-02-03"), eval("ADDDATE", day, 3));
        // a lone INTERVAL is the field text that DateUtils.addOrSubtract adds
        assertEquals("0-6-0", eval(new FuncExpr(103, new Object[]{2, "QUARTER"})));
        assertNull(eval("DTOS", (Object) null));
    }

    @Test
    public void conditionalsAndCasts() throws SQLException {
        // 12.345 becomes 12.35 at scale 2, so the half is rounded up and not to the even 12.34.
        assertEquals(new BigDecimal("12.35"), eval(FuncExpr.createCast("12.345", "numeric", 10, 2)));
        // A CHAR(5) cast pads "12" with blanks to 5 characters.
        assertEquals("12   ", eval(FuncExpr.createCast(12, "CHAR", 5, 0)));
        // The named form "d" reads the string as a date literal.
        assertEquals(Date.valueOf("2005-01-31"), eval(FuncExpr.createNamed("d", "2005-01-31")));
        assertNull(eval(FuncExpr.createCast(null, "INTEGER", 0, 0)));
        // The target type may be given as an identifier such as SQL_INTEGER or as a type name such
        // as INT, and the SQL type is known when the call is built.
        assertEquals(42, eval("CONVERT", "42", new AliasedExpression("SQL_INTEGER")));
        assertEquals(Types.INTEGER, ((FuncExpr) call("CONVERT", "42", "INT")).getSqlType());

        assertEquals("x", eval("COALESCE", null, null, "x"));
        assertNull(eval("NVL", null, null));
        assertNull(eval("NULLIF", "a", "a"));
        assertEquals("a", eval("NULLIF", "a", "b"));
        assertEquals("y", eval("IIF", Boolean.TRUE, "y", "n"));
        // a NULL condition is not true
        assertEquals("n", eval("IF", null, "y", "n"));
        // IIF returns the chosen branch even when it is NULL; it does not fall through to the
        // other one.
        assertNull(eval("IIF", Boolean.TRUE, null, "n"));
        // CASE takes condition and value pairs plus a trailing default: FALSE skips 1, a NULL
        // condition skips 3 and TRUE picks 2, so the default 9 is not reached.
        assertEquals(2, eval("CASE", Boolean.FALSE, 1, null, 3, Boolean.TRUE, 2, 9));
        assertEquals(9, eval("CASEWHEN", Boolean.FALSE, 1, 9));
        // No condition holds and there is no default, so the result is NULL.
        assertNull(eval("CASE", Boolean.FALSE, 1));
        // MAX with three arguments is the scalar form and promotes to the double 7.5.
        assertEquals(7.5, eval("MAX", 3, 7.5, 2));
        // the row value VALUES (1, NULL) keeps its NULL
        assertArrayEquals(new Object[]{1, null}, (Object[]) eval(new FuncExpr(-2, new Object[]{1, null})));
        assertEquals(1, eval("MOD", 7, 3));
    }

    @Test
    public void wrongCalls() throws SQLException {
        try {
            // UPPER with two arguments fails when it is built, with SQLState 22023.
            call("UPPER", "a", "b");
            fail();
        } catch (SQLException e) {
            assertEquals("22023", e.getSQLState());
        }
        try {
            FuncExpr.createCall("NO_SUCH_FUNCTION", "a", "b");
            fail();
        } catch (SQLException e) {
            assertEquals("42000", e.getSQLState());
        }
        try {
            // An unknown EXTRACT field is rejected when the call is built, with the same 42000
            // state as an unknown function.
            call("EXTRACT", "FORTNIGHT", Date.valueOf("2005-01-31"));
            fail();
        } catch (SQLException e) {
            assertEquals("42000", e.getSQLState());
        }
        // lookup returns -1 for an unknown name instead of throwing.
        assertEquals(-1, FuncExpr.lookup("NO_SUCH_FUNCTION"));
    }
}
