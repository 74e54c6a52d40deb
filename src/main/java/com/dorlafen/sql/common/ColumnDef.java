package com.dorlafen.sql.common;

import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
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

    /**
     * The free-form text given with the column, such as the charset or context it was built with.
     */
    private String attributes;

    private String typeName;

    private String className;

    /**
     * The alias of a result column, or the type label of a declared column (such as "Currency").
     */
    private String label;

    private String comment;

    private String indexKey;

    /**
     * This constructor leaves every field unset. fromMetaData fills it through copyDefinition.
     */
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
        setName(name);
        setType(type);
        setNullable(nullable);
        setDisplaySize(displaySize);
        setPrecision(precision);
        setScale(scale);
        this.attributes = attributes;
    }

    /**
     * A column of source at position index that takes its definition from info; the type name,
     * class name, label and comment of a ColumnDef come along.
     */
    public ColumnDef(ColumnRef source, int index, String name, ColumnInfo info) {
        if (info instanceof ColumnDef) {
            copyDefinition((ColumnDef) info);
        } else {
            copyFrom(info);
        }
        // These must follow the copy, because copyDefinition also copies the table, position and
        // name of info and would otherwise replace the ones given here.
        this.source = source;
        this.index = index;
        setName(name);
    }

    /**
     * A column as declared in CREATE or ALTER TABLE; the name is set afterwards.
     *
     * @param type   type code
     * @param length declared length or precision, 0 if none was given
     * @param scale  declared scale
     * @param label  the type text given with the declaration, or null
     */
    public ColumnDef(int type, int length, int scale, String label) {
        // One declared length serves as length, precision and display size alike, so VARCHAR(40)
        // gives 40 for all three.
        setType(type);
        setLength(length);
        setPrecision(length);
        setDisplaySize(length);
        setScale(scale);
        this.label = label;
        // A declared column starts out nullable until it is changed.
        setNullable(ResultSetMetaData.columnNullable);
    }

    /**
     * Returns the table of the column. A computed column gets a reference with no catalog, schema
     * or name.
     */
    public ColumnRef getSource() {
        // A computed column gets a new empty reference on each call. Nothing set on it is kept by
        // this column.
        return source == null ? new ColumnRef(null) : source;
    }

    /**
     * A column that is not read from a table cannot be written.
     */
    public boolean isReadOnly() {
        // The table is transient, so a column that was serialized and read back always reports
        // read-only.
        return source == null;
    }

    /**
     * @return the position of the column, -1 for a pseudo column
     */
    public int getIndex() {
        return index;
    }

    /**
     * The field index is the same position as getIndex, including -1 for a pseudo column.
     */
    public int getFieldIndex() {
        return getIndex();
    }

    public String getName() {
        return getColumnName();
    }

    public void setName(String name) {
        setColumnName(name);
    }

    /**
     * @return the label given to the column, or its name when it has none
     */
    public String getLabel() {
        // The alias or type label hides the name here. toString and appendTo still use the name.
        return label != null ? label : getName();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAlias(String alias) {
        setLabel(alias);
    }

    public String getAttributes() {
        return attributes;
    }

    public String getDataType() {
        return getAttributes();
    }

    /**
     * Despite its name, this sets the attributes text that getAttributes and getDataType return.
     */
    public void setTableName(String attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the type name given to this column, or null if none was set
     */
    public String getTypeName() {
        return typeName;
    }

    public String getDataTypeName() {
        return getTypeName();
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @return the Java class name set for this column, or else the one of its type
     */
    public String getClassName() {
        // A class name set here takes precedence over the one derived from the type code.
        return className != null ? className : TypeUtil.className(getType());
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getRemarks() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }

    /**
     * Copies the whole column: its definition, name, position, table, label and texts.
     */
    public void copyDefinition(ColumnDef column) {
        copyFrom(column);
        source = column.source;
        index = column.index;
        attributes = column.attributes;
        typeName = column.typeName;
        className = column.className;
        label = column.label;
        comment = column.comment;
        indexKey = column.indexKey;
    }

    /**
     * Appends the column as an expression: the table alias or name and the column name, in lower
     * case.
     */
    public StringBuffer appendTo(StringBuffer buffer) {
        if (source != null) {
            // The alias wins over the table name. With neither, the column name is written without
            // a prefix.
            String table = source.getAlias() != null ? source.getAlias() : source.getTableName();
            if (table != null) {
                buffer.append(table.toLowerCase()).append('.');
            }
        }
        // A null name is written as "null" rather than failing.
        return buffer.append(String.valueOf(getName()).toLowerCase());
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

    /**
     * Maps the labels of the columns to their positions, ignoring case; the first of two equal
     * labels wins.
     */
    public static IntHashMap buildIndex(ColumnDef[] columns) {
        // The map is sized to twice the column count plus one, so 10 columns start it at 21.
        IntHashMap map = new IntHashMap(columns.length * 2 + 1, true);
        for (int i = 0; i < columns.length; i++) {
            // putIfAbsent keeps the first position for a repeated label. A column without a label
            // is keyed by its name.
            map.putIfAbsent(columns[i].getLabel(), i);
        }
        return map;
    }

    public static IntHashMap createIndex(ColumnDef[] columns) {
        return buildIndex(columns);
    }

    /**
     * Plain copies of result columns, detached from the cursors they read from.
     */
    public static ColumnDef[] fromMetaData(ColumnDef[] columns) {
        ColumnDef[] copies = new ColumnDef[columns.length];
        for (int i = 0; i < columns.length; i++) {
            copies[i] = new ColumnDef();
            // Only the ColumnDef is new. The copy refers to the same table reference as the
            // original.
            copies[i].copyDefinition(columns[i]);
        }
        return copies;
    }

    /**
     * The columns of a system table result: 21 the tables, 31 the columns and 1 the schemas, as
     * DatabaseMetaData.getTables, getColumns and getSchemas return them.
     *
     * @param context the context text every column is built with
     */
    public static ColumnDef[] forMetaData(int type, ConnectionSettings settings, String context)
            throws SQLException {
        String[] names;
        int[] types;
        switch (type) {
            case 21:
                names = new String[]{"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS",
                        "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
                types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
                break;
            case 31:
                names = new String[]{"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
                        "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
                        "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                        "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
                        "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
                types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
                        Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                        Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
                        Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                        Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR};
                break;
            case 1:
                names = new String[]{"TABLE_SCHEM", "TABLE_CATALOG"};
                types = new int[]{Types.VARCHAR, Types.VARCHAR};
                break;
            default:
                // Only 21, 31 and 1 are accepted. Any other value fails before a column is built.
                throw SQLState.SQLException("Unknown system table type " + type, 393216);
        }
        ColumnDef[] columns = new ColumnDef[names.length];
        for (int i = 0; i < names.length; i++) {
            // INTEGER columns get display size 11 and precision 10, enough for the ten digits of
            // an int plus a sign. Every other type gets 128 for both, so a VARCHAR column reads as
            // 128 wide with precision 128.
            int size = types[i] == Types.INTEGER ? 11 : 128;
            // The positions start at 0 in declaration order. With no table, every such column is
            // read-only.
            columns[i] = new ColumnDef(null, i, names[i], types[i], ResultSetMetaData.columnNullable, size,
                    types[i] == Types.INTEGER ? 10 : size, 0, context);
        }
        return columns;
    }

    public String toString() {
        return getName();
    }
}
