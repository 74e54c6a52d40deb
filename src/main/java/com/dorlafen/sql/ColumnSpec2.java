package com.dorlafen.sql;

import com.dorlafen.aggregate.TypeDescriptor;

class ColumnSpec2 extends BaseRecord {
   protected String columnName;
   protected Boolean nullable;
   protected TypeDescriptor columnType;

   /**
    * kind 5 tags this record. The boxed nullable can also be null, besides true and false.
    */
   protected ColumnSpec2(String columnName, Boolean nullable, TypeDescriptor columnType) {
      super.kind = 5;
      this.columnName = columnName;
      this.nullable = nullable;
      this.columnType = columnType;
   }
}
