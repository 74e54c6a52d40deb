/*
 * Runs a PIVOT over a select. The constructor turns the pivot column spec into a list of pivot
 * value strings. rewritePlan turns the caller's plan into an inner select that ends with the
 * aggregate and the pivot column, and returns an outer plan that reads from this object. prepare
 * opens the inner cursor and builds the result columns. getResultSet then runs the cursor once,
 * folding consecutive source rows with equal group columns into one output row with a cell per
 * pivot value. The calls must come in that order, since each step reads fields the one before set,
 * and close releases whatever plan or result is still held.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

import java.sql.ResultSet;
import java.sql.SQLException;

class PivotQuery extends ResultSetTable {
   /**
    * rewritePlan puts this in place as the first operand of the inner plan.
    */
   private Object pivotValue;
   private AggregateFunction aggregate;
   private SqlExpression pivotSpec;
   /**
    * String forms of the evaluated pivot values; these become the pivot column names that each
    * source row's last column is matched against.
    */
   private String[] pivotValues;
   private ExpressionNode selectPlan;
   private ExpressionNode outerPlan;
   /**
    * One entry per select-list column named by a pivot value: an int[]{select position, index in
    * pivotValues} plus the original aliased expression. When this is empty, the pivot columns are
    * appended after the select list instead.
    */
   private ObjectList pivotRows;
   private SelectPlan pivotPlan;
   private ColumnDef[] resultColumns;
   /**
    * Built by the first getResultSet call and returned by later calls until close.
    */
   private ResultSetData pivotResult;

   protected PivotQuery(Object pivotValue, String functionName, Object argument, Object columnSpec, String name,
                        ConnectionSettings settings) throws SQLException {
      super(name, settings);
      this.pivotValue = pivotValue;
      this.aggregate = AggregateFunction.create(functionName, false, new Object[]{argument});
      // create returns null for a name that is no aggregate function, which is rejected with error
      // 139299.
      if (this.aggregate == null) {
         throw SQLState.SQLException(functionName + " isn't an aggregate function", 139299);
      } else {
         if (columnSpec instanceof SqlExpression) {
            SqlExpression expression = (SqlExpression)columnSpec;
            // 37 carries a single pivot value, 40 a list of pivot values starting at index 1
            if (expression.opCode == 37 || expression.opCode == 40 && ((Object[])expression.right)[0] == null) {
               this.pivotSpec = expression;
               if (expression.opCode == 37) {
                  if (expression.right instanceof AliasedExpression) {
                     // An aliased operand is reduced to its name before evaluation.
                     expression.right = ((AliasedExpression)expression.right).getName();
                  }
               } else {
                  Object[] operands = (Object[])expression.right;

                  for(int i = 1; i < operands.length; ++i) {
                     if (operands[i] instanceof AliasedExpression) {
                        operands[i] = ((AliasedExpression)operands[i]).getName();
                     }
                  }
               }

               Object evaluated = SqlExpression.evaluateOp(expression.opCode, expression.right, settings.formatOptions,
                       settings.charSet);
               Object[] values;
               // An Object[] result gives one pivot value per element, and any other result gives
               // a single pivot value; for example, a list evaluating to 'x' and 'y' gives
               // pivotValues {"x","y"}.
               if (evaluated instanceof Object[]) {
                  values = (Object[])evaluated;
               } else {
                  values = new Object[]{evaluated};
               }

               this.pivotValues = new String[values.length];

               for(int i = 0; i < values.length; ++i) {
                  this.pivotValues[i] = ValueConverter.toStringValue(values[i], settings.charSet);
               }
            }
         }

         // A spec that is no SqlExpression, or any other op code, leaves pivotSpec null and ends
         // here with error 270336.
         if (this.pivotSpec == null) {
            throw SQLState.SQLException("pivot need a column list but meet " + columnSpec, 270336);
         }
      }
   }

   /**
    * Mutates the caller's plan into the inner select and keeps it in selectPlan for prepare; the
    * returned outer plan has this object as its only table.
    */
   protected ExpressionNode rewritePlan(ExpressionNode plan) throws SQLException {
      if (plan.altList == null) {
         plan.altList = new ObjectList();
      }

      plan.altList.add(this.pivotSpec.left);
      if (plan.first == null) {
         plan.first = new ObjectList();
      }

      plan.first.add(this.pivotSpec);
      if (plan.condition == null) {
         plan.condition = new ObjectList();
      } else {
         plan.condition.clear();
      }

      // The inner plan's source is swapped for pivotValue after the pivot column goes into
      // altList, the pivot test goes into first and any condition is emptied.
      plan.operands.set(0, this.pivotValue);
      ObjectList outerColumns = new ObjectList(0);
      this.pivotRows = new ObjectList(16);

      for(int i = 0; i < plan.leftList.getSize(); ++i) {
         Object column = plan.leftList.get(i);
         if (column instanceof AliasedExpression) {
            AliasedExpression aliased = (AliasedExpression)column;
            // A select column whose name matches a pivot value is recorded and blanked in the
            // inner list, while the outer list still gets its copy. For example, y at position 2
            // with pivot values {x,y} is recorded as {2,1}.
            int valueIndex = ArrayUtil.indexOf(this.pivotValues, aliased.getName());
            if (valueIndex >= 0) {
               this.pivotRows.add((Object)new Object[]{new int[]{i, valueIndex}, column});
               plan.leftList.set(i, null);
            }

            AliasedExpression copy = new AliasedExpression(aliased.getName());
            copy.setAlias(aliased.getAlias());
            outerColumns.add(copy);
         } else if (column != null) {
            // * and t.* (String[0], String[]{t}) keep their names, which no column of this object has
            outerColumns.add(new AliasedExpression(!(column instanceof String[]) ? column.toString()
                    : ((String[])column).length == 0 ? "*" : ((String[])column)[0] + ".*"));
         }
      }

      // Appending the aggregate and then the pivot column makes them the last two inner columns,
      // which prepare and getResultSet rely on.
      plan.leftList.add(this.aggregate);
      plan.leftList.add(this.pivotSpec.left);
      // With no pivot value named in the select list, one outer column per pivot value follows the
      // select columns.
      if (this.pivotRows.getSize() == 0) {
         for(int i = 0; i < this.pivotValues.length; ++i) {
            outerColumns.add(new AliasedExpression(this.pivotValues[i]));
         }
      }

      this.selectPlan = plan;
      ObjectList tables = new ObjectList(1);
      tables.add(this);
      ExpressionNode outerPlan = new ExpressionNode(null, null, outerColumns, null);
      outerPlan.operands = tables;
      this.outerPlan = outerPlan;
      return outerPlan;
   }

   protected void prepare(SelectHandle outer, SelectHandle source, int mode, ConnectionSettings settings)
           throws SQLException {
      // The inner cursor is opened against a copy of the source handle, and its values supply the
      // inner column metadata read below.
      SelectHandle buffer = new SelectHandle(source);
      // The parser attaches the subqueries (derived tables too) to the outer plan; the inner plan reads them.
      this.selectPlan.subquery = this.outerPlan.subquery;
      this.selectPlan.lobSource = this.outerPlan.lobSource;

      try {
         if (outer.children != null) {
            buffer.children = outer.children;
         }

         this.pivotPlan = CursorFactory.openExpressionCursor(0, null, this.selectPlan, buffer, mode, true, settings);
      } finally {
         // Outer subqueries are consumed: they are cleared after planning, even when planning
         // fails.
         if (outer.children != null) {
            outer.children = null;
         }

      }

      // Unless the pivot column's type is generic, each pivot value whose type differs from it is
      // converted to that type before any rows are read.
      int pivotType = TypeUtil.getType(this.pivotSpec.left);
      if (!ExprFactory.isGenericType(pivotType)) {
         if (this.pivotSpec.opCode == 40) {
            Object[] operands = (Object[])this.pivotSpec.right;

            for(int i = 1; i < operands.length; ++i) {
               if (TypeUtil.getType(operands[i]) != pivotType) {
                  operands[i] = ExprFactory.convert(pivotType, operands[i], settings.formatOptions,
                          settings.charSet);
               }
            }
         } else if (TypeUtil.getType(this.pivotSpec.right) != pivotType) {
            this.pivotSpec.right = ExprFactory.convert(pivotType, this.pivotSpec.right, settings.formatOptions,
                    settings.charSet);
         }
      }

      // Takes the inner column count, minus the aggregate and pivot column, plus the pivot values
      // when they are appended. For example, 3 inner columns and 2 appended values give 1 + 2 = 3
      // result columns.
      this.resultColumns = new ColumnDef[buffer.values.length - 2
              + (this.pivotRows.getSize() > 0 ? 0 : this.pivotValues.length)];

      for(int i = 0; i < buffer.values.length - 2; ++i) {
         this.resultColumns[i] = ColumnMetaData.toColumn(buffer.values[i], settings.charSet);
      }

      // Every pivot column takes its SQL type from the aggregate and its display size, precision,
      // scale and attributes from the aggregate's inner column.
      ColumnDef aggregateColumn = ColumnMetaData.toColumn(buffer.values[buffer.values.length - 2],
              settings.charSet);
      // Named pivot columns fill the blanked select slots at their recorded positions; otherwise
      // the pivot columns fill the slots after the select columns, in pivotValues order.
      if (this.pivotRows.getSize() > 0) {
         for(int i = 0; i < this.pivotRows.getSize(); ++i) {
            Object[] entry = (Object[])this.pivotRows.get(i);
            int columnIndex = ((int[])entry[0])[0];
            int valueIndex = ((int[])entry[0])[1];
            AliasedExpression aliased = (AliasedExpression)entry[1];
            this.resultColumns[columnIndex] = new ColumnDef(null, valueIndex, aliased.getName(),
                    this.aggregate.getSqlType(), 1, aggregateColumn.getDisplaySize(), aggregateColumn.getPrecision(),
                    aggregateColumn.getScale(), aggregateColumn.getAttributes());
            this.resultColumns[columnIndex].setAlias(aliased.getAlias());
         }
      } else {
         for(int i = 0; i < this.pivotValues.length; ++i) {
            // leftList holds the two appended inner columns, so its size less 2 is the count of
            // select columns that come first.
            this.resultColumns[this.selectPlan.leftList.getSize() - 2 + i] = new ColumnDef(null, i,
                    this.pivotValues[i], this.aggregate.getSqlType(), 1, aggregateColumn.getDisplaySize(),
                    aggregateColumn.getPrecision(), aggregateColumn.getScale(), aggregateColumn.getAttributes());
         }
      }

      super.loadColumns(this.resultColumns, false, settings.charSet);
   }

   protected ResultSet getResultSet() throws SQLException {
      if (this.pivotResult == null) {
         ResultHandle rows = SqlExecutor.executeQuery(false, this.pivotPlan, new QueryGuard(""),
                 null, 0, 0, false, false, this.pivotPlan.handle.owner.sessionContext);
         ObjectList resultRows = new ObjectList();
         int columnCount = this.getColumnCount();
         int sourceColumnCount = rows.getColumnCount();
         Object[] row = new Object[columnCount];
         Object[] previous = null;

         // the last source column holds the pivot value, the one before it the aggregate
         while(rows.next()) {
            // A row whose pivot value matches no result column name is skipped.
            ColumnMetaData column = this.findColumn(rows.getString(sourceColumnCount));
            if (column != null) {
               // Only consecutive rows merge, so a group interrupted by other rows gives separate
               // output rows. For example, source rows (A,10,x), (A,20,y), (B,5,x) give output A
               // with x=10 and y=20, then B with x=5.
               for(int i = 0; i < sourceColumnCount - 2; ++i) {
                  row[i] = rows.getObject(i + 1);
               }

               // The flag clears only when every group column equals the previous row's; the
               // columns of pivot values named in the select list are no group columns. With no
               // columns the loop never runs, so each row starts a new output row.
               int newRow = 1;
               if (previous != null) {
                  for(int i = 0; i < sourceColumnCount - 2
                          && (isPivotColumn(i) || ValueConverter.valuesEqual(row[i], previous[i])); ++i) {
                     if (i == sourceColumnCount - 3) {
                        newRow = 0;
                     }
                  }
               }

               if (newRow != 0) {
                  // A new output row gets the aggregate in the matched column's slot and becomes
                  // the row that later rows merge into, and a fresh array is started for the next
                  // source row.
                  row[column.getIndex()] = rows.getObject(sourceColumnCount - 1);
                  resultRows.add((Object)row);
                  previous = row;
                  row = new Object[columnCount];
               } else {
                  previous[column.getIndex()] = rows.getObject(sourceColumnCount - 1);
               }
            }
         }

         // The source rows are closed and the inner plan is released once the result is built, so
         // later calls only return pivotResult.
         rows.close();
         this.pivotResult = new ResultSetData(this.resultColumns, resultRows,
                 this.pivotPlan.handle.owner.sessionContext.charSet);

         try {
            this.pivotPlan.release(-1);
         } finally {
            // Nulled even if release fails, so close won't release the plan a second time.
            this.pivotPlan = null;
         }
      }

      return this.pivotResult;
   }

   /**
    * Whether the select list names a pivot value at position i.
    */
   private boolean isPivotColumn(int i) {
      // Linear scan of pivotRows; with no named pivot columns this is false for every position, so
      // every column takes part in the comparison.
      for(int j = 0; j < this.pivotRows.getSize(); ++j) {
         if (((int[])((Object[])this.pivotRows.get(j))[0])[0] == i) {
            return true;
         }
      }
      return false;
   }

   protected void close(int mode) throws SQLException {
      super.close(mode);
      // The plan is still held only if getResultSet never ran.
      if (this.pivotPlan != null) {
         try {
            this.pivotPlan.release(mode);
         } finally {
            this.pivotPlan = null;
         }
      }

      if (this.pivotResult != null) {
         try {
            this.pivotResult.close();
         } catch (SQLException e) {
            // A failure closing the cached result is swallowed, and the finally still clears the
            // field.
            return;
         } finally {
            this.pivotResult = null;
         }
      }

   }
}
