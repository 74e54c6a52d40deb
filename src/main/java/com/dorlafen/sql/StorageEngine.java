/*
 * Table over an IntRowIdTableBase store addressed by int row numbers. A handle buffers a window of
 * fetched rows: moveCursor steps inside that window and calls fetchRow for any row outside it, and
 * getValue loads each cell lazily from the store. Inserts, updates and deletes go straight to the
 * store. Updates and deletes first drop the row's rowCache entry, and onReset empties the whole
 * cache.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Table over a IntRowIdTableBase store. Single-row fetches are cached per row when dataFormat is 4096.
 */
public class StorageEngine extends BaseTable {
   /**
    * Maps a row to a one-row handle copy; used only for dataFormat 4096.
    */
   private CompactHashMap rowCache = new CompactHashMap();

   protected StorageEngine(Transaction transaction, String name, ColumnRef parent, int type,
                           ConnectionSettings settings) {
      super(transaction, name, parent, type, settings);
   }

   protected IntRowIdTableBase getTable() throws SQLException {
      return (IntRowIdTableBase)this.requireStore();
   }

   protected boolean isRowValid(int row) throws SQLException {
      // A negative row number is never valid.
      return row < 0?false:this.getTable().isRowLocked(row);
   }

   protected boolean decodeRow(Object key, byte[] bytes) throws SQLException {
      // The row number is read from the bytes. A row that can't be fetched gives false, and so
      // does a failed lock, whose exception is swallowed.
      int row = ByteCodec.toInt(bytes);
      if(!this.tryFetch(row)) {
         return false;
      } else {
         try {
            this.getTable().lockRow(key, row, false, this.descriptor.lockType);
            return true;
         } catch (SQLException e) {
            return false;
         }
      }
   }

   protected boolean encodeRow(Object key, byte[] bytes) throws SQLException {
      return this.getTable().setBinary(key, bytes);
   }

   public void loadRows(Vector rows) throws SQLException {
      // A read-only table leaves the vector untouched, so fetch then builds its result set from an
      // empty list.
      if(!this.isReadOnly()) {
         this.getTable().fillRows(rows);
      }
   }

   public ResultSet fetch() throws SQLException {
      Vector rows = new Vector();
      this.loadRows(rows);
      return this.getTable().buildResultSet(rows, this.schemaName);
   }

   protected boolean moveCursor(Handle handle, int step) throws SQLException {
      // When stepping forward from the last counted row, the count is refreshed first so rows
      // added since can be reached; error 721152 from that refresh is ignored.
      if(step == 1 && this.getCursorPosition(handle) + 1 == this.countRows(false)) {
         try {
            this.countRows(true);
         } catch (SQLException e) {
            if(e.getErrorCode() != 721152) {
               throw e;
            }
         }
      }

      // Subtracting currentRow from offset gives the row number of the first buffered row. For
      // example, offset 12, currentRow 2 and validRows 5 buffer rows 10 to 14: step 2 reaches 14
      // inside the buffer with currentRow 4, while step 3 reaches 15 and goes to fetchRow.
      int target = ((OffsetRow)handle).offset + step;
      ((OffsetRow)handle).offset -= handle.currentRow;
      if(target < ((OffsetRow)handle).offset + handle.validRows && ((OffsetRow)handle).offset <= target) {
         handle.currentRow = target - ((OffsetRow)handle).offset;
         ((OffsetRow)handle).offset = target;
         return true;
      } else {
         return this.fetchRow(target, handle, handle.rowCount);
      }
   }

   /**
    * The cache is checked only for dataFormat 4096, after checkVersion. Only single-row fetches
    * that return exactly one row are stored.
    */
   protected boolean fetchRow(int row, Handle handle, int fetchSize) throws SQLException {
      if(this.descriptor.dataFormat == 4096) {
         this.checkVersion();
         Handle cached = (Handle)this.rowCache.get(row);
         if(cached != null) {
            handle.copyFrom(cached);
            return true;
         } else if(fetchSize == 1) {
            boolean found = this.getTable().loadRows(this.owner, row, handle, fetchSize, this.descriptor.lockType);
            if(handle.validRows == 1) {
               Handle copy = this.getTable().obtainRowBuffer(this, 1);
               copy.copyFrom(handle);
               // The cache is emptied whole, not trimmed, once it exceeds the batch size.
               if(this.rowCache.size() > this.getBatchSize()) {
                  this.rowCache.clear();
               }

               this.rowCache.put(copy.getKeyAt(0), copy);
            }

            return found;
         }
      }

      return this.getTable().loadRows(this.owner, row, handle, fetchSize, this.descriptor.lockType);
   }

   protected int insertRows(int[] columns, ResultSet source) throws SQLException {
      IntRowIdTableBase table = this.getTable();
      table.prepareLoad();
      int count = 0;
      Object[] values = new Object[columns.length];
      boolean adjust = false;
      Calendar calendar = this.descriptor.calendar;

      // Each source row's first columns.length values are read in order, and every date, time or
      // timestamp is converted with the descriptor calendar when one is set. The values array is
      // reused across rows, and the count returned is the number of source rows read.
      while(source.next()) {
         for(int i = 0; i < columns.length; ++i) {
            Object value = source.getObject(i + 1);
            if(value instanceof Date && calendar != null) {
               if(value instanceof java.sql.Date) {
                  value = DateUtil.convertDate((java.sql.Date)value, calendar, adjust);
               } else if(value instanceof Time) {
                  value = DateUtil.convertTime((Time)value, calendar, adjust);
               } else {
                  value = DateUtil.convertTimestamp((Date)value, calendar, adjust);
               }
            }

            values[i] = value;
         }

         table.updateRows(this, columns, values, null, this.descriptor, this.schemaName);
         ++count;
      }

      return count;
   }

   protected int insertRow(int[] columns, Object[] values, Object[] oldValues) throws SQLException {
      IntRowIdTableBase table = this.getTable();
      table.prepareLoad();
      return table.updateRows(this, columns, values, oldValues, this.descriptor, this.schemaName);
   }

   protected int updateRow(Handle handle, int row, Object key, Object[] values, Object[] oldValues, int[] columns,
                           boolean flag) throws SQLException {
      // Evicting the cached copy before the change keeps fetchRow from serving the old row.
      this.cacheRow(row);
      return this.getTable().updateRow(this, row, handle, key, values, oldValues, columns, flag,
              this.descriptor, this.schemaName);
   }

   protected boolean deleteRow(int row, boolean flag) throws SQLException {
      this.cacheRow(row);
      return this.getTable().deleteRow(this, row, flag, this.descriptor, this.schemaName);
   }

   protected Object getValue(Handle handle, IndexedEntry entry, int type, String name) throws SQLException {
      // Position 0 lies before the first row, so no value is read.
      if(this.getCursorPosition(handle) == 0) {
         return null;
      } else {
         try {
            // nullFlags marks a cell as already loaded, so the store is read once per cell and
            // later calls return the buffered value.
            if(!handle.nullFlags[handle.currentRow][entry.resultType]) {
               handle.data[handle.currentRow][entry.resultType] = this.getTable().fetchValue(
                       handle.rows[handle.currentRow], entry, type, name);
               handle.nullFlags[handle.currentRow][entry.resultType] = true;
            }

            return handle.data[handle.currentRow][entry.resultType];
         } catch (NullPointerException e) {
            // A NullPointerException while reading is reported as error 393216 naming the table.
            throw SQLState.SQLException("Maybe you are trying to access a closed table " + this.getTableName(), 393216);
         }
      }
   }

   protected int getCursorPosition(Handle handle) throws SQLException {
      return ((OffsetRow)handle).offset;
   }

   protected void clearCursorPosition(Handle handle) throws SQLException {
      ((OffsetRow)handle).offset = 0;
      handle.currentRow = 0;
      handle.validRows = 0;
   }

   protected void resetCursorPosition(Handle handle) throws SQLException {
      ((OffsetRow)handle).offset = this.countRows(false) + 1;
      handle.currentRow = 0;
      handle.validRows = 0;
   }

   protected void prepareQuery(ResultTable table) {
      try {
         // Failures from recycleRow are ignored.
         this.getTable().recycleRow(table);
      } catch (SQLException e) {
      }

   }

   protected void cacheRow(int row) {
      this.rowCache.remove(row);
   }

   protected void onReset() {
      this.rowCache.clear();
   }
}
