package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnDef;

 /**
  * DECLARE names type [DEFAULT value], statement code 193. names lists the variable names, dataType
  * carries the declared type, and value is the DEFAULT expression or null.
  */
 class DeclareStatement extends BaseRecord {
     protected ObjectList names;
     protected ColumnDef dataType;
     protected Object value;

     protected DeclareStatement(ObjectList names, ColumnDef dataType, Object value) {
         // Each statement record sets its own type code; 193 is the one that marks DECLARE.
         this.type = 193;
         this.names = names;
         this.dataType = dataType;
         this.value = value;
     }
 }
