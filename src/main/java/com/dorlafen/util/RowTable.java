/*
 * Growable list of int[] rows with a cursor that reads them one at a time. rows holds live entries
 * in slots 0 to count-1 and grows when full; synchronized methods guard that pair, while cursor
 * updates take no lock. getBytes reads the row under the cursor, so isNull must first move the
 * cursor onto a row after open.
 */
package com.dorlafen.util;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

public class RowTable implements RecordCursor {
  private transient int count;
  
  /**
   * Returns the stored row count, not a column count.
   */
  public int getFieldCount() { return count; }
  
  public int[][] getRows() { return rows; }
  
  private transient int[][] rows;
  private transient int cursor = -1;
  
  public RowTable(int capacity) {
    rows = new int[capacity][];
  }
  
  /**
   * Copies the source's first count row references under its lock into exactly count slots, so the
   * row arrays are shared and the next addRow grows the table.
   */
  public RowTable(RowTable table) {
    synchronized (table) {
      count = table.count;
      rows = new int[count][];
      System.arraycopy(table.rows, 0, rows, 0, count);
    }
  }
  
  public synchronized int[] getRow(int idx) {
    return rows[idx];
  }
  
  public void addPair(int key, int value) {
    int[] row = { key, value };
    addRow(row);
  }
  
  public synchronized void addRow(int[] row) {
    ensureCapacity(count + 1);
    rows[(count++)] = row;
  }
  
  public synchronized void clear() {
    count = 0;
  }
  
  public synchronized int[] removeRow(int idx) {
    int[] ret = rows[idx];
    int m = count - idx - 1;
    if (m > 0) {
      System.arraycopy(rows, idx + 1, rows, idx, m);
    }
    rows[(--count)] = null;
    return ret;
  }
  
  private void ensureCapacity(int minCapacity) {
    int oldCapacity = rows.length;
    if (minCapacity > oldCapacity) {
      // Example: capacity 10 grows to 16, and capacity 0 grows to 1; minCapacity is used when it
      // is larger.
      int newCapacity = oldCapacity * 3 / 2 + 1;
      if (newCapacity < minCapacity) {
        newCapacity = minCapacity;
      }
      
      rows = ((int[][])ArrayUtil.copyOf(rows, 0, count, newCapacity));
    }
  }
  
  public void open() { cursor = -1; }
  
  public void close() throws SQLException
  {
    cursor = getFieldCount();
  }
  
  /**
   * The cursor's 1-based position, so 0 before the first row.
   */
  public int getCount() throws SQLException { return cursor + 1; }
  
  // moves the cursor by delta; false and clamped when it leaves the rows
  public boolean isNull(int delta) {
    cursor += delta;
    if ((cursor >= 0) && (cursor < getFieldCount())) {
      return true;
    }
    
    if (cursor < 0) {
      cursor = -1;
    }
    else {
      cursor = getFieldCount();
    }
    return false;
  }
  
  public byte[] getBytes(int column) throws SQLException
  {
    return ByteCodec.intToBytes(getRow(cursor)[column]);
  }
  
  public synchronized int[] getColumn(int index) {
    int[] column = new int[count];
    for (int i = 0; i < count; i++)
      column[i] = rows[i][index];
    return column;
  }
  
  public synchronized int[][] copyRows() {
    int[][] values = new int[count][];
    for (int i = 0; i < count; i++) {
      values[i] = ArrayUtil.copyArray(rows[i]);
    }
    return values;
  }
  
  public void reset() {}
  
  public void filter(int[] columns, boolean[] delete)
  {
    ArrayUtil.filterRows(rows, 0, count, columns, delete);
  }
}
