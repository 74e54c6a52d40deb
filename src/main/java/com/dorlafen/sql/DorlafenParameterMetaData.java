/*
 * Builds JDBC parameter metadata for a prepared statement by walking its plan trees and recording
 * one ParameterMetaDataFactory slot per ? marker. The constructor runs collectParams over each
 * subplan. collectParams dispatches on the plan kind and hands expressions to collectValueParams
 * and WHERE filters to collectClauseParams. collectValueParams recurses through expression trees
 * and uses typeForValue and typeForCode to give each marker a SQL type, taken from its operator or
 * from the opposite operand. A marker reached more than once keeps the slot written last, and the
 * JDBC getters check a 1-based index before reading the slots built here.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.CompositeValue;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.SQLState;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DorlafenParameterMetaData implements ParameterMetaData {
    /**
     * Slot k holds the marker whose getIndex() is k, so JDBC parameter n is read from params[n -
     * 1]; the array length is the parameterCount given to the constructor.
     */
    private ParameterMetaDataFactory[] params;

    public DorlafenParameterMetaData(Plan[] subplans, int parameterCount) throws
        SQLException {
        ParameterMetaDataFactory[] paramCopies = new ParameterMetaDataFactory[parameterCount];
        if (parameterCount > 0) {
            int cc = 0;
            // Markers are written straight into paramCopies by index, and cc counts every recorded
            // visit, so a marker reached by two walks counts twice and only a total below
            // parameterCount is detected.
            for (int i = 0; i < subplans.length; i++)
                cc += collectParams(paramCopies, subplans[i]);
            // With parameterCount 3 and only two markers found, cc is 2 and construction fails;
            // with parameterCount 0 no walk runs and the index check later rejects every index.
            if (cc < parameterCount) {
                throw
                    SQLState.
                    SQLException(
                    "Inner error for getting ParameterMetaData",
                    393216
                    );
            }

        }
        this.params = paramCopies;
    }

    void checkIndex(int idx) throws SQLException {
        // Accepts 1 to params.length: with three parameters, both 0 and 4 are rejected.
        if (idx <= 0 || idx > params.length) {
            throw
                SQLState.
                SQLException(
                "ParameterIndex is from 1 to " + params.length
                + ", but you have used " + idx,
                139299
                );
        }
    }

    public String getParameterName(int param) throws SQLException {
        checkIndex(param);
        // The label is the marker's own, or ? when it has none.
        return params[param - 1].label;
    }

    public int getParameterCount() throws SQLException {
        return params.length;
    }

    public int isNullable(int param) throws SQLException {
        checkIndex(param);
        // Every valid index reports parameterNullable from the ParameterMetaData interface; the
        // slot itself is not consulted.
        return parameterNullable;
    }

    public boolean isSigned(int param) throws SQLException {
        checkIndex(param);
        return com.dorlafen.sql.common.TypeUtil.isSigned(params[param - 1].magic);
    }

    public int getPrecision(int param) throws SQLException {
        checkIndex(param);
        // column is null for a marker collected without a ColumnDef and is passed to TypeUtil as
        // it stands, here and in getScale.
        return com.dorlafen.sql.common.TypeUtil.getPrecision(params[param - 1].magic,
            params[param - 1].column);
    }

    public int getScale(int param) throws SQLException {
        checkIndex(param);
        return com.dorlafen.sql.common.TypeUtil.getScale(params[param - 1].magic,
            params[param - 1].column);
    }

    public int getParameterType(int param) throws SQLException {
        checkIndex(param);
        // -80298029 marks a type that could not be determined
        return params[param - 1].magic == -80298029 ?
            Types.JAVA_OBJECT : params[param - 1].magic;
    }

    public String getParameterTypeName(int param) throws SQLException {
        checkIndex(param);
        // column is null when the marker was collected without a ColumnDef, and a ColumnDef may
        // have no type name of its own; the name then falls back to one derived from
        // getParameterType.
        if (params[param - 1].column == null || params[param - 1].column.getTypeName() == null)
            return com.dorlafen.sql.common.TypeUtil.typeName(this.getParameterType(
                param),
                false);
        else
            return params[param - 1].column.getTypeName();
    }

    public String getParameterClassName(int param) throws SQLException {
        checkIndex(param);
        // With no ColumnDef the class name follows from the type code; otherwise the ColumnDef's
        // class name is used, which for a CachedResult lookup marker is java.sql.ResultSet.
        if (params[param - 1].column == null) {
            return com.dorlafen.sql.common.TypeUtil.className(this.
                getParameterType(param));
        } else {
            return params[param - 1].column.getClassName();
        }

    }

    public int getParameterMode(int param) throws SQLException {
        checkIndex(param);
        return
            params[param - 1].refCount;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only a type this object already is can be unwrapped; any other type raises a
        // JDBC_VERSION_UNSUPPORTED error.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("ParameterMetaData is not a wrapper for " + iface.getName() + ".",
            SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    /**
     * Recursive walk returning the number of markers recorded. Each plan kind has its own parts to
     * visit. Every plan, matched or not, then descends into its handle's children, so plan.handle
     * must not be null.
     * A FilterState (a WHERE clause) has no handle: its subqueries are children of the plan that
     * holds it, so only its own terms are walked.
     */
    protected final static int collectParams(ParameterMetaDataFactory[] copies,
        Plan plan) {

        int result = 0;
        if (plan instanceof FilterState)
            return collectClauseParams(copies, (FilterState)plan);
        if (plan instanceof DeferredResult) {
            // A DeferredResult contributes only its cursor plan before the common handle walk at
            // the end.
            result += collectParams(copies, ((DeferredResult)plan).cursor);
        } else if (plan instanceof CachedResult) {
            CachedResult sd = (com.dorlafen.sql.CachedResult)plan;
            // Every value row is inspected (INSERT ... SELECT and INSERT INTO t ? have none).
            // ordinals[i] maps value column i to the cursor column whose metadata types it.
            for (int r = 0; sd.values != null && r < sd.values.length; r++) {
                // The width of row 0 bounds every row, so all value rows are expected to be that
                // wide, and ordinals needs an entry per column.
                for (int i = 0; i < sd.values[0].length; i++) {
                    result +=
                        collectValueParams(copies,
                        sd.values[r][i],
                        sd.handle.cursors[0].getColumn(sd.ordinals[i]));
                }
            }
            // A sorter is walked instead of the lookup when both are set; the lookup's markers are
            // typed JAVA_OBJECT with class name java.sql.ResultSet.
            if (sd.sorter != null)
                result += collectParams(copies, sd.sorter);
            else if (sd.lookup != null) {
                com.dorlafen.sql.common.ColumnDef def = new com.dorlafen.sql.common.ColumnDef();
                def.setSqlType(Types.JAVA_OBJECT);
                def.setClassName("java.sql.ResultSet");
                result += collectValueParams(copies, sd.lookup, def);
            }
        }
        else if (plan instanceof StatementKey) {
            StatementKey sd = (com.dorlafen.sql.StatementKey)plan;
            // With a flat int[] key, oo[i] is the cursor column that types paramValues[i], so the
            // key needs at least as many entries as paramValues.
            if (sd.key instanceof int[]) {
                int[] oo = (int[])sd.key;
                for (int i = 0; i < sd.paramValues.length; i++) {
                    result += collectValueParams(copies,
                        sd.paramValues[i],
                        sd.handle.cursors[0].getColumn(oo[i]));
                }

            } else {
                int[][] oo = (int[][])sd.key;
                for (int i = 0; i < sd.paramValues.length; i++) {
                    for (int m = 0; m < oo[i].length; m++) {
                        ColumnMetaData cd = sd.handle.cursors[
                            0].getColumn(oo[i][m]);
                        Object oa = sd.paramValues[i];
                        // A multi-column entry whose value is an Object[] of the same length
                        // is collected element by element, element m typed by column m; a
                        // one-column entry is typed by its column. A subquery's markers are
                        // those of its own plan, a child of the handle.
                        if (oo[i].length > 1 && oa instanceof Object[]) {
                            Object[] oj = (Object[])oa;
                            // A length mismatch collects nothing for that entry, and the check is
                            // repeated for each m.
                            if (oj.length == oo[i].length)
                                result += collectValueParams(copies, oj[m], cd);
                        }
                        else if (oo[i].length == 1)
                            result += collectValueParams(copies, oa, cd);
                    }
                }
            }
            // The statement's inner plan is walked after its own values.
            result += collectParams(copies, sd.plan);
        } else if (plan instanceof SelectPlan) {
            SelectPlan sd = (com.dorlafen.sql.SelectPlan)plan;
            // The cast requires a SelectPlan's handle to be a SelectHandle.
            com.dorlafen.sql.SelectHandle handle = (com.dorlafen.sql.SelectHandle)plan.
                handle;
            com.dorlafen.sql.common.ColumnDef def = new com.dorlafen.sql.common.ColumnDef();
            def.setSqlType(Types.JAVA_OBJECT);
            // Every marker of the query (join conditions and LIMIT too) gets a slot; the walks
            // below then type those they reach.
            result += collectValueParams(copies, sd.params, null);
            for (int i = 0; i < handle.values.length; i++) {
                // Select-list values share one JAVA_OBJECT ColumnDef, so a bare marker there
                // reports JAVA_OBJECT.
                result += collectValueParams(copies, handle.values[i], def);
            }
            // snapshot entries get their own BIT ColumnDef.
            if (handle.snapshot != null) {
                def = new com.dorlafen.sql.common.ColumnDef();
                def.setSqlType(Types.BIT);
                for (int i = 0; i < handle.snapshot.length; i++) {
                    result += collectValueParams(copies, handle.snapshot[i],
                        def);
                }
            }
            // Because collectValueParams overwrites slots, these typed walks replace the untyped
            // entries written from sd.params.
            result += collectClauseParams(copies, sd.whereClause);
            // joins is walked only when it is an Object[]; anything else, or a null source, yields
            // no join conditions.
            Object[] from = sd.source != null && sd.source.joins instanceof Object[] ? (Object[])sd.source.joins : new Object[0];
            for (int i = 0; i < from.length; i++) {
                // join conditions: a marker takes the type of the other operand
                if (from[i] instanceof JoinQuery)
                    result += collectValueParams(copies, ((JoinQuery)from[i]).on, null);
            }
            // Plans listed in subPlans are walked recursively, and their counts add to the total.
            if (sd.subPlans != null) {
                for (int i = 0; i < sd.subPlans.length; i++) {
                    result += collectParams(copies, sd.subPlans[i]);
                }
            }

        }

        com.dorlafen.sql.ColumnHolder handle = plan.handle;
        // Every non-filter plan ends here, so markers inside child plans are counted whatever kind
        // the parent is.
        if (handle.children != null)
            for (int n = 0; n < handle.children.length; n++) {
                result += collectParams(copies, (Plan) handle.children[n].plan);
            }
        return result;
    }

    protected final static int collectClauseParams(ParameterMetaDataFactory[] copies,
        FilterState fs) {
        int result = 0;
        // Nothing is walked when fs or fs.params is null. The conditions start with a BIT type, so
        // a marker standing as a whole condition, as in WHERE ?, reports BIT, while a marker
        // inside a comparison is retyped by the SqlExpression step.
        if (fs != null && fs.params != null) {
            com.dorlafen.sql.common.ColumnDef def = new com.dorlafen.sql.common.ColumnDef();
            def.setSqlType(Types.BIT);
            // The terms are walked, so a marker compared with a column takes the column's type.
            result += collectValueParams(copies, fs.conditions, def);
        }
        return result;
    }

    /**
     * Only a ParameterRef records a slot. Other Constant kinds and Object[] recurse, passing down a
     * type derived from their context. Anything else, including null, adds 0.
     */
    protected final static int collectValueParams(ParameterMetaDataFactory[] copies,
        Object value, com.dorlafen.sql.common.ColumnDef def) {
        int result = 0;
        if (value instanceof Constant) {
            if (value instanceof ParameterRef) {
                ParameterRef ce = (ParameterRef)value;
                ParameterMetaDataFactory pd = new ParameterMetaDataFactory();
                pd.label = ce.getLabel() == null ? "?" : ce.getLabel();
                pd.marker = ce;
                // With no def, magic and column keep the slot's defaults, so getParameterTypeName
                // and getParameterClassName fall back to TypeUtil.
                if (def != null) {
                    pd.magic = def.getSqlType();
                    pd.column = def;
                }
                // getIndex() is used as a 0-based array index and replaces any slot already there,
                // so the last walk to reach a marker decides its type.
                copies[ce.getIndex()] = pd;
                result++;
            }
            else if(value instanceof AliasedExpression){
                // An alias is transparent: its inner value receives the same def.
                result +=collectValueParams(copies,((AliasedExpression)value).getInner(),def);
            }else if (value instanceof SqlExpression) {
                SqlExpression bd = (SqlExpression)value;
                // Each operand is typed from the operator or, failing that, from the opposite
                // operand; a unary node (no right operand) types its operand by the operator
                // alone. For example, in "price = ?" the marker takes the SQL type of price, and
                // in "? LIKE x" it takes VARCHAR.
                result += collectValueParams(copies, bd.left,
                                             typeForValue(bd.opCode, bd.right));
                result += collectValueParams(copies, bd.right,
                                             typeForValue(bd.opCode, bd.left));
            } else if (value instanceof CompositeValue) {
                CompositeValue cd = (CompositeValue)value;
                // The composite's typeCode goes through typeForCode, so only the codes that method
                // maps give the elements a type; any other code leaves them untyped.
                def = typeForCode(cd.typeCode);
                Object[] oo = cd.elements;
                for (int m = 0; m < oo.length; m++) {
                    result += collectValueParams(copies, oo[m], def);
                }

            } else if (value instanceof FuncExpr) {
                FuncExpr ze = (FuncExpr)value;
                Object[] oo = ze.getOperands();
                if (oo != null) {
                    for (int m = 0; m < oo.length; m++) {
                        // Operand m is typed by getTypeCodes()[m], so that array must be at least
                        // as long as the operands.
                        def = new com.dorlafen.sql.common.ColumnDef();
                        def.setSqlType(ze.getTypeCodes()[m]);
                        result += collectValueParams(copies, oo[m], def);
                    }
                }
            } else if (value instanceof AggregateFunction) {
                AggregateFunction ce = (AggregateFunction) value;
                // The argument is typed with the aggregate's own SQL type.
                def = new com.dorlafen.sql.common.ColumnDef();
                def.setSqlType(ce.getSqlType());
                result += collectValueParams(copies, ce.getArgument(),
                                             def);
            } else if (value instanceof FunctionCall) {
                FunctionCall ne = (FunctionCall) value;
                Object[] oo = ne.getArguments();
                if (oo != null) {
                    for (int m = 0; m < oo.length; m++) {
                        // Argument m takes getParameterTypes()[m], in the same way as FuncExpr
                        // operands.
                        def = new com.dorlafen.sql.common.ColumnDef();
                        def.setSqlType(ne.getParameterTypes()[m]);
                        result += collectValueParams(copies, oo[m], def);
                    }
                }
            }
        }

        else if (value instanceof Object[]) {
            // Each array element inherits the caller's def; an empty array adds 0.
            Object[] cv = (Object[])value;
            for (int k = 0; k < cv.length; k++) {
                result += collectValueParams(copies, cv[k], def);
            }
        }

        return result;
    }

    private final static com.dorlafen.sql.common.ColumnDef typeForValue(int opCode, Object other) {
        // An operator with a fixed type wins. Only when it has none does the opposite operand
        // decide, and then only for the listed arithmetic, comparison and membership codes.
        com.dorlafen.sql.common.ColumnDef def = typeForCode(opCode);
        if (def == null && other != null) {
            switch (opCode) {
            case SymbolID.PLUS:
            case SymbolID.MINUS:
            case SymbolID.EQUAL:
            case SymbolID.GREATER_THAN:
            case SymbolID.LESS_THAN:
            case SymbolID.GREATER_THAN_OR_EQUAL:
            case SymbolID.LESS_THAN_OR_EQUAL:
            case SymbolID.NOT_EQUAL:
            case SymbolID.EXACT_EQUAL:
            case SymbolID.IN:
            case SymbolID.BETWEEN:
            case SymbolID.EXISTS:
            {

                // For price = ?, EQUAL has no fixed type, so the marker takes the type TypeUtil
                // reports for price; when that is the undetermined code -80298029, def stays null.
                int code = com.dorlafen.sql.common.TypeUtil.sqlTypeOf(other);
                if (code != -80298029) {
                    def = new com.dorlafen.sql.common.ColumnDef();
                    def.setSqlType(code);
                }
            }
            // The case block falls into default, which does nothing, so no break is needed.
            default:
                ;
            }
        }
        // DIVIDE, MOD and codes such as IS are in neither list, so a marker beside them gets null
        // and stays untyped.
        return def;
    }

    private final static com.dorlafen.sql.common.ColumnDef typeForCode(int opCode) {
        // A new ColumnDef is built on each call, so no two callers share one mutable def.
        com.dorlafen.sql.common.ColumnDef def = new com.dorlafen.sql.common.ColumnDef();
        switch (opCode) {
        // ASTERISK and the unary signs type their operands DOUBLE, whereas PLUS and MINUS are left
        // to typeForValue and so follow the other operand.
        case SymbolID.ASTERISK:
        case SymbolID.UPLUS:
        case SymbolID.UMINUS: {
            def.setSqlType(Types.DOUBLE);
            break;
        }
        // String operators give VARCHAR whatever the other operand is.
        case SymbolID.STRINGCONCAT:
        case SymbolID.STRINGSERACH:
        case SymbolID.LIKE:
        case SymbolID.ILIKE: {
            def.setSqlType(Types.VARCHAR);
            break;
        }
        // Logical operators give BIT, the same type collectClauseParams starts a filter with.
        case SymbolID.AND:
        case SymbolID.OR:
        case SymbolID.NOT: {
            def.setSqlType(Types.BIT);
            break;
        }

        default:
            // null tells typeForValue to try the opposite operand.
            return null;
        }
        return def;
    }

}
