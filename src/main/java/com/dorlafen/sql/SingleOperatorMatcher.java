package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;

import java.sql.SQLException;

/**
 * One operator together with column types and values.
 */
public class SingleOperatorMatcher extends ValueHolder {
	
	
	/**
	 * The operator code that every column is compared with
	 */
	public int operator;
	
    public SingleOperatorMatcher(int operator, int fields[], Object cols[]) {
        this.types = fields;
        this.operator = operator;
        this.values = cols;
    }

	public byte[] keyBytes[];

    /**
     * Appends the operator and each type/value pair, separated by '&', to the buffer.
     */
    public StringBuffer appendTo(StringBuffer buf){
        buf.append('&');
        // The operator code and each type are written as single chars, so each must fit in a char
        // to survive in the text.
        buf.append((char)operator);
        for(int i=0; i < types.length; i++){
            buf.append('&');
            buf.append((char)types[i]);
            buf.append('&');
            try{
	            // The value is written as it looks after the operator is applied to it. If that
	            // evaluation throws, the raw value is written instead, so appendTo never fails on
	            // a bad value.
	            Object v = SqlExpression.evaluateOp(operator, values[i], 1, null);
	            ExprFactory.appendValue(buf, v);
            }catch(SQLException e){
            	ExprFactory.appendValue(buf, values[i]);
            }
        }
        return buf;
    }
}
