/*
 * Checks the expression kernel by building SqlExpression trees over AliasedExpression columns,
 * giving each column a value with setOverride and evaluating the tree with ExprFactory.evaluate,
 * or by applying a single operator code to plain values with applyOperator. The tests cover
 * numeric promotion and widening on overflow, CHAR-style string comparison, three-valued NULL
 * logic, scalar and aggregate functions, grouped aggregation fed through an ExternalSorter, the
 * SQLStates of failures and the SQL text of a tree. Every helper passes option 0 and a null
 * context, so default evaluation is what is checked, except where a test passes option 8 itself.
 */
package com.dorlafen.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

/**
 * Expression trees built by hand, the way the parser builds them, and evaluated through the
 * kernel the way the executor evaluates them.
 */
public class ExpressionTest {

    /** A column: an aliased name whose value the test sets, as a cursor would. */
    private static AliasedExpression column(String name, Object value) {
        AliasedExpression column = new AliasedExpression(name);
        // The value set here is the one every evaluation reads until setOverride is called again,
        // which is how the aggregate tests feed one row after another through the same column.
        column.setOverride(value);
        return column;
    }

    private static Object eval(Object expr) throws SQLException {
        return ExprFactory.evaluate(expr, 0, null);
    }

    /**
     * Applies one operator code to values that are already evaluated, without building a tree, so
     * each call tests the operator's promotion and NULL rules on their own.
     */
    private static Object op(int op, Object left, Object right) throws SQLException {
        return ExprFactory.applyOperator(op, left, right, 0, null);
    }

    @Test
    public void arithmeticPromotesTypes() throws SQLException {
        AliasedExpression price = column("price", new BigDecimal("2.50"));
        AliasedExpression qty = column("qty", 4);
        // price * qty + 1
        Object total = new SqlExpression(22, new SqlExpression(20, price, qty), 1);
        // 2.50 times 4 gives the BigDecimal 10.00, and adding the int 1 keeps scale 2, so the
        // result is 11.00; BigDecimal.equals compares scale, so 11.0 or 11 would fail here.
        assertEquals(new BigDecimal("11.00"), eval(total));

        assertEquals(3, op(22, 1, 2));
        // Integer.MAX_VALUE + 1 would wrap to a negative int, so the sum widens to the long
        // 2147483648; the next line widens a long overflow to BigDecimal in the same way.
        assertEquals(2147483648L, op(22, Integer.MAX_VALUE, 1));
        assertEquals(new BigDecimal("9223372036854775808"), op(22, Long.MAX_VALUE, 1));
        assertEquals(3.5, op(22, 1, 2.5));
        // Operator 24 on the ints 7 and 2 gives the BigDecimal 3.5 rather than the int 3, and
        // opType below reports DECIMAL for the same pair of INTEGER operands.
        assertEquals(new BigDecimal("3.5"), op(24, 7, 2));
        assertEquals(1, op(25, 7, 3));
        // The string "8" is read as a number, so the result is the BigDecimal 5 and not a string.
        assertEquals(new BigDecimal("5"), op(23, "8", 3));
        // two strings: + joins them, - moves the blanks of the first one to the end (dBase)
        assertEquals("ab  cd", op(22, "ab  ", "cd"));
        // The trailing blanks of "ab  " move behind the second operand: "ab" + "cd" + "  " gives
        // "abcd  ".
        assertEquals("abcd  ", op(23, "ab  ", "cd"));
        // a date moves by days; two dates give the days between them
        assertEquals(Date.valueOf("2004-03-01"), op(22, Date.valueOf("2004-02-28"), 2));
        assertEquals(Date.valueOf("2004-02-28"), op(23, Date.valueOf("2004-03-01"), 2));
        // The whole year 2004 lies between the two dates, so the difference is 366 days and not
        // 365.
        assertEquals(366, op(23, Date.valueOf("2005-01-01"), Date.valueOf("2004-01-01")));

        // opType predicts the result SQL type from the operand types alone, before any value
        // exists, and follows the same promotion as the evaluations above.
        assertEquals(Types.DOUBLE, ExprFactory.opType(22, Types.INTEGER, Types.DOUBLE));
        assertEquals(Types.DECIMAL, ExprFactory.opType(24, Types.INTEGER, Types.INTEGER));
        assertEquals(Types.BIGINT, ExprFactory.opType(20, Types.INTEGER, Types.BIGINT));
        assertEquals(Types.DATE, ExprFactory.opType(22, Types.DATE, Types.INTEGER));
        // Operator 32 on two dates yields BIT, while typeMismatchIsReported shows that the same
        // operator on a date and an int fails.
        assertEquals(Types.BIT, ExprFactory.opType(32, Types.DATE, Types.DATE));
        // the parser folds two literals at once
        assertEquals(10, ExprFactory.binary(20, 2, 5, 0, null));
    }

    @Test
    public void stringComparison() throws SQLException {
        AliasedExpression name = column("name", "Smith     ");
        // CHAR semantics: trailing blanks do not count
        assertEquals(Boolean.TRUE, eval(new SqlExpression(37, name, "Smith")));
        // Under option 0 the comparison respects case, so "SMITH" does not match "Smith".
        assertEquals(Boolean.FALSE, eval(new SqlExpression(37, name, "SMITH")));
        // option 8 (caseInsensitive) ignores case
        assertEquals(Boolean.TRUE, new SqlExpression(37, name, "SMITH").getValue(8, null));
        // "Smith" is a prefix of "Smithe", so the shorter string orders first under operator 33.
        assertEquals(Boolean.TRUE, op(33, "Smith", "Smithe"));
        // Strings compare character by character and not by length, so "b" orders after "abc".
        assertEquals(Boolean.TRUE, op(32, "b", "abc"));
        // The pattern ends in %, which takes in the trailing blanks of "Smith     ", and _ matches
        // the single character m.
        assertEquals(Boolean.TRUE, eval(SqlExpression.createLike(38, name, "Sm_th%", null, null)));
        // LIKE keeps case by default, so the lower-case "sm%" does not match "Smith".
        assertEquals(Boolean.FALSE, eval(SqlExpression.createLike(38, name, "sm%", null, null)));
        // Operator 27 is TRUE here because the left string "it" occurs inside the right string
        // "Smith".
        assertEquals(Boolean.TRUE, op(27, "it", "Smith"));
    }

    @Test
    public void nullRules() throws SQLException {
        AliasedExpression missing = column("missing", null);
        // Comparing a NULL column with 1 yields neither TRUE nor FALSE but null, the unknown value
        // the following lines combine.
        Object unknown = new SqlExpression(37, missing, 1);
        assertNull(eval(unknown));
        assertNull(op(37, null, null));
        // Operator 63, rendered as AND in sqlText, turns unknown and FALSE into FALSE but keeps
        // unknown and TRUE unknown; operator 64 is the dual, giving TRUE with TRUE and unknown
        // with FALSE.
        assertEquals(Boolean.FALSE, eval(new SqlExpression(63, unknown, Boolean.FALSE)));
        assertNull(eval(new SqlExpression(63, unknown, Boolean.TRUE)));
        assertEquals(Boolean.TRUE, eval(new SqlExpression(64, unknown, Boolean.TRUE)));
        assertNull(eval(new SqlExpression(64, unknown, Boolean.FALSE)));
        // Operator 65, rendered as NOT, leaves unknown as unknown.
        assertNull(eval(ExprFactory.unary(65, unknown)));
        assertNull(op(22, null, 1));
        // Operator 153, rendered as IS NULL, answers TRUE for a NULL column and never yields
        // unknown.
        assertEquals(Boolean.TRUE, eval(ExprFactory.unary(153, missing)));
        // matches reduces a predicate to a boolean and counts unknown as not matching.
        assertFalse(ExprFactory.matches(unknown, 0, null));
        // Operator 37 on 2 and 1 gives FALSE, so its negation is a definite TRUE and matches
        // accepts it.
        assertTrue(ExprFactory.matches(ExprFactory.unary(65, new SqlExpression(37, 2, 1)), 0, null));

        // 1 IN (1, NULL) is TRUE, 2 IN (1, NULL) unknown, 2 NOT IN (1, 3) TRUE
        assertEquals(Boolean.TRUE, eval(SqlExpression.createIn(1, null, new Object[] {1, null})));
        // 2 matches none of the listed values and the list holds a NULL, so the result is unknown
        // rather than FALSE.
        assertNull(eval(SqlExpression.createIn(2, null, new Object[] {1, null})));
        // Passing Boolean.TRUE as the second argument gives the NOT IN form: 2 is neither 1 nor 3,
        // so the result is TRUE.
        assertEquals(Boolean.TRUE, eval(SqlExpression.createIn(2, Boolean.TRUE, new Object[] {1, 3})));
        // NULL BETWEEN 1 AND 3 is unknown; 5 BETWEEN NULL AND 3 is FALSE
        assertNull(eval(SqlExpression.createBetween(missing, null, 1, 3, null)));
        // 5 is already above the upper bound 3, so the NULL lower bound cannot change the outcome
        // and the result is FALSE rather than unknown.
        assertEquals(Boolean.FALSE, eval(SqlExpression.createBetween(5, null, missing, 3, null)));
    }

    @Test
    public void functionsAndAggregates() throws SQLException {
        AliasedExpression name = column("name", "smith");
        // Functions are built by name with expression arguments, so UPPER reads the column at
        // evaluation time and not when it is built.
        Object upper = ExprFactory.createFunctionWithArgs("UPPER", new Object[] {name});
        assertEquals(Boolean.TRUE, eval(new SqlExpression(37, upper, "SMITH")));

        AliasedExpression amount = column("amount", null);
        AggregateFunction sum = (AggregateFunction) ExprFactory.createFunctionWithArgs("SUM",
                new Object[] {amount});
        AggregateFunction max = (AggregateFunction) ExprFactory.createFunctionWithArgs("MAX",
                new Object[] {amount});
        // An argument array holding one null gives COUNT with no column, which prints as COUNT(*)
        // and counts rows instead of values.
        AggregateFunction count = (AggregateFunction) ExprFactory.createFunctionWithArgs("COUNT",
                new Object[1]);
        Object[] rows = {null, 4, 10, null, 7};
        for (int i = 0; i < rows.length; i++) {
            // Each row is set on the shared column first; evaluateInto then adds the current value
            // into each function's own running state.
            amount.setOverride(rows[i]);
            sum.evaluateInto(0, null);
            max.evaluateInto(0, null);
            count.evaluateInto(0, null);
        }
        // SUM skips the two NULL rows: 4 + 10 + 7 = 21.
        assertEquals(21, sum.getValue(0, null));
        assertEquals(10, max.getValue(0, null));
        // COUNT(*) counts all five rows, the NULL ones included.
        assertEquals(5, count.getValue(0, null));
        assertEquals("COUNT(*)", count.toString());
    }

    @Test
    public void groupedAggregatesThroughTheSorter() throws SQLException {
        // SELECT g, AVG(x), COUNT(x) ... GROUP BY g: records are key (g) + aggregate states
        ConnectionSettings settings = new ConnectionSettings(0, null, null, null);
        AliasedExpression x = column("x", null);
        AggregateFunction avg = AggregateFunction.create("AVG", false, new Object[] {x});
        AggregateFunction count = AggregateFunction.create("COUNT", false, new Object[] {x});
        // The AVG state takes REFERENCE_LENGTH bytes and the COUNT state 4; Transform gets each
        // function's state type and width, and their sum is its stateLength.
        int slot = Accumulator.REFERENCE_LENGTH;
        Transform transform = new Transform(new AggregateFunction[] {avg, count},
                new int[] {Types.DECIMAL, Types.INTEGER}, new int[] {slot, 4});
        // Each record is a 4-byte group key at offset 0 followed by the aggregate states, so the
        // record length is 4 + stateLength.
        ExternalSorter sorter = new ExternalSorter(98, 4 + transform.stateLength, 4, null,
                new int[] {0}, new int[] {4}, 0, new int[0], transform, new QueryGuard("q"),
                settings, null);
        Object[][] rows = {{"a", 1}, {"b", 5}, {"a", null}, {"a", 3}, {"b", null}};
        for (int i = 0; i < rows.length; i++) {
            byte[] record = new byte[4 + transform.stateLength];
            // The group value is written into a 4-byte key padded with blanks, so "a" is stored as
            // "a" followed by three blanks and the trim below recovers it.
            sorter.writeKey(false, Types.VARCHAR, false, rows[i][0], record, 0, 4, (byte) ' ');
            x.setOverride(rows[i][1]);
            // The states for the current x go into the record after the key: AVG at offset 4 with
            // width slot, then COUNT at offset 4 + slot with width 4.
            AggregateFunction.encodeState(avg, Types.DECIMAL, record, 4, slot, settings);
            AggregateFunction.encodeState(count, Types.INTEGER, record, 4 + slot, 4, settings);
            sorter.appendRecord(record, 0);
        }
        // After the sort, records with equal keys come back as one group, which the two groups in
        // the expected text show.
        sorter.finishSort(0);
        assertEquals(2, sorter.getFieldCount());
        sorter.open();
        StringBuffer groups = new StringBuffer();
        while (sorter.isNull(1)) {
            sorter.readRecords(null, 0, 0);
            byte[] key = new byte[4];
            // The key bytes of the current record are copied out to name the group, while avg and
            // count report the states of that same group.
            sorter.readRecordTo(sorter.currentIndex(), key, 0);
            groups.append(new String(key).trim()).append(':')
                    .append(ExprFactory.compare(37, avg.getValue(0, null), 2, 0, null)).append(',')
                    .append(count.getValue(0, null)).append(' ');
        }
        // a: AVG(1, NULL, 3) = 2 over two values; b: AVG(5, NULL) = 5
        assertEquals("a:true,2 b:false,1 ", groups.toString());
        sorter.reset();
    }

    @Test
    public void typeMismatchIsReported() throws SQLException {
        try {
            // Adding the string "x" to a date fails with SQLState 22000.
            eval(new SqlExpression(22, column("born", Date.valueOf("2001-05-01")), "x"));
            fail();
        } catch (SQLException e) {
            assertEquals("22000", e.getSQLState());
        }
        try {
            op(32, Date.valueOf("2001-05-01"), 3);
            fail();
        } catch (SQLException e) {
            assertEquals("22000", e.getSQLState());
        }
        try {
            // A zero right operand for operator 24 raises SQLState 22012, the standard SQLSTATE
            // for division by zero.
            op(24, 1, 0);
            fail();
        } catch (SQLException e) {
            assertEquals("22012", e.getSQLState());
        }
    }

    @Test
    public void sqlText() throws SQLException {
        // Names keep the case they were created with in the SQL text, so "A" prints as A.
        AliasedExpression a = new AliasedExpression("A");
        AliasedExpression b = new AliasedExpression("b");
        // The right operand of the outer subtraction is itself a subtraction, so the text puts it
        // in parentheses; -1 prints as a negative literal, and the quote in it's is doubled as SQL
        // requires.
        Object tree = new SqlExpression(63, new SqlExpression(23, a, new SqlExpression(23, b, -1)),
                ExprFactory.unary(65, ExprFactory.unary(153, new SqlExpression(26, b, "it's"))));
        assertEquals("A - (b - -1) AND NOT b||'it''s' IS NULL", ExprFactory.toSql(tree));
        // the canonical text, which equals and hashCode compare, has the names in lower case
        assertEquals("a - (b - -1)", ExprFactory.appendValue(new StringBuffer(),
                ((SqlExpression) tree).left).toString());
        // An Object[] prints as a parenthesised list, a date as a JDBC escape {d '...'}, a Boolean
        // as TRUE and a null element as null.
        assertEquals("(1,{d '2004-02-29'},TRUE,null)", ExprFactory.toSql(
                new Object[] {1, Date.valueOf("2004-02-29"), Boolean.TRUE, null}));
    }
}
