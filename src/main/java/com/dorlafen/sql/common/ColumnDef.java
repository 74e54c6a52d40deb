package com.dorlafen.sql.common;

import java.sql.Types;

/**
 * A column of a result set or of a table definition: the column definition plus its name, its
 * position and the table it comes from.
 */
public class ColumnDef extends ColumnInfo {

    /**
     * The table the column is read from; null for a computed column. It is not serialized, so a
     * column sent to another VM has no table.
     */
    private transient ColumnRef source;

    private int index;

    private String name;

    /**
     * The free-form text given with the column, such as the charset or context it was built with.
     */
    private String attributes;

    private String typeName;

    private String className;

    public ColumnDef() {
    }

    /**
     * @param source      the table, or null for a computed column
     * @param index       position of the column, -1 for a pseudo column
     * @param name        column name
     * @param type        type code
     * @param nullable    a ResultSetMetaData nullability value
     * @param displaySize display size
     * @param precision   precision
     * @param scale       scale
     * @param attributes  the charset or context the column was built with
     */
    public ColumnDef(ColumnRef source, int index, String name, int type, int nullable, int displaySize,
                     int precision, int scale, String attributes) {
        this.source = source;
        this.index = index;
        this.name = name;
        setType(type);
        setNullable(nullable);
        setDisplaySize(displaySize);
        setPrecision(precision);
        setScale(scale);
        this.attributes = attributes;
    }

    /**
     * Returns the table of the column. A computed column gets a reference with no catalog, schema
     * or name.
     */
    public ColumnRef getSource() {
        return source == null ? new ColumnRef(null) : source;
    }

    /**
     * A column that is not read from a table cannot be written.
     */
    public boolean isReadOnly() {
        return source == null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttributes() {
        return attributes;
    }

    /**
     * @return the type name given to this column, or null if none was set
     */
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @return the Java class name set for this column, or else the one of its type
     */
    public String getClassName() {
        return className != null ? className : TypeUtil.className(getType());
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Only character types compare case-sensitively.
     *
     * @param type a java.sql.Types value
     */
    public static boolean isCaseSensitive(int type) {
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    public String toString() {
        return name;
    }
}
