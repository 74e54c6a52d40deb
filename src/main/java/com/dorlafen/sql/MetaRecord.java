/*
 * A named constant carrying an SQL type code and a value, identified by its name without regard to
 * case.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public final class  MetaRecord implements Constant,Serializable {
	  private String name = null;
	  private Object value = null;
	  private int type;

	  public String getName() {
	    return name;
	  }
	  public void setName(String name) {
		    this.name=name;
	  }
	  public MetaRecord(String name, int type, Object value) {
	    this.name=name;
	    this.type=type;
	    setValue(value);
	  }

	  public void setValue(Object value) {
	    this.value = value;
	  }

	  public Object getValue(int startWord, String sqlState) throws SQLException {
	    return value;
	  }

	  /**
	   * Uses the type code first and falls back to the runtime value when ExprFactory.typeOf
	   * returns a negative result.
	   */
	  public int getDisplaySize(int forType) throws SQLException{
		    int i = ExprFactory.typeOf(type);
		    if (i < 0) i = ExprFactory.typeOfValue(value, forType);
		    return i;
		  }

	  /**
	   * The copy keeps the name and type and takes its value through ExprFactory.copyValue.
	   */
	  public Object clone() {
	    return  new MetaRecord(this.name, this.type,
	                                        ExprFactory.copyValue(value));
	  }

	  public String toString() {
	    return name;                               
		  }
	  public StringBuffer appendTo(StringBuffer buffer) {
		    return buffer.append(name.toLowerCase());
		  }

	  /**
	   * Hashes the same lowercased text that equals compares, which keeps the two consistent. name
	   * must be non-null for both.
	   */
	  public int hashCode() {
		    return  appendTo(new
                                  StringBuffer()).toString().hashCode();
	  }

    public boolean equals(Object e) {
        if (this == e) {
            return true;
        }
        // Any Constant with matching appendTo text is equal, so records named "Total" and "TOTAL"
        // are equal.
        if (e instanceof Constant) {
          return appendTo(new StringBuffer()).toString().equals(
                 ( (Constant) e).appendTo(new StringBuffer()).toString());
        }

        return false;
    }

  public int getSqlType() {
    return type;
  }

  private void writeFields(ObjectOutputStream out) throws IOException {
    out.writeObject(name);
    out.writeInt(type);
    out.writeObject(value);
  }
  private void readFields(ObjectInputStream in) throws IOException,
	      ClassNotFoundException {
	    name = (String) in.readObject();
	    type = in.readInt();
	    value = in.readObject();
	  }
	}
