/*
 * A tree node that holds an expression and an optional array of child nodes built from ObjectList
 * contents.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

class SubqueryNode
{

    protected ExpressionNode entry;

    protected SubqueryNode children[];

    protected SubqueryNode(ExpressionNode expressionnode)
    {
        entry = expressionnode;
    }

    protected static SubqueryNode[] createChildren(ObjectList objectlist)
    {
        // Returns null, not an empty array, when the list is null or empty.
        SubqueryNode nodes[] = null;
        if(objectlist != null && objectlist.getSize() > 0)
        {
            nodes = new SubqueryNode[objectlist.getSize()];
            objectlist.copyInto(nodes);
        }
        return nodes;
    }

    protected static SubqueryNode[] appendChildren(SubqueryNode nodes[], ObjectList objectlist)
    {
        if(objectlist == null || objectlist.getSize() == 0)
            return nodes;
        if(nodes == null)
            return createChildren(objectlist);
        // New entries from the list go first and the existing nodes follow, e.g. nodes {a, b} and
        // list [c] give {c, a, b}.
        SubqueryNode merged[] = new SubqueryNode[nodes.length + objectlist.getSize()];
        objectlist.copyInto(merged);
        System.arraycopy(nodes, 0, merged, objectlist.getSize(), nodes.length);
        return merged;
    }
}
