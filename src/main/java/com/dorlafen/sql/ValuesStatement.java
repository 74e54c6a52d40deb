/*
 * Builds an in-memory table from a VALUES list. The values are shaped into rows, each row is
 * checked to have one value per column, and column definitions are taken from the first row. The
 * rows are then served as a ResultSetData until close.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.TypeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

class ValuesStatement extends ResultSetTable {

    private com.dorlafen.sql.common.ResultSetData rowSet;

    protected ValuesStatement(String name, ObjectList columnList, ObjectList rowValues, ConnectionSettings connectionSettings,String timezone)
            throws SQLException {
        super(name, connectionSettings);

        //If only one column create n rows
        if (columnList.size() == 1 && rowValues.size() > 1 && !(rowValues.get(0) instanceof Object[])) {
            ObjectList nRows=new ObjectList(rowValues.size());
            for (int i=0;i<rowValues.size();i++)
            {
                nRows.add((Object)new Object[]{rowValues.get(i)});
            }
            rowValues=nRows;
        }

        ObjectList objectList = new ObjectList(rowValues.size());
        // When rows are arrays, every element must be an array of exactly columnList.size()
        // values, otherwise error 270337 is thrown.
        if (rowValues.size() >0 && rowValues.get(0) instanceof Object[])
        {

            for (int i=0;i<rowValues.size();i++)
            {

                if (!(rowValues.get(i) instanceof Object[]))
                {
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",270337);
                }

                Object[]row=(Object[])rowValues.get(i);
                if (row.length!= columnList.size())
                {
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",270337);
                }

                objectList.add((Object) row);
             }

        }
        else
        {
            // A flat list is a single row: columns (a,b) with values 1,2 give the row {1,2}, while
            // three values fail with 270337.
            if (rowValues.size() != columnList.size())
            {
                throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",270337);
            }
             objectList.add((Object) rowValues.toArray());
        }
        Object[] columnDefinition;
        if (objectList.size() > 0)
        {
             columnDefinition= new Object[columnList.size()];
            Object[] firstRow=(Object[])objectList.get(0);
            for (int i=0;i<columnList.size();i++)
             {
                // Types come from the first row only. A null there keeps the column list entry as
                // given; any other value yields a ColumnDef typed by TypeUtil.typeOf, with an
                // expression built from that value.
                if (firstRow[i]==null){
                    columnDefinition[i]=columnList.get(i);
                } else
                {
                    columnDefinition[i]= new ColumnDef(null,0, (String)columnList.get(i), TypeUtil.typeOf(firstRow[i]), 1, ExprFactory.createExpression(firstRow[i], 32), 0, 0,timezone);
                }
             }
        }
        else
        {
             columnDefinition = columnList.toArray();
        }

        // The table columns and the ResultSetData are built from the same definitions, so their
        // column order agrees.
        super.loadColumns(columnDefinition, false, timezone);
        rowSet = new com.dorlafen.sql.common.ResultSetData(ColumnMetaData.fromObjects(columnDefinition, timezone), objectList,timezone);


    }

    protected ResultSet getResultSet() throws SQLException {
        return rowSet;
    }


    protected void close(int mode) throws SQLException {
        super.close(mode);

        if (rowSet != null) {
            try {
                rowSet.close();
            } catch (SQLException e) {
            } finally {
                // Clearing the field in finally, even after an ignored close failure, makes a
                // second close skip it; getResultSet returns null afterwards.
                rowSet = null;
            }
        }
    }

}
