package com.dorlafen.sql.common;

import java.io.Serializable;

/**
 * Definition of a column: its type code (a java.sql.Types value or one of the driver's own codes
 * 1112-1118), nullability, display size, precision, scale and auto-increment flag.
 */
public abstract class ColumnInfo implements Serializable {

    private int type;

    /**
     * One of the ResultSetMetaData columnNoNulls, columnNullable or columnNullableUnknown values.
     */
    private int nullable;

    private int displaySize;

    private int precision;

    private int scale;

    private boolean autoIncrement;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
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

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }
}
