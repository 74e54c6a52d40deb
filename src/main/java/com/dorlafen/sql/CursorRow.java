package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Row handle that passes lock and change calls on to the owner's table. columnCount is also used
 * as the row id for those calls. As an operation of a transaction it is one change the owner
 * (a ScrollCursor) holds until commit: kind is the statement code (73 insert, 76 update, 77
 * delete), keyBytes the new record image and valueBytes the old one (null for an insert).
 */
public class CursorRow extends ByteRecord implements Switchable, RowListener {
    public int columnCount;

    public CursorResultSet owner;

    public CursorRow(CursorResultSet owner, int type, int columnCount, byte[] currentRowId,byte[] responsevector, int statementReturnType, int holdability, String buffer) {
        this.owner = owner;
        this.kind = type;
        this.columnCount = columnCount;
        this.keyBytes= currentRowId;
        this.valueBytes= responsevector;
        this.position = statementReturnType;
        // The lock type is the holdability offset by 2000.
        typeCode= holdability + 2000;
        this.label= buffer;
    }

    public void setActive(boolean active) throws SQLException {
        owner.getStatementImpl().setRowLock(this, active);
    }

    public void activate() throws SQLException {
        owner.getStatementImpl().notifyRowChange(this);
    }

    public boolean isActive() throws SQLException {
        return owner.getStatementImpl().checkAccess(this);
    }

    public boolean checkValue(Object dataType) throws SQLException
    {
        // True only when columnCount is positive and lockRow returns a non-null result.
        return columnCount > 0
                && owner.getStatementImpl().lockRow(dataType,columnCount, false,
                        typeCode) !=null?true:false;
    }

    public void setValue(Object dataEntryType) throws SQLException
    {
        owner.getStatementImpl().unlockRowFor(dataEntryType, columnCount);
    }

    /**
     * A joined row (an insert that got its record number at commit) gives the lock of its
     * transaction back.
     */
    public void transactionEnded() throws SQLException
    {
        setValue(owner.getOwner());
    }
}
