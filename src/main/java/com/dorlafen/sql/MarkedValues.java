/*
 * Holds one row of values with a marker code and a type code per column, and writes them out as
 * ampersand-separated text.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;

import java.sql.SQLException;

public class MarkedValues  extends ValueHolder {

    public int[] markers = null;
    public byte[][][] chunks;

    public MarkedValues(int[] markers, int[] types, Object[] rowData) {
        this.markers=markers;
        this.types=types;
        this.values=rowData;

        chunks=new byte[types.length][][];
    }

    /**
     * Each column becomes &marker&type& plus its value evaluated with that marker; if the
     * evaluation throws SQLException, the raw value is written instead. The loop runs over types,
     * so markers and values need at least as many entries.
     */
    public StringBuffer appendTo(StringBuffer s) {

        for (int i = 0; i < types.length; i++) {

            s.append('&');
            s.append((char) markers[i]);
            s.append('&');
            s.append((char) types[i]);
            s.append('&');

            try {
                ExprFactory.append(s,
                        SqlExpression.evaluateOp(markers[i], values[i], 1,null));
            } catch (SQLException e) {

                // fall back to the raw value
                ExprFactory.append(s, values[i]);
            }
        }

        return s;
    }
}
