/*
 * Presents JDBC database metadata as a table. The table name TABLES, COLUMNS or SCHEMATA chooses a
 * type, and the constructor loads the column definitions for that type. accept collects equality
 * conditions into catalog, schema, table, column and table-type filters, and getResultSet runs the
 * matching DatabaseMetaData call once with them. Because the result is cached, filters must be
 * accepted before the first getResultSet; close releases it.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemMetaDataResult extends ResultSetTable {

  private int type;
  private AbstractConnection connection;
  private ResultSet resultSet;

  private String catalog;
  private String schema;
  private String tableName;
  private String[] tableTypes;
  private String columnName;

  /**
   * Names match ignoring case; any other name returns null. The codes 21, 31 and 1 are used only
   * inside this class.
   */
  protected static SystemMetaDataResult forType(AbstractConnection connection,
                                                ColumnRef column) throws SQLException {

    int type = -1;
    if ("TABLES".equalsIgnoreCase(column.getName())) {
      type = 21;
    }
    else if ("COLUMNS".equalsIgnoreCase(column.getName())) {
      type = 31;
    }
    else if ("SCHEMATA".equalsIgnoreCase(column.getName())) {
      type = 1;
    }

    return type > 0 ? new SystemMetaDataResult(type, connection, column) : null;

  }

  public SystemMetaDataResult(int type, AbstractConnection connection,
                              ColumnRef column) throws SQLException {

    super(column.getName(), connection.getSettings());

    this.type = type;
    this.connection = connection;

    this.setAlias(column.getAlias());

    loadColumns(ColumnDef.forMetaData(type, connection.getSettings(),
                                      connection.getDatabaseDirectory()),
                true, connection.getDatabaseDirectory());

  }

  /**
   * Takes only expressions with opCode 37 that have a named column on one side and a String
   * literal on the other, in either order. For example, TABLE_NAME = 'ORDERS' sets tableName and
   * returns true. The first value for each filter wins; a repeat, another operator or an unknown
   * field returns false. TABLE_CAT and TABLE_CATALOG fill the same filter, and a table type
   * becomes a one-element array.
   */
  protected boolean accept(SqlExpression expression) {

    boolean used = false;
    String fieldName = null;
    String value = null;

    if (expression.opCode == 37) {
      if ( (expression.left instanceof AliasedExpression) &&
          (expression.right instanceof String))
      {
        fieldName = ( (AliasedExpression) expression.left).getName();
        value = (String) expression.right;
      }
      else if ( (expression.right instanceof AliasedExpression) &&
               (expression.left instanceof String))
      {
        fieldName = ( (AliasedExpression) expression.right).getName();
        value = (String) expression.left;
      }

      if ("TABLE_CAT".equalsIgnoreCase(fieldName) ||
          "TABLE_CATALOG".equalsIgnoreCase(fieldName)) {
        if (catalog == null) {
          used = true;
          catalog = value;
        }
      }
      else if ("TABLE_SCHEM".equalsIgnoreCase(fieldName)) {
        if (schema == null) {
          used = true;
          schema = value;
        }
      }
      else if ("TABLE_NAME".equalsIgnoreCase(fieldName)) {
        if (tableName == null) {
          used = true;
          tableName = value;
        }
      }
      else if ("COLUMN_NAME".equalsIgnoreCase(fieldName)) {
        if (columnName == null) {
          used = true;
          columnName = value;
        }
      }
      else if ("TABLE_TYPE".equalsIgnoreCase(fieldName)) {
        if (tableTypes == null) {
          used = true;
          tableTypes = new String[] {
              value};
        }
      }
    }

    return used;
  }

  /**
   * Runs the query on first use and returns the same result afterwards. SCHEMATA ignores every
   * filter, and unset filters are passed as null.
   */
  protected ResultSet getResultSet() throws SQLException {

    if (resultSet == null) {
      DatabaseMetaData metaData = connection.getMetaData();
      switch (type) {

        case 21:
          resultSet = metaData.getTables(catalog, schema, tableName,
                                         tableTypes);
          break;
        case 31:
          resultSet = metaData.getColumns(catalog, schema, tableName,
                                          columnName);
          break;
        case 1:
          resultSet = metaData.getSchemas();
          break;
      }
    }

    return resultSet;
  }

  /**
   * Errors from closing the result set are ignored. The reference is cleared so a later
   * getResultSet queries again.
   */
  protected void close(int property) throws SQLException {

    super.close(property);
    if (resultSet != null) {
      try {
        resultSet.close();
      }
      catch (SQLException ex) {
      }
      finally {
        resultSet = null;
      }
    }
  }

}
