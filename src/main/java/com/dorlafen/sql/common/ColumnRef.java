package com.dorlafen.sql.common;

/**
 * Reference to a table by catalog, schema, name and alias. The row sources and table handles of
 * the sql package extend it and carry the name of the table they read. The qualifier is the alias,
 * the name by which a query qualifies the columns of the table.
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

    public String getCatalogName() {
        return getCatalog();
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return getSchema();
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTableName() {
        return name;
    }

    public String getName() {
        return getTableName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The qualifier and the alias are one field, so setting either changes both.
     */
    public String getQualifier() {
        return getAlias();
    }

    public void setQualifier(String qualifier) {
        setAlias(qualifier);
    }

    /**
     * The qualified name, catalog.schema.name, leaving out the parts that are not set.
     */
    public String toString() {
        // Parts that are null are left out with their dot: catalog "C" and name "T" give "C.T".
        // The alias never appears.
        StringBuffer buffer = new StringBuffer();
        if (catalog != null) {
            buffer.append(catalog).append('.');
        }
        if (schema != null) {
            buffer.append(schema).append('.');
        }
        return buffer.append(name).toString();
    }
}
