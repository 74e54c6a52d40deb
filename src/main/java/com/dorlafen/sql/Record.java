/*
 * Abstract base for a row source. Subclasses supply the row count, column access, positioning by
 * raw-byte bookmarks, filtering and closing, while the other hooks return empty, null, zero or
 * false. readRow builds a row at another bookmark and then restores the previous position.
 * addColumnInfo turns a table's columns into catalog metadata rows for the two info types it
 * handles.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringAppender;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.util.ValueProvider;

import java.sql.SQLException;

public abstract class Record extends ColumnRef implements Cursor, StringAppender {
   protected boolean ready = true;

   public abstract int getRowCount(boolean refresh) throws SQLException;

   /**
    * Compares against the cached row count without refreshing it; a position equal to the count
    * still counts as within the limit.
    */
   protected boolean isWithinLimit(int position) throws SQLException {
      return position <= this.getRowCount(false);
   }

   public abstract byte[] getRawBytes() throws SQLException;

   public abstract boolean seek(byte[] bookmark) throws SQLException;

   public abstract boolean evaluate(ValueProvider provider) throws SQLException;

   public boolean next() throws SQLException {
      return false;
   }

   public boolean isEmpty() throws SQLException {
      return false;
   }

   protected Object getAttribute(String name) throws SQLException {
      return null;
   }

   protected int executeCommand(int command, String name, Object[] arguments) throws SQLException {
      return 0;
   }

   protected RowCursor openCursor(CursorSpec spec, int mode) throws SQLException {
      return null;
   }

   protected void collectInfo(int type, ObjectList first, ObjectList second, int mode, boolean flag)
           throws SQLException {
   }

   protected Record(String name) {
      super(name);
   }

   /**
    * Lowercasing means texts that differ only in case append alike.
    */
   public StringBuffer appendTo(StringBuffer buffer) {
      return buffer.append(this.toString().toLowerCase());
   }

   /**
    * Hashes the lowercased text from appendTo, so records whose text differs only in case get
    * equal hash codes.
    */
   public int hashCode() {
      return this.appendTo(new StringBuffer()).toString().hashCode();
   }

   /**
    * Saves the current bookmark, seeks to the given one, copies count values of columns into a new
    * row, and restores the saved position in finally. The restore also runs when the seek fails
    * and null is returned.
    */
   protected Object[] readRow(boolean withBookmark, Object[] columns, byte[] bookmark, int count, String name)
           throws SQLException {
      byte[] saved = this.getRawBytes();

      try {
         if(!this.seek(bookmark)) {
            return null;
         }

         Object[] row = new Object[columns.length + (withBookmark?1:0)];
         ExprFactory.copyValues(columns, row, count, name);
         if(withBookmark) {
            // The extra last slot pairs the bookmark with whether a next row exists. The next call
            // moves the position, which the finally undoes.
            row[columns.length] = new FlaggedBytes(bookmark, this.next());
         }

         return row;
      } finally {
         this.seek(saved);
      }
   }

   protected void finalize() throws SQLException {
      // The record is closed with mode -1 when it is finalized.
      this.close(-1);
   }

   protected abstract void close(int mode) throws SQLException;

   protected int getMaxPosition() throws SQLException {
      // Highest zero-based column position, which is -1 for a record without columns.
      return this.getColumnCount() - 1;
   }

   protected abstract int getColumnCount() throws SQLException;

   protected abstract ColumnMetaData getColumn(int index);

   protected abstract ColumnMetaData findColumn(String name) throws SQLException;

   protected RowIdColumn getRowIdDescriptor() throws SQLException {
      // Row id column built from getRowIdSize and getRowIdScale, both 4 unless a subclass
      // overrides them.
      return new RowIdColumn(this, this.getRowIdSize(), this.getRowIdScale());
   }

   protected int getRowIdSize() {
      return 4;
   }

   protected int getRowIdScale() throws SQLException {
      return 4;
   }

   protected void copyRawBytes(ExternalSorter sorter, byte[] target, int offset) throws SQLException {
      sorter.copyField(this.getRawBytes(), target, offset);
   }

   protected ObjectList getEntries(int type, boolean flag, String name) throws SQLException {
      return new ObjectList(0);
   }

   /**
    * Appends one row per column whose label, or its name when it has no label, matches
    * columnPattern. Info type 31 gives 18 fields in the order of JDBC DatabaseMetaData.getColumns,
    * and type 32 gives 8 in the order of getColumnPrivileges. Any other type throws, but only once
    * some column matches.
    */
   protected static final void addColumnInfo(int infoType, ObjectList rows, Record table, String catalog,
                                             String schema, String columnPattern) throws SQLException {
      String tableName = table.getTableName();

      for(int i = 0; i < table.getColumnCount(); ++i) {
         ColumnMetaData column = table.getColumn(i);
         String columnName = column.getName();
         if(column.getLabel() != null) {
            columnName = column.getLabel();
         }

         if(AbstractConnection.matchesPattern(columnName, columnPattern)) {
            Object[] row;
            switch(infoType) {
            case 31:
               {
                  row = new Object[18];
                  row[0] = catalog;
                  row[1] = schema;
                  row[2] = tableName;
                  row[3] = columnName;
                  row[4] = ValueConverter.integerObject(ProtocolConstants.toJdbcType(column.getType()));
                  // A column without a type name of its own is named after its type code.
                  row[5] = column.getTypeName() != null ? column.getTypeName() : TypeUtil.typeName(column.getType(), false);
                  // The listed type codes report a column size of 0, and every other type reports
                  // getColumnSize.
                  switch(column.getType()) {
                  case -4:
                  case -1:
                  case 1113:
                  case 1114:
                  case 1117:
                  case 1118:
                  case 2000:
                  case 2004:
                  case 2005:
                     row[6] = ProtocolConstants.INTEGER_ZERO;
                     break;
                  default:
                     row[6] = ValueConverter.integerObject(column.getColumnSize());
                     break;
                  }

                  row[7] = null;
                  int scale = column.getScale();
                  // A negative scale is reported as 0.
                  if(scale < 0) {
                     scale = 0;
                  }

                  row[8] = ValueConverter.integerObject(scale);
                  row[9] = ValueConverter.integerObject(10);
                  row[10] = ValueConverter.integerObject(column.getNullable());
                  // When a column has no remarks, its label is reported instead.
                  row[11] = column.getRemarks() != null?column.getRemarks():column.getLabel();
                  row[12] = column.getDefaultValue();
                  // A Constant default is reported as its text.
                  if(row[12] instanceof Constant) {
                     row[12] = row[12].toString();
                  }

                  row[13] = null;
                  row[14] = null;
                  row[15] = ValueConverter.integerObject(254);
                  // Ordinal positions are one-based.
                  row[16] = ValueConverter.integerObject(column.getIndex() + 1);
                  // Nullability 0 maps to NO, 1 maps to YES and any other value to an empty
                  // string.
                  switch(column.getNullable()) {
                  case 0:
                     row[17] = "NO";
                     break;
                  case 1:
                     row[17] = "YES";
                     break;
                  default:
                     row[17] = "";
                     break;
                  }
                  break;
               }
            case 32:
               row = new Object[8];
               row[0] = catalog;
               row[1] = schema;
               row[2] = tableName;
               row[3] = columnName;
               row[4] = null;
               row[5] = "";
               row[6] = "SELECT, INSERT, UPDATE,REFRENCES,...";
               row[7] = "YES";
               break;
            default:
               throw SQLState.SQLException("Pleae report this bug in addColumnInfo", 393216);
            }

            rows.add((Object)row);
         }
      }

      // The _rowid_ pseudo column is listed only for an explicit pattern that matches it. A null
      // pattern or % never lists it, while _rowid_ or %rowid% does; other info types add nothing
      // here.
      if(columnPattern != null && !"%".equals(columnPattern) && AbstractConnection.matchesPattern("_rowid_", columnPattern)) {
         switch(infoType) {
         case 31:
            // Reported as nullable, with ordinal position 0, after every real column.
            rows.add((Object)(new Object[]{catalog, schema, tableName, "_rowid_", ValueConverter.integerObject(table.getRowIdSize()), TypeUtil.typeName(table.getRowIdSize(), true), ValueConverter.integerObject(table.getRowIdScale()), null, ValueConverter.integerObject(0), ValueConverter.integerObject(10), ValueConverter.integerObject(1), "pseudo column", null, null, null, ValueConverter.integerObject(254), ValueConverter.integerObject(0), "YES"}));
            break;
         case 32:
            rows.add((Object)(new Object[]{catalog, schema, tableName, "_rowid_", null, "", "SELECT, INSERT, UPDATE,REFRENCES,...", "YES"}));
            break;
         default:
            break;
         }
      }

   }
}
