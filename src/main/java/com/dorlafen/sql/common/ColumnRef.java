package com.dorlafen.sql.common;

/**
 * Reference to a table by catalog, schema, name and alias. The row sources and table handles of
 * the sql package extend it and carry the name of the table they read.
 */
public class ColumnRef {

    private String catalog;

    private String schema;

    private String name;

    private String alias;

    public ColumnRef(String name) {
        this.name = name;
    }

    public ColumnRef(String catalog, String schema, String name, String alias) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTableName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
