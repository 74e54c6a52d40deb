/*
 * A parameter whose value is matched through an IndexBase called inner, which the subclass builds
 * in prepareFor. typeInfo holds the type, text and value given at construction. While readOnly is
 * set, value checks go to inner; reset clears readOnly and closes inner's index.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

abstract class PreparedBase extends TypedParameter {
       protected ColumnDescriptor typeInfo = new ColumnDescriptor();
       protected ConnectionSettings connection;
       protected IndexBase inner;

       public int getSqlType() {
           // e.g. type 4 gives 260 when readOnly and 132 otherwise.
           return typeInfo.type | (readOnly ? 256 : 128);
       }

       protected Object getValueObject() {
           return typeInfo.value;
       }

       protected Object getDefaultValue() {
           return typeInfo.filter;
       }

       protected PreparedBase(int type, String stringValue, Object value, ConnectionSettings sessionContext) throws SQLException {
           typeInfo.setIndexName("TEMP_INDEX");
           this.typeInfo.type = type;
           this.typeInfo.stringValue = stringValue;
           this.typeInfo.value = value;
           this.connection = sessionContext;
       }

       protected synchronized void reset() {
          if (this.readOnly == true) {
             this.readOnly = false;
             // Precondition: inner is non-null while readOnly is set. A close failure is ignored
             // and the index is still set to null.
             if (this.inner.index != null) {
                try {
                    inner.index.close();
                } catch (SQLException e) {}
                this.inner.index = null;
             }
          }
       }

       protected synchronized void setIndexed(Object value, int columnIndex, String rowId) throws SQLException {
           if (this.readOnly == true) {
              inner.checkValue(value, columnIndex, rowId);
           }
       }

       protected synchronized void setValue(Object value, int columnIndex, String rowId) throws SQLException {
           if (this.readOnly == true) inner.checkMatch(value, columnIndex, rowId);
       }

       protected synchronized com.dorlafen.global.IntList convert(com.dorlafen.aggregate.SqlExpression base, Object[] singleArray, int type) throws SQLException {
           // singleArray must hold byte arrays, or the cast throws ClassCastException.
           return this.inner.searchIndex(base, (byte[][])singleArray);
       }

       protected int encodeValue(Object x, String subColumn) throws SQLException {
           // Unlike toBytes, this does not call prepareFor, so inner must already be set up.
           return this.inner.findPosition(this.inner.readBytes(x, subColumn));
       }

       public byte[] toBytes(Object x, String subColumn) throws SQLException {
           // prepareFor runs first so that inner exists for the column before bytes are read.
           this.prepareFor(subColumn);
           return this.inner.readBytes(x, subColumn);
       }

       /**
       * Builds the backing index if needed and prepares it for the given column
       */
       protected abstract void prepareFor(String columnName) throws SQLException;
   }
