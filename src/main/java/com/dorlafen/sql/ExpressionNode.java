package com.dorlafen.sql;

import java.sql.SQLException;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;

class ExpressionNode extends BaseRecord
{
    protected ObjectList operands;
    protected Object left;
    protected Object right;
    protected ObjectList leftList;
    protected ObjectList rightList;
    protected String text;
    protected ObjectList first;
    protected Object args[];
    protected ObjectList altList;
    protected Boolean flag;
    protected ObjectList second;
    /** ORDER BY items: an expression, or Object[]{expression} for DESC. */
    protected ObjectList condition;
    /** LIMIT {offset, count}: Numbers or ParameterRefs, the offset may be null. */
    protected Object parameters[];
    protected PendingRowSet pending;

    protected ExpressionNode(Object left, Object right, ObjectList leftList, Object rightOrText)
    {
        // Node type 74 is shared by both constructors.
        super.type = 74;
        this.left = left;
        this.right = right;
        this.leftList = leftList;
        // The last argument is either a list or text; any other type leaves both rightList and
        // text null.
        if(rightOrText instanceof ObjectList)
            this.rightList = (ObjectList)rightOrText;
        else
        if(rightOrText instanceof String)
            this.text = (String)rightOrText;
    }

    /**
     * Stores the FROM list, WHERE, CONNECT BY, GROUP BY, ROLLUP/CUBE and HAVING (without GROUP BY
     * HAVING tests the one group of all rows).
     */
    protected ExpressionNode resolve(ObjectList operands, Object firstExpr, Object args[], ObjectList altList, Boolean flag, Object secondExpr)
        throws SQLException
    {
        this.operands = operands;
        // Both expressions are built with mode 63.
        this.first = ExprFactory.make(firstExpr, 63);
        this.args = args;
        this.altList = altList;
        this.flag = flag;
        this.second = ExprFactory.make(secondExpr, 63);
        // A single operand that can resolve or prepare the command itself replaces this node with
        // its own result.
        if(operands.size() == 1)
        {
            Object single = operands.get(0);
            if(single instanceof PivotQuery)
                return ((PivotQuery)single).rewritePlan(this);
            if(single instanceof KeyedResultSet)
                return ((KeyedResultSet)single).prepareCommand(this);
        }
        return this;
    }

    protected ExpressionNode(PendingRowSet pendingrowset)
    {
        super.type = 74;
        this.pending = pendingrowset;
    }
}
