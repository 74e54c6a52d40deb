package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;

import java.sql.SQLException;

/**
 * Rowid together with column types and values.
 */
public class SingleOperatorMatcher extends ValueHolder {
	
	
	/**
	 * The rowid of the row
	 */
	public int rowId;
	
    public SingleOperatorMatcher(int rowId, int fields[], Object cols[]) {
        this.types = fields;
        this.rowId = rowId;
        this.values = cols;
    }

	public byte[] rowBytes[];

    /**
     * Appends the rowid and each type/value pair, separated by '&', to the buffer.
     */
    public StringBuffer appendTo(StringBuffer buf){
        buf.append('&');
        buf.append((char)rowId);
        for(int i=0; i < types.length; i++){
            buf.append('&');
            buf.append((char)types[i]);
            buf.append('&');
            try{
	            Object v = SqlExpression.evaluateOp(rowId, values[i], 1, null);
	            ExprFactory.appendValue(buf, v);
            }catch(SQLException e){
            	ExprFactory.appendValue(buf, values[i]);
            }
        }
        return buf;
    }
}
