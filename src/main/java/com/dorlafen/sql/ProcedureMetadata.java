/*
 * Describes the result columns and parameters of a callable SQL statement as rows in the layout of
 * JDBC procedure-column metadata. describeParams prepares the call once to read its
 * ResultSetMetaData and ParameterMetaData and keeps both. It then appends one row for each column
 * and each parameter whose name matches the pattern. getParamCount uses the driver's parameter
 * count once it is known, and the count given to the constructor before that.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ValueConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ProcedureMetadata {

    public  String callSql;
    private ResultSetMetaData columnMeta;
    private ParameterMetaData paramMeta;
    private  int declaredParamCount;
    private boolean returnsValue;
    /**
     * @return the parameterCount
     */
    public int getParamCount() throws SQLException
    {
        // Before describeParams has run, or when the driver gave no ParameterMetaData, the
        // declared count is returned.
        return paramMeta !=null?paramMeta.getParameterCount():declaredParamCount;
    }
    /**
     * @return the returnsValue
     */
    public boolean isReturnsValue() {
        return returnsValue;
    }
    public ProcedureMetadata(String callSql , int parameterCount,boolean returnsValue) {
        super();
        this.callSql = callSql;
        this.declaredParamCount=parameterCount;
        this.returnsValue= returnsValue;
    }
    public void describeParams(Connection connection, ObjectList rows,String catalog, String schema, String procedure, String columnPattern) throws SQLException
    {
        // The call is prepared only while columnMeta is null, so if the driver returns null
        // metadata the statement is prepared again on the next call.
        if (columnMeta==null)
        {
            CallableStatement cs=connection.prepareCall(callSql);
            try
            {
                columnMeta=cs.getMetaData();
                paramMeta= cs.getParameterMetaData();
            }
            finally
            {
                // Closing in finally keeps a failing metadata call from leaving the statement
                // open.
                cs.close();
            }
        }
         if (columnMeta!=null)
         {
             // JDBC column indexes start at 1, hence the inclusive loop bound.
             for (int i=1; i<=columnMeta.getColumnCount();i++)
             {
                 String colName=columnMeta.getColumnLabel(i);
                 if (AbstractConnection.matchesPattern(colName, columnPattern))
                 {
                     // COLUMN_TYPE 3 and NULLABLE 1 are the DatabaseMetaData codes for a result
                     // column and a nullable one. The display size fills both COLUMN_SIZE and
                     // BUFFER_LENGTH, and the column name goes into REMARKS next to the label in
                     // COLUMN_NAME.
                     Object[] columnMetaResult={
                             catalog,                                                 //TABLE_CAT
                             schema,                                                  //TABLE_SCHEM
                             procedure,                                               //TABLE_NAME
                             colName,                                                 //COLUMN_NAME
                             ValueConverter.integerObject(3),                               //COLUMN_TYPE
                             ValueConverter.integerObject(columnMeta.getColumnType(i)),     //DATA_TYPE
                             columnMeta.getColumnTypeName(i),                         //TYPE_NAME
                             ValueConverter.integerObject(columnMeta.getColumnDisplaySize(i)),    //COLUMN_SIZE
                             ValueConverter.integerObject(columnMeta.getColumnDisplaySize(i)),    //BUFFER_LENGTH
                             ValueConverter.integerObject(columnMeta.getScale(i)),          //DECIMAL_DIGITS
                             ValueConverter.integerObject(10),                              //NUM_PREC_RADIX
                             ValueConverter.integerObject(1),                               //NULLABLE
                             columnMeta.getColumnName(i),                             //REMARKS

                     };
                     rows.add((Object) columnMetaResult);
                 }
             }
         }
         if (paramMeta!=null)
         {
             for (int i=1; i<=paramMeta.getParameterCount();i++)
             {
                 // The cast needs the ParameterMetaData to be a DorlafenParameterMetaData, because
                 // the standard interface has no parameter name; any other class throws
                 // ClassCastException.
                 String paramName=((DorlafenParameterMetaData)paramMeta).getParameterName(i);
                 if (AbstractConnection.matchesPattern(paramName, columnPattern))
                 {
                     // Parameters get COLUMN_TYPE 1, the DatabaseMetaData code for an IN
                     // parameter, and NULLABLE 2, nullability unknown. Precision fills both size
                     // fields and REMARKS is null.
                     Object[] columnMetaResult={
                             catalog,                                                 //TABLE_CAT
                             schema,                                                  //TABLE_SCHEM
                             procedure,                                               //TABLE_NAME
                             paramName,                                                 //COLUMN_NAME
                             ValueConverter.integerObject(1),                               //COLUMN_TYPE
                             ValueConverter.integerObject(paramMeta.getParameterType(i)),   //DATA_TYPE
                             paramMeta.getParameterTypeName(i),                         //TYPE_NAME
                             ValueConverter.integerObject(paramMeta.getPrecision(i)),    //COLUMN_SIZE
                             ValueConverter.integerObject(paramMeta.getPrecision(i)),    //BUFFER_LENGTH
                             ValueConverter.integerObject(paramMeta.getScale(i)),                //DECIMAL_DIGITS
                             ValueConverter.integerObject(10),                                    //NUM_PREC_RADIX
                             ValueConverter.integerObject(2),                               //NULLABLE
                             null,                                                    //REMARKS

                     };
                     // Parameter rows always follow all column rows in the list.
                     rows.add((Object) columnMetaResult);
                 }
             }
         }
    }
}
