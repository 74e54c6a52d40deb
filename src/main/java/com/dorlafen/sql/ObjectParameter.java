package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnDef;

 /**
  * Record of type 193 binding a value to a column within a context list.
  */
 class ObjectParameter extends BaseRecord {
     protected ObjectList context;
     protected ColumnDef column;
     protected Object value;

     protected ObjectParameter(ObjectList context, ColumnDef column, Object value) {
         this.type = 193;
         this.context = context;
         this.column = column;
         this.value = value;
     }
 }
