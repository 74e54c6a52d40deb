/*
 * Describes result columns and derives column definitions for arbitrary select-list items.
 * ColumnMetaData adds an owning Cursor to ColumnDef and reads its value from that cursor when
 * evaluated as a Constant. The static helpers build ColumnDef arrays from JDBC ResultSetMetaData
 * or from a list of expressions. toColumn works out a name, type, nullability and sizes for each
 * kind of expression, recursing into aliases, function arguments and aggregate arguments.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.TypeUtil;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnMetaData extends ColumnDef
  implements Constant
{
  /**
   * Fallback display width used by getDisplaySize for the listed types when no maximum length is
   * known.
   */
  public static final int DEFAULT_DISPLAY_SIZE = 240;
  /**
   * Cursor that supplies this column's values; it is transient and may be null, in which case
   * getValue yields null.
   */
  protected transient Cursor owner = null;
  
  public ColumnMetaData(ColumnRef reader, int i, String cn, int sqlType, int nullable, int displaySize,
  int precision, int scale, String tableName)
  {
    super(reader, i,cn,sqlType,nullable, displaySize, precision, scale, tableName);
  }

  public ColumnMetaData(Cursor paramActiveResultSet, ColumnRef reader, int i, String cn, ColumnInfo columnInfo, String tableName)
  {
    super(reader,i,cn,columnInfo);
    setTableName(tableName);
    this.owner = paramActiveResultSet;
  }

  protected ColumnMetaData()
  {
  }

  /**
   * Builds a new instance and copies the definition and owner into it, so the clone reads values
   * from the same cursor.
   */
  public Object clone()
  {
    ColumnMetaData localColumnDef = new ColumnMetaData();
    localColumnDef.copyFrom(this);
    return localColumnDef;
  }

  public void copyFrom(ColumnMetaData paramColumnDef)
  {
    super.copyDefinition(paramColumnDef);
    this.owner = paramColumnDef.owner;
  }

  /**
   * Two columns are equal when their SQL text from appendTo matches, so a ColumnMetaData can equal
   * an AliasedExpression that renders identically.
   */
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if ((!(paramObject instanceof ColumnMetaData)) && (!(paramObject instanceof AliasedExpression)))
      return false;

    return appendTo(new StringBuffer()).toString().equals(((Constant)paramObject).appendTo(new StringBuffer()).toString());
  }

  public int getDisplaySize(int paramInt)
    throws SQLException
  {
    // A fixed length for the SQL type wins. Only when it is zero or negative do the listed types
    // fall back to their maximum length, and then to 240, while other types use the stored display
    // size.
    int i = ExprFactory.getTypeLength(getSqlType());
    if (i <= 0) {
      switch (getSqlType()) {
      case 2000:
      case 2004:      
      case 2005:  
      case 1114:
      case 1113:      
      case -4:     
      case -1:
        i = getMaxLength();
        if (i <= 0)
          i = 240;
        break;
      default:
        i = getDisplaySize();
      }

    }

    return i;
  }

  public Object getValue(int paramInt, String paramString)
    throws SQLException
  {
    try
    {
      // The owner is asked for the value of this column at the given position.
      return this.owner.getValue(this, paramInt, paramString);
    } catch (NullPointerException localNullPointerException) {
      // a missing owner yields no value; any other failure is reported
      if (this.owner == null)
        return null;
      throw SQLState.SQLException(null, localNullPointerException, 393216);
    }
  }

  /**
   * Converts JDBC's 1-based column numbers to 0-based positions and names each column by its label
   * rather than its column name.
   */
  protected static final ColumnDef[] buildColumns(ColumnRef paramColumnRef, ResultSetMetaData paramResultSetMetaData, String paramString) throws SQLException {
    ColumnDef[] arrayOfColumnDef = new ColumnDef[paramResultSetMetaData.getColumnCount()];
    for (int i = 1; i <= arrayOfColumnDef.length; ++i) {
    	arrayOfColumnDef[(i - 1)] = new ColumnDef(paramColumnRef, i - 1,
          paramResultSetMetaData.getColumnLabel(i),
          paramResultSetMetaData.getColumnType(i),
          paramResultSetMetaData.isNullable(i),
          paramResultSetMetaData.getColumnDisplaySize(i),
          paramResultSetMetaData.getPrecision(i),
          paramResultSetMetaData.getScale(i),
          paramString);
    }

    return arrayOfColumnDef;
  }

  protected static final ColumnDef[] fromObjects(Object[] paramArrayOfObject, String paramString) {
    ColumnDef[] arrayOfColumnDef = new ColumnDef[paramArrayOfObject.length];
    for (int i = 0; i < paramArrayOfObject.length; ++i) {
      arrayOfColumnDef[i] = toColumn(paramArrayOfObject[i], paramString);
    }
    return arrayOfColumnDef;
  }

  /**
   * Returns a ColumnDef as it is, builds one from ColumnInfo, follows an alias to its inner
   * expression, or derives the sizes from the value or expression.
   */
  public static final ColumnDef toColumn(Object paramObject, String paramString) {
    ColumnDef localObject;
    if ((paramObject instanceof ColumnDef)) {
      localObject = (ColumnDef)paramObject;
    } else if ((paramObject instanceof ColumnInfo)) {
      ColumnInfo localPColumn = (ColumnInfo)paramObject;
      localObject = new ColumnDef(null, 0, localPColumn.getColumnName(paramString), localPColumn.getSqlType(),
        localPColumn.getNullable(),
        localPColumn.getDisplaySize(), 
        localPColumn.getPrecision(), 
        localPColumn.getScale(),
        paramString);
    } else if ((paramObject instanceof AliasedExpression)) {
      AliasedExpression localExpressionAlias = (AliasedExpression)paramObject;
      localObject = toColumn(localExpressionAlias.getInner(), paramString);
      if (localExpressionAlias.getAlias() != null) {
        // A definition is copied before the alias is set, so the inner expression's own definition
        // is left unchanged.
        if ((localObject instanceof ColumnMetaData))
          localObject = (ColumnMetaData)((ColumnMetaData)localObject).clone();
        else {
          ColumnDef localObject2 = new ColumnDef();
          localObject2.copyDefinition(localObject);
          localObject = localObject2;
        }
        localObject.setAlias(localExpressionAlias.getAlias());
      }
    } else if (paramObject instanceof Subquery && ((Subquery) paramObject).plan != null) {
      // a scalar subquery is named by its SQL text and typed by the column it selects
      localObject = new ColumnDef(null, 0, paramObject.toString(), ((SelectPlan) ((Subquery) paramObject).plan).columns[0]);
    } else {
      int i = TypeUtil.sqlTypeOf(paramObject);
      // This one type code is replaced by 1111 before sizes are chosen.
      if (i == -80298029) {
        i = 1111;
      }

      int j;
      int k;
      int m;
      switch (i) {
      // Type codes 2 and 3 start with display size 16, precision 16 and scale 4; other types take
      // their fixed length, else a length measured from the value capped by 32, and use that as
      // precision with scale 0.
      case 3:
      case 2:
        j = 16;
        k = 16;
        m = 4;
        break;
      default:
        try {
          j = ExprFactory.getTypeLength(i);
          if (j <= 0)
            j = ExprFactory.getValueLength(paramObject, 32);
        }
        catch (SQLException localSQLException2)
        {
          // If the length cannot be determined, 32 is used.
          j = 32;
        }

        k = j;
        m = 0;
      }

      if ((paramObject instanceof Constant))
      {
        if ((paramObject instanceof FuncExpr)) {
          FuncExpr localFuncExpr = (FuncExpr)paramObject;
          if (localFuncExpr.getSqlType() == i) {
            Object[] localObject2 = localFuncExpr.getArguments();
            if ((localObject2 != null) && (localObject2.length > 0)) {
              int n = -1;
              int i1 = -1;
              int i2 = -1;
              // Only arguments of the function's own type count, with 2 and 3 treated as
              // interchangeable. The widest display size, precision and scale among them are
              // taken; for example, arguments with precision 10, scale 2 and precision 8, scale 4
              // give precision 10 and scale 4.
              for (int i3 = 0; i3 < localObject2.length; ++i3) {
                ColumnDef localObject3 = toColumn(localObject2[i3], paramString);
                if ((localObject3.getSqlType() != i) && ((i != 2) || (localObject3.getSqlType() != 3)) && ((i != 3) || (localObject3.getSqlType() != 2)))
                  continue;
                if (localObject3.getDisplaySize() > n)
                  n = localObject3.getDisplaySize();
                if (localObject3.getPrecision() > i1)
                  i1 = localObject3.getPrecision();
                if (localObject3.getScale() > i2)
                  i2 = localObject3.getScale();
              }
              // The gathered sizes are applied only when precision exceeds scale, and the display
              // size only when one was found; with no matching argument all three stay at -1 and
              // the defaults remain.
              if (i1 > i2) {
                if (n > 0)
                  j = n;
                k = i1;
                m = i2;
              } 
            } 
          } 
        } else if ((paramObject instanceof AggregateFunction)) {
          AggregateFunction localAggregate = (AggregateFunction)paramObject;
          if (localAggregate.getSqlType() == i) {
            ColumnDef localObject2 = toColumn(localAggregate.getArgument(), paramString);
            // An aggregate of a compatible type inherits its argument's display size, precision
            // and scale unchanged.
            if ((localObject2.getSqlType() == i) || ((i == 2) && (localObject2.getSqlType() == 3)) || ((i == 3) && (localObject2.getSqlType() == 2))
            )
            {
              j = localObject2.getDisplaySize();
              k = localObject2.getPrecision();
              m = localObject2.getScale();
            }
          }
        }
      } else if ((paramObject instanceof BigDecimal)) {
        // A BigDecimal literal keeps its own scale.
        m = ((BigDecimal)paramObject).scale();
      }
      // A null value yields a column named "null" that is marked nullable (1); any other value is
      // named by its toString text and marked not nullable (0).
      if (paramObject == null) {
        localObject = new ColumnDef(null, 0, "null", i, 1, j, k, m, paramString);
      } else {
        localObject = new ColumnDef(null, 0, paramObject.toString(), i, 0, j, k, m, paramString);

        String str = localObject.getTypeName();
        // an expression node has the name of its SQL type, a Java object the name of its class
        if (!(paramObject instanceof Constant) && ((str == null) || (str.length() == 0))) {
          localObject.setTypeName(paramObject.getClass().getName());
        }
      }
    }
    return localObject;
  }
}
