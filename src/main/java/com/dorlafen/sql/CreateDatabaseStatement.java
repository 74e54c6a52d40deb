package com.dorlafen.sql;

import com.dorlafen.aggregate.ParameterRef;

class CreateDatabaseStatement extends BaseRecord {
   protected String columnName;
   protected Boolean nullable;
   protected ParameterRef columnType;

   /**
    * kind 5 tags this record. The boxed nullable can also be null, besides true and false.
    */
   protected CreateDatabaseStatement(String columnName, Boolean nullable, ParameterRef columnType) {
      super.type = 5;
      this.columnName = columnName;
      this.nullable = nullable;
      this.columnType = columnType;
   }
}
