/*
 * Creates a ParameterMetaData by loading DorlafenParameterMetaData reflectively and calling its
 * first public constructor with the plans and the boxed index. An SQLException thrown by that
 * constructor is rethrown unchanged, and any other cause is wrapped with code 393216. A reflection
 * failure becomes an SQLException built from the exception's text.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.lang.reflect.InvocationTargetException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * create instance of ParameterMetaData object.
 */
class ParameterMetaDataFactory {
    int magic = -80298029;
	com.dorlafen.sql.common.ColumnDef column = null;
	String label;
	int refCount = 1;
	/** The marker this entry describes. */
	com.dorlafen.aggregate.ParameterRef marker;

	public static ParameterMetaData create(Plan[] plans, int index) throws SQLException {
		try{
			return (ParameterMetaData) Class.forName("com.dorlafen.sql.DorlafenParameterMetaData").
													getConstructors()[0].newInstance(
												new Object[]{plans, new Integer(index)}
							);
		}catch(InvocationTargetException ex){
			Throwable e = ex.getTargetException();
			if(e instanceof SQLException)
				throw (SQLException)e;
			else
				throw SQLState.SQLException(null, e, 393216);
		}
		catch(Exception e){
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}
}
