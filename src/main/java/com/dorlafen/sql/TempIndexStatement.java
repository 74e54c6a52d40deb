/*
 * Builds a temporary index file from the parameter's value on the first prepareFor call, then
 * points it at the requested column on every call. Column sizes come from the value, one per
 * element when it is an Object[] row, and their sum sets the index page size.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StoreFactory;

import java.sql.SQLException;

class TempIndexStatement extends PreparedBase {
    protected TempIndexStatement(int type, String stringValue, Object value, ConnectionSettings sessionContext) throws SQLException {
        super(type, stringValue, value, sessionContext);
    }

    protected void prepareFor(String indexName) throws SQLException {
        if (inner == null) {
           Object value = getValueObject();
           if (value instanceof Object[]) {
               Object[] row = (Object[])value;
               typeInfo.nullFlags = new boolean[row.length];
               typeInfo.indices = new int[row.length];
               typeInfo.precision = 0;
               for (int x=0;x<row.length;x++) {
                    typeInfo.indices[x] = com.dorlafen.aggregate.ExprFactory.sizeOf(row[x], connection.formatOptions);
                    typeInfo.precision += typeInfo.indices[x];
               }
           } else {
               typeInfo.nullFlags = new boolean[] {false};
               typeInfo.indices = new int[] {com.dorlafen.aggregate.ExprFactory.sizeOf(value, connection.formatOptions)};
               typeInfo.precision = typeInfo.indices[0];
           }
           RandomAccessStore rw = StoreFactory.openTemp("TIDX", connection);
           String _old = typeInfo.stringValue;
           // stringValue is set to "1" only while the header page is written, and the finally
           // block restores it even if writing fails.
           typeInfo.stringValue = "1";
           try {
                int width = IndexFile.pageSizeFor(typeInfo.precision);
                int divider;
                if (1024 % width != 0) {
                    // e.g. width 24 does not divide 1024, giving 42 + 24 = 66; width 16 gives
                    // 1024.
                    divider = (1024/width) + width;
                } else {
                    divider = 1024;
                }
                IndexFile.writePage(0, rw, false, typeInfo, false, divider, width, indexName);
           } finally {
                typeInfo.stringValue = _old;
           }
           inner = new IndexFile(rw, 0, null, com.dorlafen.global.ProtocolConstants.EMPTY_BYTES, 1, indexName);
           inner.initTypes(value);
        }
        // Runs on every call: inner gets the current typeInfo fields and value type, and a new
        // IndexPage replaces any previous tree.
        inner.prepareIndex(indexName);
        inner.stringValue = typeInfo.stringValue;
        inner.value = typeInfo.value;
        inner.nullFlags = typeInfo.nullFlags;
        inner.indices = typeInfo.indices;
        inner.precision = typeInfo.precision;
        inner.computeValueType();
        ((IndexFile)inner).tree = new IndexPage((IndexFile)inner);
    }
}
