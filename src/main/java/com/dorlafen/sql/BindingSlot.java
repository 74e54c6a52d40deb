/*
 * Abstract slot for one bound value, holding a type code, position, kind and label; subclasses set
 * and check the value.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

abstract class BindingSlot {
   public int typeCode;
   public int position;
   public int kind;
   public String label;
   public abstract void setValue(Object value) throws SQLException;

   public abstract boolean checkValue(Object value) throws SQLException;
}
