/*
 * Parses SQL with an SqlParser that has no connection settings and inspects the node tree it
 * builds. parseAll returns the StatementNode whose buffer holds one node per statement, and parse
 * requires exactly one node and checks its exact class and type code before handing it back typed.
 * Most tests read the public fields of those nodes. The last two tests open source files by paths
 * relative to the working directory, so they must run from the project root. readActions scans
 * TokenHandler.java to check each action against the production table, and
 * grammarTerminalsAreSymbolIds checks the terminal list in sql.cup against SymbolID's constants.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

/**
 * The SQL parser: each statement kind that AbstractConnection.executeDispatch runs comes back as
 * its node, a syntax error names where it stopped, and the parse tables agree with TokenHandler's
 * actions and with SymbolID.
 */
public class ParserTest {

    private static StatementNode parseAll(String sql) throws Exception {
        // The cast picks the constructor overload, so a null settings object can be passed.
        SqlParser parser = new SqlParser((ConnectionSettings) null);
        parser.parse(sql);
        return (StatementNode) parser.getResult().value;
    }

    /** Parses one statement and checks its node class and statement code. */
    private static <T extends BaseRecord> T parse(String sql, Class<T> nodeClass, int type)
            throws Exception {
        StatementNode statements = parseAll(sql);
        // Passing sql as the message names the statement that failed when one assertion in a long
        // test breaks.
        assertEquals(sql, 1, statements.buffer.size());
        BaseRecord node = (BaseRecord) statements.buffer.get(0);
        // assertSame on the class rejects subclasses, so each statement must map to exactly the
        // class named.
        assertSame(sql, nodeClass, node.getClass());
        assertEquals(sql, type, node.type);
        return nodeClass.cast(node);
    }

    private static String name(Object table) {
        // Nodes hold their table references as Object; the cast throws ClassCastException if a
        // node holds something other than a ColumnRef.
        return ((ColumnRef) table).getTableName();
    }

    @Test
    public void tableStatements() throws Exception {
        CreateTableStatement create = parse(
                "CREATE TABLE t (c CHAR(10), n NUMERIC(8,2), d DATE, l LOGICAL, m MEMO)",
                CreateTableStatement.class, 79);
        assertEquals("t", name(create.table));
        assertEquals(5, create.columns.size());
        // Without IF NOT EXISTS the field stays null rather than Boolean.FALSE, as opposed to
        // drop.ifExists being TRUE below.
        assertNull(create.ifNotExists);

        ValueClause insert = parse("INSERT INTO t (c, n) VALUES ('x', 2)", ValueClause.class, 73);
        assertEquals("t", name(insert.source));
        assertEquals(2, insert.mapping.size());
        // A VALUES list is kept as an ObjectList of its two values; in the next statement, INSERT
        // ... SELECT puts an ExpressionNode in the same field.
        assertEquals(2, ((ObjectList) insert.argument).size());
        insert = parse("INSERT INTO t SELECT c, n FROM u", ValueClause.class, 73);
        assertTrue(insert.argument instanceof ExpressionNode);

        UpdateStatement update = parse("UPDATE t SET n = n + 1, c = 'y' WHERE c = 'x' AND n > 1",
                UpdateStatement.class, 76);
        assertEquals("t", name(update.table));
        assertEquals(2, update.assignments.size());
        // The two terms joined by AND give conditions two entries.
        assertEquals(2, update.conditions.size());

        BitClause delete = parse("DELETE FROM t WHERE n > 1", BitClause.class, 77);
        assertEquals("t", name(delete.operand));
        // For DELETE the WHERE term is held in bitmask.
        assertEquals(1, delete.bitmask.size());

        DropTableStatement drop = parse("DROP TABLE IF EXISTS t", DropTableStatement.class, 78);
        assertEquals(Boolean.TRUE, drop.ifExists);
        assertEquals("t", name(drop.table));
    }

    @Test
    public void queries() throws Exception {
        ExpressionNode select = parse("SELECT a, b FROM t WHERE a > 1 ORDER BY b DESC LIMIT 5, 10",
                ExpressionNode.class, 74);
        // leftList is the select list, operands the FROM items, first the ORDER BY items,
        // condition the WHERE entries, and parameters the two LIMIT numbers in the order written.
        assertEquals(2, select.leftList.size());
        assertEquals("t", name(select.operands.get(0)));
        assertEquals(1, select.first.size());
        assertTrue(select.condition.get(0) instanceof Object[]);
        assertArrayEquals(new Object[] {5, 10}, select.parameters);

        select = parse("SELECT t.a FROM t LEFT JOIN u ON t.id = u.id", ExpressionNode.class, 74);
        JoinQuery join = (JoinQuery) select.operands.get(0);
        // A join in FROM is one JoinQuery operand, whose joinType is a SymbolID token constant.
        assertEquals(SymbolID.LEFT, join.joinType);
        assertEquals("u", name(join.right));

        select = parse("SELECT a, COUNT(*) FROM t GROUP BY a HAVING COUNT(*) > 1",
                ExpressionNode.class, 74);
        // GROUP BY goes to altList and HAVING to second.
        assertEquals(1, select.altList.size());
        assertEquals(1, select.second.size());

        select = parse("SELECT a FROM t WHERE b IN (SELECT b FROM u WHERE c IN (SELECT c FROM v))",
                ExpressionNode.class, 74);
        // Only the outer IN subquery is listed on the select; the subquery nested inside it is its
        // child.
        assertEquals(1, select.subquery.length);
        assertEquals(1, select.subquery[0].children.length);

        select = parse("SELECT a FROM t UNION SELECT a FROM u", ExpressionNode.class, 74);
        // UNION keeps the right-hand SELECT in pending on the left node.
        assertTrue(select.pending != null);
        // FOR UPDATE gives the same node class but code 75 instead of 74.
        parse("SELECT a FROM t FOR UPDATE", ExpressionNode.class, 75);

        // CASE becomes the searched-CASE function of FuncExpr
        select = parse("SELECT CASE WHEN a > 1 THEN 'x' WHEN a IN (1, 2) THEN 'y' ELSE 'z' END FROM t",
                ExpressionNode.class, 74);
        assertTrue(select.leftList.get(0) instanceof FuncExpr);
        // toString writes operators and lists without spaces, such as a>1 and (1,2).
        assertEquals("CASE WHEN a>1 THEN 'x' WHEN a IN (1,2) THEN 'y' ELSE 'z' END",
                select.leftList.get(0).toString());
    }

    @Test
    public void otherStatements() throws Exception {
        assertEquals("t", name(parse("CREATE VIEW v (x) AS SELECT a FROM t",
                CreateViewStatement.class, 12).statement.operands.get(0)));
        assertEquals(Boolean.TRUE, parse("DROP VIEW IF EXISTS v", DropViewStatement.class, 13).ifExists);
        assertEquals(2, parse("CREATE SEQUENCE s START WITH 5 INCREMENT BY 2",
                CreateSequenceStatement.class, 10).attributes.size());
        assertEquals("s", name(parse("ALTER SEQUENCE s RESTART WITH 1",
                AlterSequenceStatement.class, 9).sequenceName));
        assertEquals("s", name(parse("DROP SEQUENCE s", DropSequenceStatement.class, 11).sequence));

        SessionContext modes = parse("SET TRANSACTION ISOLATION LEVEL READ COMMITTED, READ ONLY",
                SetTransactionStatement.class, 171).context;
        assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, modes.isolationLevel);
        assertEquals(Boolean.TRUE, modes.readOnly);
        // With no mode after START TRANSACTION, options stay null.
        assertNull(parse("START TRANSACTION", StartTransactionStatement.class, 172).options);
        parse("COMMIT", CommitStatement.class, 181);
        assertEquals("sp", parse("ROLLBACK TO SAVEPOINT sp", RollbackStatement.class, 182).savepoint);
        assertEquals("sp", parse("SAVEPOINT sp", SavepointStatement.class, 184).text);
        // SAVEPOINT and RELEASE SAVEPOINT share code 184 but are told apart by class, and their
        // name sits in different fields (text and name).
        assertEquals("sp", parse("RELEASE SAVEPOINT sp", ReleaseSavepointStatement.class, 184).name);

        assertEquals("t", name(parse("LOCK TABLE t", LockTableStatement.class, 186).table));
        assertEquals("t", name(parse("UNLOCK TABLE t", UnlockTableStatement.class, 187).table));
        assertEquals(2, parse("SET x = 1, y = 'a'", SetStatement.class, 88).assignments.size());
        DeclareStatement declare = parse("DECLARE x, y INTEGER DEFAULT 3", DeclareStatement.class, 193);
        assertEquals(2, declare.names.size());
        // The DEFAULT literal is kept as an Integer, and one value covers both declared names.
        assertEquals(3, declare.value);
        CallStatement call = parse("{? = call f(?, ?)}", CallStatement.class, 188);
        assertEquals("f", call.name);
        // In the JDBC call escape, getColumnCount counts only the two argument markers; the ?
        // before '=' is held apart as returnParameter.
        assertEquals(2, call.getColumnCount());
        assertTrue(call.returnParameter instanceof ParameterRef);
    }

    @Test
    public void severalStatementsParametersAndComments() throws Exception {
        StatementNode statements = parseAll("SELECT a FROM t WHERE a = ?; DELETE FROM t WHERE b = ?");
        assertEquals(2, statements.buffer.size());
        // size counts the statements as buffer does.
        assertEquals(2, statements.size);
        // Each statement's sqlText keeps its own trailing ';', and the last one has none; a lone
        // comment gets a ';' added to it.
        assertEquals("SELECT a FROM t WHERE a = ?;", ((BaseRecord) statements.buffer.get(0)).sqlText);
        assertEquals("DELETE FROM t WHERE b = ?", ((BaseRecord) statements.buffer.get(1)).sqlText);
        assertEquals("-- only a comment;",
                parse("-- only a comment", CommentStatement.class, 195).sqlText);
    }

    @Test
    public void syntaxErrorReportsWhereItStopped() throws Exception {
        String[][] cases = {
            {"SELECT a FROM WHERE b = 1", "WHERE (character 14)"},
            {"SELECT a FROM t WHERE", "(character 21)"},
            {"SELECT CASE a WHEN 1 THEN 2 END FROM t", "WHEN (character 14)"},
        };
        for (String[] c : cases) {
            try {
                parseAll(c[0]);
                fail(c[0]);
            } catch (SQLException e) {
                // The position is a zero-based offset. "SELECT a FROM " is 14 characters, so WHERE
                // starts at 14, and the 21-character second input stops at 21, its end, with no
                // token to name. The third case shows that the simple CASE form is rejected and
                // only the searched form parses.
                assertEquals(172032, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void expressionsOfIndexDefinitions() throws Exception {
        // The first argument picks the syntax: the call with 2 accepts xBase operators such as #
        // and .AND., and the call with 1 plain SQL.
        Object xbase = SqlParser.parse(2, "UPPER(name) # 'X' .AND. .NOT. DELETED()", 0, null);
        assertEquals(2, ExprFactory.toList(xbase, 63).size());
        Object sql = SqlParser.parse(1, "a + 1", 0, null);
        assertEquals("a+1", sql.toString());
    }

    /**
     * Reads TokenHandler's source: for each production, the deepest stack offset its action reads
     * and the nonterminal id it returns. Production k is the case k of the switch; cases that share
     * one body share its reads.
     */
    private static List<int[]> readActions() throws Exception {
        List<int[]> actions = new ArrayList<int[]>();
        // Only a line holding nothing but "case N:" counts as a label.
        Pattern label = Pattern.compile("^\\s*case (\\d+):\\s*$");
        Pattern offset = Pattern.compile("stackPos - (\\d+)");
        // The nonterminal is the first argument of the ParseResult an action returns.
        Pattern lhs = Pattern.compile("return new ParseResult\\((\\d+),");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
                "src/main/java/com/dorlafen/sql/TokenHandler.java"), "UTF-8"));
        try {
            List<Integer> group = new ArrayList<Integer>();
            boolean body = false;
            int depth = -1;
            int result = -1;
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = label.matcher(line);
                if (m.matches()) {
                    // Labels with no body between them fall through to one body, so they are
                    // gathered into one group; the next label after a body closes the group and
                    // records it for each of its productions.
                    if (body) {
                        for (int p : group)
                            actions.add(new int[] {p, depth, result});
                        group.clear();
                        body = false;
                        depth = -1;
                        result = -1;
                    }
                    group.add(Integer.valueOf(m.group(1)));
                    continue;
                }
                // Lines before the first case label are skipped.
                if (group.isEmpty())
                    continue;
                // The default label ends the scan; the group still open is recorded after the
                // loop.
                if (line.trim().startsWith("default:"))
                    break;
                // Any line with more than one non-blank character marks the body as started; a
                // lone brace does not.
                if (line.trim().length() > 1)
                    body = true;
                // Every match on a line counts; depth stays -1 for an action that reads no stack
                // slot.
                for (m = offset.matcher(line); m.find();)
                    depth = Math.max(depth, Integer.parseInt(m.group(1)));
                m = lhs.matcher(line);
                if (m.find())
                    result = Integer.parseInt(m.group(1));
            }
            for (int p : group)
                actions.add(new int[] {p, depth, result});
        } finally {
            in.close();
        }
        return actions;
    }

    @Test
    public void productionsFitTheirActions() throws Exception {
        short[][] productions = new SqlParser((ConnectionSettings) null).getProductions();
        List<int[]> actions = readActions();
        // There is one action per production, so every production needs its own case.
        assertEquals(productions.length, actions.size());
        for (int[] a : actions) {
            int p = a[0];
            // 416 is the embedded action before a subquery: it has no symbols of its own and
            // reads the "(" below it
            int rhs = p == 416 ? 1 : productions[p][1];
            assertTrue("production " + p + " has " + rhs + " symbols, its action reads offset "
                    + a[1], a[1] < rhs);
            // An action with no ParseResult keeps -1 and fails here.
            assertEquals("nonterminal of production " + p, a[2], productions[p][0]);
        }
    }

    @Test
    public void grammarTerminalsAreSymbolIds() throws Exception {
        StringBuilder grammar = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream("src/main/cup/sql.cup"), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null)
                grammar.append(line).append('\n');
        } finally {
            in.close();
        }
        // [^;] also matches newlines, so a terminal declaration spread over several lines is read
        // up to its semicolon.
        Matcher m = Pattern.compile("\\nterminal ([^;]*);").matcher(grammar);
        assertTrue(m.find());
        // Splitting on commas with the surrounding whitespace also drops the line breaks.
        String[] names = m.group(1).trim().split("\\s*,\\s*");
        assertEquals(201, names.length);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], i + 2, SymbolID.class.getField(names[i]).getInt(null));
    }
}
