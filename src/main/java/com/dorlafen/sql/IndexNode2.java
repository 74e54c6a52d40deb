package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

class IndexNode2
{

    protected ExpressionNode entry;

    protected IndexNode2 children[];

    protected IndexNode2(ExpressionNode expressionnode)
    {
        entry = expressionnode;
    }

    protected static IndexNode2[] createChildren(ObjectList objectlist)
    {
        // Returns null rather than an empty array for a null or empty list.
        IndexNode2 nodes[] = null;
        if(objectlist != null && objectlist.getSize() > 0)
        {
            nodes = new IndexNode2[objectlist.getSize()];
            objectlist.copyInto(nodes);
        }
        return nodes;
    }

    protected static IndexNode2[] appendChildren(IndexNode2 nodes[], ObjectList objectlist)
    {
        // Returns the same array when there is nothing to add.
        if(objectlist == null || objectlist.getSize() == 0)
            return nodes;
        if(nodes == null)
            return createChildren(objectlist);
        IndexNode2 merged[] = new IndexNode2[nodes.length + objectlist.getSize()];
        // The new nodes go first and the existing nodes follow them.
        objectlist.copyInto(merged);
        System.arraycopy(nodes, 0, merged, objectlist.getSize(), nodes.length);
        return merged;
    }
}
