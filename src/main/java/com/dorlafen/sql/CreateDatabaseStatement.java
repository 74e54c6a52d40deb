package com.dorlafen.sql;

import com.dorlafen.aggregate.ParameterRef;

/**
 * Statement record with code 5. It holds the database name, the boxed IF NOT EXISTS flag and a
 * parameter reference.
 */
class CreateDatabaseStatement extends BaseRecord {
   protected String databaseName;
   protected Boolean ifNotExists;
   protected ParameterRef source;

   /**
    * kind 5 tags this record. The boxed ifNotExists can also be null, besides true and false.
    */
   protected CreateDatabaseStatement(String databaseName, Boolean ifNotExists, ParameterRef source) {
      super.type = 5;
      this.databaseName = databaseName;
      this.ifNotExists = ifNotExists;
      this.source = source;
   }
}
