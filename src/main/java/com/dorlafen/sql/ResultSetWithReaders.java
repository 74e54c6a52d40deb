/*
 * Result-set base that carries the select plan's where-clause state and key map, and a set of
 * aggregate readers copied from the select handle. releaseArrays clears all of these, including
 * the nested RowCursor buffers.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;

import java.sql.SQLException;

class ResultSetWithReaders extends ArrayBackedRows
{
  protected int offset;
  protected int[][] indexes = (int[][])null;
  protected FilterState source = null;

  protected transient AggregateFunction[] readers;
  protected RowCursor[][] buffers = (RowCursor[][])null;

  protected ResultSetWithReaders(SelectPlan plan, SelectHandle buffer, Object[] paramArrayOfObject, int paramInt1, int paramInt2)
  {
    super(buffer, paramArrayOfObject, paramInt1, paramInt2);
    this.offset = 0;
    if (buffer.extraData != null) {
      // Readers are copied out of the handle's extra data and each one is reset, so this result
      // set starts from fresh aggregate state.
      this.readers = new AggregateFunction[buffer.extraData.size()];
      buffer.extraData.copyInto(this.readers);
      for (int i = 0; i < this.readers.length; ++i) {
        this.readers[i].reset();
      }
    }

    this.source = plan.whereClause;
    this.indexes = plan.keyMap;
  }

  /**
   * The id of the index a condition's key reference names: its position in the table's key map
   * (AbstractTable.indexMap), or -1 for a condition on the row id (no key reference).
   */
  static int keyIdOf(Object keyRef) throws SQLException {
    return keyRef == null ? -1 : ((Number) keyRef).intValue();
  }

  protected void releaseArrays() {
    super.releaseArrays();
    this.indexes = ((int[][])null);
    this.readers = null;
    this.source = null;
    this.data = null;
    // Every inner slot and row of the cursor buffers is set to null before the outer array is
    // dropped.
    if (this.buffers != null) {
      for (int i = 0; i < this.buffers.length; ++i)
        if (this.buffers[i] != null) {
          for (int j = 0; j < this.buffers[i].length; ++j)
            if (this.buffers[i][j] != null) {
              this.buffers[i][j] = null;
            }
          this.buffers[i] = null;
        } 
      this.buffers = ((RowCursor[][])null);
    } 
  }
}
