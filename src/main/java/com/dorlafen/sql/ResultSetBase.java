/*
 * Result-set base for ordered queries that keeps the ORDER BY column indexes from the select plan
 * and, when the select handle carries extra data, a RowFetcher. releaseArrays drops these along
 * with the inherited row arrays.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.RowFetcher;

import java.sql.SQLException;

class ResultSetBase extends ArrayBackedRows
{
  protected int[] columnIndexes = null;
  protected ExternalSorter cursor2 = null;

  protected RowFetcher rowFetcher = null;
  protected boolean hasPending = false;
  protected HandleRef source = null;

  protected ResultSetBase(SelectPlan paramSelectPlan, SelectHandle paramSelectHandle, Object[] paramArrayOfObject, int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    super(paramSelectHandle, paramArrayOfObject, paramInt1, paramInt2);
    this.columnIndexes = paramSelectPlan.orderBy.columnIndexes;
    // Key columns and handle values go to the fetcher only when the plan has a key order;
    // otherwise both are passed as null.
    if (paramSelectHandle.extraData != null)
      this.rowFetcher = new RowFetcher(paramSelectHandle.extraData, paramSelectPlan.orderBy.keyOrder == null ? null : paramSelectPlan.orderBy.keyColumns, paramSelectPlan.orderBy.keyOrder == null ? null : paramSelectHandle.values, paramInt3);

    // Set whenever the plan's ORDER BY has key columns, whether or not a key order exists.
    this.hasPending = (paramSelectPlan.orderBy.keyColumns != null);
  }

  protected void releaseArrays()
  {
    super.releaseArrays();
    this.columnIndexes = null;
    // The sorter is reset before the reference is dropped.
    if (this.cursor2 != null) {
      this.cursor2.reset();
      this.cursor2 = null;
    }
  }
}
