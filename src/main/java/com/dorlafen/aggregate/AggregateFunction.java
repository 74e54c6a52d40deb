package com.dorlafen.aggregate;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ConnectionSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents a aggregate function.
 * 
 */
public final class AggregateFunction implements Constant, Serializable {
  
  private static final String[] FUNCTION_NAMES = {"MAX", "MIN", "AVG",
      "COUNT", "SUM", "STD", "STDDEV", "FIRST", "LAST", "GROUP_CONCAT",
      "GROUPING"};
  protected static final int
      TYPE_MAX = 0,
      TYPE_MIN = 1,
      TYPE_AVG = 2;
  public static final int TYPE_COUNT = 3;
  protected static final int
      TYPE_SUM = 4,
      TYPE_STD = 5,
      TYPE_STDDEV = 6,
      TYPE_FIRST = 7,
      TYPE_LAST = 8,
      TYPE_GROUP_CONCAT = 9;
  public static final int TYPE_GROUPING = 10;
  public static final int TYPE_COLUMN = -1;
  
  private static IntHashMap FUNCTION_INDEX
      = new IntHashMap(FUNCTION_NAMES.length << 2, true);
  
  static {
    for (int i = 0; i < FUNCTION_NAMES.length; i++) {
      FUNCTION_INDEX.put(FUNCTION_NAMES[i], i);
    }
  }
  
  /**
   * Get function index from name.
   * 
   * @param name the function name.
   * @return the index of this function name.
   */
  protected static int functionIndex(String name) {
    return FUNCTION_INDEX.get(name);
  }
  
  /**
   * Get function name by index.
   * 
   * @param index the index of a aggregate function.
   * @return get function name by index.
   */
  protected static String functionName(int index) {
    return FUNCTION_NAMES[index];
  }
  
  /**
   * Create a aggregate function by name and arguments list.
   * 
   * @param name name of aggregate function.
   * @param distinct true if it is distinct setted after aggregate function
   *        name.
   * @param parameters parameters list.
   * @return the aggregate function created.
   * @throws SQLException throws if the parameters are illegal.
   */
  public static AggregateFunction create(String name, boolean distinct,
      Object[] parameters) throws SQLException {
    int index = functionIndex(name);
    if (index >= 0) {
      // Only single-argument calls build a function. Other arities of MAX, MIN, FIRST and LAST
      // return null instead of failing.
      if (parameters.length == 1) {
        return new AggregateFunction(index, distinct, parameters[0]);
      }
      
      if (index != TYPE_MAX && index != TYPE_MIN && index != TYPE_FIRST
          && index != TYPE_LAST) {
        throw SQLState.SQLException(
            new StringBuffer().append("aggregate function ").append(name)
                .append("(").append(
                    (Object) ExprFactory.appendList(new StringBuffer(), parameters, 0,
                        parameters.length)).append(")").append(
                    " has an error parameters list").toString(),
            139299);
      }
    }
    // Unknown names also return null.
    return null;
  }
  
  // state variables
  private transient int type = AggregateFunction.TYPE_COLUMN;
  private transient boolean distinct = false;
  private transient Object argument = null;
  private boolean overridden;
  private transient int count = 0;
  private transient Object result = null;
  private transient Object auxiliary = null;
  private Accumulator accumulator = null;
  
  /**
   * Get the type of this aggregate function.
   * 
   * @return the declare type of this aggregate function.
   */
  public int getType() {
    return type;
  }
  
  /**
   * Test if the aggregate function is distinct setted.
   * 
   * @return true if the aggregate function is distinct setted.
   */
  public boolean isDistinct() {
    return distinct;
  }
  
  /**
   * Get the argument list of the aggregate function.
   * 
   * @return the argument list of the aggregate function.
   */
  public Object getArgument() {
    return argument;
  }
  
  /**
   * Set the argument list of the aggregate function.
   * 
   * @param argument the argument object,which can be a list.
   */
  public void setArgument(Object argument) {
    this.argument = argument;
  }
  
  /**
   * Reset the final value of aggregate function.
   */
  public void reset() {
    overridden = false;
    count = 0;
    result = null;
    auxiliary = null;
  }
  
  /**
   * Constructor of AggregateFunction.
   * 
   * @param type type of the aggregate function.
   * @param distinct true if the distinct setted.
   * @param argument the argument list of this aggregate function.
   */
  public AggregateFunction(int type, boolean distinct, Object argument) {
    this.type = type;
    this.distinct = distinct;
    this.argument = argument;
  }
  
  /**
   * Clone a new AggregateFunction.
   */
  public Object clone() {
    return new AggregateFunction(type, distinct, ExprFactory
        .copyValue(argument));
  }
  
  /**
   * Get string value of this aggregate function.
   */
  public String toString() {
    return appendFunction(new StringBuffer(), type, distinct, argument, false)
        .toString();
  }
  
  /**
   * Return hash code of this aggregate function string.
   */
  public int hashCode() {
    // The hash uses the quoted text form, so it agrees with equals only for functions that print
    // the same.
    return appendTo(new StringBuffer()).toString().hashCode();
  }
  
  /**
   * append aggregate function string to a string buffer.
   * 
   * @param buffer the string buffer to be appended.
   * @return the string buffer appended.
   */
  public StringBuffer appendTo(StringBuffer buffer) {
    return appendFunction(buffer, type, distinct, argument, true);
  }
  
  // append function text
  private static final StringBuffer appendFunction(StringBuffer buffer,
      int type, boolean distinct, Object argument, boolean asCode) {
    // COUNT with a null argument stands for COUNT(*).
    if (type == TYPE_COUNT && argument == null) {
      return buffer.append("COUNT(*)");
    }
    buffer.append(functionName(type));
    buffer.append('(');
    if (distinct) {
      buffer.append("DISTINCT ");
    }
    if (type == TYPE_GROUP_CONCAT) {
      Object[] groupConcat = (Object[]) argument;
      // append expression list
      Object[] expressions = (Object[]) groupConcat[0];
      if (asCode) {
        ExprFactory.appendQuotedList(buffer, expressions, 0, expressions.length);
      } else {
        ExprFactory.appendList(buffer, expressions, 0, expressions.length);
      }
      // append order by
      if (groupConcat[1] != null) {
        buffer.append(" ORDER BY ");
        Object[] orders = (Object[]) groupConcat[1];
        if (orders != null) {
          for (int i = 0; i < orders.length; i++) {
            Object order = orders[i];
            boolean desc = false;
            // A descending order key is wrapped as a one-element array.
            if (orders[i] instanceof Object[]) {
              order = ((Object[]) orders[i])[0];
              desc = true;
            }
            if (i > 0) {
              buffer.append(',');
            }
            if (asCode) {
              ExprFactory.appendQuoted(buffer, order);
            } else {
              ExprFactory.appendExpression(buffer, order, true);
            }
            if (desc) {
              buffer.append(" DESC");
            }
          }
        }
      }
      // append separator
      if (groupConcat[2] != null) {
        buffer.append(" SEPARATOR ");
        if (asCode) {
          ExprFactory.appendQuoted(buffer, groupConcat[2]);
        } else {
          ExprFactory.appendExpression(buffer, groupConcat[2], true);
        }
      }
    } else {
      if (asCode) {
        ExprFactory.appendQuoted(buffer, argument);
      } else {
        ExprFactory.appendExpression(buffer, argument, true);
      }
    }
    return buffer.append(')');
  }
  
  /**
   * Test if a Object is an aggregate function equal to this function or is an
   * aliased expression that inner value is an aggregate function equal to this
   * function.
   */
  public boolean equals(Object obj) {
    // Alias wrappers are unwrapped, so a function equals an alias of an equal function.
    while (obj instanceof AliasedExpression) {
      obj = ((AliasedExpression) obj).getInner();
    }
    if (obj instanceof AggregateFunction) {
      AggregateFunction func = (AggregateFunction) obj;
      if (getType() == func.getType() && distinct == func.distinct) {
        return ValueConverter.valuesEqual(argument, func.argument);
      }
    }
    return false;
  }
  
  /**
   * Set override the value of this aggregate function to a object.
   * 
   * @param obj the object to override the value of this aggregate function.
   */
  public void setOverride(Object obj) {
    result = obj;
    overridden = true;
  }
  
  /**
   * Get value of this aggregate function.
   */
  public Object getValue(int recno, String charset) throws SQLException {
    if (overridden) {
      return result;
    }
    switch (type) {
      case AggregateFunction.TYPE_AVG: {
        // For DISTINCT the sum is rebuilt from the collected unique values on every call. result
        // then holds that sum, which the division below relies on.
        if (distinct) {
          ObjectList list = (ObjectList) auxiliary;
          if (list == null || list.getCount() == 0) {
            return null;
          }
          result = ProtocolConstants.INTEGER_ZERO;
          Number number = null;
          for (int i = 0; i < list.getCount(); i++) {
            number = (Number) list.get(i);
            result = (Number) ExprFactory.arithmetic(
                22, (Number) result, number);
          }
          count = list.getCount();
        }
        // With count zero the case falls through to return result, which is null for an empty
        // group.
        if (count > 0) {
          return (Number) ExprFactory.arithmetic(
              24, (Number) result,
              ValueConverter.integerObject(count));
        }
        break;
      }
      case AggregateFunction.TYPE_COUNT: {
        if (distinct) {
          ObjectList list = (ObjectList) auxiliary;
          if (list == null || list.getCount() == 0) {
            return ProtocolConstants.INTEGER_ZERO;
          }
          count = list.getCount();
        }
        return ValueConverter.integerObject(count);
      }
      case AggregateFunction.TYPE_SUM: {
        if (distinct) {
          ObjectList list = (ObjectList) auxiliary;
          if (list == null || list.getCount() == 0) {
            return null;
          }
          result = ProtocolConstants.INTEGER_ZERO;
          Number number = null;
          for (int i = 0; i < list.getCount(); i++) {
            number = (Number) list.get(i);
            result = (Number) ExprFactory.arithmetic(
                22, (Number) result, number);
          }
        }
        break;
      }
      case AggregateFunction.TYPE_STD:
      case AggregateFunction.TYPE_STDDEV: {
        // A single value or an all-null group has no spread, so null is returned.
        if (count > 1 && result != null) {
          BigDecimal avg = ValueConverter.toBigDecimal(result, charset);
          int scale = avg.scale();
          // Ten extra digits of scale keep the divisions precise. Scales above 32767 are used as
          // they stand, which keeps the scale from growing past the short range.
          if (scale <= 32767) {
            scale += 10;
          }
          
          BigDecimal squareAvg = avg.multiply(avg)
              .divide(BigDecimal.valueOf(count), scale, BigDecimal.ROUND_HALF_UP);
          // auxiliary holds the running sum of squares, so the variance is (sum of squares minus
          // sum squared over count) divided by count, the population variance. For values 1,2,3:
          // (14 - 36/3)/3 = 2/3.
          BigDecimal avgSquare = ValueConverter.toBigDecimal(auxiliary, charset);
          double avgSq = (avgSquare.subtract(squareAvg))
              .divide(
                  BigDecimal.valueOf(count), scale, BigDecimal.ROUND_HALF_UP)
              .doubleValue();
          // Rounding in the two divisions can leave a tiny negative variance when all values are
          // equal, so it is clamped to zero before the square root.
          if (avgSq < 0) {
          	return new Double(0);
          } else {
          	return new Double(Math.sqrt(avgSq));
          }
        } else {
          return null;
        }
      }
      case AggregateFunction.TYPE_GROUP_CONCAT: {
        Object[] groupConcat = (Object[]) argument;
        Object[] expressions = (Object[]) groupConcat[0];
        ObjectList list = (ObjectList) auxiliary;
        if (list != null) {
          list.setPrototype(new Object[expressions.length]);
        }
        if (list == null || list.getCount() == 0) {
          return null;
        }
        Object[] orders = (Object[]) groupConcat[1];
        // set ordering array
        if (orders != null) {
          int[] orderCols = new int[orders.length];
          boolean[] orderDesc = new boolean[orders.length];
          int sortCols = 0;
          for (int i = 0; i < orders.length; i++) {
            Object order = orders[i];
            boolean desc = false;
            if (order instanceof Object[]) {
              order = ((Object[]) order)[0];
              desc = true;
            }
            // Order keys that are not among the concatenated expressions are skipped, so orderCols
            // may end up shorter than orders.
            int ord = ArrayUtil.indexOf(expressions, order);
            if (ord >= 0) {
              orderCols[sortCols] = ord;
              orderDesc[sortCols] = desc;
              sortCols++;
            }
          }
          // a distinct list already has the ascending column order
          if (distinct) {
            int i = 0;
            for (; i < sortCols; i++) {
              if (orderCols[i] != i || orderDesc[i]) {
                break;
              }
            }
            if (i == sortCols) {
              sortCols = 0;
            }
          }
          if (sortCols > 0) {
            if (sortCols != orderCols.length) {
              orderCols = ArrayUtil.copyRange(orderCols, 0, sortCols);
              orderDesc = ArrayUtil.copyRange(orderDesc, 0, sortCols);
            }
            list.sortDirected(orderCols, orderDesc, charset);
          }
        }
        
        // create string buffer len 2k.
        String separator = (String) groupConcat[2];
        // Only the first character of the separator is used. A null or empty separator gives a
        // comma.
        char seperator = ((separator == null || separator.length() == 0 ? ','
            : separator.charAt(0)));
        StringBuffer strbuffer = new StringBuffer(2048);
        Object[] group = null;
        Object groupval = null;
        
        for (int i = 0; i < list.getCount(); i++) {
          group = (Object[]) list.get(i);
          if (i > 0) {
            strbuffer.append(seperator);
          }
          // A single expression is written bare. Several are written as a parenthesised comma
          // list, for example (a,1).
          if (expressions.length == 1) {
            strbuffer.append(ValueConverter.toStringValue(group[0], charset));
          } else {
            strbuffer.append('(');
            for (int k = 0; k < group.length; k++) {
              groupval = group[k];
              if (k > 0) {
                strbuffer.append(',');
              }
              strbuffer.append(ValueConverter.toStringValue(groupval, charset));
            }
            strbuffer.append(')');
          }
        }
        // The joined string is stored as an override, so later calls return it until reset() is
        // called.
        setOverride(strbuffer.toString());
        break;
      }
      case AggregateFunction.TYPE_GROUPING: {
        // With no grouping context the function yields 0.
        if (auxiliary == null) {
          return ProtocolConstants.INTEGER_ZERO;
        }
        Object[] gp = (Object[]) auxiliary;
        int index = ValueConverter.toInt(gp[0], charset);
        int ref = ValueConverter.toInt(
            ((AggregateFunction) gp[1]).result, charset);
        // gp[0] is this column's bit and gp[1] is a function whose result holds the bit mask of
        // rolled-up columns. The result is 1 when the bits overlap.
        return ((index & ref) == 0 ? ProtocolConstants.INTEGER_ZERO
            : ProtocolConstants.INTEGER_ONE);
      }
    }
    return result;
  }
  
  /**
   * Set auxiliary assistant object.
   * 
   * @param auxiliary the assistant object
   */
  public void setAuxiliary(Object auxiliary) {
    this.auxiliary = auxiliary;
  }
  
  private boolean needsBuffer() {
    return (distinct) || (type == TYPE_GROUP_CONCAT);
  }
  
  // store accumulated state into the buffer
  private synchronized void storeState(Object object, byte[] buf, int offset,
      ConnectionSettings settings) throws SQLException {
    if (accumulator == null) {
      accumulator = new Accumulator(true, settings);
    }
    accumulator.writeState(object, buf, offset);
  }
  
  // A slot of type JAVA_OBJECT keeps any value through the accumulator (a reference of
  // Accumulator.REFERENCE_LENGTH bytes); a slot of another type keeps the bytes of that type.
  private void writeSlot(int type, Object value, byte[] buf, int offset,
      int length, ConnectionSettings settings) throws SQLException {
    if (type == Types.JAVA_OBJECT) {
      storeState(value, buf, offset, settings);
    } else {
      ValueConverter.writeObject(type, value, buf, offset, length, settings.charSet);
    }
  }
  
  private Object readSlot(int type, byte[] buf, int offset, int length,
      String charset) throws SQLException {
    if (type == Types.JAVA_OBJECT) {
      return accumulator.readState(buf, offset);
    }
    return ValueConverter.objectFromBytes(type, buf, offset, length, charset);
  }
  
  /**
   * The type of the state slot this function takes in the records of an ExternalSorter: INTEGER
   * (4 bytes) for COUNT; the other functions keep their states, and MIN, MAX, FIRST, LAST and a
   * column reader (TYPE_COLUMN) their values of any type, through the accumulator (JAVA_OBJECT,
   * Accumulator.REFERENCE_LENGTH bytes).
   */
  public int getStateType() {
    return type == TYPE_COUNT && !distinct ? Types.INTEGER : Types.JAVA_OBJECT;
  }
  
  /**
   * Drops the states kept for the records of a sorter.
   */
  public void releaseState() {
    if (accumulator != null) {
      accumulator.release();
      accumulator = null;
    }
  }
  
  /**
   * Evaluate aggregate function.
   * 
   * @param recno record number
   * @throws SQLException throws if the evaluation fails.
   */
  public void evaluateInto(int recno, String charset) throws SQLException {
    Object arg = argument;
    // For GROUP_CONCAT, argument is {expressions, orders, separator}, and only the expression
    // array is evaluated.
    if (type == TYPE_GROUP_CONCAT) {
      arg = (Object[]) ((Object[]) argument)[0];
    }
    Object value = ValueConverter.lobContent(ExprFactory.evaluateAt(arg, recno, charset));
    // COUNT(*) counts every row. COUNT(expr) counts 1 per non-null value, except DISTINCT, which
    // keeps the raw value so duplicates can be removed.
    if (type == TYPE_COUNT) {
      if (argument == null) {
        value = ProtocolConstants.INTEGER_ONE;
      } else if (value == null || distinct) {
        // skip
      } else { // non-empty value
        value = ProtocolConstants.INTEGER_ONE;
      }
    }
    accumulate(value, recno, charset);
  }
  
  // //////////////////////// external accumulator operation ////////////////////
  
  /**
   * encode the state of a aggregate function into a buffer.
   * 
   * @param func the aggregate function to be encode.
   * @param type declared type.
   * @param buf byte array buffer.
   * @param offset offset of byte array buffer.
   * @param length length of data in byte array buffer.
   * @param settings connection settings.
   * @throws SQLException throws if encode error occur.
   */
  protected static void encodeState(AggregateFunction func, int type,
      byte[] buf, int offset, int length, ConnectionSettings settings)
      throws SQLException {
    // DISTINCT and GROUP_CONCAT state is a list of values, stored through the accumulator.
    if (func.needsBuffer()) {
      ObjectList list = new ObjectList();
      if (func.type == TYPE_GROUP_CONCAT) {
        list.add(ExprFactory.evaluateAt(
            (Object[]) ((Object[]) func.argument)[0], settings.flags,
            settings.charSet));
      } else {
        list.add(ExprFactory.evaluateAt(func.argument, settings.flags,
            settings.charSet));
      }
      func.storeState(list, buf, offset, settings);
      return;
    }
    
    switch (func.getType()) {
      // write the stored column value
      case TYPE_COLUMN:
        func.writeSlot(
            type, func.result, buf, offset, length, settings);
        break;
      case TYPE_AVG:
      case TYPE_SUM: {
        // stored as: number of records, value
        Object persistentValue = ExprFactory.evaluateAt(
            func.getArgument(), settings.flags, settings.charSet);
        // The state is stored as {record count, value} so that partial states can be merged by
        // addition. A NULL value counts no record.
        func.storeState(new Object[] {persistentValue == null
            ? ProtocolConstants.INTEGER_ZERO : ProtocolConstants.INTEGER_ONE,
            persistentValue}, buf, offset, settings);
        break;
      }
      case TYPE_COUNT: {
        Integer countOne = (func.getArgument() == null
            || ExprFactory.evaluateAt(func.getArgument(), settings.flags,
                settings.charSet) != null ? ProtocolConstants.INTEGER_ONE
            : ProtocolConstants.INTEGER_ZERO);
        ValueConverter.writeObject(
            type, countOne, buf, offset, length, settings.charSet);
        break;
      }
      case TYPE_STD:
      case TYPE_STDDEV: {
        // stored as: number of records, value, square of value
        Object persistentValue = ExprFactory.evaluateAt(
            func.getArgument(), settings.flags, settings.charSet);
        BigDecimal decimal = ValueConverter.toBigDecimal(persistentValue, settings.charSet);
        if (decimal != null) {
          decimal = decimal.multiply(decimal);
        }
        func.storeState(
            new Object[] {persistentValue == null ? ProtocolConstants.INTEGER_ZERO
                : ProtocolConstants.INTEGER_ONE, persistentValue, decimal},
            buf, offset, settings);
        break;
      }
      case TYPE_GROUPING: {
        break;
      }
      default: {
        func.writeSlot(type, ExprFactory.evaluateAt(
            func.getArgument(), settings.flags, settings.charSet), buf, offset,
            length, settings);
      }
    }
  }
  
  protected void mergeState(int type, byte[] buf, int offset, int length,
      int recno, String charset) throws SQLException {
    if (needsBuffer()) {
      ObjectList list = (ObjectList) accumulator.decodeState(buf, offset);
      for (int i = 0; i < list.getCount(); i++) {
        accumulate(list.get(i), recno, charset);
      }
    } else {
      switch (this.type) {
        case TYPE_AVG: {
          Object[] array = (Object[]) accumulator.decodeState(buf, offset);
          // The first merged state is taken as it is. Later states add their counts and values,
          // and a null on either side leaves the other.
          if (this.count == 0) {
            this.count = ((Number) array[0]).intValue();
            this.result = array[1];
          } else {
            if (((Number) array[0]).intValue() > 0) {
              this.count += ((Number) array[0]).intValue();
              if (this.result == null) {
                this.result = array[1];
              } else if (array[1] == null) {
                // skip
              } else {
                this.result = (ValueConverter.toBigDecimal(this.result, charset))
                    .add(ValueConverter.toBigDecimal(array[1], charset));
              }
            }
          }
          break;
        }
        case TYPE_SUM: {
          Object[] array = (Object[]) accumulator.decodeState(buf, offset);
          if (this.count == 0) {
            this.count = ((Number) array[0]).intValue();
            this.result = array[1];
          } else {
            if (((Number) array[0]).intValue() > 0) {
              this.count += ((Number) array[0]).intValue();
              if (this.result == null) {
                this.result = array[1];
              } else if (array[1] == null) {
                
              } else {
                this.result = (ValueConverter.toBigDecimal(this.result, charset))
                    .add(ValueConverter.toBigDecimal(array[1], charset));
              }
            }
          }
          break;
        }
        case TYPE_STD:
        case TYPE_STDDEV: {
          Object[] array = (Object[]) accumulator.decodeState(buf, offset);
          if (this.count == 0) {
            this.count = ((Number) array[0]).intValue();
            this.result = array[1];
            this.auxiliary = array[2];
          } else {
            if (((Number) array[0]).intValue() > 0) {
              this.count += ((Number) array[0]).intValue();
              if (this.result == null) {
                this.result = array[1];
                this.auxiliary = array[2];
              } else if (array[1] == null) {
                // skip
              } else {
                this.result = (ValueConverter.toBigDecimal(this.result, charset))
                    .add(ValueConverter.toBigDecimal(array[1], charset));
                this.auxiliary = (ValueConverter.toBigDecimal(this.auxiliary, charset))
                    .add(ValueConverter.toBigDecimal(array[2], charset));
              }
            }
          }
          break;
        }
        default: {
          accumulate(readSlot(
              type, buf, offset, length, charset), recno, charset);
        }
      }
    }
  }
  
  protected void flushState(int type, byte[] buf, int offset, int length,
      int recno) throws SQLException {
    
    // The state is read and written back in the same place.
    if (needsBuffer()) {
      Object obj = accumulator.readState(buf, offset);
      accumulator.writeState(obj, buf, offset);
    } else {
      switch (this.type) {
        case TYPE_AVG:
        case TYPE_SUM:
        case TYPE_STD:
        case TYPE_STDDEV: {
          Object accumulatedObject = accumulator.readState(buf, offset);
          accumulator.writeState(accumulatedObject, buf, offset);
          break;
        }
      }
    }
  }
  
  // restore state of aggregate function
  protected void restoreState(int type, byte[] buf, int offset, int length,
      String charset) throws SQLException {
    if (needsBuffer()) {
      // Buffered state replaces the current list. A null buffer leaves an empty state.
      reset();
      if (buf != null) {
        auxiliary = accumulator.readState(buf, offset);
      }
    } else {
      switch (this.type) {
        case TYPE_AVG:
        case TYPE_SUM: {
          Object[] array = (Object[]) accumulator.readState(buf, offset);
          this.count = ((Number) array[0]).intValue();
          this.result = array[1];
          break;
        }
        case TYPE_STD:
        case TYPE_STDDEV: {
          Object[] array = (Object[]) accumulator.readState(buf, offset);
          this.count = ((Number) array[0]).intValue();
          this.result = array[1];
          this.auxiliary = array[2];
          break;
        }
        default: {
          setOverride(readSlot(
              type, buf, offset, length, charset));
        }
      }
    }
  }
  
  protected void finishState(int type, byte[] buf, int offset, int length,
      int recno, String charset, ConnectionSettings settings)
      throws SQLException {
    if (needsBuffer()) {
      storeState(auxiliary, buf, offset, settings);
      auxiliary = null;
    } else {
      switch (this.type) {
        case TYPE_AVG:
        case TYPE_SUM: {
          accumulator.writeState(new Object[] {
              ValueConverter.integerObject(count), result}, buf, offset);
          // Running fields are cleared after writing, so the next group starts fresh.
          count = 0;
          result = null;
          break;
        }
        case TYPE_STD:
        case TYPE_STDDEV: {
          accumulator.writeState(new Object[] {
              ValueConverter.integerObject(count), result, auxiliary},
              buf, offset);
          count = 0;
          result = null;
          auxiliary = null;
          break;
        }
        default: {
          writeSlot(
              type, getValue(recno, charset), buf, offset, length, settings);
        }
      }
    }
  }
  
  // accumulate values
  private void accumulate(Object value, int recno, String charset)
      throws SQLException {
    switch (type) {
      case TYPE_FIRST:
      case TYPE_LAST:
      case TYPE_MAX:
      case TYPE_MIN:
      case TYPE_COLUMN:
      case TYPE_COUNT:
      case TYPE_GROUPING:
      case TYPE_GROUP_CONCAT:
        break;
      default:
        // Values that are not Numbers are converted to BigDecimal only for the arithmetic types.
        if (value != null && !(value instanceof Number)) {
          value = ValueConverter.toBigDecimal(value, charset);
        }
    }
    if (needsBuffer()) {
      if (auxiliary == null) {
        auxiliary = new ObjectList();
      }
      ObjectList list = (ObjectList) auxiliary;
      switch (type) {
        case TYPE_AVG:
        case TYPE_SUM:
        case TYPE_COUNT: {
          // NULL values are not collected
          if (value != null) {
            list.insertSorted(value, charset);
          }
          break;
        }
        // The case falls into default, which only breaks.
        case TYPE_GROUP_CONCAT: {
          if (value != null) {
            if (distinct) {
              list.insertSorted(value, charset);
            } else {
              list.add(value);
            }
          }
        }
        default:
          break;
      }
      
    } else {
      switch (type) {
        case TYPE_LAST:
        case TYPE_COLUMN:
        case TYPE_GROUPING: {
          result = value;
          break;
        }
        case TYPE_FIRST: {
          if (result == null) {
            result = value;
          }
          break;
        }
        case TYPE_MAX: {
          // The first value seeds the result. Each later value replaces it when compare code 33 or
          // 32 holds against the current result. NULL values are ignored.
          if (value == null) {
            break;
          }
          count++;
          if (count == 1
              || ((Boolean) ExprFactory.compare(33, result,
                  value, recno, charset)).booleanValue()) {
            result = value;
          }
          break;
        }
        case TYPE_MIN: {
          if (value == null) {
            break;
          }
          count++;
          if (count == 1
              || ((Boolean) ExprFactory.compare(32, result, value,
                  recno, charset)).booleanValue()) {
            result = value;
          }
          break;
        }
        case TYPE_COUNT: {
          if (value != null) {
            count += ((Integer) value).intValue();
          }
          break;
        }
        case TYPE_SUM:
        case TYPE_AVG: {
          // NULL values are ignored, so AVG divides by the number of non-null values.
          Number numval = (Number) value;
          if (numval == null) {
            break;
          }
          count++;
          // The first non-null value seeds the sum and is converted to BigDecimal when
          // ExprFactory.isNumeric rejects it.
          if (count == 1) {
            result = numval;
            if (!ExprFactory.isNumeric(result)) {
              result = ValueConverter.toBigDecimal(result, charset);
            }
          } else {
            result = (Number) ExprFactory.arithmetic(
                22, (Number) result, numval);
          }
          break;
        }
        case TYPE_STDDEV:
        case TYPE_STD: {
          Number numval = (Number) value;
          if (numval == null) {
            break;
          }
          count++;
          // result keeps the running sum and auxiliary the running sum of squares, both as
          // BigDecimal.
          if (count == 1) {
            BigDecimal decimal = ValueConverter.toBigDecimal(numval, charset);
            this.result = decimal;
            this.auxiliary = decimal.multiply(decimal);
          } else {
            BigDecimal decimal = ValueConverter.toBigDecimal(numval, charset);
            this.result = ValueConverter.toBigDecimal(result, charset).add(
                decimal);
            this.auxiliary = ValueConverter.toBigDecimal(auxiliary, charset)
                .add(decimal.multiply(decimal));
          }
          break;
        }
        case TYPE_GROUP_CONCAT:
          break;
        default: {
        }
      }
    }
  }
  
  // get the data type of this aggregate function.
  public int getSqlType() {
    switch (type) {
      case TYPE_AVG:
        return Types.DECIMAL;
      case TYPE_STD:
      case TYPE_STDDEV: {
        return Types.DECIMAL;
      }
      case TYPE_COUNT:
        return Types.INTEGER;
      case TYPE_GROUPING:
        return Types.INTEGER;
      case TYPE_GROUP_CONCAT:
        return Types.VARCHAR;
      case TYPE_COLUMN: {
        return Types.INTEGER;
      }
    }
    int valueType = TypeUtil.typeCodeOf(argument);
    switch (type) {
      case TYPE_FIRST:
      case TYPE_LAST:
      case TYPE_MAX:
      case TYPE_MIN: {
        return valueType;
      }
      default: {
        switch (valueType) {
          case Types.BIGINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.TINYINT:
          // Integer-like arguments sum into BIGINT, and everything else into DECIMAL.
          case 1116: {
            return Types.BIGINT;
          }
          default: {
            return Types.DECIMAL;
          }
        }
      }
    }
  }
  
  // get the display size of this aggregate function
  public int getDisplaySize(int row) throws SQLException {
    switch (type) {
      default:
        break;
      case AggregateFunction.TYPE_COUNT:
        if (!distinct) {
          break;
        }
        // fall through
      case AggregateFunction.TYPE_AVG:
      case AggregateFunction.TYPE_SUM:
      case AggregateFunction.TYPE_STD:
      case AggregateFunction.TYPE_STDDEV:
      case AggregateFunction.TYPE_GROUP_CONCAT:
        // A fixed display size of 4 is used for these computed results.
        return 4;
      case AggregateFunction.TYPE_COLUMN:
        // For TYPE_COLUMN the argument holds the display size itself.
        return ((Integer) argument).intValue();
    }
    return ExprFactory.displaySizeOf(getSqlType(), argument, row);
  }
  
  // //////////////////////////// serialize /////////////////////
  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeInt(type);
    s.writeBoolean(distinct);
    s.writeObject(argument);
  }
  
  private void readObject(ObjectInputStream s) throws IOException,
      ClassNotFoundException {
    type = s.readInt();
    distinct = s.readBoolean();
    argument = s.readObject();
  }
}
