/*
 * Runs the semantic action of each grammar reduction in a SQL parser. reduce reads the right-hand
 * symbols from semStack at offsets below stackPos and returns a ParseResult that carries the
 * left-hand symbol id and the value built from those symbols. Most actions pass a child value
 * through, start or extend a list, or call a constructor or factory; some validate their input and
 * throw SQLException. parserState supplies the source text, mode, catalog and location. It also
 * holds argIndex with argLists and aliasLists, one pair of subquery lists per nesting level, which
 * cases 416 and 417 open and close and cases 3, 53 and 62 attach to their node.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.parser.ParseResult;
import com.dorlafen.parser.ParseStack;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.TypeUtil;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Its only instance state is one parserState, so every reduce call reads and updates that same
 * object. The subquery level counter and lists carry over from one call to the next, so the
 * reductions of one input must run in order on the same instance.
 */
class TokenHandler {
    /**
     * Parse-wide state read and written by the actions: sourceText for statement and subquery
     * text, schema, location, the mode and catalog handed to expression factories, and argIndex
     * with the parallel argLists and aliasLists. It is used without a null check, so it must be
     * set before the first reduce call.
     */
    ParserState parserState;

    /**
     * Wraps a value in an AliasedExpression that carries the given alias.
     */
    private static final AliasedExpression toNamedValue(final Object value,
            final String alias) {
        // An AliasedExpression with no alias yet is reused and simply given the alias. One that
        // already carries an alias falls to the else branch and is wrapped in a new node, so its
        // own alias survives on the inner node.
        AliasedExpression child;
        if (value instanceof AliasedExpression
                && ((AliasedExpression) value).getAlias() == null)
            child = (AliasedExpression) value;
        else {
            // A null value becomes a node named "null" whose value is the string "null" and whose
            // override is cleared, so an aliased NULL still has a printable name and no null
            // value.
            if (value == null) {
                child = new AliasedExpression("null");
                child.setValue("null");
                child.setOverride(null);
            } else {
                // Any other value, including a Number, a String or an already aliased node, is
                // named by its toString text and kept as the node's value; for example the Integer
                // 5 with alias "n" gives a node named "5" that holds 5 and carries alias "n".
                child = new AliasedExpression(value.toString());
                child.setValue(value);
            }
        }
        // The alias, which may be null, is set last on whichever node was chosen above, so both
        // branches end with the same alias handling.
        child.setAlias(alias);
        return child;
    }

    /**
     * Resolves the expression and rejects it unless its type is boolean.
     */
    private static final Object checkBooleanExpr(final Object expr, final int fileType, final String nodeType) throws SQLException {
        // The callers pass the parser mode as fileType and the catalog as nodeType. The expression
        // is resolved first so that the type check sees the resolved form, and the resolved
        // object, not the input, is what the method returns.
        final Object resolved = ExprFactory.resolve(expr, fileType, nodeType);
        final int type = TypeUtil.getType(resolved);
        // Only Types.BIT and the one other code compared here pass. Any other code returned by
        // TypeUtil.getType raises a syntax error with code 270336 that quotes the original,
        // unresolved expression.
        if (type != Types.BIT && type != -80298029) {
            throw SQLState.SQLException("Syntax Error: Can't confirm whether "
                    + expr + " is a boolean expression.", 270336);
        }
        return resolved;
    }

    /**
     * Sets the alias on a named node or a table reference.
     *
     * @throws SQLException
     */
    private static final void setAlias(final Object obj, final String alias)
            throws SQLException {
        // An object that is neither JoinQuery nor a ColumnRef is left unchanged, and no error is
        // raised.
        if (obj instanceof JoinQuery)
            ((JoinQuery) obj).setAlias(alias);
        else if (obj instanceof ColumnRef)
            ((ColumnRef) obj).setAlias(alias);
    }

    /**
     * Both operands go through unwrapSingle first, so a parenthesized single value that case 273
     * wrapped in a one-element array is treated as the bare value; the mode and catalog from
     * parserState are passed on to ExprFactory.binary with the operator code.
     */
    private Object buildExpression(final int operator, final Object arg1,
            final Object arg2) throws SQLException {
        return ExprFactory.binary(operator, unwrapSingle(arg1),
                unwrapSingle(arg2), parserState.getMode(), parserState
                        .getCatalog());
    }

    /**
     * If it is an array with one element, return the element.
     */
    private static final Object unwrapSingle(Object obj) {
        // Only an Object[] of exactly one element is unwrapped. An empty array, a longer array,
        // null and any other object come back unchanged, so callers that need one operand test the
        // result for Object[] again, as cases 311 and 460 do.
        if (obj instanceof Object[]) {
            final Object[] array = (Object[]) obj;
            if (array.length == 1)
                obj = array[0];
        }
        return obj;
    }

    /**
     * Runs the semantic action of the given production and returns the resulting symbol.
     */
    public final ParseResult reduce(final int action, final ParseStack stack,
            final ObjectStack semStack, int stackPos) throws Exception {
        // Every action reads its inputs as semStack.elementAt(stackPos - k): offset 0 is the last
        // symbol of the production, and larger k reach further left. A production of n symbols
        // uses offsets up to n - 1, and offsets an action skips hold symbols whose values it does
        // not need.
        Object $1;
        ParseResult $$;

        // The first argument of each returned ParseResult is the id of the symbol the production
        // reduces to, so alternatives of one rule share an id; for example cases 4 to 37 all give
        // 3. Values are cast to the class each action expects, and a value of another class raises
        // ClassCastException.
        switch (action) {
        case 0:
        {
            $1 = null;
            StatementNode ctc0 = (StatementNode) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Accepting action: the parse stack is told to stop, and the StatementNode one below
            // the top, holding every statement of the input, is returned under id 0.
            stack.stop();
            return new ParseResult(0, ctc0);
        }
        case 1:
        {
            $1 = null;
            // The first statement starts a new StatementNode. It is stamped with
            // parserState.schema, and its buffer collects statements in source order.
            BaseRecord head = (BaseRecord) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            StatementNode ctc = new StatementNode();
            ctc.size = parserState.schema;
            ctc.buffer.add(head);
            return new ParseResult(1, ctc);
        }
        case 2:
        {
            $1 = null;
            StatementNode ctc1 = (StatementNode) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            BaseRecord head1 = (BaseRecord) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Each later statement is added to the StatementNode that case 1 created; the node is
            // reused, not copied, so buffer order matches source order.
            StatementNode ctc2 = ctc1;
            ctc2.buffer.add(head1);
            return new ParseResult(1, ctc2);
        }
        case 3:
        {
            $1 = null;
            BaseRecord expr = (BaseRecord) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The separator symbol supplies both the name stored on the record and, through its
            // start and end positions, the slice of source text kept as the record's sqlText.
            ParseResult sep = (ParseResult) semStack.elementAt(stackPos - 0);
            BaseRecord expr2 = expr;
            expr.name = (String) sep.value;
            // An end of 0 or below means the separator has no source position, so the whole source
            // text plus a semicolon becomes sqlText. Otherwise sqlText is sourceText from start up
            // to end, and substring throws if either position lies outside the text.
            if (sep.end <= 0L)
                expr.sqlText = parserState.sourceText + ";";
            else
                expr.sqlText = parserState.sourceText.substring(
                        (int) sep.start, (int) sep.end);
            // Level argIndex is the current one. A size of exactly argIndex + 1 means case 417
            // recorded subqueries at this level, so they become the record's lobSource children
            // and its subquery list. With a shorter list both fields keep the values the record
            // already had.
            if (parserState.argLists.size() == parserState.argIndex + 1) {
                expr.lobSource = SubqueryNode
                        .createChildren((ObjectList) parserState.argLists
                                .get(parserState.argIndex));
                expr.subquery = Subquery
                        .of((ObjectList) parserState.aliasLists
                                .get(parserState.argIndex));
            }
            // The next statement starts with no subqueries.
            parserState.argLists.clear();
            parserState.aliasLists.clear();
            return new ParseResult(2, expr2);
        }
        case 4:
        {
            $1 = null;
            // Cases 4 to 37 each accept one statement class and pass the object through unchanged
            // under id 3. The cast fixes which class each alternative may carry, and the later
            // cases all follow the same pattern.
            ExpressionNode expr = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, expr);
        }
        case 5:
        {
            $1 = null;
            ValueClause node = (ValueClause) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 6:
        {
            $1 = null;
            CreateTableStatement node = (CreateTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 7:
        {
            $1 = null;
            DropTableStatement node = (DropTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 8:
        {
            $1 = null;
            UpdateStatement node = (UpdateStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 9:
        {
            $1 = null;
            BitClause node = (BitClause) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 10:
        {
            $1 = null;
            CreateIndexStatement node = (CreateIndexStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 11:
        {
            $1 = null;
            DropIndexStatement node = (DropIndexStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 12:
        {
            $1 = null;
            ReindexStatement node = (ReindexStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 13:
        {
            $1 = null;
            CreateCatalogStatement node = (CreateCatalogStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 14:
        {
            $1 = null;
            CreateDatabaseStatement node = (CreateDatabaseStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 15:
        {
            $1 = null;
            DropDatabaseStatement node = (DropDatabaseStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 16:
        {
            $1 = null;
            PackDatabaseStatement node = (PackDatabaseStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 17:
        {
            $1 = null;
            TruncateDatabaseStatement node = (TruncateDatabaseStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 18:
        {
            $1 = null;
            AlterTableStatement node = (AlterTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 19:
        {
            $1 = null;
            TruncateTableStatement node = (TruncateTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 20:
        {
            $1 = null;
            PackTableStatement node = (PackTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 21:
        {
            $1 = null;
            LockTableStatement node = (LockTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 22:
        {
            $1 = null;
            UnlockTableStatement node = (UnlockTableStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 23:
        {
            $1 = null;
            CreateSequenceStatement node = (CreateSequenceStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 24:
        {
            $1 = null;
            DropSequenceStatement node = (DropSequenceStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 25:
        {
            $1 = null;
            AlterSequenceStatement node = (AlterSequenceStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 26:
        {
            $1 = null;
            SetTransactionStatement node = (SetTransactionStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 27:
        {
            $1 = null;
            StartTransactionStatement node = (StartTransactionStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 28:
        {
            $1 = null;
            CommitStatement node = (CommitStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 29:
        {
            $1 = null;
            RollbackStatement node = (RollbackStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 30:
        {
            $1 = null;
            SavepointStatement node = (SavepointStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 31:
        {
            $1 = null;
            ReleaseSavepointStatement node = (ReleaseSavepointStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 32:
        {
            $1 = null;
            CommentStatement node = (CommentStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 33:
        {
            $1 = null;
            CallStatement node = (CallStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 34:
        {
            $1 = null;
            SetStatement node = (SetStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 35:
        {
            $1 = null;
            DeclareStatement node = (DeclareStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 36:
        {
            $1 = null;
            CreateViewStatement node = (CreateViewStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 37:
        {
            $1 = null;
            DropViewStatement node = (DropViewStatement) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(3, node);
        }
        case 38:
        {
            $1 = null;
            // The comment statement is created empty; this production reads nothing from the
            // stack.
            CommentStatement ctc = new CommentStatement();
            return new ParseResult(14, ctc);
        }
        case 39:
        {
            $1 = null;
            ColumnRef column_ref = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object ifExist = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The second symbol is passed to BitClause as it is, whatever its class, together with
            // the column reference read one position below it.
            BitClause ctc = new BitClause(column_ref, ifExist);
            return new ParseResult(12, ctc);
        }
        case 40:
        {
            $1 = null;
            ColumnRef column_ref = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList col = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object val = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The reference, the list and the trailing value are read at offsets 3, 1 and 0;
            // offset 2 holds a symbol whose value is not needed.
            UpdateStatement ctc = new UpdateStatement(column_ref, col, val);
            return new ParseResult(13, ctc);
        }
        case 41:
        {
            $1 = null;
            ObjectList assignments = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The assignment list built by cases 45 and 46 is handed to SetStatement unchanged.
            SetStatement ctc = new SetStatement(assignments);
            return new ParseResult(38, ctc);
        }
        case 42:
        {
            $1 = null;
            ObjectList names = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnDef dataType = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object defaultValue = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The declared names, the column type built by cases 217 to 240 and the optional
            // default value from cases 43 and 44 form one DeclareStatement, so all names share one
            // type and default.
            DeclareStatement ctc = new DeclareStatement(names, dataType, defaultValue);
            return new ParseResult(39, ctc);
        }
        case 43:
            // Cases 43 and 44 are the absent and present forms of one optional element. Absence is
            // a plain null under id 115, so consumers test for null rather than for a marker
            // object.
            return new ParseResult(115, null);
        case 44:
        {
            $1 = null;
            Object comment = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(115, comment);
        }
        case 45:
        {
            $1 = null;
            ObjectList column_ref = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object column_ref2 = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = new ObjectList(10);
            // Each item is a two-slot array holding the target list at offset 2 and the assigned
            // value at offset 0. Case 46 appends more pairs to the same list, so the result has
            // one pair per assignment in source order.
            ctc.add((Object) new Object[] { column_ref, column_ref2 });
            return new ParseResult(63, ctc);
        }
        case 46:
        {
            $1 = null;
            ObjectList column_list = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList col = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object col2 = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = column_list;
            // The existing list from five symbols down is extended in place with the new pair; no
            // copy is made.
            ctc.add((Object) new Object[] { col, col2 });
            return new ParseResult(63, ctc);
        }
        case 47:
        {
            $1 = null;
            String name = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = new ObjectList(1);
            ctc.add((Object) name);
            // A single name is wrapped in a one-element list so that id 65 always carries an
            // ObjectList, whether this case or case 48 produced it.
            return new ParseResult(65, ctc);
        }
        case 48:
        {
            $1 = null;
            ObjectList name = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A parenthesized name list, already an ObjectList, passes through with its
            // parentheses dropped.
            return new ParseResult(65, name);
        }
        case 49:
        {
            $1 = null;
            String alia = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = new ObjectList(10);
            // Case 49 starts an alias list with one String, and case 50 appends to the same list
            // object for each further alias.
            ctc.add((Object) alia);
            return new ParseResult(64, ctc);
        }
        case 50:
        {
            $1 = null;
            ObjectList column_alias_list = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String alias_column = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = column_alias_list;
            ctc.add((Object) alias_column);
            return new ParseResult(64, ctc);
        }
        case 51:
        {
            $1 = null;
            String column_expr_sql = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object alias_name = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = new ObjectList(10);
            // Each item pairs a String with its alias value as a two-slot array. Case 52 appends
            // further pairs to the same list, so the layout is the same as in cases 45 and 46.
            ctc.add((Object) new Object[] { column_expr_sql, alias_name });
            return new ParseResult(62, ctc);
        }
        case 52:
        {
            $1 = null;
            ObjectList alia = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            String column_expr_sql = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object alias_name = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = alia;
            ctc.add((Object) new Object[] { column_expr_sql, alias_name });
            return new ParseResult(62, ctc);
        }
        case 53:
        {
            $1 = null;
            ExpressionNode exp = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList condition = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            final Object[] object_list = (Object[]) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Boolean forUpdate = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The condition and the parameter array are stored before the FOR UPDATE check, so
            // they are already set on the node even when that check throws.
            exp.condition = condition;
            exp.parameters = object_list;
            // A non-null Boolean means the FOR UPDATE form was present. It is accepted only for a
            // node with no alias and at most one operand, and it then sets the node's type to 75;
            // for example operands.size() of 2 raises the error with code 270336.
            if (forUpdate != null) {
                if (exp.alias != null || exp.operands.size() > 1)
                    throw SQLState.SQLException(
                            "Syntax Error: FOR UPDATE can only be used for one table.",
                            270336);
                exp.type = 75;
            }
            // Unlike cases 3 and 62, subqueries of the current level are appended to the existing
            // lobSource and combined with the existing subquery list rather than replacing them,
            // so children the node already held are kept.
            if (parserState.argLists.size() == parserState.argIndex + 1) {
                exp.lobSource = SubqueryNode.appendChildren(exp.lobSource,
                        (ObjectList) parserState.argLists
                                .get(parserState.argIndex));
                exp.subquery = Subquery.combine(exp.subquery,
                        (ObjectList) parserState.aliasLists
                                .get(parserState.argIndex));
            }
            return new ParseResult(17, exp);
        }
        case 54:
        {
            $1 = null;
            ExpressionNode exp = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(18, exp);
        }
        case 55:
        {
            $1 = null;
            PendingRowSet importGroup = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A set-operation group is wrapped into an ExpressionNode so that both alternatives of
            // id 18 carry the same class.
            ExpressionNode exp = new ExpressionNode(importGroup);
            return new ParseResult(18, exp);
        }
        case 56:
        {
            $1 = null;
            ExpressionNode left = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult operator = (ParseResult) semStack.elementAt(stackPos - 1);
            ExpressionNode exp = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A group starts from two query nodes joined by an operator symbol; only that symbol's
            // type code is kept, not its text or value.
            PendingRowSet group = new PendingRowSet(left, operator.type, exp);
            return new ParseResult(19, group);
        }
        case 57:
        {
            $1 = null;
            PendingRowSet setOperator = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            final ParseResult type = (ParseResult) semStack.elementAt(stackPos - 1);
            ExpressionNode exp = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A further operator and query are added to the existing group in place, and the same
            // group object is returned rather than a new nested one.
            setOperator.addEntry(type.type, exp);
            return new ParseResult(19, setOperator);
        }
        case 58:
        {
            $1 = null;
            PendingRowSet union = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParseResult unionSql = (ParseResult) semStack.elementAt(stackPos - 1);
            ExpressionNode expressionBlock = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Here the left side is already a group, and a new group is built with that whole
            // group as its left operand and the query at offset 0 as its right, with the operator
            // type read at offset 1.
            PendingRowSet sourceSet = new PendingRowSet(union, unionSql.type, expressionBlock);
            return new ParseResult(19, sourceSet);
        }
        case 59:
        {
            $1 = null;
            PendingRowSet union = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ParseResult unionSql = (ParseResult) semStack.elementAt(stackPos - 3);
            PendingRowSet unionGroupExpr = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The parenthesized right-hand group becomes one more entry of the left set, as a
            // plain SELECT does in case 57.
            union.addEntry(unionSql.type, unionGroupExpr);
            return new ParseResult(19, union);
        }
        case 60:
        {
            $1 = null;
            PendingRowSet union = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            ParseResult unionSql = (ParseResult) semStack.elementAt(stackPos - 3);
            PendingRowSet groupExpr = (PendingRowSet) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A parenthesized group on the right, read at offset 1, is joined to the left group
            // five symbols down by building a new group, unlike case 59, which adds the right
            // group into the left one.
            PendingRowSet set = new PendingRowSet(union, unionSql.type, groupExpr);
            return new ParseResult(19, set);
        }
        case 61:
        {
            $1 = null;
            ExpressionNode exp = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(16, exp);
        }
        case 62:
        {
            $1 = null;
            ExpressionNode join_expr = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            ObjectList leftGroup = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            Object joinOperator = ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Object[] columnRef = (Object[]) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList condition = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Boolean onCondition = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object arg = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // resolve may return another node than the one it was called on, so its result
            // replaces join_expr before any subqueries are attached.
            join_expr = join_expr.resolve(leftGroup,
                    joinOperator, columnRef, condition, onCondition, arg);
            // Subqueries of the current level replace lobSource and subquery outright here, as in
            // case 3, instead of being appended as in case 53.
            if (parserState.argLists.size() == parserState.argIndex + 1) {
                join_expr.lobSource = SubqueryNode
                        .createChildren((ObjectList) parserState.argLists
                                .get(parserState.argIndex));
                join_expr.subquery = Subquery
                        .of((ObjectList) parserState.aliasLists
                                .get(parserState.argIndex));
            }
            return new ParseResult(16, join_expr);
        }
        case 63:
        {
            $1 = null;
            Object tableRef = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Object alias = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ObjectList arg1 = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object arg2 = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The four symbols are passed to the ExpressionNode constructor in source order; only
            // the third is cast, to ObjectList.
            ExpressionNode ctc = new ExpressionNode(tableRef, alias, arg1, arg2);
            return new ParseResult(15, ctc);
        }
        case 64:
        {
            $1 = null;
            ColumnRef columnName = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object whenObjectClause = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 64 builds the clause with no middle list, while case 65 passes the list read at
            // offset 2; the last argument comes from offset 0 in both.
            ValueClause ctc = new ValueClause(columnName, null, whenObjectClause);
            return new ParseResult(11, ctc);
        }
        case 65:
        {
            $1 = null;
            ColumnRef columnName = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList whenObjectClause = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object subField = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ValueClause ctc = new ValueClause(columnName, whenObjectClause, subField);
            return new ParseResult(11, ctc);
        }
        case 66:
        {
            $1 = null;
            ObjectList when_object = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 66 to 68 put an ObjectList, an ExpressionNode or a ParameterRef under the same
            // id 54, so code that reads this symbol must test which class it received.
            return new ParseResult(54, when_object);
        }
        case 67:
        {
            $1 = null;
            ExpressionNode value = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(54, value);
        }
        case 68:
        {
            $1 = null;
            ParameterRef when_column = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(54, when_column);
        }
        case 69:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnRef name = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The optional flag may be null, and it is passed to the statement as it is together
            // with the sequence name.
            DropSequenceStatement drop = new DropSequenceStatement(name, ifExists);
            return new ParseResult(29, drop);
        }
        case 70:
        {
            $1 = null;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnRef sequenceName = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            CompactHashMap options = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The option map is optional and may be null. A map holding key 163, which the message
            // names RESTART, is rejected for CREATE before any statement object is built.
            if (options != null && options.containsKey(163))
                throw SQLState.SQLException(
                        "Syntax Error: RESTART properity can't be used in CREATE SEQUENCE.",
                        270336);
            CreateSequenceStatement create = new CreateSequenceStatement(sequenceName, ifNotExists, options);
            return new ParseResult(28, create);
        }
        case 71:
        {
            $1 = null;
            ColumnRef sequenceName = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            CompactHashMap options = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // ALTER makes the reverse check of case 70: a map holding key 161, which the message
            // names START, is rejected, while key 163 is allowed here.
            if (options != null && options.containsKey(161))
                throw SQLState.SQLException(
                        "Syntax Error: START properity can't be used in ALTER SEQUENCE.",
                        270336);
            AlterSequenceStatement alter = new AlterSequenceStatement(sequenceName, options);
            return new ParseResult(30, alter);
        }
        case 72:
            // A missing option list is null, so cases 70 and 71 may receive null options; both
            // test for null before using the map.
            return new ParseResult(131, null);
        case 73:
        {
            $1 = null;
            CompactHashMap option_config = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(131, option_config);
        }
        case 74:
        {
            $1 = null;
            ParseResult sequenceOption = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The first option starts a new map. SequenceOptions.setOption stores it under the
            // option's symbolId, and its value may be null for the forms in which cases 88, 90, 92
            // and 94 cleared it.
            CompactHashMap map = new CompactHashMap();
            SequenceOptions.setOption(map, sequenceOption.symbolId, sequenceOption.value);
            return new ParseResult(132, map);
        }
        case 75:
        {
            $1 = null;
            CompactHashMap optionConfig = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ParseResult sequenceOption = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Each later option goes into the same map object. What a repeated key does is decided
            // by SequenceOptions.setOption.
            SequenceOptions.setOption(optionConfig, sequenceOption.symbolId, sequenceOption.value);
            return new ParseResult(132, optionConfig);
        }
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        {
            $1 = null;
            ParseResult option = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Eight option forms pass their inner value through unchanged under id 130. That value
            // is later read as a ParseResult by cases 74 and 75, which use its symbolId and value.
            return new ParseResult(130, option);
        }
        case 84:
        {
            $1 = null;
            ParseResult typeSql = (ParseResult) semStack.elementAt(stackPos - 0);
            // The type token's own type must be one of the four JDBC integer codes; any other
            // code, for example Types.DECIMAL, raises the syntax error. The token itself, with its
            // type, is passed on as the option.
            if (typeSql.type != Types.SMALLINT && typeSql.type != Types.TINYINT
                    && typeSql.type != Types.INTEGER && typeSql.type != Types.BIGINT)
                throw SQLState.SQLException(
                        "Syntax Error: CREATE SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT",
                        270336);
            return new ParseResult(122, typeSql);
        }
        case 85:
        {
            $1 = null;
            ParseResult startSql = (ParseResult) semStack.elementAt(stackPos - 1);
            // The keyword's own ParseResult is reused as the option record. Its value is
            // overwritten with the number that follows it, so later code takes the option kind
            // from the token and the amount from value.
            startSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(123, startSql);
        }
        case 86:
        {
            $1 = null;
            ParseResult incrementSql = (ParseResult) semStack.elementAt(stackPos - 1);
            // Same pattern as case 85: the keyword token carries the number that follows it,
            // returned under id 128.
            incrementSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(128, incrementSql);
        }
        case 87:
        {
            $1 = null;
            ParseResult minSql = (ParseResult) semStack.elementAt(stackPos - 1);
            // Same reuse of the keyword token, here under id 124, with the number from offset 0
            // stored as its value.
            minSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(124, minSql);
        }
        case 88:
        {
            $1 = null;
            ParseResult no = (ParseResult) semStack.elementAt(stackPos - 0);
            // A form without a number clears the token's value to null and shares id 125 with case
            // 89, so a consumer sees the option key with a null amount instead of a number.
            no.value = null;
            return new ParseResult(125, no);
        }
        case 89:
        {
            $1 = null;
            ParseResult maxSql = (ParseResult) semStack.elementAt(stackPos - 1);
            maxSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(125, maxSql);
        }
        case 90:
        {
            $1 = null;
            ParseResult no = (ParseResult) semStack.elementAt(stackPos - 0);
            // As in case 88, the amount is cleared to null, and the id 126 is shared with case 91.
            no.value = null;
            return new ParseResult(126, no);
        }
        case 91:
        {
            $1 = null;
            ParseResult cacheSql = (ParseResult) semStack.elementAt(stackPos - 1);
            cacheSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(126, cacheSql);
        }
        case 92:
        {
            $1 = null;
            ParseResult no = (ParseResult) semStack.elementAt(stackPos - 0);
            // As in case 88, the amount is cleared to null, and the id 127 is shared with case 93.
            no.value = null;
            return new ParseResult(127, no);
        }
        case 93:
        {
            $1 = null;
            ParseResult cycleSql = (ParseResult) semStack.elementAt(stackPos - 1);
            cycleSql.value = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(127, cycleSql);
        }
        case 94:
        {
            $1 = null;
            ParseResult no = (ParseResult) semStack.elementAt(stackPos - 0);
            // As in case 88, the amount is cleared to null, and the id 129 is shared with case 95.
            no.value = null;
            return new ParseResult(129, no);
        }
        case 95:
        {
            $1 = null;
            ParseResult cycleSql = (ParseResult) semStack.elementAt(stackPos - 0);
            // The token is passed on with its value untouched, unlike case 94, which clears it;
            // both forms share id 129.
            return new ParseResult(129, cycleSql);
        }
        case 96:
        {
            $1 = null;
            CommitStatement ctc = new CommitStatement();
            return new ParseResult(33, ctc);
        }
        case 97:
        {
            $1 = null;
            String name = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The name may be null when the optional name of case 98 is absent, so
            // RollbackStatement must handle a rollback without a name.
            RollbackStatement rollback = new RollbackStatement(name);
            return new ParseResult(34, rollback);
        }
        case 98:
            // Cases 98 and 99 give an absent or present name under id 137; absence is null.
            return new ParseResult(137, null);
        case 99:
        {
            $1 = null;
            String conditionValueSql = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(137, conditionValueSql);
        }
        case 100:
        {
            $1 = null;
            String name = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The savepoint name read at offset 0 is passed straight to the statement.
            SavepointStatement savepoint = new SavepointStatement(name);
            return new ParseResult(35, savepoint);
        }
        case 101:
        {
            $1 = null;
            String num = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The String at offset 0 is the savepoint name that ReleaseSavepointStatement
            // receives.
            ReleaseSavepointStatement expression = new ReleaseSavepointStatement(num);
            return new ParseResult(36, expression);
        }
        case 102:
        {
            $1 = null;
            CompactHashMap modes = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The mode map is turned into a session context under key 173, the same tag that cases
            // 109 to 112 give their fixed values.
            SetTransactionStatement set = new SetTransactionStatement(
                    SessionContext.fromOptions(173, modes));
            return new ParseResult(31, set);
        }
        case 103:
        {
            $1 = null;
            CompactHashMap sequenceNextValueForExpr = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Same conversion as case 102, here wrapped in a StartTransactionStatement.
            StartTransactionStatement next_value = new StartTransactionStatement(
                    SessionContext.fromOptions(173, sequenceNextValueForExpr));
            return new ParseResult(32, next_value);
        }
        case 104:
        {
            $1 = null;
            // Without any modes the statement gets a null context rather than an empty one.
            StartTransactionStatement next_value = new StartTransactionStatement(null);
            return new ParseResult(32, next_value);
        }
        case 105:
        {
            $1 = null;
            ParseResult sequenceProSql = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The first mode starts a new map through SessionContext.setOption, keyed by its
            // symbolId; case 106 adds each later mode to the same map.
            CompactHashMap prog = new CompactHashMap();
            SessionContext.setOption(prog, sequenceProSql.symbolId, sequenceProSql.value);
            return new ParseResult(133, prog);
        }
        case 106:
        {
            $1 = null;
            CompactHashMap sequenceAssangemtSql = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult sequenceProSql = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            SessionContext.setOption(sequenceAssangemtSql, sequenceProSql.symbolId, sequenceProSql.value);
            return new ParseResult(133, sequenceAssangemtSql);
        }
        case 107:
        {
            $1 = null;
            ParseResult sqltypesSql = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 107 and 108 pass their inner ParseResult through unchanged, so cases 105 and
            // 106 can read its symbolId and value.
            return new ParseResult(134, sqltypesSql);
        }
        case 108:
        {
            $1 = null;
            ParseResult sequenceSessionSql = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(134, sequenceSessionSql);
        }
        case 109:
        {
            $1 = null;
            // Cases 109 to 112 each yield a ParseResult tagged 173 that holds one fixed integer,
            // 1, 2, 4 or 8 in turn, which case 105 or 106 then stores in the map under that tag.
            ParseResult prog = new ParseResult(173, new Integer(1));
            return new ParseResult(135, prog);
        }
        case 110:
        {
            $1 = null;
            ParseResult prog = new ParseResult(173, new Integer(2));
            return new ParseResult(135, prog);
        }
        case 111:
        {
            $1 = null;
            ParseResult prog = new ParseResult(173, new Integer(4));
            return new ParseResult(135, prog);
        }
        case 112:
        {
            $1 = null;
            ParseResult prog = new ParseResult(173, new Integer(8));
            return new ParseResult(135, prog);
        }
        case 113:
        {
            $1 = null;
            // Cases 113 and 114 yield a ParseResult tagged 180 that holds TRUE or FALSE.
            ParseResult session = new ParseResult(180, Boolean.TRUE);
            return new ParseResult(136, session);
        }
        case 114:
        {
            $1 = null;
            ParseResult session = new ParseResult(180, Boolean.FALSE);
            return new ParseResult(136, session);
        }
        case 115:
        {
            $1 = null;
            String procedure = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ObjectList arguments = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A call without a return parameter passes null in the first position; the procedure
            // name and argument list come from offsets 2 and 1.
            CallStatement ctc = new CallStatement(null, procedure, arguments);
            return new ParseResult(37, ctc);
        }
        case 116:
        {
            $1 = null;
            // The return parameter lies five symbols below the top, and the name and arguments are
            // read at the same offsets as in case 115.
            ParameterRef returnParameter = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            String procedure = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ObjectList arguments = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            CallStatement ctc = new CallStatement(returnParameter, procedure, arguments);
            return new ParseResult(37, ctc);
        }
        case 117:
            // Cases 117 and 118 both give a null argument list; case 119 passes the list found
            // inside the delimiters at offset 1.
            return new ParseResult(119, null);
        case 118:
            return new ParseResult(119, null);
        case 119:
        {
            $1 = null;
            ObjectList columnAsAliasParameterList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            return new ParseResult(119, columnAsAliasParameterList);
        }
        case 120:
        {
            $1 = null;
            ParameterRef whenObject = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 120 starts the argument list with one ParameterRef, and case 121 appends
            // further ParameterRefs to the same list.
            ObjectList ctc = new ObjectList(10);
            ctc.add(whenObject);
            return new ParseResult(118, ctc);
        }
        case 121:
        {
            $1 = null;
            ObjectList columnAsAliasParameterList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParameterRef whenObject = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnAsAliasParameterList;
            ctc.add(whenObject);
            return new ParseResult(118, ctc);
        }
        case 122:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The optional flag may be null and is passed with the table reference to the
            // statement.
            DropTableStatement ctc = new DropTableStatement(table, ifExists);
            return new ParseResult(5, ctc);
        }
        case 123:
        {
            $1 = null;
            // The head is itself a ParseResult stored as the value at offset 4. This form has an
            // AS source at offset 0 and passes null for both the column and the constraint lists.
            ParseResult head = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object asSource = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CreateTableStatement ctc = new CreateTableStatement(head, table, ifNotExists, null, null, asSource);
            return new ParseResult(4, ctc);
        }
        case 124:
        {
            $1 = null;
            ParseResult head = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList[] elements = (ObjectList[]) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // elements[0] holds the column definitions, and elements[1] holds the constraints or
            // null when none was declared; both go to the statement with no AS source.
            CreateTableStatement ctc = new CreateTableStatement(head, table, ifNotExists,
                    elements[0], elements[1], null);
            return new ParseResult(4, ctc);
        }
        case 125:
        {
            $1 = null;
            ParseResult head = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList[] elements = (ObjectList[]) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object asSource = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // This form carries both an element list and an AS source, so all three optional
            // arguments of the constructor are filled.
            CreateTableStatement ctc = new CreateTableStatement(head, table, ifNotExists,
                    elements[0], elements[1], asSource);
            return new ParseResult(4, ctc);
        }
        case 126:
        {
            $1 = null;
            ColumnDef existSql = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A two-slot array starts with one column list and no constraint list, which case 128
            // creates only when the first constraint appears; code that reads elements[1] must
            // allow null.
            final ObjectList[] ctc = new ObjectList[] { new ObjectList(10), null };
            ctc[0].add(existSql);
            return new ParseResult(80, ctc);
        }
        case 127:
        {
            $1 = null;
            ObjectList[] existSql = (ObjectList[]) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnDef existsSql = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList[] ctc = existSql;
            // A further column definition is added to the column list of the same array object.
            ctc[0].add(existsSql);
            return new ParseResult(80, ctc);
        }
        case 128:
        {
            $1 = null;
            final ObjectList[] existSql = (ObjectList[]) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ConstraintSpec foreignKey = (ConstraintSpec) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList[] ctc = existSql;
            // The constraint list is created on first use, so a table that declares no constraint
            // keeps null in slot 1.
            if (ctc[1] == null)
                ctc[1] = new ObjectList();
            ctc[1].add(foreignKey);
            return new ParseResult(80, ctc);
        }
        case 129:
        {
            $1 = null;
            // Cases 129 and 130 put either an ExpressionNode or a ParameterRef under id 68.
            ExpressionNode value = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(68, value);
        }
        case 130:
        {
            $1 = null;
            ParameterRef whenColumn = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(68, whenColumn);
        }
        case 131:
        case 132:
        case 133:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        {
            $1 = null;
            // Cases 131 to 155 pass the whole token ParseResult, not just its value, under id 43,
            // so consumers still see the token's type and text.
            ParseResult option = (ParseResult) semStack.elementAt(stackPos - 0);
            return new ParseResult(43, option);
        }
        case 156:
        {
            $1 = null;
            // A plain name String passes through under id 44.
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(44, columnName);
        }
        case 157:
        {
            $1 = null;
            // The value here is itself a ParseResult, and its own value is the name text. Case 157
            // unwraps it so that id 44 always carries a String.
            String columnName = (String) ((ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value).value;
            return new ParseResult(44, columnName);
        }
        case 158:
        {
            $1 = null;
            String columnRef = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(46, columnRef);
        }
        case 159:
        {
            $1 = null;
            Object value = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Only an AliasedExpression is accepted as a column name, and its getName result is
            // used; any other value raises a syntax error with code 270336.
            if (value instanceof AliasedExpression) {
                final String columnRef = ((AliasedExpression) value).getName();
                return new ParseResult(46, columnRef);
            }
            throw SQLState.SQLException(
                    "Syntax Error: {v 'columnName'} should be used as column name",
                    270336);
        }
        case 160:
        {
            $1 = null;
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(47, columnName);
        }
        case 161:
        {
            $1 = null;
            String columnRef = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Two name parts are joined with a dot; for example "t" and "c" give "t.c".
            String buf = columnRef + "." + columnName;
            return new ParseResult(47, buf);
        }
        case 162:
        {
            $1 = null;
            String columnNameList = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 162 starts a name list with one String, and case 163 appends to the same list
            // for each further name.
            ObjectList ctc = new ObjectList(10);
            ctc.add((Object) columnNameList);
            return new ParseResult(76, ctc);
        }
        case 163:
        {
            $1 = null;
            ObjectList columnGroup = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String name = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnGroup;
            ctc.add((Object) name);
            return new ParseResult(76, ctc);
        }
        case 164:
        {
            $1 = null;
            // Case 164 passes the value through with no alias, so id 69 may carry any class.
            Object alias = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(69, alias);
        }
        case 165:
        {
            $1 = null;
            // The alias directly follows the value: the value is at offset 1 and the alias at
            // offset 0, and toNamedValue combines them.
            AliasedExpression result = toNamedValue(((ParseResult) semStack.elementAt(stackPos - 1)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(69, result);
        }
        case 166:
        {
            $1 = null;
            // One symbol lies between the value at offset 2 and the alias at offset 0; otherwise
            // the handling is the same as in case 165.
            AliasedExpression result = toNamedValue(((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(69, result);
        }
        case 167:
        {
            $1 = null;
            // An empty String array is another alternative of id 69, so consumers must allow an
            // array as well as aliased values.
            final String[] ctc = new String[0];
            return new ParseResult(69, ctc);
        }
        case 168:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            // The String read at offset 2 is wrapped in a one-element String array.
            final String[] ctc = new String[] { varchar };
            return new ParseResult(69, ctc);
        }
        case 169:
        {
            $1 = null;
            // Cases 169 to 171 put either a Boolean or a column list under id 83; case 171 gives
            // FALSE without reading the stack.
            Boolean value = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(83, value);
        }
        case 170:
        {
            $1 = null;
            ObjectList columnGroup = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            return new ParseResult(83, columnGroup);
        }
        case 171:
        {
            $1 = null;
            final Boolean ctc = Boolean.FALSE;
            return new ParseResult(83, ctc);
        }
        case 172:
            // Cases 172 and 173 give null or TRUE, so absence of the option is null rather than
            // FALSE.
            return new ParseResult(48, null);
        case 173:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(48, ctc);
        }
        case 174:
            // Case 174 gives null for no limit, case 175 a bare Number, and case 176 a one-element
            // array, so the wrapping tells the percent form apart from a plain count.
            return new ParseResult(84, null);
        case 175:
        {
            $1 = null;
            Number top = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(84, top);
        }
        case 176:
        {
            $1 = null;
            Number num = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The bound is checked on intValue, so a fractional number is truncated first: 100.5
            // passes as 100, 50 gives {50}, and 150 or -1 raises a syntax error with code 270336.
            if (num.intValue() >= 0 && num.intValue() <= 100) {
                Object[] topClause = { num };
                return new ParseResult(84, topClause);
            }
            throw SQLState.SQLException(
                    "Syntax Error: n of 'top n percent' should between 0~100.",
                    270336);
        }
        case 177:
        {
            $1 = null;
            Object objectList = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 177 starts the list with one value of any class, and case 178 appends to the
            // same list.
            final ObjectList ctc = new ObjectList(10);
            ctc.add(objectList);
            return new ParseResult(77, ctc);
        }
        case 178:
        {
            $1 = null;
            ObjectList columnNameGroup = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object objectList = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnNameGroup;
            ctc.add(objectList);
            return new ParseResult(77, ctc);
        }
        case 179:
        {
            $1 = null;
            String num = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 179 and 180 turn a single name into a ColumnRef built with the one-argument
            // constructor.
            ColumnRef expression = new ColumnRef(num);
            return new ParseResult(71, expression);
        }
        case 180:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ColumnRef expression = new ColumnRef(varchar);
            return new ParseResult(71, expression);
        }
        case 181:
        {
            $1 = null;
            String objectList2 = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            String objectList3 = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String objectList4 = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A three-part name is split into the first three constructor arguments in source
            // order, with null as the fourth.
            ColumnRef ctc = new ColumnRef(objectList2, objectList3, objectList4, null);
            return new ParseResult(71, ctc);
        }
        case 182:
        {
            $1 = null;
            String objectList1 = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String objectList2 = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A two-part name leaves the first constructor slot null and fills the next two, so a
            // two-part and a three-part name line up by their last parts.
            ColumnRef ctc = new ColumnRef(null, objectList1, objectList2, null);
            return new ParseResult(71, ctc);
        }
        case 183:
        {
            $1 = null;
            // A ColumnRef passes through unchanged under id 73.
            ColumnRef columnGroupObject = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(73, columnGroupObject);
        }
        case 184:
        {
            $1 = null;
            // The accessor's index is the position of the latest subquery in the current level's
            // list: with two subqueries recorded at this level it gets 1. The list at argIndex is
            // read without any check that it exists.
            ResultSetAccessor ctc = new ResultSetAccessor(
                    ((ObjectList) parserState.argLists.get(parserState.argIndex)).size() - 1,
                    parserState.location);
            return new ParseResult(73, ctc);
        }
        case 185:
        {
            $1 = null;
            JoinQuery joinExpr = (JoinQuery) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A join in parentheses is marked flattened and otherwise passed through as the same
            // object.
            joinExpr.flattened = true;
            return new ParseResult(73, joinExpr);
        }
        case 186:
        {
            $1 = null;
            ObjectList list_of_list = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            String table_ref_sql = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList list_column_def = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The rows come from offset 6, the name from offset 3 and the column list from offset
            // 1; the location and catalog come from parserState.
            ValuesStatement valuesList = new ValuesStatement(table_ref_sql, list_column_def, list_of_list,
                    parserState.location, parserState.getCatalog());
            return new ParseResult(73, valuesList);
        }
        case 187:
        {
            $1 = null;
            ColumnRef objectList = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(72, objectList);
        }
        case 188:
        {
            $1 = null;
            ColumnRef tableColumnRefInOrder = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ColumnRef table_column_ref_in_order = tableColumnRefInOrder;
            // The alias is set on the same ColumnRef, which is then returned; no new reference is
            // built.
            setAlias(tableColumnRefInOrder, objectList);
            return new ParseResult(72, table_column_ref_in_order);
        }
        case 189:
        {
            $1 = null;
            ColumnRef tableColumnRefInOrder = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ColumnRef table_column_ref_in_order = tableColumnRefInOrder;
            // Same as case 188, with one symbol between the reference and the alias.
            setAlias(tableColumnRefInOrder, objectList);
            return new ParseResult(72, table_column_ref_in_order);
        }
        case 190:
        {
            $1 = null;
            Object tableColumnRefInOrder = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(74, tableColumnRefInOrder);
        }
        case 191:
        {
            $1 = null;
            Object tableColumnRefInOrder = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            Object table_column_ref_sql = tableColumnRefInOrder;
            // Whatever class the source has, the same object is returned, and setAlias records the
            // alias only for the two classes it tests.
            setAlias(tableColumnRefInOrder, objectList);
            return new ParseResult(74, table_column_ref_sql);
        }
        case 192:
        {
            $1 = null;
            Object tableColumnRefInOrder = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            Object table_column_ref_sql = tableColumnRefInOrder;
            setAlias(tableColumnRefInOrder, objectList);
            return new ParseResult(74, table_column_ref_sql);
        }
        case 193:
        {
            $1 = null;
            Object tableColumnRefInOrder = ((ParseResult) semStack.elementAt(stackPos - 11)).value;
            String binaryRelationalOp1 = (String) ((ParseResult) semStack.elementAt(stackPos - 8)).value;
            Object tableColumnRefInOrder2 = ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            Object columnRef = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            String binaryRelationalOp2 = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Values are read at offsets 11, 8, 6, 3 and 0, and the symbols in between are not
            // used; the location comes from parserState.
            PivotQuery ctc = new PivotQuery(tableColumnRefInOrder, binaryRelationalOp1,
                    tableColumnRefInOrder2, columnRef, binaryRelationalOp2,
                    parserState.location);
            return new ParseResult(74, ctc);
        }
        case 194:
        {
            $1 = null;
            Object tableColumnRefInOrder = ((ParseResult) semStack.elementAt(stackPos - 10)).value;
            String binaryRelationalOp1 = (String) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            Object tableColumnRefInOrder2 = ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            Object columnRef = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String binaryRelationalOp2 = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The production is one symbol shorter than in case 193, so each offset is one smaller
            // while the constructor call stays the same.
            PivotQuery ctc = new PivotQuery(tableColumnRefInOrder, binaryRelationalOp1,
                    tableColumnRefInOrder2, columnRef, binaryRelationalOp2,
                    parserState.location);
            return new ParseResult(74, ctc);
        }
        case 195:
        {
            $1 = null;
            Object select = ((ParseResult) semStack.elementAt(stackPos - 12)).value;
            String procedureName1 = (String) ((ParseResult) semStack.elementAt(stackPos - 9)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            ObjectList list_bind = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            String procedureName2 = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The five values from offsets 12, 9, 7, 4 and 0 go to KeyedResultSet together with
            // the parser location.
            KeyedResultSet ctc = new KeyedResultSet(select, procedureName1, objectList, list_bind,
                    procedureName2, parserState.location);
            return new ParseResult(74, ctc);
        }
        case 196:
        {
            $1 = null;
            Object select = ((ParseResult) semStack.elementAt(stackPos - 11)).value;
            String procedureName1 = (String) ((ParseResult) semStack.elementAt(stackPos - 8)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            ObjectList list_bind = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            String table_ref_sql = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The production is one symbol shorter than in case 195, so each offset is one
            // smaller.
            KeyedResultSet ctc = new KeyedResultSet(select, procedureName1, objectList, list_bind,
                    table_ref_sql, parserState.location);
            return new ParseResult(74, ctc);
        }
        case 197:
        {
            $1 = null;
            Object selectOp = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParseResult from = (ParseResult) semStack.elementAt(stackPos - 2);
            Object objectList = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object setting = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The middle symbol supplies two facts: its type code, and whether its value is
            // non-null, which is passed as a boolean.
            JoinQuery ctc = new JoinQuery(selectOp, objectList, from.type, from.value != null, setting);
            return new ParseResult(61, ctc);
        }
        case 198:
        {
            $1 = null;
            JoinQuery selectOp = (JoinQuery) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParseResult procedureName = (ParseResult) semStack.elementAt(stackPos - 2);
            Object objectList = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object setting = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The JoinQuery built for the earlier join becomes the first argument of the new one,
            // so each further join wraps the previous result.
            JoinQuery ctc = new JoinQuery(selectOp, objectList, procedureName.type,
                    procedureName.value != null, setting);
            return new ParseResult(61, ctc);
        }
        case 199:
            // An absent condition is null; case 200 checks that a present one is boolean, and case
            // 201 passes a list through.
            return new ParseResult(60, null);
        case 200:
        {
            $1 = null;
            // The condition must resolve to a boolean type, otherwise checkBooleanExpr throws; the
            // resolved form is stored.
            Object objectList = checkBooleanExpr(((ParseResult) semStack.elementAt(stackPos - 0)).value,
                    parserState.getMode(), parserState.getCatalog());
            return new ParseResult(60, objectList);
        }
        case 201:
        {
            $1 = null;
            ObjectList objectList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            return new ParseResult(60, objectList);
        }
        case 202:
        {
            $1 = null;
            Object groupByExpr = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 202 and 203 pass their value through under id 75, either as any object or as a
            // JoinQuery.
            return new ParseResult(75, groupByExpr);
        }
        case 203:
        {
            $1 = null;
            JoinQuery unionLimitSql = (JoinQuery) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(75, unionLimitSql);
        }
        case 204:
        {
            $1 = null;
            Object columnRef = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 204 and 205 build one list of values of any class under id 79; cases 206 and
            // 207 do the same under id 89.
            final ObjectList ctc = new ObjectList(10);
            ctc.add(columnRef);
            return new ParseResult(79, ctc);
        }
        case 205:
        {
            $1 = null;
            ObjectList groupByColumnSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object columnName = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = groupByColumnSql;
            ctc.add(columnName);
            return new ParseResult(79, ctc);
        }
        case 206:
        {
            $1 = null;
            Object columnRef = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList ctc = new ObjectList(10);
            ctc.add(columnRef);
            return new ParseResult(89, ctc);
        }
        case 207:
        {
            $1 = null;
            ObjectList columnsListSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object columnName = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnsListSql;
            ctc.add(columnName);
            return new ParseResult(89, ctc);
        }
        case 208:
        {
            $1 = null;
            // The value is resolved against the mode and catalog once, here, before it is used as
            // a list item.
            Object objectList = ExprFactory.resolve(((ParseResult) semStack.elementAt(stackPos - 0)).value,
                    parserState.getMode(), parserState.getCatalog());
            return new ParseResult(88, objectList);
        }
        case 209:
        {
            $1 = null;
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The type definition already built by cases 217 to 240 receives the column name; the
            // same ColumnDef object is returned.
            ctc.setColumnName(columnName);
            return new ParseResult(66, ctc);
        }
        case 210:
        {
            $1 = null;
            ColumnDef option = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Cases 210 to 216 each modify the ColumnDef read one or two symbols down and return
            // it, so modifiers accumulate on one object; a later modifier of the same kind
            // overwrites an earlier one.
            option.setPrimaryKey(true);
            return new ParseResult(66, option);
        }
        case 211:
        {
            $1 = null;
            ColumnDef option = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            option.setUnique(true);
            return new ParseResult(66, option);
        }
        case 212:
        {
            $1 = null;
            ColumnDef object = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            // The default value is stored as whatever object the parser produced, with no type
            // check against the column.
            object.setDefaultValue(((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(66, object);
        }
        case 213:
        {
            $1 = null;
            ColumnDef lock_mode = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Case 213 stores nullable 1 and case 214, whose production has one more symbol,
            // stores 0; a later one in the same definition overwrites an earlier one.
            lock_mode.setNullable(1);
            return new ParseResult(66, lock_mode);
        }
        case 214:
        {
            $1 = null;
            ColumnDef lock_mode = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            lock_mode.setNullable(0);
            return new ParseResult(66, lock_mode);
        }
        case 215:
        {
            $1 = null;
            ColumnDef strait = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Auto increment is only flagged here; nothing checks it against the column's type.
            strait.setAutoIncrement(true);
            return new ParseResult(66, strait);
        }
        case 216:
        {
            $1 = null;
            ColumnDef whereClause = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            // The String at offset 0 is stored as the column's comment.
            whereClause.setComment((String) ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(66, whereClause);
        }
        case 217:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 0);
            // The type code comes from the type token's own type, with length and scale 0 and no
            // name.
            ColumnDef ctc = new ColumnDef(cs.type, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 218:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 0);
            // This form gets a default length of 255 when no length is written.
            ColumnDef ctc = new ColumnDef(cs.type, 255, 0, null);
            return new ParseResult(67, ctc);
        }
        case 219:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 3);
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The length in parentheses lies one symbol below the top, the type token three below,
            // and intValue truncates a fractional length.
            ColumnDef ctc = new ColumnDef(cs.type, value.intValue(), 0, null);
            return new ParseResult(67, ctc);
        }
        case 220:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(cs.type, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 221:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 3);
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(cs.type, value.intValue(), 0, null);
            return new ParseResult(67, ctc);
        }
        case 222:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(cs.type, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 223:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 3);
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(cs.type, value.intValue(), 0, null);
            return new ParseResult(67, ctc);
        }
        case 224:
        {
            $1 = null;
            final ParseResult cs = (ParseResult) semStack.elementAt(stackPos - 5);
            Number value1 = (Number) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Number value2 = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Both precision and scale come from the parentheses; for example (10, 2) gives length
            // 10 and scale 2 with the token's type.
            ColumnDef ctc = new ColumnDef(cs.type, value1.intValue(), value2.intValue(), null);
            return new ParseResult(67, ctc);
        }
        case 225:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            // This form always maps to Types.INTEGER, whatever the token itself says.
            ColumnDef ctc = new ColumnDef(Types.INTEGER, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 226:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            int value = ((Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value).intValue();
            int type;
            // Maps a declared numeric precision with no scale to an integer type. Precision below
            // 5 gives SMALLINT, below 10 gives INTEGER, and 10 or more gives BIGINT. For example, 8
            // gives INTEGER.
            if (value < 3)
                type = Types.SMALLINT;
            else if (value < 5)
                type = Types.SMALLINT;
            else if (value < 10)
                type = Types.INTEGER;
            else
                type = Types.BIGINT;
            // Only the type survives: the precision read above is not stored, so the ColumnDef
            // gets length 0; for example precision 12 gives BIGINT with length 0.
            ColumnDef ctc = new ColumnDef(type, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 227:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 5);
            Number value1 = (Number) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Number value2 = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            int value = value1.intValue();
            int scale = value2.intValue();
            int type;
            // With scale 0 the precision picks an integer type and is then reset to 0. Here the
            // INTEGER limit is strictly below 10, so exactly 10 gives BIGINT, as in case 226. A
            // non-zero scale keeps DECIMAL with both the precision and the scale.
            if (scale == 0) {
                if (value < 3)
                    type = Types.SMALLINT;
                else if (value < 5)
                    type = Types.SMALLINT;
                else if (value < 10)
                    type = Types.INTEGER;
                else
                    type = Types.BIGINT;
                value = 0;
            } else {
                type = Types.DECIMAL;
            }
            // For example precision 12 with scale 2 gives DECIMAL with length 12 and scale 2, and
            // precision 8 with scale 0 gives INTEGER with length 0 and scale 0.
            ColumnDef ctc = new ColumnDef(type, value, scale, null);
            return new ParseResult(67, ctc);
        }
        case 228:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(Types.INTEGER, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 229:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            // This form maps to the fixed code 1115 with no length; case 231 does the same.
            ColumnDef ctc = new ColumnDef(1115, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 230:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A CHAR column gets the length written in parentheses; case 232 is the same for
            // another spelling.
            ColumnDef ctc = new ColumnDef(Types.CHAR, value.intValue(), 0, null);
            return new ParseResult(67, ctc);
        }
        case 231:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(1115, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 232:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(Types.CHAR, value.intValue(), 0, null);
            return new ParseResult(67, ctc);
        }
        case 233:
        {
            $1 = null;
            String charStr = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Types.OTHER is used and the name String is kept as the fourth argument, so the
            // actual type is named by that text.
            ColumnDef ctc = new ColumnDef(Types.OTHER, 0, 0, charStr);
            return new ParseResult(67, ctc);
        }
        case 234:
        {
            $1 = null;
            String charStr = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Number value = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Same as case 233 with a length read one symbol below the top.
            ColumnDef ctc = new ColumnDef(Types.OTHER, value.intValue(), 0, charStr);
            return new ParseResult(67, ctc);
        }
        case 235:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            // Cases 235 to 240 map date and time forms to DATE, TIME or TIMESTAMP; the bracketed
            // forms also keep a String as the fourth argument.
            ColumnDef ctc = new ColumnDef(Types.DATE, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 236:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            String charStr = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(Types.DATE, 0, 0, charStr);
            return new ParseResult(67, ctc);
        }
        case 237:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(Types.TIME, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 238:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            String charStr = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(Types.TIME, 0, 0, charStr);
            return new ParseResult(67, ctc);
        }
        case 239:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            ColumnDef ctc = new ColumnDef(Types.TIMESTAMP, 0, 0, null);
            return new ParseResult(67, ctc);
        }
        case 240:
        {
            $1 = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            String charStr = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDef ctc = new ColumnDef(Types.TIMESTAMP, 0, 0, charStr);
            return new ParseResult(67, ctc);
        }
        case 241:
            // An absent filter is null; case 242 requires a present one to resolve to a boolean
            // type.
            return new ParseResult(55, null);
        case 242:
        {
            $1 = null;
            Object objectList = checkBooleanExpr(((ParseResult) semStack.elementAt(stackPos - 0)).value,
                    parserState.getMode(), parserState.getCatalog());
            return new ParseResult(55, objectList);
        }
        case 243:
            return new ParseResult(51, null);
        case 244:
        {
            $1 = null;
            // Id 51 carries null, a list or a String depending on the form, so consumers must test
            // which one they received.
            ObjectList usingoperatorSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(51, usingoperatorSql);
        }
        case 245:
        {
            $1 = null;
            String crossSql = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(51, crossSql);
        }
        case 246:
        {
            $1 = null;
            String joinUsingtypeSql = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 246 starts a list with one String, and case 247 appends to the same list
            // object.
            ObjectList usingtypeSql = new ObjectList(10);
            usingtypeSql.add((Object) joinUsingtypeSql);
            return new ParseResult(52, usingtypeSql);
        }
        case 247:
        {
            $1 = null;
            ObjectList usingtypeSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String joinOperator = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList usingertypeSql = usingtypeSql;
            usingtypeSql.add((Object) joinOperator);
            return new ParseResult(52, usingertypeSql);
        }
        case 248:
            return new ParseResult(49, null);
        case 249:
        {
            $1 = null;
            ObjectList usingSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(49, usingSql);
        }
        case 250:
            return new ParseResult(57, null);
        case 251:
        {
            $1 = null;
            // Cases 250 to 252 give a three-state flag: null when absent, otherwise TRUE or FALSE.
            final Boolean follow_dml = Boolean.TRUE;
            return new ParseResult(57, follow_dml);
        }
        case 252:
        {
            $1 = null;
            final Boolean follow_dml = Boolean.FALSE;
            return new ParseResult(57, follow_dml);
        }
        case 253:
            return new ParseResult(56, null);
        case 254:
        {
            $1 = null;
            // As with other conditions, the value must resolve to a boolean type before it is
            // stored.
            Object followDmlSql = checkBooleanExpr(((ParseResult) semStack.elementAt(stackPos - 0)).value,
                    parserState.getMode(), parserState.getCatalog());
            return new ParseResult(56, followDmlSql);
        }
        case 255:
            return new ParseResult(53, null);
        case 256:
        {
            $1 = null;
            Object distinctSql = ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            ParseResult followDmlSql = (ParseResult) semStack.elementAt(stackPos - 4);
            Object groupColumn = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object settingSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The result is a five-slot array: the optional first value, TRUE when the symbol at
            // offset 4 has a non-zero type or else null, a fixed TRUE, the grouped value and the
            // last value. Case 257 differs only in slot 2 and the offset of slot 3.
            final Object[] ctc = new Object[] { distinctSql,
                    followDmlSql.type != 0 ? Boolean.TRUE : null, Boolean.TRUE, groupColumn, settingSql };
            return new ParseResult(53, ctc);
        }
        case 257:
        {
            $1 = null;
            Object distinctSql = ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            ParseResult followDmlSql = (ParseResult) semStack.elementAt(stackPos - 4);
            Object groupColumn = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Object settingSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Here the value for slot 3 is read at offset 3 and slot 2 holds FALSE, which is how
            // consumers tell this form from case 256.
            final Object[] ctc = new Object[] { distinctSql,
                    followDmlSql.type != 0 ? Boolean.TRUE : null, Boolean.FALSE, groupColumn, settingSql };
            return new ParseResult(53, ctc);
        }
        case 258:
        {
            $1 = null;
            ParseResult followDmlSql = (ParseResult) semStack.elementAt(stackPos - 4);
            Object groupColumn = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object settingSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 258 and 259 repeat the layouts of 256 and 257 with null in slot 0, because
            // their productions have no first value.
            final Object[] ctc = new Object[] { null,
                    followDmlSql.type != 0 ? Boolean.TRUE : null, Boolean.TRUE, groupColumn, settingSql };
            return new ParseResult(53, ctc);
        }
        case 259:
        {
            $1 = null;
            ParseResult followDmlSql = (ParseResult) semStack.elementAt(stackPos - 4);
            Object groupColumn = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Object settingSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final Object[] ctc = new Object[] { null,
                    followDmlSql.type != 0 ? Boolean.TRUE : null, Boolean.FALSE, groupColumn, settingSql };
            return new ParseResult(53, ctc);
        }
        case 260:
            // An absent list gives null; case 261 passes the list through.
            return new ParseResult(50, null);
        case 261:
        {
            $1 = null;
            ObjectList groupByColumnSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(50, groupByColumnSql);
        }
        case 262:
            return new ParseResult(58, null);
        case 263:
        {
            $1 = null;
            Number unionSql = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A lone number goes in slot 1 with slot 0 null, while case 264 fills both slots in
            // source order: {null, 10} versus {5, 10}.
            final Object[] ctc = new Object[] { null, unionSql };
            return new ParseResult(58, ctc);
        }
        case 264:
        {
            $1 = null;
            Number unionSql = (Number) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Number unionSql2 = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final Object[] ctc = new Object[] { unionSql, unionSql2 };
            return new ParseResult(58, ctc);
        }
        case 265:
        {
            $1 = null;
            ParameterRef unionSql = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 265 and 266 use the same two-slot layout with ParameterRef values in place of
            // numbers.
            final Object[] ctc = new Object[] { null, unionSql };
            return new ParseResult(58, ctc);
        }
        case 266:
        {
            $1 = null;
            ParameterRef unionSql = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParameterRef unionSql2 = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final Object[] ctc = new Object[] { unionSql, unionSql2 };
            return new ParseResult(58, ctc);
        }
        case 267:
            // Absence is null, and case 268 gives TRUE without reading the stack.
            return new ParseResult(59, null);
        case 268:
        {
            $1 = null;
            Boolean unionAll = Boolean.TRUE;
            return new ParseResult(59, unionAll);
        }
        case 269:
        {
            $1 = null;
            Object whenObject = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList ctc = new ObjectList(10);
            // Case 269 starts a list with one value of any class, and case 270 appends to the same
            // list.
            ctc.add(whenObject);
            return new ParseResult(91, ctc);
        }
        case 270:
        {
            $1 = null;
            ObjectList objectList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object whenObject = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = objectList;
            ctc.add(whenObject);
            return new ParseResult(91, ctc);
        }
        case 271:
        {
            $1 = null;
            Object columnRefSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(90, columnRefSql);
        }
        case 272:
        {
            $1 = null;
            Object whenObject = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The value inside parentheses passes through bare, without the array wrapping that
            // case 273 adds.
            return new ParseResult(90, whenObject);
        }
        case 273:
        {
            $1 = null;
            Object whenObject = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // This form wraps the value in a one-element array, which unwrapSingle later reduces
            // back to the value when it is an operand.
            Object[] ctc = new Object[] { whenObject };
            return new ParseResult(90, ctc);
        }
        case 274:
        case 275:
        case 276:
        case 277:
        case 278:
        case 279:
        case 280:
        case 281:
        case 282:
        case 283:
        case 284:
        {
            $1 = null;
            // Cases 274 to 284 pass the whole token ParseResult under id 45, keeping its type for
            // later use.
            ParseResult parameter = (ParseResult) semStack.elementAt(stackPos - 0);
            return new ParseResult(45, parameter);
        }
        case 285:
        {
            $1 = null;
            // Cases 285 to 320 are the alternatives of id 92; cases 434 to 465 repeat most of them
            // under id 93.
            Number exactNum = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, exactNum);
        }
        case 286:
        {
            $1 = null;
            String approxNum = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, approxNum);
        }
        case 287:
        {
            $1 = null;
            String commonstring = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A string literal is wrapped in an AliasedExpression, which is what case 159 later
            // expects when a value is used as a column name.
            AliasedExpression value = new AliasedExpression(commonstring);
            return new ParseResult(92, value);
        }
        case 288:
        {
            $1 = null;
            Object timeOperator = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, timeOperator);
        }
        case 289:
            // The literal NULL reduces to a plain null value.
            return new ParseResult(92, null);
        case 290:
        {
            $1 = null;
            Object nextValueSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, nextValueSql);
        }
        case 291:
        {
            $1 = null;
            ParameterRef columnRef = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, columnRef);
        }
        case 292:
        {
            $1 = null;
            ObjectList nonRecur = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A parenthesized list with one item becomes that item; any other size becomes an
            // array, so (a) gives a, (a, b) gives {a, b}, and an empty list gives an empty array.
            Object result = nonRecur.size() == 1 ? nonRecur.get(0) : nonRecur.toArray();
            return new ParseResult(92, result);
        }
        case 293:
        {
            $1 = null;
            ObjectList nonRecur = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The list becomes the arguments of a FuncExpr with the code -2.
            FuncExpr ctc = new FuncExpr(-2, nonRecur.toArray());
            return new ParseResult(92, ctc);
        }
        case 294:
        {
            $1 = null;
            // Cases 294 to 301 build binary expressions with fixed operator codes through
            // buildExpression, so both operands are unwrapped first.
            Object result = buildExpression(22, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 295:
        {
            $1 = null;
            Object result = buildExpression(26, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 296:
        {
            $1 = null;
            Object result = buildExpression(27, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 297:
        {
            $1 = null;
            Object result = buildExpression(23, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 298:
        {
            $1 = null;
            Object result = buildExpression(20, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 299:
        {
            $1 = null;
            Object result = buildExpression(24, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 300:
        {
            $1 = null;
            Object result = buildExpression(25, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 301:
        {
            $1 = null;
            Object result = buildExpression(37, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 302:
        case 303:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult binaryRelationalOp = (ParseResult) semStack.elementAt(stackPos - 1);
            Object defaultParameter2 = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 302 and 303 take the operator code from the middle symbol's type instead of a
            // fixed code.
            Object result = buildExpression(binaryRelationalOp.type, defaultParameter, defaultParameter2);
            return new ParseResult(92, result);
        }
        case 304:
        {
            $1 = null;
            Object result = buildExpression(63, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 305:
        {
            $1 = null;
            Object result = buildExpression(64, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 306:
        {
            $1 = null;
            // Cases 306, 307 and 309 build unary expressions with fixed codes and no unwrapping of
            // the operand.
            Object result = ExprFactory.unary(65, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 307:
        {
            $1 = null;
            Object result = ExprFactory.unary(72, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 308:
        {
            $1 = null;
            Object matchProcedure = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, matchProcedure);
        }
        case 309:
        {
            $1 = null;
            Object result = ExprFactory.unary(29, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(92, result);
        }
        case 310:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            // The code depends only on whether the Boolean in the middle is null: null gives 153,
            // and any non-null value, even FALSE, gives 154.
            Object result = ExprFactory.unary(
                    (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value == null ? 153 : 154,
                    defaultParameter);
            return new ParseResult(92, result);
        }
        case 311:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Boolean inSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object inGroup = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // A left operand that is still an array after unwrapping, meaning a list of two or
            // more values, is rejected; for example (a, b) IN ... throws.
            Object left = unwrapSingle(defaultParameter);
            if (left instanceof Object[])
                throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
            Object right = unwrapSingle(inGroup);
            // A subquery on the right side gets operator 40 before it goes to createIn; a list or
            // other value is passed unchanged.
            if (right instanceof Subquery)
                ((Subquery) right).operator = 40;
            SqlExpression in = SqlExpression.createIn(left, inSql, right);
            return new ParseResult(92, in);
        }
        case 312:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Boolean inSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            if (unwrapSingle(defaultParameter) instanceof Object[])
                throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
            // Only the left operand is checked, and the result is a constant Boolean: FALSE when
            // the middle flag is null, TRUE otherwise.
            Boolean result = inSql == null ? Boolean.FALSE : Boolean.TRUE;
            return new ParseResult(92, result);
        }
        case 313:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParseResult likeSql = (ParseResult) semStack.elementAt(stackPos - 2);
            Object defaultList = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Character value = (Character) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The pattern operator's type and its Boolean value are passed from one token, with
            // the escape character from cases 344 and 345.
            SqlExpression like = SqlExpression.createLike(likeSql.type, defaultParameter, defaultList, value,
                    (Boolean) likeSql.value);
            return new ParseResult(92, like);
        }
        case 314:
        {
            $1 = null;
            Object limitOfSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, limitOfSql);
        }
        case 315:
        {
            $1 = null;
            Boolean betweenSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            // This form passes TRUE as the last argument, and case 316 passes null; the other
            // offsets differ by the symbols each production has.
            Object result = SqlExpression.createBetween(((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    betweenSql, ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value, Boolean.TRUE);
            return new ParseResult(92, result);
        }
        case 316:
        {
            $1 = null;
            Object result = SqlExpression.createBetween(((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    (Boolean) ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value, null);
            return new ParseResult(92, result);
        }
        case 317:
        {
            $1 = null;
            Subquery subqueryExpr = (Subquery) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(92, subqueryExpr);
        }
        case 318:
        {
            $1 = null;
            Boolean some = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Subquery subqueryExpr = (Subquery) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The operator 43 is written both on the subquery and into the wrapping SqlExpression,
            // together with the Boolean read one symbol below.
            subqueryExpr.operator = 43;
            SqlExpression result = new SqlExpression(43, some, subqueryExpr);
            return new ParseResult(92, result);
        }
        case 319:
        {
            $1 = null;
            Subquery subqueryExpr = (Subquery) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 319 and 320 mark the subquery with operator 139 or 140 and return it without a
            // wrapper.
            subqueryExpr.operator = 139;
            return new ParseResult(92, subqueryExpr);
        }
        case 320:
        {
            $1 = null;
            Subquery subqueryExpr = (Subquery) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            subqueryExpr.operator = 140;
            return new ParseResult(92, subqueryExpr);
        }
        case 321:
        {
            $1 = null;
            // A function with an empty argument list is built from its name alone.
            Object result = ExprFactory.createFunction((String) ((ParseResult) semStack.elementAt(stackPos - 2)).value);
            return new ParseResult(100, result);
        }
        case 322:
        {
            $1 = null;
            // The argument list is converted to an array for the factory, in source order.
            Object result = ExprFactory.createFunctionWithArgs(
                    (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value).toArray());
            return new ParseResult(100, result);
        }
        case 323:
        {
            $1 = null;
            String count = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            // Only COUNT, in any letter case, accepts *, and it gets one null argument; for
            // example SUM(*) throws with code 270336.
            if (count.equalsIgnoreCase("COUNT")) {
                Object result = ExprFactory.createFunctionWithArgs(count, new Object[1]);
                return new ParseResult(100, result);
            }
            throw SQLState.SQLException(
                    "Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.",
                    270336);
        }
        case 324:
        {
            $1 = null;
            // The function name comes from a nested ParseResult, as in case 157.
            Object result = ExprFactory.createFunction(
                    (String) ((ParseResult) ((ParseResult) semStack.elementAt(stackPos - 2)).value).value);
            return new ParseResult(100, result);
        }
        case 325:
        {
            $1 = null;
            ParseResult nonRecur = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList objectList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object result = ExprFactory.createFunctionWithArgs((String) nonRecur.value, objectList.toArray());
            return new ParseResult(100, result);
        }
        case 326:
        {
            $1 = null;
            // Cases 326 to 328 hand their pieces to FuncExpr factories; the one with the type
            // String at offset 1 uses createCallWithType.
            FuncExpr ctc = FuncExpr.createCallWithType((String) ((ParseResult) semStack.elementAt(stackPos - 6)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(100, ctc);
        }
        case 327:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCall((String) ((ParseResult) semStack.elementAt(stackPos - 7)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(100, ctc);
        }
        case 328:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCall((String) ((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(100, ctc);
        }
        case 329:
        {
            $1 = null;
            // Cases 329 to 331 build casts with no size, with a length, or with a length and a
            // scale, the missing numbers being 0.
            FuncExpr ctc = FuncExpr.createCast(((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value, 0, 0);
            return new ParseResult(100, ctc);
        }
        case 330:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCast(((ParseResult) semStack.elementAt(stackPos - 6)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    ((Number) ((ParseResult) semStack.elementAt(stackPos - 2)).value).intValue(), 0);
            return new ParseResult(100, ctc);
        }
        case 331:
        {
            $1 = null;
            Object object1 = ((ParseResult) semStack.elementAt(stackPos - 8)).value;
            String transFunc = (String) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            Number num1 = (Number) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Number num2 = (Number) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            FuncExpr ctc = FuncExpr.createCast(object1, transFunc, num1.intValue(), num2.intValue());
            return new ParseResult(100, ctc);
        }
        case 332:
        {
            $1 = null;
            Object objectList = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The two trailing values become the two arguments of a FuncExpr with the code 103.
            FuncExpr ctc = new FuncExpr(103, new Object[] { objectList,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value });
            return new ParseResult(100, ctc);
        }
        case 333:
        {
            $1 = null;
            String binary = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            // Cases 333 to 335 all call createTrim with the value first: this form passes the
            // String read at offset 3 and "BOTH".
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, binary, "BOTH");
            return new ParseResult(100, ctc);
        }
        case 334:
        {
            $1 = null;
            String binary = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            // Here a single space is passed in place of the String of case 333, and the String
            // read at offset 3 goes in the third position.
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, " ", binary);
            return new ParseResult(100, ctc);
        }
        case 335:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            String binary = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            // Both Strings come from the input: the one at offset 3 is passed second and the one
            // at offset 4 third.
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, binary, varchar);
            return new ParseResult(100, ctc);
        }
        case 336:
        {
            $1 = null;
            Boolean distinctSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList namedArgumentsSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList delimiter_parameter = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String sepMark = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The distinct flag is true when the optional symbol is present. The single argument
            // is a three-slot array of the value list, the optional second list or null, and the
            // separator, which may be null.
            AggregateFunction aggregate = AggregateFunction.create("GROUP_CONCAT", distinctSql != null,
                    new Object[] { new Object[] { namedArgumentsSql.toArray(),
                            delimiter_parameter == null ? null : delimiter_parameter.toArray(), sepMark } });
            return new ParseResult(100, aggregate);
        }
        case 337:
        {
            $1 = null;
            String aggregate = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Object bindParameterSql = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The second argument is true only for COUNT, SUM or AVG in any letter case. A null
            // result from the factory raises the DISTINCT error with code 270336.
            AggregateFunction aggregate2 = AggregateFunction.create(aggregate,
                    aggregate.equalsIgnoreCase("COUNT")
                            || aggregate.equalsIgnoreCase("SUM")
                            || aggregate.equalsIgnoreCase("AVG"),
                    new Object[] { bindParameterSql });
            if (aggregate2 == null)
                throw SQLState.SQLException("Syntax Error: DISTINCT is only for aggregate function.", 270336);
            return new ParseResult(100, aggregate2);
        }
        case 338:
            return new ParseResult(102, null);
        case 339:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String sepMark = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The keyword must be SEPARATOR in any letter case; otherwise the separator String is
            // refused with code 270336.
            if (varchar.equalsIgnoreCase("SEPARATOR"))
                return new ParseResult(102, sepMark);
            throw SQLState.SQLException("Syntax Error: you should use SEPARATOR for GROUP_CONCAT.", 270336);
        }
        case 340:
        {
            $1 = null;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList flags = new ObjectList(10);
            // Case 340 starts a list with one value, and case 341 appends to the same list.
            flags.add(defaultParameter);
            return new ParseResult(116, flags);
        }
        case 341:
        {
            $1 = null;
            ObjectList openSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object defaultParameter = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList flags = openSql;
            flags.add(defaultParameter);
            return new ParseResult(116, flags);
        }
        case 342:
        case 343:
        {
            $1 = null;
            Number exactNum = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(87, exactNum);
        }
        case 344:
        {
            $1 = null;
            // Without an ESCAPE clause the escape character defaults to a backslash.
            Character escapeChar = new Character('\\');
            return new ParseResult(98, escapeChar);
        }
        case 345:
        {
            $1 = null;
            Object escapeSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Only a Character value is accepted as an escape; a String or any other value raises
            // a syntax error with code 270336.
            if (escapeSql instanceof Character) {
                Character escapeChar = (Character) escapeSql;
                return new ParseResult(98, escapeChar);
            }
            throw SQLState.SQLException(
                    "Syntax Error: {escape 'escape-character'} should be used in SQL LIKE/ILIKE clause",
                    270336);
        }
        case 346:
        {
            $1 = null;
            // A named argument pairs the name String with the value that follows it through
            // FuncExpr.createNamed.
            Object children_of = FuncExpr.createNamed((String) ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(94, children_of);
        }
        case 347:
        {
            $1 = null;
            Object aggregateOnlyCountParameter = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(96, aggregateOnlyCountParameter);
        }
        case 348:
        {
            $1 = null;
            ParameterRef columnOnlyCountParameter = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(96, columnOnlyCountParameter);
        }
        case 349:
        {
            $1 = null;
            String aggregate = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            String column = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // A function given a bare column name passes that String as its only argument; case
            // 350 does the same with a ParameterRef.
            Object result = ExprFactory.createFunctionWithArgs(aggregate, new Object[] { column });
            return new ParseResult(96, result);
        }
        case 350:
        {
            $1 = null;
            String aggregate = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParameterRef value = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object result = ExprFactory.createFunctionWithArgs(aggregate, new Object[] { value });
            return new ParseResult(96, result);
        }
        case 351:
        {
            $1 = null;
            Object aggregateOnlyCountParameter = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            return new ParseResult(96, aggregateOnlyCountParameter);
        }
        case 352:
        {
            $1 = null;
            String commonstring = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(97, commonstring);
        }
        case 353:
        {
            $1 = null;
            // Operator 26 is applied between the earlier value and a String, through
            // buildExpression, so both operands are unwrapped first.
            Object result = buildExpression(26, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(97, result);
        }
        case 354:
        {
            $1 = null;
            ObjectList ctc = new ObjectList(10);
            // A list holding a single null is the form that has no value.
            ctc.add((Object) null);
            return new ParseResult(121, ctc);
        }
        case 355:
        {
            $1 = null;
            Object nonRecur = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList ctc = new ObjectList(10);
            ctc.add(nonRecur);
            return new ParseResult(121, ctc);
        }
        case 356:
        {
            $1 = null;
            ObjectList namedArgumentsSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Object delimiterParameter = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object nonRecur = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = namedArgumentsSql;
            // Two values are appended at once, so the list grows by two per further item.
            ctc.add(delimiterParameter);
            ctc.add(nonRecur);
            return new ParseResult(121, ctc);
        }
        case 357:
        {
            $1 = null;
            ObjectList aggregateSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Case 357 passes the list through, and case 358 appends one more value to it.
            return new ParseResult(120, aggregateSql);
        }
        case 358:
        {
            $1 = null;
            ObjectList aggParameterSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Object aggregateSql = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ObjectList ctc = aggParameterSql;
            ctc.add(aggregateSql);
            return new ParseResult(120, ctc);
        }
        case 359:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList indexNames = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            String indexFile = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The optional flag, the name list and the String from the symbols before the table
            // are passed with the table reference.
            DropIndexStatement ctc = new DropIndexStatement(table, indexFile, indexNames, ifExists);
            return new ParseResult(21, ctc);
        }
        case 360:
            return new ParseResult(104, null);
        case 361:
        {
            $1 = null;
            ObjectList value = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(104, value);
        }
        case 362:
        {
            $1 = null;
            String columnGroupAsAlias = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList columnGroupAsAliasSql = new ObjectList(10);
            columnGroupAsAliasSql.add((Object) columnGroupAsAlias);
            // Case 362 starts a name list, and case 363 appends to the same list.
            return new ParseResult(103, columnGroupAsAliasSql);
        }
        case 363:
        {
            $1 = null;
            ObjectList columnGroupAsAliasSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String columnGroupAsAlias = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnGroupAsAliasSql;
            ctc.add((Object) columnGroupAsAlias);
            return new ParseResult(103, ctc);
        }
        case 364:
        {
            $1 = null;
            final String pk_column_name_sql = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Number pkColumnNameSql = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            final ObjectList ctc = new ObjectList(10);
            // Here an item is a two-slot array {name, number}; case 377 reads such pairs as an
            // index name with a precision.
            ctc.add((Object) new Object[] { pk_column_name_sql, pkColumnNameSql });
            return new ParseResult(103, ctc);
        }
        case 365:
        {
            $1 = null;
            ObjectList columnGroupAsAliasSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            String pkColumnNameSql = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Number exactNum = (Number) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ObjectList ctc = columnGroupAsAliasSql;
            ctc.add((Object) new Object[] { pkColumnNameSql, exactNum });
            return new ParseResult(103, ctc);
        }
        case 366:
        {
            $1 = null;
            ObjectList indexNames = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The optional name list from offset 2 may be null, as cases 367 and 368 allow.
            ReindexStatement reindex = new ReindexStatement(table, indexNames);
            return new ParseResult(22, reindex);
        }
        case 367:
            return new ParseResult(105, null);
        case 368:
        {
            $1 = null;
            ObjectList pkColumnNameGroupChooseSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(105, pkColumnNameGroupChooseSql);
        }
        case 369:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(70, varchar);
        }
        case 370:
        {
            $1 = null;
            String varchar = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String column = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Two name parts are joined with a dot, as in case 161.
            String buf = varchar + "." + column;
            return new ParseResult(70, buf);
        }
        case 371:
        {
            $1 = null;
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList ctc = new ObjectList(10);
            // Case 371 starts the list, and case 372 appends to the same list.
            ctc.add((Object) columnName);
            return new ParseResult(78, ctc);
        }
        case 372:
        {
            $1 = null;
            ObjectList pkColumnNameSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String columnName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = pkColumnNameSql;
            ctc.add((Object) columnName);
            return new ParseResult(78, ctc);
        }
        case 373:
            // Cases 373 to 376 are optional items whose absence is null.
            return new ParseResult(110, null);
        case 374:
        {
            $1 = null;
            String binary = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(110, binary);
        }
        case 375:
            return new ParseResult(107, null);
        case 376:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(107, ctc);
        }
        case 377:
        {
            $1 = null;
            Object options = ((ParseResult) semStack.elementAt(stackPos - 9)).value;
            Boolean indexConfigSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            ObjectList indexNames = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            String name = (String) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList valueExprSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // The counts of index names and index expressions must match, with one exception
            // below; for example three names and one expression raise "missed 2 index expression".
            if (indexNames.size() != valueExprSql.size()) {
                if (indexNames.size() > valueExprSql.size()) {
                    throw SQLState.SQLException(
                            "Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                    + (indexNames.size() - valueExprSql.size()) + " index expression.",
                            270336);
                }
                if (indexNames.size() < valueExprSql.size()) {
                    boolean mismatch = true;
                    // With exactly one name and several expressions the expressions may merge into
                    // one descriptor; with two names and three expressions the error "missed 1
                    // indexName" is raised.
                    if (indexNames.size() == 1) {
                        ColumnDescriptor info0 = new ColumnDescriptor();
                        AliasedExpression[] columns = new AliasedExpression[valueExprSql.size()];
                        boolean[] nullFlags = new boolean[columns.length];
                        int i = 0;
                        for (; i < columns.length; i++) {
                            ColumnDescriptor descriptor = (ColumnDescriptor) valueExprSql.get(i);
                            // Merging stops at the first descriptor that has a filter, whose value
                            // is not an AliasedExpression, or whose type differs from the first
                            // one's.
                            if (descriptor.filter != null
                                    || !(descriptor.value instanceof AliasedExpression))
                                break;
                            // The first descriptor is copied into info0, which later descriptors
                            // are compared against and which becomes the merged result.
                            if (i == 0) {
                                descriptor = (ColumnDescriptor) valueExprSql.get(i);
                                info0.copyFrom(descriptor);
                            } else if (info0.type != descriptor.type)
                                break;
                            columns[i] = (AliasedExpression) descriptor.value;
                            nullFlags[i] = descriptor.nullFlags[0];
                        }
                        // Only when every descriptor qualified is the list replaced in place by
                        // the one merged descriptor holding all values, their nullFlags and their
                        // joined names; for example expressions a and b of the same type become
                        // one descriptor with value {a, b}.
                        if (i == valueExprSql.size()) {
                            valueExprSql.clear();
                            valueExprSql.add(info0);
                            info0.value = columns;
                            info0.nullFlags = nullFlags;
                            info0.stringValue = ExprFactory.joinNames(columns);
                            mismatch = false;
                        }
                    }
                    if (mismatch)
                        throw SQLState.SQLException(
                                "Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                        + (valueExprSql.size() - indexNames.size()) + " indexName.",
                                270336);
                }
            }
            // Names are matched to descriptors by position after any merge, so the count of
            // descriptors now equals the count of names.
            ColumnDescriptor[] ctc = new ColumnDescriptor[valueExprSql.size()];
            valueExprSql.copyInto(ctc);
            for (int i = 0; i < ctc.length; i++) {
                Object index = indexNames.get(i);
                // A {name, number} pair from case 364 or 365 gives the name and a precision from
                // intValue, so {"c", 10} sets precision 10; a plain name gets precision 0.
                if (index instanceof Object[]) {
                    ctc[i].setIndexName(((Object[]) index)[0]);
                    ctc[i].precision = ((Number) ((Object[]) index)[1]).intValue();
                } else {
                    ctc[i].setIndexName(index);
                    ctc[i].precision = 0;
                }
            }
            CreateIndexStatement context = new CreateIndexStatement(table, name, indexConfigSql, options, ctc);
            return new ParseResult(20, context);
        }
        case 378:
        {
            $1 = null;
            ColumnDescriptor columnValueInIndexConfig = (ColumnDescriptor) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            final ObjectList ctc = new ObjectList(10);
            ctc.add(columnValueInIndexConfig);
            return new ParseResult(106, ctc);
        }
        case 379:
        {
            $1 = null;
            ObjectList columnValueInIndexConfigSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ColumnDescriptor columnValueInIndexConfig = (ColumnDescriptor) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = columnValueInIndexConfigSql;
            ctc.add(columnValueInIndexConfig);
            return new ParseResult(106, ctc);
        }
        case 380:
        {
            $1 = null;
            Object alias = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnDescriptor info0 = (ColumnDescriptor) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The indexed value becomes the descriptor's value, and its toString text becomes
            // stringValue; the merge in case 377 requires the value to be an AliasedExpression.
            info0.stringValue = alias.toString();
            info0.value = alias;
            return new ParseResult(108, info0);
        }
        case 381:
        {
            $1 = null;
            Boolean constraintSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Boolean primaryKeySql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Boolean notForReplicationSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object defaultSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ColumnDescriptor info0 = new ColumnDescriptor();
            // The type starts at 1, becomes 2 when the first flag is present and 4 when the second
            // is present, so with both present the later assignment wins and gives 4.
            info0.type = 1;
            if (constraintSql != null)
                info0.type = 2;
            if (primaryKeySql != null)
                info0.type = 4;
            // nullFlags always has exactly one element here, which case 377 reads at index 0 when
            // it merges descriptors.
            info0.nullFlags = new boolean[] { notForReplicationSql != null };
            // A present value is stored as both label text and filter, and a non-null filter
            // prevents the merge in case 377.
            if (defaultSql != null) {
                info0.label = defaultSql.toString();
                info0.filter = defaultSql;
            }
            return new ParseResult(109, info0);
        }
        case 382:
            return new ParseResult(111, null);
        // Cases 382 and 383 both give null; case 384 gives TRUE.
        case 383:
            return new ParseResult(111, null);
        case 384:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(111, ctc);
        }
        case 385:
            return new ParseResult(112, null);
        case 386:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(112, ctc);
        }
        case 387:
            return new ParseResult(113, null);
        case 388:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(113, ctc);
        }
        case 389:
            return new ParseResult(114, null);
        case 390:
        {
            $1 = null;
            Object escapeSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(114, escapeSql);
        }
        case 391:
        {
            $1 = null;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String catalogName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CreateCatalogStatement ctc = new CreateCatalogStatement(catalogName, ifNotExists);
            // The optional flag may be null and is passed as it is with the catalog name.
            return new ParseResult(23, ctc);
        }
        case 392:
        {
            $1 = null;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String databaseName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CreateDatabaseStatement ctc = new CreateDatabaseStatement(databaseName, ifNotExists, null);
            return new ParseResult(24, ctc);
        }
        case 393:
        {
            $1 = null;
            Boolean ifNotExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String databaseName = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ParameterRef source = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The source ParameterRef is optional; case 392 passes null in its place.
            CreateDatabaseStatement ctc = new CreateDatabaseStatement(databaseName, ifNotExists, source);
            return new ParseResult(24, ctc);
        }
        case 394:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String databaseName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            DropDatabaseStatement ctc = new DropDatabaseStatement(databaseName, ifExists);
            return new ParseResult(25, ctc);
        }
        case 395:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String databaseName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            PackDatabaseStatement ctc = new PackDatabaseStatement(databaseName, ifExists);
            return new ParseResult(26, ctc);
        }
        case 396:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            String databaseName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            TruncateDatabaseStatement ctc = new TruncateDatabaseStatement(databaseName, ifExists);
            return new ParseResult(27, ctc);
        }
        case 397:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 397 to 400 each build a table statement from the reference at offset 0 and,
            // where present, the optional flag one below it.
            TruncateTableStatement ctc = new TruncateTableStatement(table, ifExists);
            return new ParseResult(7, ctc);
        }
        case 398:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            PackTableStatement ctc = new PackTableStatement(table, ifExists);
            return new ParseResult(8, ctc);
        }
        case 399:
        {
            $1 = null;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            LockTableStatement ctc = new LockTableStatement(table);
            return new ParseResult(9, ctc);
        }
        case 400:
        {
            $1 = null;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            UnlockTableStatement ctc = new UnlockTableStatement(table);
            return new ParseResult(10, ctc);
        }
        case 401:
        {
            $1 = null;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            CompactHashMap actions = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // The action map comes from cases 403 and 404, keyed by each action's symbolId.
            AlterTableStatement ctc = new AlterTableStatement(table, actions);
            return new ParseResult(6, ctc);
        }
        case 402:
        {
            $1 = null;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String newName = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CompactHashMap actions = new CompactHashMap();
            ObjectList newNames = new ObjectList(10);
            newNames.add((Object) newName);
            // A rename is stored as an action map with one entry, key 83, holding a one-element
            // list with the new name, the same shape that case 403 produces.
            actions.put(83, newNames);
            AlterTableStatement ctc = new AlterTableStatement(table, actions);
            return new ParseResult(6, ctc);
        }
        case 403:
        {
            $1 = null;
            ParseResult dropOperator = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CompactHashMap counter = new CompactHashMap();
            ObjectList objectList = new ObjectList(10);
            objectList.add(dropOperator.value);
            // The first action starts a map whose key is the action's symbolId and whose entry is
            // a list holding the action's value.
            counter.put(dropOperator.symbolId, objectList);
            return new ParseResult(81, counter);
        }
        case 404:
        {
            $1 = null;
            CompactHashMap settingCounter = (CompactHashMap) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult dropOperator2 = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            CompactHashMap counter = settingCounter;
            // Actions with the same symbolId are grouped: the list is created on first use and
            // extended afterwards, so two actions tagged 126 give one entry with a list of two
            // values.
            ObjectList list = (ObjectList) settingCounter.get(dropOperator2.symbolId);
            if (list == null) {
                list = new ObjectList(10);
                settingCounter.put(dropOperator2.symbolId, list);
            }
            list.add(dropOperator2.value);
            return new ParseResult(81, counter);
        }
        case 405:
        {
            $1 = null;
            ColumnDef constraint = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 405 to 411 tag each action with a fixed id read back by cases 403 and 404:
            // 122, 126 for both 406 and 407, 78, 124, 83 and 196.
            ParseResult result = new ParseResult(122, constraint);
            return new ParseResult(82, result);
        }
        case 406:
        {
            $1 = null;
            ColumnDef column = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ParseResult result = new ParseResult(126, column);
            return new ParseResult(82, result);
        }
        case 407:
        {
            $1 = null;
            ColumnDef index = (ColumnDef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ParseResult result = new ParseResult(126, index);
            return new ParseResult(82, result);
        }
        case 408:
        {
            $1 = null;
            String drop = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ParseResult result = new ParseResult(78, drop);
            return new ParseResult(82, result);
        }
        case 409:
        {
            $1 = null;
            String primary = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String key = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Two Strings are kept together as a String array under one tag.
            ParseResult result = new ParseResult(124, new String[] { primary, key });
            return new ParseResult(82, result);
        }
        case 410:
        {
            $1 = null;
            String index = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ParseResult result = new ParseResult(83, index);
            return new ParseResult(82, result);
        }
        case 411:
        {
            $1 = null;
            ConstraintSpec dropWhereObject = (ConstraintSpec) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ParseResult result = new ParseResult(196, dropWhereObject);
            return new ParseResult(82, result);
        }
        case 412:
            // Cases 412 to 415 give null when absent, and otherwise a fixed TRUE or FALSE.
            return new ParseResult(85, null);
        case 413:
        {
            $1 = null;
            Boolean affect = Boolean.TRUE;
            return new ParseResult(85, affect);
        }
        case 414:
            return new ParseResult(86, null);
        case 415:
        {
            $1 = null;
            Boolean trueOrFalse = Boolean.FALSE;
            return new ParseResult(86, trueOrFalse);
        }
        case 416:
        {
            Object result = null;
            $$ = (ParseResult) semStack.elementAt(stackPos - 0);
            // argIndex goes up by one, so that the reductions that follow, up to case 417, record
            // their subqueries one level deeper; no lists are created here, because case 417 pads
            // them when needed.
            parserState.argIndex++;
            return new ParseResult(141, result);
        }
        case 417:
        {
            $1 = null;
            Subquery subColumnList = null;
            if (((ParseResult) semStack.elementAt(stackPos - 2)).value != null)
                subColumnList = (Subquery) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            $$ = (ParseResult) semStack.elementAt(stackPos - 3);
            ExpressionNode expr = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            SubqueryNode unit = new SubqueryNode(expr);
            Subquery subq = new Subquery();
            // The subquery's text is the source slice from the start of the symbol at offset 3 to
            // the end of the symbol at offset 0.
            subq.text = parserState.sourceText.substring((int) $$.start,
                    (int) ((ParseResult) semStack.elementAt(stackPos - 0)).end);
            // Lists at index argIndex mean the inner query itself held subqueries; they become its
            // children and are then removed, so nested subqueries belong to the inner query rather
            // than the outer one.
            if (parserState.argLists.size() > parserState.argIndex) {
                unit.children = expr.lobSource = SubqueryNode
                        .createChildren((ObjectList) parserState.argLists
                                .get(parserState.argIndex));
                subq.children = expr.subquery = Subquery
                        .of((ObjectList) parserState.aliasLists
                                .get(parserState.argIndex));
                // The level of this subquery is closed: its lists go, so that argLists again
                // ends at the enclosing level.
                parserState.argLists.removeAt(parserState.argIndex);
                parserState.aliasLists.removeAt(parserState.argIndex);
            }
            // The padding runs before argIndex is lowered, so it makes sure a list exists at the
            // enclosing index. For example at argIndex 1 with empty lists, one empty pair is
            // added, and then the unit lands in list 0.
            while (parserState.argLists.size() < parserState.argIndex) {
                parserState.argLists.add((Object) new ObjectList(5));
                parserState.aliasLists.add((Object) new ObjectList(5));
            }
            // The completed subquery is recorded in the enclosing level's lists, where cases 3,
            // 53, 62 or an outer case 417 pick it up, and case 184 can refer to it by position.
            parserState.argIndex--;
            ((ObjectList) parserState.argLists.get(parserState.argIndex)).add(unit);
            ((ObjectList) parserState.aliasLists.get(parserState.argIndex)).add(subq);
            return new ParseResult(42, subq);
        }
        case 418:
        {
            $1 = null;
            String table = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList set_update_sql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Cases 418 to 421 build constraints of kind 141 or 116, with or without a leading
            // name; the forms without a name pass null.
            ConstraintSpec cs = new ConstraintSpec(141, table, set_update_sql);
            return new ParseResult(138, cs);
        }
        case 419:
        {
            $1 = null;
            ObjectList set_update_sql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ConstraintSpec cs = new ConstraintSpec(141, null, set_update_sql);
            return new ParseResult(138, cs);
        }
        case 420:
        {
            $1 = null;
            String table = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList deleteAliasSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ConstraintSpec ctc = new ConstraintSpec(116, table, deleteAliasSql);
            return new ParseResult(138, ctc);
        }
        case 421:
        {
            $1 = null;
            ObjectList tableColumnRefInOrder = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ConstraintSpec ctc = new ConstraintSpec(116, null, tableColumnRefInOrder);
            return new ParseResult(138, ctc);
        }
        case 422:
        {
            $1 = null;
            String table = (String) ((ParseResult) semStack.elementAt(stackPos - 5)).value;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object where = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            // Kind 138 has no column list; the value read at offset 1 is stored as the
            // constraint's target.
            ConstraintSpec cs = new ConstraintSpec(138, table, null);
            cs.target = where;
            return new ParseResult(138, cs);
        }
        case 423:
        {
            $1 = null;
            String objectList1 = (String) ((ParseResult) semStack.elementAt(stackPos - 10)).value;
            ObjectList primaryKeySql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            String objectList5 = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList referencesFromSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult onDeleteSql = (ParseResult) semStack.elementAt(stackPos - 0);
            // Kind 197 keeps the first column list as columns, the String as comment, the second
            // list as options and the type code of the last symbol as length.
            ConstraintSpec cs = new ConstraintSpec(197, objectList1, primaryKeySql);
            cs.comment = objectList5;
            cs.options = referencesFromSql;
            cs.length = onDeleteSql.type;
            return new ParseResult(138, cs);
        }
        case 424:
        {
            $1 = null;
            String objectList = (String) ((ParseResult) semStack.elementAt(stackPos - 9)).value;
            ObjectList primaryKeySql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            String objectList5 = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList referencesFromSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ConstraintSpec cs = new ConstraintSpec(197, objectList, primaryKeySql);
            cs.comment = objectList5;
            cs.options = referencesFromSql;
            // This form checks that both column lists have equal sizes, and raises code 270337
            // otherwise; for example two columns against one raises it.
            if (cs.columns.size() != cs.options.size())
                throw SQLState.SQLException(
                        "Insert Grammar Error: primary key column-name list must correspond to foreign key column-name list",
                        270337);
            return new ParseResult(138, cs);
        }
        case 425:
        {
            $1 = null;
            Boolean ifExists = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            DropViewStatement drop = new DropViewStatement(table, ifExists);
            return new ParseResult(41, drop);
        }
        case 426:
        case 428:
        {
            $1 = null;
            ParseResult head = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            ExpressionNode query = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 426 and 428 share one action; the view is built with a null column list.
            CreateViewStatement p = new CreateViewStatement(head, table, null, query);
            return new ParseResult(40, p);
        }
        case 427:
        case 429:
        {
            $1 = null;
            ParseResult head = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            ColumnRef table = (ColumnRef) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList columnNames = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ExpressionNode query = (ExpressionNode) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 427 and 429 share one action and pass the column list found at offset 2.
            CreateViewStatement p = new CreateViewStatement(head, table, columnNames, query);
            return new ParseResult(40, p);
        }
        case 430:
        {
            $1 = null;
            ParseResult subColumnExpr = (ParseResult) semStack.elementAt(stackPos - 0);
            return new ParseResult(140, subColumnExpr);
        }
        case 431:
        {
            $1 = null;
            ParseResult subColumnExpr = (ParseResult) semStack.elementAt(stackPos - 1);
            // The form with a trailing symbol sets the first symbol's type to 1, while case 430
            // leaves it unchanged; cases 432 and 433 do the same under id 139.
            subColumnExpr.type = 1;
            return new ParseResult(140, subColumnExpr);
        }
        case 432:
        {
            $1 = null;
            ParseResult subAliasColumnExpr = (ParseResult) semStack.elementAt(stackPos - 0);
            return new ParseResult(139, subAliasColumnExpr);
        }
        case 433:
        {
            $1 = null;
            ParseResult subAliasColumnExpr = (ParseResult) semStack.elementAt(stackPos - 1);
            subAliasColumnExpr.type = 1;
            return new ParseResult(139, subAliasColumnExpr);
        }
        case 434:
        {
            $1 = null;
            Number exactNum = (Number) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Cases 434 to 465 repeat the literal and operator forms of cases 285 to 316 under id
            // 93, with the same operator codes.
            return new ParseResult(93, exactNum);
        }
        case 435:
        {
            $1 = null;
            String approxNum = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, approxNum);
        }
        case 436:
        {
            $1 = null;
            String stringValue = (String) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            AliasedExpression ctc = new AliasedExpression(stringValue);
            return new ParseResult(93, ctc);
        }
        case 437:
        {
            $1 = null;
            Object commonstring = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, commonstring);
        }
        case 438:
            return new ParseResult(93, null);
        case 439:
        {
            $1 = null;
            Object nextValueSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, nextValueSql);
        }
        case 440:
        {
            $1 = null;
            ParameterRef columnRef = (ParameterRef) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, columnRef);
        }
        case 441:
        {
            $1 = null;
            ObjectList nonRecur = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object result = nonRecur.size() == 1 ? nonRecur.get(0) : nonRecur.toArray();
            return new ParseResult(93, result);
        }
        case 442:
        {
            $1 = null;
            ObjectList nonRecur = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            FuncExpr ctc = new FuncExpr(-2, nonRecur.toArray());
            return new ParseResult(93, ctc);
        }
        case 443:
        {
            $1 = null;
            Object result = buildExpression(22, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 444:
        {
            $1 = null;
            Object result = buildExpression(26, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 445:
        {
            $1 = null;
            Object result = buildExpression(27, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 446:
        {
            $1 = null;
            Object result = buildExpression(23, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 447:
        {
            $1 = null;
            Object result = buildExpression(20, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 448:
        {
            $1 = null;
            Object result = buildExpression(24, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 449:
        {
            $1 = null;
            Object result = buildExpression(25, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 450:
        {
            $1 = null;
            Object result = buildExpression(37, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 451:
        case 452:
        {
            $1 = null;
            Object object1 = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            ParseResult binary = (ParseResult) semStack.elementAt(stackPos - 1);
            Object object2 = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            Object result = buildExpression(binary.type, object1, object2);
            return new ParseResult(93, result);
        }
        case 453:
        {
            $1 = null;
            Object result = buildExpression(63, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 454:
        {
            $1 = null;
            Object result = buildExpression(64, ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 455:
        {
            $1 = null;
            Object result = ExprFactory.unary(65, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 456:
        {
            $1 = null;
            Object result = ExprFactory.unary(72, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 457:
        {
            $1 = null;
            Object procedureParameter = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, procedureParameter);
        }
        case 458:
        {
            $1 = null;
            Object result = ExprFactory.unary(29, ((ParseResult) semStack.elementAt(stackPos - 0)).value);
            return new ParseResult(93, result);
        }
        case 459:
        {
            $1 = null;
            Object object2 = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object result = ExprFactory.unary(
                    (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value == null ? 153 : 154,
                    object2);
            return new ParseResult(93, result);
        }
        case 460:
        {
            $1 = null;
            Object object2 = ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Boolean inSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object inGroup = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            Object left = unwrapSingle(object2);
            if (left instanceof Object[])
                throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
            // The left operand follows the same rule as in case 311: after unwrapping it must not
            // be an array.
            SqlExpression in = SqlExpression.createIn(left, inSql, unwrapSingle(inGroup));
            return new ParseResult(93, in);
        }
        case 461:
        {
            $1 = null;
            Object object2 = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            Boolean inSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            if (unwrapSingle(object2) instanceof Object[])
                throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
            Boolean result = inSql == null ? Boolean.FALSE : Boolean.TRUE;
            return new ParseResult(93, result);
        }
        case 462:
        {
            $1 = null;
            Object tableColumnLog = ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ParseResult likeSql = (ParseResult) semStack.elementAt(stackPos - 2);
            Object tableColumnValueAvailable = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Character value = (Character) ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            SqlExpression like = SqlExpression.createLike(likeSql.type, tableColumnLog,
                    tableColumnValueAvailable, value, (Boolean) likeSql.value);
            return new ParseResult(93, like);
        }
        case 463:
        {
            $1 = null;
            Object limitOfSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            return new ParseResult(93, limitOfSql);
        }
        case 464:
        {
            $1 = null;
            Boolean betweenSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 7)).value;
            Object result = SqlExpression.createBetween(((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    betweenSql, ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value, Boolean.TRUE);
            return new ParseResult(93, result);
        }
        case 465:
        {
            $1 = null;
            Object result = SqlExpression.createBetween(((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    (Boolean) ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value, null);
            return new ParseResult(93, result);
        }
        case 466:
        {
            $1 = null;
            Object valueExprSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            // Case 466 starts the list with one value, and case 467 appends to the same list.
            final ObjectList ctc = new ObjectList(10);
            ctc.add(valueExprSql);
            return new ParseResult(117, ctc);
        }
        case 467:
        {
            $1 = null;
            ObjectList caseSql = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            Object value = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            ObjectList ctc = caseSql;
            ctc.add(value);
            return new ParseResult(117, ctc);
        }
        case 468:
        {
            $1 = null;
            // Cases 468 and 469 repeat the escape handling of 344 and 345 under id 99, with the
            // same backslash default and Character check.
            final Character ctc = new Character('\\');
            return new ParseResult(99, ctc);
        }
        case 469:
        {
            $1 = null;
            Object escapeSql = ((ParseResult) semStack.elementAt(stackPos - 0)).value;
            if (escapeSql instanceof Character) {
                Character escapeChar = (Character) escapeSql;
                return new ParseResult(99, escapeChar);
            }
            throw SQLState.SQLException(
                    "Syntax Error: {escape 'escape-character'} should be used in SQL LIKE/ILIKE clause",
                    270336);
        }
        case 470:
        {
            $1 = null;
            Object children_of = FuncExpr.createNamed((String) ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(95, children_of);
        }
        case 471:
        {
            $1 = null;
            Object result = ExprFactory.createFunction((String) ((ParseResult) semStack.elementAt(stackPos - 2)).value);
            // Cases 471 to 487 repeat the function forms of cases 321 to 337 under id 101,
            // including the COUNT(*) and DISTINCT checks.
            return new ParseResult(101, result);
        }
        case 472:
        {
            $1 = null;
            Object result = ExprFactory.createFunctionWithArgs(
                    (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value).toArray());
            return new ParseResult(101, result);
        }
        case 473:
        {
            $1 = null;
            String count = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            if (count.equalsIgnoreCase("COUNT")) {
                Object result = ExprFactory.createFunctionWithArgs(count, new Object[1]);
                return new ParseResult(101, result);
            }
            throw SQLState.SQLException(
                    "Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.",
                    270336);
        }
        case 474:
        {
            $1 = null;
            Object result = ExprFactory.createFunction(
                    (String) ((ParseResult) ((ParseResult) semStack.elementAt(stackPos - 2)).value).value);
            return new ParseResult(101, result);
        }
        case 475:
        {
            $1 = null;
            ParseResult value = (ParseResult) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList objectList = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            Object result = ExprFactory.createFunctionWithArgs((String) value.value, objectList.toArray());
            return new ParseResult(101, result);
        }
        case 476:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCallWithType((String) ((ParseResult) semStack.elementAt(stackPos - 6)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 2)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(101, ctc);
        }
        case 477:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCall((String) ((ParseResult) semStack.elementAt(stackPos - 7)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(101, ctc);
        }
        case 478:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCall((String) ((ParseResult) semStack.elementAt(stackPos - 5)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    ((ParseResult) semStack.elementAt(stackPos - 1)).value);
            return new ParseResult(101, ctc);
        }
        case 479:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCast(((ParseResult) semStack.elementAt(stackPos - 3)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value, 0, 0);
            return new ParseResult(101, ctc);
        }
        case 480:
        {
            $1 = null;
            FuncExpr ctc = FuncExpr.createCast(((ParseResult) semStack.elementAt(stackPos - 6)).value,
                    (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value,
                    ((Number) ((ParseResult) semStack.elementAt(stackPos - 2)).value).intValue(), 0);
            return new ParseResult(101, ctc);
        }
        case 481:
        {
            $1 = null;
            Object object1 = ((ParseResult) semStack.elementAt(stackPos - 8)).value;
            String transFunc = (String) ((ParseResult) semStack.elementAt(stackPos - 6)).value;
            Number num1 = (Number) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Number num2 = (Number) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            FuncExpr ctc = FuncExpr.createCast(object1, transFunc, num1.intValue(), num2.intValue());
            return new ParseResult(101, ctc);
        }
        case 482:
        {
            $1 = null;
            Object unionValue = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            FuncExpr ctc = new FuncExpr(103, new Object[] { unionValue,
                    ((ParseResult) semStack.elementAt(stackPos - 0)).value });
            return new ParseResult(101, ctc);
        }
        case 483:
        {
            $1 = null;
            String expression = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, expression, "BOTH");
            return new ParseResult(101, ctc);
        }
        case 484:
        {
            $1 = null;
            String expression = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, " ", expression);
            return new ParseResult(101, ctc);
        }
        case 485:
        {
            $1 = null;
            String path = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            String expression = (String) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            FuncExpr ctc = FuncExpr.createTrim(((ParseResult) semStack.elementAt(stackPos - 1)).value, expression, path);
            return new ParseResult(101, ctc);
        }
        case 486:
        {
            $1 = null;
            Boolean distinctSql = (Boolean) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            ObjectList group_of_group_by = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 3)).value;
            ObjectList delimiter_parameter = (ObjectList) ((ParseResult) semStack.elementAt(stackPos - 2)).value;
            String separation = (String) ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            AggregateFunction aggregate = AggregateFunction.create("GROUP_CONCAT", distinctSql != null,
                    new Object[] { new Object[] { group_of_group_by.toArray(),
                            delimiter_parameter == null ? null : delimiter_parameter.toArray(), separation } });
            return new ParseResult(101, aggregate);
        }
        case 487:
        {
            $1 = null;
            String aggregate = (String) ((ParseResult) semStack.elementAt(stackPos - 4)).value;
            Object nonRecur = ((ParseResult) semStack.elementAt(stackPos - 1)).value;
            AggregateFunction aggregate2 = AggregateFunction.create(aggregate,
                    aggregate.equalsIgnoreCase("COUNT")
                            || aggregate.equalsIgnoreCase("SUM")
                            || aggregate.equalsIgnoreCase("AVG"),
                    new Object[] { nonRecur });
            if (aggregate2 == null)
                throw SQLState.SQLException("Syntax Error: DISTINCT is only for aggregate function.", 270336);
            return new ParseResult(101, aggregate2);
        }
        case 488:
            // Cases 488 to 491 are two optional flags whose absence is null and whose presence is
            // TRUE.
            return new ParseResult(142, null);
        case 489:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(142, ctc);
        }
        case 490:
            return new ParseResult(143, null);
        case 491:
        {
            $1 = null;
            final Boolean ctc = Boolean.TRUE;
            return new ParseResult(143, ctc);
        }
        default:
            // Any action number outside 0 to 491 has no semantic action, so the parse fails with a
            // plain Exception rather than a SQLException.
            throw new Exception("Invalid action number found in internal parse table");
        }
    }
}
