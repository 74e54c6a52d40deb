package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Holds a return code and output parameter values.
 */
public class OutParamHolder implements Cursor {

    private transient BatchHandle owner;
    public transient int returnCode;
    private transient Object[] outParams;

    private BatchHandle getOwner() throws SQLException{
        return owner;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * The row count is the return code.
     */
    public int getRowCount() {
        return returnCode;
    }

    public OutParamHolder(BatchHandle owner) {
        this.owner = owner;
    }

    public void setResults(int returnCode, Object[] outParams) {
        this.returnCode = returnCode;
        this.outParams = outParams;
    }

    /**
     * True only while outParams is null.
     */
    public boolean next() throws SQLException {
        return  outParams == null ;
    }

    /**
     * Retrieves the output parameter value at the index of the given column.
     * @return the value, or null if there is none
     */
    public Object getValue(ColumnMetaData colType, int colId,String string) throws SQLException {
        Object value= null;
        if (outParams != null && outParams.length > colType.getIndex())
        {
            value= outParams[colType.getIndex()];
        }
        return value;
    }

}
