/*
 * Represents one operator node of a SQL expression tree, with an opcode and two operands, and
 * evaluates, prints, types and serialises it. The static factories createLike, createBetween and
 * createIn build LIKE/ILIKE, BETWEEN and IN nodes. Where their arguments allow, they fold these
 * into plain equality, inequality or a constant; otherwise they pack flags and arguments into an
 * Object[] right operand. getValue dispatches on the opcode to the pattern matchers, the IN and
 * BETWEEN evaluators, subquery comparisons or ExprFactory's comparison. A LIKE pattern is compiled
 * once into token arrays; a non-constant one is recompiled by resolvePattern whenever its
 * evaluated text changes. getValue can also write converted operand values back into left and
 * right, so a node's state can change across evaluations.
 */
package com.dorlafen.aggregate;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.Subquery;
import com.dorlafen.sql.common.TypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class SqlExpression implements Constant, Operand, Serializable {
    /**
     * Opcode that getValue, appendSql, hasParameter and swapOperands switch on. Its starting value
     * is the same sentinel that typeHash compares ExprFactory.opType's result against; every
     * constructor call overwrites it.
     */
    public int opCode = -80298029;

    /**
     * Left operand: a value, a nested node, or a row (Object[]) for row comparisons and subquery
     * IN. For opcode 43 without a row it is a marker: non-null means NOT EXISTS and null means
     * EXISTS, as appendSql and getValue both read it.
     */
    public Object left = null;

    /**
     * Right operand. For 38 and 39 it is a compiled pattern array; for 40 and 41 an Object[] whose
     * slot 0 is the NOT flag (non-null means negated); for 139 and 140 a Subquery.
     */
    public Object right = null;

    /**
     * Token kinds stored in a compiled pattern's kind array (slot 1), which the code below uses as
     * bare numbers: 0 is a literal character, 1 is '_', 2 is '%', 3 and 4 are a bracket range and
     * its negation, and 5 and 6 are a bracket set and its negation.
     */
    private static final int PATTERN_LITERAL = 0;

    private static final int PATTERN_ANY_CHAR = 1;

    private static final int PATTERN_ANY_SEQUENCE = 2;

    private static final int PATTERN_RANGE = 3;

    private static final int PATTERN_NOT_RANGE = 4;

    private static final int PATTERN_SET = 5;

    private static final int PATTERN_NOT_SET = 6;

    public SqlExpression(int op, Object l, Object r) {
        opCode = op;
        left = l;
        right = r;

        // When the right operand is a Subquery carrying opcode 139 or 140, the two opcodes trade
        // places. This node takes 139/140, which getValue routes to Subquery.compareAgainst, and
        // the subquery keeps the original comparison op, which appendSql prints between the left
        // operand and the 139/140 text.
        if (right instanceof Subquery) {
            Subquery subquery = (Subquery) right;

            if (subquery.operator == 139 || subquery.operator == 140) {
                opCode = subquery.operator;
                subquery.operator = op;
            }
        }
    }

    /**
     * Copies both operands with ExprFactory.copyOf and rebuilds through the constructor. Whether
     * an operand is really duplicated depends on copyOf; this matters because getValue may replace
     * left or right, and resolvePattern rewrites pattern slots in place.
     */
    public Object clone() {
        return new SqlExpression(opCode, ExprFactory.copyOf(left),
                ExprFactory.copyOf(right));
    }

    /**
     * Strips any number of AliasedExpression layers from the other object, then requires the same
     * opcode and operands that ValueConverter.valuesEqual accepts.
     */
    public boolean equals(Object o) {
        while (o instanceof AliasedExpression) {
            o = ((AliasedExpression) o).getInner();
        }

        if (!(o instanceof SqlExpression)
                || opCode != ((SqlExpression)o).opCode) {
            return false;
        }

        SqlExpression rvt = (SqlExpression) o;

        return ValueConverter.valuesEqual(left, rvt.left)
                && ValueConverter.valuesEqual(right, rvt.right);
    }

    /**
     * Evaluates an operator's right-hand argument as a standalone value. For 38/39 it yields the
     * pattern's literal prefix as bytes in the given collation, so 'ab%c' gives the bytes of 'ab'.
     * A pattern that starts with a wildcard (slot 4 is -1) gives EMPTY_BYTES, and a 7-slot pattern
     * is resolved first. Opcode 40 yields the list values or the subquery's column values, 41 the
     * two bounds, 99 the value untouched, and anything else goes to ExprFactory.evaluateValue.
     */
    public static final Object
            evaluateOp(int operator, Object value, int rightType,
                       String collattion) throws SQLException {
        Object[] valueArray = null;

        switch (operator) {
        case 38:
        case 39:
            Object[] compiledPattern = (Object[]) value;

            if (compiledPattern.length == 7) {
                resolvePattern(compiledPattern, rightType, collattion);
            }

            if (((Number) compiledPattern[4]).intValue() >= 0) {
                return ValueConverter.toBytes(patternText(compiledPattern),
                        collattion);
            } else {
                return ProtocolConstants.EMPTY_BYTES;
            }
        case 40:
            Object[] array = (Object[]) value;

            if (array.length == 2 && array[1] instanceof Subquery) {
                valueArray = ((Subquery) array[1]).getColumnValues(rightType,
                        collattion);
            } else {
                // Takes the values after the NOT flag in slot 0 and runs evaluateArray with that
                // array as both source and target.
                valueArray = ArrayUtil.copyRange(array, 1, array.length - 1,
                        array.length - 1);

                ExprFactory.evaluateArray(valueArray, valueArray, rightType,
                        collattion);
            }

            return valueArray;
        case 41:
            Object[] betweenParameters = (Object[]) value;

            // A BETWEEN array has four slots (flag, low, high, function style), so length minus 2
            // starting at slot 1 selects just the two bounds.
            valueArray = ArrayUtil.copyRange(betweenParameters, 1,
                    betweenParameters.length - 2,
                    betweenParameters.length - 2);

            ExprFactory.evaluateArray(valueArray, valueArray, rightType,
                    collattion);

            return valueArray;
        case 99:
            return value;
        }

        return ExprFactory.evaluateValue(value, rightType, collattion);
    }

    /**
     * Predicates and subquery forms have their own evaluators. Otherwise two rows of equal length
     * are compared element-wise through applyOp, and anything else, including rows of unequal
     * length, falls through to the scalar path below.
     */
    public Object getValue(int rightType,
                           String collation) throws SQLException {
        switch (opCode) {
        case 38:
            return matchLike(this.left, (Object[]) this.right, rightType,
                    collation);
        case 39:
            return matchILike(this.left, (Object[]) this.right, rightType,
                    collation);
        case 40:
            return evalIn(this.left, (Object[]) this.right, rightType,
                    collation);
        case 41:
            return evalBetween(this.left, (Object[]) this.right, rightType,
                    collation);
        case 139:
        case 140:
            Subquery subquery = (Subquery) this.right;

            return subquery.compareAgainst(opCode,
                    ExprFactory.evaluateValue(this.left, rightType, collation),
                    rightType, collation);
        case 43:
            // A row on the left makes 43 a row equality, compared with opcode 37. Otherwise it is
            // EXISTS: checkRowPresence receives true for EXISTS and false for NOT EXISTS, because
            // left is non-null only when negated.
            if (this.left instanceof Object[]) {
                return ExprFactory.applyOp(37, (Object[]) this.left,
                        (Object[]) this.right, rightType, collation);
            } else {
                Subquery query = (Subquery) this.right;

                return query.checkRowPresence(this.left == null);
            }
        default:
            if (this.left instanceof Object[]
                    && this.right instanceof Object[]) {
                Object[] leftArray = (Object[]) this.left;
                Object[] rightArray = (Object[]) this.right;

                if (leftArray.length == rightArray.length) {
                    return ExprFactory.applyOp(opCode, leftArray, rightArray,
                            rightType, collation);
                }
            }
        }

        // Scalar path: both operands are evaluated, then compared by type code. When the codes
        // differ and neither is 0, opcodes 30, 32, 33, 34, 35 and 37 (not 36) convert one side to
        // type 12 whenever the other side has that type.
        Object l = ExprFactory.evaluateValue(this.left, rightType, collation);
        Object r = ExprFactory.evaluateValue(this.right, rightType, collation);
        int leftType = TypeUtil.typeOf(l);
        int rightObjectType = TypeUtil.typeOf(r);

        if (leftType != rightObjectType && leftType != 0
                && rightObjectType != 0) {
            switch (opCode) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
                if (rightObjectType == 12) {
                    try {
                        // Conversion starts from the field, not from the evaluated l. If
                        // evaluation returned the field itself, the converted value is stored back
                        // into left, so later calls skip the conversion; a field that evaluated to
                        // something else stays as it was. A failed conversion is swallowed, and
                        // the comparison runs with the original values and types.
                        boolean copyValue = this.left == l;

                        l = ExprFactory.convertValue(rightObjectType, this.left,
                                rightType, collation);
                        leftType = TypeUtil.typeOf(l);

                        if (copyValue) {
                            this.left = l;
                        }
                    } catch (SQLException se) {}
                } else if (leftType == 12) {
                    try {
                        boolean copyValue = this.right == r;

                        r = ExprFactory.convertValue(leftType, this.right,
                                rightType, collation);
                        rightObjectType = TypeUtil.typeOf(r);

                        if (copyValue) {
                            this.right = r;
                        }
                    } catch (SQLException se) {}
                }
            }
        }

        return ExprFactory.compareValues(opCode, leftType, l, rightObjectType,
                r, rightType, collation);
    }

    /**
     * Derives the result type by passing typeHash, both operands and this node to
     * ExprFactory.coerceOperands.
     */
    public int resolveType(int rightType) throws SQLException {
        return ExprFactory.coerceOperands(typeHash(),
                new Object[] { left, right }, rightType, this);
    }

    /**
     * toString renders with the false flag, while hashCode hashes the appendTo rendering with
     * true. The two go through different ExprFactory.appendValue overloads (see appendOperand), so
     * their text can differ.
     */
    public String toString() {
        return appendSql(new StringBuffer(), false).toString();
    }

    public int hashCode() {
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer rightBuffer) {
        return appendSql(rightBuffer, true);
    }

    /**
     * Picks ExprFactory's printer: the two-argument appendValue when mace is true, and the
     * three-argument one with true when it is false.
     */
    private static final StringBuffer appendOperand(StringBuffer rightBuffer,
            Object operand, boolean mace) {
        return (mace ? ExprFactory.appendValue(rightBuffer, operand)
                : ExprFactory.appendValue(rightBuffer, operand, true));
    }

    /**
     * LIKE, IN and BETWEEN go to appendPredicate. Opcode 43 prints a parenthesised row equality or
     * [NOT] EXISTS(...), and 99 prints ORDER BY. Opcodes 28, 29, 65 and 72 print their text before
     * their single operand, 153 and 154 after it, and every other opcode prints infix.
     */
    private StringBuffer appendSql(StringBuffer rightBuffer, boolean mace) {
        int rightType;

        switch (opCode) {
        case 38:
        case 39:
        case 40:
        case 41:
            return appendPredicate(rightBuffer, opCode, this.left,
                    (Object[]) this.right, mace);
        case 43:
            if (this.left instanceof Object[]) {
                rightBuffer.append('(');

                if (mace) {
                    ExprFactory.appendValues(rightBuffer, (Object[]) this.left,
                            0, ((Object[]) this.left).length);
                } else {
                    ExprFactory.appendValuesPlain(rightBuffer,
                            (Object[]) this.left, 0,
                            ((Object[]) this.left).length);
                }

                rightBuffer.append(')');
                rightBuffer.append('=');
                rightBuffer.append('(');

                if (mace) {
                    ExprFactory.appendValues(rightBuffer, (Object[]) this.right,
                            0, ((Object[]) this.right).length);
                } else {
                    ExprFactory.appendValuesPlain(rightBuffer,
                            (Object[]) this.right, 0,
                            ((Object[]) this.right).length);
                }

                rightBuffer.append(')');

                return rightBuffer;
            } else {
                if (this.left != null) {
                    rightBuffer.append(" NOT ");
                }

                rightBuffer.append("EXISTS(");
                appendOperand(rightBuffer, this.right, mace);
                rightBuffer.append(')');

                return rightBuffer;
            }
        case 99:
            rightBuffer.append("ORDER BY ");
            appendOperand(rightBuffer, this.left, mace);

            // Only the Boolean.TRUE instance adds DESC; any other right value leaves the order
            // clause without a direction.
            if (this.right == Boolean.TRUE) {
                rightBuffer.append(" DESC");
                return rightBuffer;
            }

            return rightBuffer;
        case 139:
        case 140:
            Subquery subquery = (Subquery) this.right;

            // The left operand is bracketed against the precedence of the subquery's stored
            // comparison, not of 139/140, because that comparison is what binds it. Output is
            // left, the comparison text, the 139/140 text, then the subquery in parentheses.
            rightType = ExprFactory.precedenceOf(subquery.operator);
            appendPrecedenced(rightBuffer, rightType, this.left, mace);
            rightBuffer.append(ExprFactory.operatorText(subquery.operator));
            rightBuffer.append(ExprFactory.operatorText(opCode));
            rightBuffer.append('(');
            appendOperand(rightBuffer, this.right, mace);
            rightBuffer.append(')');

            return rightBuffer;
        case 28:
        case 29:
        case 65:
        case 72:
            rightBuffer.append(ExprFactory.operatorText(opCode));

            return appendPrecedenced(rightBuffer, ExprFactory.precedenceOf(opCode),
                    this.left, mace);
        case 153:
        case 154:
            appendPrecedenced(rightBuffer, ExprFactory.precedenceOf(opCode), this.left,
                    mace);

            return rightBuffer.append(ExprFactory.operatorText(opCode));
        default:
            rightType = ExprFactory.precedenceOf(opCode);

            appendPrecedenced(rightBuffer, rightType, this.left, mace);

            switch (opCode) {
            // Opcodes 63 and 64 get a space on both sides of their text; this code adds no spaces
            // around any other infix operator.
            case 63:
            case 64:
                rightBuffer.append(' ');

                break;
            default:
                break;
            }

            rightBuffer.append(ExprFactory.operatorText(opCode));

            switch (opCode) {
            case 63:
            case 64:
                rightBuffer.append(' ');

                break;
            default:
                break;
            }

            // A right operand of the same precedence is parenthesised too: a-(b-c).
            return appendPrecedenced(rightBuffer, rightType + 1, this.right, mace);
        }
    }

    /**
     * Brackets an operand only when it is an Operand whose precedence is below the required level.
     * Example: with a required level of 5, a child of precedence 4 prints as (child), while one of
     * 5 or more prints bare. Plain values are never bracketed. The boolean goes straight through
     * to appendOperand.
     */
    protected static final StringBuffer
            appendPrecedenced(StringBuffer callBuffer, int operator,
                              Object operand, boolean value) {
        if ((operand instanceof Operand)
            && operator > ((Operand) operand).getPrecedence()) {
            callBuffer.append('(');
            appendOperand(callBuffer, operand, value);
            callBuffer.append(')');

            return callBuffer;
        }

        return appendOperand(callBuffer, operand, value);
    }

    /**
     * LIKE prints as left [NOT] [I]LIKE pattern, with {ESCAPE 'c'} when slot 3 holds a character.
     * IN prints as left [NOT] IN (values from slot 1 on). BETWEEN prints as left [NOT] BETWEEN low
     * AND high, or as [NOT] BETWEEN(left,low,high) when slot 3 is Boolean.TRUE.
     */
    private static final StringBuffer
            appendPredicate(StringBuffer rightBuffer, int operator,
                            Object leftOperand, Object[] rightOperand,
                            boolean quoteStrings) {
        if (operator == 38 || operator == 39) {
            appendOperand(rightBuffer, leftOperand, quoteStrings);

            if (rightOperand[2] != null) {
                rightBuffer.append(" NOT");
            }

            rightBuffer.append(' ');

            if (operator == 39) {
                rightBuffer.append('I');
            }

            rightBuffer.append("LIKE ");

            // A 5-slot pattern came from a constant string and prints slot 0; a 7-slot pattern
            // prints the unevaluated pattern operand kept in slot 5.
            if (rightOperand.length == 5) {
                appendOperand(rightBuffer, rightOperand[0], quoteStrings);
            } else {
                appendOperand(rightBuffer, rightOperand[5], quoteStrings);
            }

            if (rightOperand[3] != null) {
                rightBuffer.append(" {ESCAPE '").append(rightOperand[3])
                        .append("'}");
            }

            return rightBuffer;
        } else if (operator == 40) {
            appendOperand(rightBuffer, leftOperand, quoteStrings);

            if (rightOperand[0] != null) {
                rightBuffer.append(" NOT");
            }

            rightBuffer.append(" IN ");
            rightBuffer.append('(');

            if (quoteStrings) {
                ExprFactory
                        .appendValues(rightBuffer, rightOperand, 1,
                                rightOperand.length - 1);
            } else {
                ExprFactory
                        .appendValuesPlain(rightBuffer, rightOperand, 1,
                                rightOperand.length - 1);
            }

            rightBuffer.append(')');

            return rightBuffer;
        } else if (rightOperand[3] == Boolean.TRUE) {
            if (rightOperand[0] != null) {
                rightBuffer.append(" NOT");
            }

            rightBuffer.append(" BETWEEN");
            rightBuffer.append('(');
            appendOperand(rightBuffer, leftOperand, quoteStrings);
            rightBuffer.append(',');
            appendOperand(rightBuffer, rightOperand[1], quoteStrings);
            rightBuffer.append(',');
            appendOperand(rightBuffer, rightOperand[2], quoteStrings);
            rightBuffer.append(')');
        } else {
            appendOperand(rightBuffer, leftOperand, quoteStrings);

            if (rightOperand[0] != null) {
                rightBuffer.append(" NOT");
            }

            rightBuffer.append(" BETWEEN ");
            appendOperand(rightBuffer, rightOperand[1], quoteStrings);
            rightBuffer.append(" AND ");
            appendOperand(rightBuffer, rightOperand[2], quoteStrings);
        }

        return rightBuffer;
    }

    public int getPrecedence() {
        return ExprFactory.precedenceOf(opCode);
    }

    public int getSqlType() {
        return typeHash();
    }

    /**
     * A type of fixed size gives its size; a concatenation the sum of its operands' sizes, any
     * other node the larger one.
     */
    public int getDisplaySize(int options) throws SQLException {
        // Example: with no fixed size and operand sizes 10 and 4, opcodes 22, 23 and 26 give 14,
        // and any other opcode gives 10.
        int size = ExprFactory.fixedSizeOf(getSqlType());

        if (size > 0) {
            return size;
        }

        int l = ExprFactory.sizeOf(this.left, options);
        int r = ExprFactory.sizeOf(this.right, options);

        return opCode == 22 || opCode == 23 || opCode == 26 ? l + r : Math.max(l, r);
    }

    public final int typeHash() {
        // Uses ExprFactory.opType(opCode) when it gives a type. Getting back the sentinel means
        // the operator alone fixes no type, so both operands' type codes are added to the lookup.
        int op = ExprFactory.opType(opCode);

        if (op == -80298029) {
            op = ExprFactory.opType(opCode, TypeUtil.typeCode(left),
                    TypeUtil.typeCode(right));
        }

        return op;
    }

    public boolean hasParameter() {
        // Returns true for 38, 39, 40, 41, 139, 140 and EXISTS, whatever their operands hold. Row
        // equality (43 with a row on the left) and every other opcode report true only if
        // ExprFactory.isParameter accepts either operand.
        switch (opCode) {
        case 38:
        case 39:
        case 40:
        case 41:
        case 139:
        case 140:
            return true;
        case 43:
            if (this.left instanceof Object[]) {
                return ExprFactory.isParameter(left)
                       || ExprFactory.isParameter(right);
            } else {
                return true;
            }
        default:
            return ExprFactory.isParameter(left)
                   || ExprFactory.isParameter(right);
        }
    }

    /**
     * Serialises only the opcode, left and right, in that order; readObject reads them back in the
     * same order, so the two methods must change together.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(opCode);
        out.writeObject(left);
        out.writeObject(right);

        return;
    }

    private void readObject(ObjectInputStream mace)
    throws IOException, ClassNotFoundException {
        opCode = mace.readInt();
        left = mace.readObject();
        right = mace.readObject();
    }

    /**
     * Mirrors a comparison so that 'a op b' becomes 'b op2 a'. 32 and 33 trade, as do 34 and 35;
     * 30 becomes 37; 36 and 37 keep their opcode. Operands are swapped for these seven opcodes
     * only, and any other node returns unchanged.
     */
    public void swapOperands() {
        switch (opCode) {
        case 30:
            opCode = 37;

            break;
        case 32:
            opCode = 33;

            break;
        case 33:
            opCode = 32;

            break;
        case 34:
            opCode = 35;

            break;
        case 35:
            opCode = 34;

            break;
        case 36:
        case 37:
            break;
        default:
            return;
        }

        Object swap = this.left;

        this.left = this.right;
        this.right = swap;
    }

    /**
     * Slot 2 of the compiled pattern holds sense (non-null means NOT) and slot 3 the escape
     * character. A pattern that ExprFactory.isParameter rejects is evaluated now. A String result
     * is compiled at once into a 5-slot array; anything else gets a 7-slot array with the operand
     * in slot 5, which resolvePattern compiles at evaluation time.
     */
    public static final SqlExpression
            createLike(int operator, Object leftValue, Object rightValue,
                       Character escape,
                       Boolean sense) throws SQLException {
        if (rightValue instanceof FuncExpr) {
            FuncExpr rightExpr = (FuncExpr) rightValue;

            if (leftValue instanceof FuncExpr) {
                FuncExpr expr = (FuncExpr) leftValue;

                // When both sides are FuncExpr nodes of the same kind, 68 or 69, each is replaced
                // by its first argument, and the operator becomes 39, which matches
                // case-insensitively.
                if ((expr.getKind() == 68
                           && rightExpr.getKind() == 68)
                    || (expr.getKind() == 69
                        && rightExpr.getKind() == 69)) {
                    leftValue = expr.getArgument(0);
                    rightValue = rightExpr.getArgument(0);

                    operator = 39;
                }
            }
        }

        if (!ExprFactory.isParameter(rightValue)) {
            rightValue = ExprFactory.evaluateValue(rightValue, 32, null);
        }

        Object[] cPattern = new Object[(rightValue instanceof String) ? 5 : 7];

        cPattern[2] = sense;
        cPattern[3] = escape;

        if (cPattern.length == 5) {
            compilePattern(cPattern, (String) rightValue);

            // A plain LIKE whose literal prefix covers every token has no wildcard, so it becomes
            // equality (inequality under NOT) with the literal text. Example: 'abc' compiles to 3
            // literal tokens with prefix 3, giving left = 'abc'. With escape '!', the pattern
            // 'a!%' gives 2 literal tokens and left = 'a%'. ILIKE is never folded.
            if (operator == 38 && ((Number) cPattern[4]).intValue()
                    == ((char[][]) cPattern[0]).length) {
                return new SqlExpression((sense == null) ? 37 : 36, leftValue,
                                         patternText(cPattern));
            }
        } else {
            cPattern[5] = rightValue;
        }

        return new SqlExpression(operator, leftValue, cPattern);
    }

    /**
     * The Boolean named rightType is the NOT flag: null builds BETWEEN, and a non-null value
     * builds NOT BETWEEN.
     */
    public static final Object createBetween(Object param, Boolean rightType,
            Object mPar1, Object mPar2,
            Boolean functionStyle) {
        // With two literal bounds, equal bounds reduce the predicate to equality (inequality
        // under NOT), and a lower bound above the upper one is always FALSE (under NOT the normal
        // node is built, which leaves a NULL unknown). Any comparison error falls back to
        // building the normal node.
        if (!ExprFactory.isParameter(mPar1)
                && !ExprFactory.isParameter(mPar2)) {
            try {
                Object rc = ExprFactory.compareValues(34, mPar1, mPar2, 32,
                        null);

                if (rc instanceof Boolean && ((Boolean) rc).booleanValue()) {
                    rc = ExprFactory.compareValues(37, mPar1, mPar2, 32, null);

                    if (((Boolean) rc).booleanValue()) {
                        return new SqlExpression((rightType == null) ? 37 : 36,
                                param, mPar1);
                    } else if (rightType == null) {
                        return Boolean.FALSE;
                    }
                }
            } catch (SQLException se) {}
        }

        // Normal node layout: slot 0 is the NOT flag, slots 1 and 2 are the bounds, and slot 3
        // chooses the function-style print; evalBetween and appendPredicate read these slots.
        Object[] rightParams = new Object[4];

        rightParams[0] = rightType;
        rightParams[1] = mPar1;
        rightParams[2] = mPar2;
        rightParams[3] = functionStyle;

        return new SqlExpression(41, param, rightParams);
    }

    public static final SqlExpression
            createIn(Object left, Boolean rightValue, Object rightValueArray) {
        // A list becomes an IN node whose right array holds the NOT flag and then the values, so
        // values {1, 2} with a null flag give {null, 1, 2}. A subquery gets {flag, subquery}, with
        // a scalar left wrapped in a one-element row for Subquery.matchAny. Any other right
        // operand becomes plain equality, or inequality when the flag is non-null.
        if (rightValueArray instanceof Object[]) {
            Object[] array = (Object[]) rightValueArray;
            Object[] aoGenesis = new Object[array.length + 1];

            aoGenesis[0] = rightValue;

            System.arraycopy(array, 0, aoGenesis, 1, array.length);

            return new SqlExpression(40, left, aoGenesis);
        }

        if (rightValueArray instanceof Subquery) {
            if (!(left instanceof Object[])) {
                left = new Object[] { left };
            }

            return new SqlExpression(40, left, new Object[] {
                rightValue, rightValueArray });
        }

        return new SqlExpression((rightValue == null) ? 37
                                                      : 36, left,
                                                      rightValueArray);
    }

    // Fills slot 0 with the token characters, slot 1 with the token kinds and
    // slot 4 with the length of the literal prefix (-1 if the pattern starts
    // with a wildcard).
    private static final void compilePattern(Object[] compiled, String left) {
        Character direction = (Character) compiled[3];
        int wildcardCount = 0;
        int ce = 0;
        boolean wildcardFound = false;
        boolean deassign = false;

        // Escaping is active only when slot 3 holds a character.
        if (direction != null) {
            deassign = true;
        }

        int count = (left == null) ? 0
                                   : left.length();
        char[][] base0 = new char[count][];
        int[] base1 = new int[count];
        int ppos = 0;
        int state = 0;

        // One pass over the pattern text. ce indexes the text and wildcardCount the next token,
        // which can fall behind ce because escapes and brackets consume several characters and '%'
        // runs collapse. ppos holds the previous token's kind.
        while (ce < count) {
            base0[wildcardCount] = new char[] { left.charAt(ce) };

            // An escape character followed by another character turns that character into a
            // literal token; an escape in the last position is treated like any other character.
            if (deassign && base0[wildcardCount][0] == direction.charValue()
                    && ce < count - 1) {
                base1[wildcardCount] = 0;

                ce++;
                base0[wildcardCount][0] = left.charAt(ce);
            } else if (base0[wildcardCount][0] == '_') {
                // A '_' right after '%' is reordered so the '_' comes first: '%_' becomes '_%',
                // and '%__' becomes '__%'. These match the same strings, and the reordering keeps
                // a token after '%' from being '_'.
                if (ppos == 2) {
                    base1[wildcardCount - 1] = 1;
                    base1[wildcardCount] = 2;
                    base0[wildcardCount - 1][0] = '_';
                    base0[wildcardCount][0] = '%';
                } else {
                    base1[wildcardCount] = 1;
                    wildcardFound = true;
                }
            } else if (base0[wildcardCount][0] != '%') {
                int endPos;
                int startPos;
                int sp;

                // A bracket class needs at least two more characters and a ']' found from ce + 1
                // on, and its body must not be empty or just '^'. '[a-c]' is a range, '[^a-c]' its
                // negation, '[xyz]' a set and '[^xy]' a negated set. '[a-]' is the set {a, -},
                // since only a three-character body with '-' in the middle forms a range. A
                // rejected '[' stays a literal token.
                if (base0[wildcardCount][0] == '['
                        && (ce + 2) < count) {
                    endPos = ce + 1;
                    startPos = count;

                    while (endPos < startPos) {
                        if (left.charAt(endPos) != ']') {
                            endPos++;
                        } else {
                            startPos = endPos;
                        }
                    }

                    if (endPos > ce + 1 && endPos < count
                            && (endPos > ce + 2
                                || left.charAt(ce + 1) != '^')) {
                        sp = 1;

                        if (left.charAt(ce + sp) == '^') {
                            base1[wildcardCount] = 6;

                            sp++;
                        } else {
                            base1[wildcardCount] = 5;
                        }

                        if (endPos - (sp + ce) == 3
                                && left.charAt(ce + sp + 1) == '-') {
                            base1[wildcardCount] = base1[wildcardCount]
                                                   == 6 ? 4
                                                        : 3;
                            base0[wildcardCount] =
                                new char[] { left.charAt(ce + sp),
                                             left.charAt(ce + sp + 2) };
                        } else {
                            base0[wildcardCount] =
                                left.substring(ce + sp, endPos).toCharArray();
                        }

                        // Moves ce onto the ']' so the increment at the end of the loop steps past
                        // the class.
                        ce = endPos;
                    }
                }
            } else if (ppos == 2) {
                // A '%' directly after '%' adds no token: stepping back here cancels the increment
                // below, so a run of '%' keeps a single token.
                wildcardCount--;
            } else {
                base1[wildcardCount] = 2;
                wildcardFound = true;
            }

            // This counts literal tokens only until the first wildcard or class, which gives the
            // length of the prefix used by patternText.
            if (!wildcardFound && base1[wildcardCount] == 0) {
                state++;
            } else {
                wildcardFound = true;
            }

            ppos = base1[wildcardCount];

            ce++;
            wildcardCount++;
        }

        // A pattern that starts with a wildcard or class gets prefix -1, which evaluateOp maps to
        // EMPTY_BYTES and which never equals a token count in createLike.
        if (state == 0 && wildcardFound) {
            state = -1;
        }

        // Token arrays are trimmed to the token count when escapes, classes or collapsed '%' runs
        // left fewer tokens than pattern characters.
        if (wildcardCount == base0.length) {
            compiled[0] = base0;
            compiled[1] = base1;
        } else {
            char[][] cPattern = new char[wildcardCount][];
            int[] rightArray = new int[wildcardCount];

            System.arraycopy(base0, 0, cPattern, 0, wildcardCount);
            System.arraycopy(base1, 0, rightArray, 0, wildcardCount);

            compiled[0] = cPattern;
            compiled[1] = rightArray;
        }

        compiled[4] = ValueConverter.integerObject(state);
    }

    private static final void resolvePattern(Object[] object,
            int rightType,
            String collation) throws SQLException {
        // Slot 6 caches the last pattern value, so the same object, or an equal string after
        // conversion to type 12, skips recompiling. A converted value that is neither String nor
        // null raises a SQLException. On the first call, a pattern that evaluates to null equals
        // the empty cache, so nothing is compiled and slot 0 stays null; the matchers treat that
        // as matching only a null subject.
        Object sm = ExprFactory.evaluateValue(object[5], rightType, collation);

        if (sm != object[6]) {
            sm = ExprFactory.convertValue(12, sm, rightType, collation);

            if (!(sm instanceof String) && sm != null) {
                throw SQLState.SQLException("An unkown pattern parameters "
                                            + sm, 139299);
            }

            if (sm != object[6] && (!(sm instanceof String)
                    || !((String) sm).equals(object[6]))) {
                object[6] = sm;

                compilePattern(object, (String) sm);
            }
        }
    }

    public static final Boolean
            matchLike(Object subject, Object[] cPattern, int left,
                      String rightValue) throws SQLException {
        boolean numMatch = false;

        // Converts the subject with type code -1; a result that is neither char[] nor null makes
        // the predicate unknown (null).
        Object ch = ExprFactory.convertValue(-1, subject, left, rightValue);

        if (cPattern.length == 7) {
            resolvePattern(cPattern, left, rightValue);
        }

        char[][] c = (char[][]) cPattern[0];

        if (c == null) {
            return (ch == null) ? Boolean.TRUE
                                : Boolean.FALSE;
        }

        if (!(ch instanceof char[]) && ch != null) {
            return null;
        }

        char[] chars = (char[]) ch;

        // A null subject is matched as an empty one, so the pattern '%' gives TRUE for it. The
        // result is inverted when slot 2, the NOT flag, is set.
        numMatch = matchPattern(c, (int[]) cPattern[1], 0, chars, 0,
                                (chars == null) ? 0
                                                : chars.length);

        return cPattern[2] == null
               ? (numMatch ? Boolean.TRUE
                           : Boolean.FALSE) : (numMatch ? Boolean.FALSE
                                                        : Boolean.TRUE);
    }

    /**
     * Builds the literal prefix from the first character of each of the first slot-4 tokens, so
     * 'ab%c' gives 'ab'. Both callers reach it only when slot 4 is at least 0.
     */
    private static String patternText(Object[] object) {
        int left = ((Number) object[4]).intValue();
        char[][] objectArray = (char[][]) object[0];
        char[] newArray = new char[left];

        for (int i = 0; i < newArray.length; i++) {
            newArray[i] = objectArray[i][0];
        }

        return ValueConverter.charsToString(newArray);
    }

    /**
     * This is a recursive matcher. For '%' it tries the rest from each later position, skipping
     * positions that do not hold the next token's character when that token is a literal, so its
     * cost can grow with the number of '%' tokens. Matching succeeds only when the whole subject is consumed.
     */
    private static final boolean
            matchPattern(char[][] base0, int[] base1, int ce, char[] left,
                         int pos, int length) {
        while (ce < base0.length) {
            switch (base1[ce]) {
            case 0:
                if (pos >= length) {
                    return false;
                }

                if (base0[ce][0] != left[pos]) {
                    return false;
                }

                pos++;

                break;
            case 1:
                if (pos++ >= length) {
                    return false;
                }

                break;
            // A trailing '%' accepts whatever remains. Otherwise each later start position is
            // tried recursively: 'a%c' against 'abc' skips position 1, because 'b' is not 'c', and
            // succeeds from position 2. Since '%' runs collapse and '_' is moved before '%', the
            // next token needs at least one character, so running out of subject returns false.
            case 2:
                ce++;

                if (ce >= base0.length) {
                    return true;
                }

                while (pos < length) {
                    // The shortcut compares base0[ce][0] only when the next token is a literal.
                    if ((base1[ce] != 0 || base0[ce][0] == left[pos])
                            && matchPattern(base0, base1,
                            ce, left, pos, length)) {
                        return true;
                    }

                    pos++;
                }

                return false;
            // Bounds are inclusive and compared as char codes, so '[a-c]' accepts a, b and c; case
            // 4 rejects exactly those.
            case 3:
                if (pos >= length) {
                    return false;
                }

                if (base0[ce][0] > left[pos] || base0[ce][1] < left[pos]) {
                    return false;
                }

                pos++;

                break;
            case 4:
                if (pos >= length) {
                    return false;
                }

                if (base0[ce][0] <= left[pos] && base0[ce][1] >= left[pos]) {
                    return false;
                }

                pos++;

                break;
            // The character must equal one of the class characters; case 6 fails if it equals any
            // of them.
            case 5:
                if (pos >= length) {
                    return false;
                }

                int k;

                for (k = 0; k < base0[ce].length; k++) {
                    if (base0[ce][k] == left[pos]) {
                        break;
                    }
                }

                if (k == base0[ce].length) {
                    return false;
                }

                pos++;

                break;
            case 6:
                if (pos >= length) {
                    return false;
                }

                for (k = 0; k < base0[ce].length; k++) {
                    if (base0[ce][k] == left[pos]) {
                        return false;
                    }
                }

                pos++;

                break;
            }

            ce++;
        }

        // All tokens are used, so the match holds only if the subject is used up too; 'ab' against
        // 'abc' fails here.
        return pos == length;
    }

    public static final Boolean
            matchILike(Object subject, Object[] cPattern, int left,
                       String rightValue) throws SQLException {
        boolean numMatch = false;

        // Same flow as matchLike, except that matchPatternIgnoreCase compares after
        // Character.toLowerCase on both sides, range bounds included, so '[A-C]' accepts 'b'.
        Object ch = ExprFactory.convertValue(-1, subject, left, rightValue);

        if (cPattern.length == 7) {
            resolvePattern(cPattern, left, rightValue);
        }

        char[][] objectArray = (char[][]) cPattern[0];

        if (objectArray == null) {
            return (ch == null) ? Boolean.TRUE
                                : Boolean.FALSE;
        }

        if (!(ch instanceof char[]) && ch != null) {
            return null;
        }

        char[] chars = (char[]) ch;

        numMatch =
            matchPatternIgnoreCase(objectArray, (int[]) cPattern[1], 0, chars,
                                   0, (chars == null) ? 0
                                                      : chars.length);

        return cPattern[2] == null ? (numMatch ? Boolean.TRUE
                                               : Boolean.FALSE) : (numMatch
                ? Boolean.FALSE
                : Boolean.TRUE);
    }

    private static final boolean
            matchPatternIgnoreCase(char[][] base0, int[] base1, int ce,
                                   char[] left, int pos, int h) {
        while (ce < base0.length) {
            switch (base1[ce]) {
            case 0:
                if (pos >= h) {
                    return false;
                }

                if (Character.toLowerCase(base0[ce][0])
                        != Character.toLowerCase(left[pos])) {
                    return false;
                }

                pos++;

                break;
            case 1:
                if (pos++ >= h) {
                    return false;
                }

                break;
            case 2:
                ce++;

                if (ce >= base0.length) {
                    return true;
                }

                // The next token's first character is lowercased once per '%' and used for the
                // same literal shortcut as in matchPattern.
                char l = Character.toLowerCase(base0[ce][0]);

                while (pos < h) {
                    if ((base1[ce] != 0 || l == Character.toLowerCase(left[pos]))
                            && matchPatternIgnoreCase(base0, base1, ce, left,
                                                      pos, h)) {
                        return true;
                    }

                    pos++;
                }

                return false;
            case 3:
                if (pos >= h) {
                    return false;
                }

                if (Character.toLowerCase(base0[ce][0])
                        > Character.toLowerCase(left[pos])
                        || Character.toLowerCase(base0[ce][1])
                           < Character.toLowerCase(left[pos])) {
                    return false;
                }

                pos++;

                break;
            case 4:
                if (pos >= h) {
                    return false;
                }

                if (Character.toLowerCase(base0[ce][0])
                        <= Character.toLowerCase(left[pos])
                        && Character.toLowerCase(base0[ce][1])
                           >= Character.toLowerCase(left[pos])) {
                    return false;
                }

                pos++;

                break;
            case 5:
                if (pos >= h) {
                    return false;
                }

                int i;

                l = Character.toLowerCase(left[pos]);

                for (i = 0; i < base0[ce].length; i++) {
                    if (Character.toLowerCase(base0[ce][i]) == l) {
                        break;
                    }
                }

                if (i == base0[ce].length) {
                    return false;
                }

                pos++;

                break;
            case 6:
                if (pos >= h) {
                    return false;
                }

                i = 0;
                l = Character.toLowerCase(left[pos]);

                while (i < base0[ce].length) {
                    if (Character.toLowerCase(base0[ce][i]) == l) {
                        return false;
                    }

                    i++;
                }

                pos++;

                break;
            }

            ce++;
        }

        return pos == h;
    }

    private static final Boolean
            evalIn(Object left, Object[] object, int rightType,
                   String rightValue) throws SQLException {
        // A left operand that is still a parameter after evaluation gives null. IN compares with
        // opcode 37 and NOT IN with 36.
        left = ExprFactory.evaluateValue(left, rightType, rightValue);

        if (ExprFactory.isParameter(left)) {
            return null;
        }

        int op = (object[0] == null) ? 37
                                     : 36;

        // The subquery form carries the left operand as a row, which createIn ensured by wrapping
        // a scalar.
        if (object.length == 2 && object[1] instanceof Subquery) {
            return ((Subquery) object[1]).matchAny(op, (Object[]) left,
                    rightType, rightValue);
        }

        Boolean check = null;
        boolean unknown = false;

        // Example: 2 IN (1, NULL, 2) sees FALSE, then unknown, then TRUE, and returns TRUE; 3 IN
        // (1, NULL) ends unknown and returns null; 1 NOT IN (1, 2) stops at the first value with
        // FALSE.
        for (int i = 1; i < object.length; i++) {
            check = (Boolean) ExprFactory.compareValues(op, left,
                    ExprFactory
                        .evaluateValue(object[i], rightType, rightValue),
                        rightType, rightValue);

            // The loop stops at the first match for IN and at the first mismatch for NOT IN. If
            // the list has only slot 0, check stays null. A NULL comparison makes the result
            // unknown unless a later value decides it.
            if (check == null) {
                unknown = true;
            } else if ((check.booleanValue()) ? object[0] == null
                                              : object[0] != null) {
                return check;
            }
        }

        return unknown ? null : check;
    }

    private static final Boolean
            evalBetween(Object subject, Object[] left, int right,
                        String rightValue) throws SQLException {
        subject = ExprFactory.evaluateValue(subject, right, rightValue);

        if (ExprFactory.isParameter(subject)) {
            return null;
        }

        // Without NOT, the lower bound is tested with 34 and the upper with 35; under NOT, 33 and
        // 32 are used. The first test decides alone when its result equals the NOT flag: FALSE for
        // BETWEEN, TRUE for NOT BETWEEN. Example: 7 BETWEEN 1 AND 5 passes the lower-bound test,
        // so the upper-bound test's FALSE is returned.
        int op1 = (left[0] == null) ? 34
                                    : 33;
        int op2 = (left[0] == null) ? 35
                                    : 32;
        Boolean check =
            (Boolean) ExprFactory.compareValues(op1, subject,
                    ExprFactory
                        .evaluateValue(left[1], right, rightValue), right,
                        rightValue);

        if (check != null && check.booleanValue() == (left[0] != null)) {
            return check;
        }

        Boolean second = (Boolean) ExprFactory.compareValues(op2, subject,
                ExprFactory.evaluateValue(left[2], right,
                                          rightValue), right, rightValue);

        // After a NULL first comparison only a deciding second one gives a known result.
        if (check == null && (second == null
                || second.booleanValue() != (left[0] != null))) {
            return null;
        }

        // A non-null first test that did not decide hands the answer to the second test, including
        // a null from it.
        return second;
    }
}
