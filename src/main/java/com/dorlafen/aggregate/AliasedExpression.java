package com.dorlafen.aggregate;

import com.dorlafen.sql.ColumnMetaData;
import com.dorlafen.sql.common.TypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * This class represents a aliased single expression.
 * 
 */
public class AliasedExpression implements Constant, Serializable {
  private String name = null;
  private String alias = null;
  private Object value = null;
  private boolean overridden;
  private Object overrideValue = null;
  
  /**
   * Get the name of this aliased expression.
   * 
   * @return the name of this aliased expression.
   */
  public String getName()
  {  return name;
  }
  
  /**
   * Set the name of the aliased expression.
   * 
   * @param name the name to be setted.
   */
  public void setName(String name)
  { this.name = name;
  }

  /**
   * Constructor a new expression which only has a name.
   * 
   * @param name the name of an new expression.
   */
  public AliasedExpression(String name) {
    this.name = name;
  }
  
  /**
   * Get the alias of the aliased expression.
   * 
   * @return the alias name.
   */
  public String getAlias() {
    return alias;
  }
  
  /**
   * Set the alias name of the aliased expression.
   * 
   * @param alias the alias to be setted.
   */
  public void setAlias(String alias) {
    String origin = name;
    // The loop never runs, because origin is declared a String.
    while ((Object) origin instanceof AliasedExpression) {
      origin = ((AliasedExpression) (Object) origin).name;
    }
    // An alias equal to the name, ignoring case, is not stored, so getAlias stays null.
    if (alias != null && origin != null && alias.equalsIgnoreCase(origin.toString())) {
      return;
    }
    this.alias = alias;
  }
  
  /**
   * Get inner value of alias expression.
   * 
   * @return the inner value of alias expression,or null if not setted yet.
   */
  public Object getInner() {
    return value;
  }
  
  /**
   * Set the inner value of the alias expression.
   * 
   * @param value the value to be setted.
   */
  public void setValue(Object value) {
    this.value = value;
  }
  
  /**
   * Set override final value of the alias expression.
   * 
   * @param obj the final value to be setted.
   */
  public void setOverride(Object obj) {
    overrideValue = obj;
    overridden = true;
  }
  
  /**
   * Get the final value of the expression.
   * 
   * @param recno the record number which the value in.
   * @return the final value of the expression.
   * @throws SQLException throws if the final value of expressions failed.
   */
  public Object getValue(int recno, String charset) throws SQLException {
    if (overridden) {
      return overrideValue;
    }
    return ExprFactory.evaluateAt(value, recno, charset);
  }
  
  /**
   * Get display size of this expression
   */
  public int getDisplaySize(int row) throws SQLException {
    return ExprFactory.displaySizeOf(getInner(), row);
  }
  
  /**
   * clone a alias expression
   */
  public Object clone() {
    AliasedExpression expr = new AliasedExpression(name);
    expr.alias = alias;
    expr.value = ExprFactory.copyValue(value);
    return expr;
  }
  
  public String toString() {
    // A ColumnMetaData value prints itself. Otherwise the name is used when set or when there is
    // no value.
    if (!(value instanceof ColumnMetaData) && (name != null || value == null)) {
      return name;
    }
    return value.toString();
  }
  
  public StringBuffer appendTo(StringBuffer buffer) {
    if (value == null) {
      // An expression with only a name prints it in lower case, so equality and hashing ignore its
      // case.
      return buffer.append(name.toLowerCase());
    }
    
    return ExprFactory.appendQuoted(buffer, value);
  }
  
  public int hashCode() {
    return appendTo(new StringBuffer()).toString().hashCode();
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Equality compares the quoted text of any Constant, so it can equal other classes that print
    // the same.
    if (obj instanceof Constant) {
      return (appendTo(new StringBuffer()).toString()
          .equals(((Constant) obj).appendTo(new StringBuffer()).toString()));
    }
    return false;
  }
  
  public int getSqlType() {
    if (value != null) {
      return TypeUtil.typeCodeOf(value);
    } else {
      return -80298029;
    }
  }
  
  /**
   * overridden and overrideValue are not serialized, so a deserialized copy evaluates its value
   * again.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeObject(name);
    s.writeObject(alias);
    s.writeObject(value);
  }
  
  private void readObject(ObjectInputStream s) throws IOException,
      ClassNotFoundException {
    name = (String) s.readObject();
    alias = (String) s.readObject();
    value = s.readObject();
  }
}
