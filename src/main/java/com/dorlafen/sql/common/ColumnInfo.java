package com.dorlafen.sql.common;

import java.io.Serializable;

/**
 * Definition of a column: its name, type code (a java.sql.Types value or one of the driver's own
 * codes 1112-1118), nullability, sizes, scale, default value and key flags. Several members go by
 * two names; each pair reads or writes the same value.
 */
public abstract class ColumnInfo implements Serializable {

    private String columnName;

    private int type;

    /**
     * One of the ResultSetMetaData columnNoNulls, columnNullable or columnNullableUnknown values.
     */
    private int nullable;

    private int displaySize;

    private int precision;

    private int scale;

    /**
     * The number of bytes or characters the column takes where it is stored.
     */
    private int length;

    private boolean autoIncrement;

    private boolean signed;

    private boolean caseSensitive;

    private boolean hasDefault;

    private Object defaultValue;

    private boolean primaryKey;

    private boolean unique;

    /**
     * How a table file stores the field: its field type byte, whether the value is kept in binary
     * form and whether it is kept in the memo file. setDef keeps them.
     */
    public byte fieldType;

    public boolean binaryField;

    public boolean storedInMemo;

    public String getColumnName() {
        return columnName;
    }

    /**
     * The name of the column; subclasses that hold the name as bytes decode it with the charset.
     */
    public String getColumnName(String charset) {
        // The charset is not used here; the stored name is returned as it is.
        return getColumnName();
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSqlType() {
        return getType();
    }

    public void setSqlType(int type) {
        setType(type);
    }

    public int getColumnType() {
        return getType();
    }

    public int typeHash() {
        return getType();
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public int getNullability() {
        return getNullable();
    }

    public void setNullability(int nullable) {
        setNullable(nullable);
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * The JDBC COLUMN_SIZE: the precision of the column.
     */
    public int getColumnSize() {
        return getPrecision();
    }

    /**
     * The largest value the column holds, for types without a fixed size; 0 when unknown.
     */
    public int getMaxLength() {
        return getPrecision();
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getDecimals() {
        return getScale();
    }

    public void setDecimals(int decimals) {
        setScale(decimals);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWidth() {
        return getLength();
    }

    public int getSize() {
        return getLength();
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * True once a default was given, which may be null.
     */
    public boolean hasDefaultValue() {
        return hasDefault;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        // Set even when the default is null, so a null default stays distinct from having no
        // default.
        hasDefault = true;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Copies the whole definition of source, including how a table file stores it.
     */
    public void copyFrom(ColumnInfo source) {
        columnName = source.columnName;
        type = source.type;
        nullable = source.nullable;
        displaySize = source.displaySize;
        precision = source.precision;
        scale = source.scale;
        length = source.length;
        autoIncrement = source.autoIncrement;
        signed = source.signed;
        caseSensitive = source.caseSensitive;
        hasDefault = source.hasDefault;
        // The default object itself is shared with source, not copied.
        defaultValue = source.defaultValue;
        primaryKey = source.primaryKey;
        unique = source.unique;
        // The storage attributes are copied too; setDef puts them back afterwards.
        fieldType = source.fieldType;
        binaryField = source.binaryField;
        storedInMemo = source.storedInMemo;
    }

    public void assignFrom(ColumnInfo source) {
        copyFrom(source);
    }

    /**
     * Takes the definition of a declared column but keeps the storage attributes already set here
     * (fieldType, binaryField, storedInMemo).
     */
    public void setDef(ColumnDef def) {
        // copyFrom overwrites the storage attributes, so they are saved before it runs and
        // restored after it.
        byte keptType = fieldType;
        boolean keptBinary = binaryField;
        boolean keptMemo = storedInMemo;
        copyFrom(def);
        fieldType = keptType;
        binaryField = keptBinary;
        storedInMemo = keptMemo;
    }
}
