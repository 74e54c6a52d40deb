/*
 * Abstract RowCursor whose subclasses implement three hooks: applyToNode for a Change,
 * computeValue, and matchCondition, which returns an int for a column descriptor and a Record. The
 * constructor passes recursive and lockMode to RowCursor unchanged.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

abstract class ChangeCursor extends RowCursor {

    protected ChangeCursor(boolean recursive, int lockMode) {
        super(recursive, lockMode);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // HOOKS FOR SUBCLASSES.
    //
    // ////////////////////////////////////////////////////////////////////////////

    protected abstract void applyToNode(Change node);

    protected abstract Object computeValue() throws SQLException;

    protected abstract int matchCondition(Object columnDescriptor, Record value)
        throws SQLException;
}
