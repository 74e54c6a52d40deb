/*
 * Answers the JDBC DatabaseMetaData questions for one connection, either with fixed values or with
 * result sets built from rows that the connection computes. Each result-set method calls one
 * catalog hook on the AbstractConnection, which returns an ObjectList of Object[] rows, and passes
 * those rows with a column layout to one of the two result helpers. The layout comes either from a
 * name array paired with a string of type letters, or from ColumnDef.forMetaData for tables,
 * schemas and columns. Both paths end in the same padding step and a ResultSetData. Methods with
 * no rows to give still return an empty result with the full column list, so callers can read its
 * metadata. The constructor sets the connection and charset and nothing here reassigns them; the
 * version, user, read-only and holdability answers are read from the connection on each call.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ResultSetData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The DatabaseMetaData of a connection, answered from the connection's catalog queries. The
 * hooks of AbstractConnection return the rows of each JDBC result set; the names of several hooks
 * do not tell what they answer (queryColumns gives the tables, queryTables the columns,
 * queryPrimaryKeys the index info, queryPrivileges the primary keys, queryIndexInfo the best row
 * identifier, queryIndexes the column privileges, getProcedureColumns the procedures and
 * getProcedureTables the procedure columns), as their DbfConnection bodies and row layouts show.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

    /**
     * The connection whose catalog hooks fill every result set and whose getters answer the
     * driver, version, user and holdability questions; getConnection returns this same object
     * rather than a wrapper.
     */
    private AbstractConnection connection;

    /** The charset of the connection, used to compare and sort names. */
    private String charset;

    /**
     * Keeps both arguments as given without checking them; a null connection is only noticed at
     * the first method that calls into it, and charset goes unchanged into every ColumnDef and
     * ResultSetData built here.
     */
    public DatabaseMetaDataImpl(AbstractConnection connection, String charset) {
        this.connection = connection;
        this.charset = charset;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * Tests this object itself, so it is true for DatabaseMetaData, for Object and for any other
     * superclass or interface of this class, and false for all else; a null iface throws
     * NullPointerException.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * Matches isWrapperFor: any type it accepts is answered by casting this object, so
     * unwrap(DatabaseMetaData.class) returns this very instance.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other type is refused with an SQLException whose message names the requested class
        // and whose state is JDBC_VERSION_UNSUPPORTED, instead of returning null.
        throw SQLState.SQLException("DatabaseMetaData is not a wrapper for " + iface.getName() + ".",
                SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    // ---------------------------------------------------------------- result sets of the hooks

    private static final String[] PROCEDURES = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
            "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"};
    /**
     * Each name array is used with a type string of exactly one letter per name, matched by
     * position; this one has 20 names and getProcedureColumns passes 20 letters. Adding or
     * removing a name needs the same change in every letter string used with that array.
     */
    private static final String[] PROCEDURE_COLUMNS = {"PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
            "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME"};
    private static final String[] CATALOGS = {"TABLE_CAT"};
    private static final String[] TABLE_TYPES = {"TABLE_TYPE"};
    private static final String[] COLUMN_PRIVILEGES = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
    private static final String[] TABLE_PRIVILEGES = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR",
            "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
    /**
     * Shared by getBestRowIdentifier and getVersionColumns, which both pass "HSISIIHH", so SCOPE,
     * DECIMAL_DIGITS and PSEUDO_COLUMN come out as SMALLINT, DATA_TYPE, COLUMN_SIZE and
     * BUFFER_LENGTH as INTEGER.
     */
    private static final String[] BEST_ROW = {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
            "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
    private static final String[] PRIMARY_KEYS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "KEY_SEQ", "PK_NAME"};
    /**
     * One layout for imported, exported and cross-reference keys; all three pass "SSSSSSSSHHHSSH",
     * which makes KEY_SEQ, UPDATE_RULE, DELETE_RULE and DEFERRABILITY SMALLINT and the other ten
     * columns text, so a change here touches all three methods.
     */
    private static final String[] KEYS = {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME",
            "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE",
            "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
    /**
     * DATA_TYPE sits at index 1 here, the position getTypeInfo asks sortAndTrimResult to sort on;
     * moving it means changing that index too.
     */
    private static final String[] TYPE_INFO = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX",
            "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE",
            "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE",
            "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
    private static final String[] INDEX_INFO = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE",
            "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "CARDINALITY", "PAGES", "FILTER_CONDITION"};
    private static final String[] UDTS = {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE",
            "REMARKS", "BASE_TYPE"};
    private static final String[] SUPER_TYPES = {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT",
            "SUPERTYPE_SCHEM", "SUPERTYPE_NAME"};
    private static final String[] SUPER_TABLES = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "SUPERTABLE_NAME"};
    private static final String[] ATTRIBUTES = {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME",
            "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
            "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
            "SOURCE_DATA_TYPE"};
    private static final String[] CLIENT_INFO = {"NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION"};
    private static final String[] FUNCTIONS = {"FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS",
            "FUNCTION_TYPE", "SPECIFIC_NAME"};
    private static final String[] FUNCTION_COLUMNS = {"FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
            "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
            "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME"};
    /**
     * getPseudoColumns fills these twelve cells by position from rows in the getColumns layout, so
     * their order has to stay as it is.
     */
    private static final String[] PSEUDO_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS",
            "CHAR_OCTET_LENGTH", "IS_NULLABLE"};

    /**
     * The rows a hook returned as a result set. types has one letter per column: S text, I integer,
     * H small integer, B boolean. A row shorter than the columns (the hooks fill the columns of
     * JDBC 3) ends in nulls.
     */
    private ResultSet result(String[] names, String types, ObjectList rows) {
        // The column count comes from names, not from types: each name reads the letter at its own
        // position, letters past the last name are never read, and a string shorter than names
        // throws StringIndexOutOfBoundsException.
        ColumnDef[] columns = new ColumnDef[names.length];
        for (int i = 0; i < names.length; i++) {
            int type;
            int size;
            // Only I, H and B are tested; every other character, 'S' included, falls to the
            // default and makes a VARCHAR column, so an unknown letter also yields text.
            switch (types.charAt(i)) {
                case 'I':
                    type = Types.INTEGER;
                    size = 11;
                    break;
                case 'H':
                    type = Types.SMALLINT;
                    size = 6;
                    break;
                case 'B':
                    type = Types.BOOLEAN;
                    size = 5;
                    break;
                default:
                    type = Types.VARCHAR;
                    size = 128;
            }
            // Every column is marked nullable and takes its zero-based position i. The second size
            // equals the first for text and is one less for the other types, so 'I' gives 11 and
            // 10, 'H' 6 and 5, 'B' 5 and 4, and 'S' 128 and 128.
            columns[i] = new ColumnDef(null, i, names[i], type, ResultSetMetaData.columnNullable, size,
                    type == Types.VARCHAR ? size : size - 1, 0, charset);
        }
        return result(columns, rows);
    }

    /**
     * Pads each row shorter than the layout by putting a new array of full length in its place,
     * whose extra cells stay null; a 5-cell row under 8 columns becomes 8 cells ending in 3 nulls.
     * Rows of full or greater length are left as they are, and the caller's list is changed in
     * place, not copied.
     */
    private ResultSet result(ColumnDef[] columns, ObjectList rows) {
        // Each element has to be an Object[]: another type fails the cast with ClassCastException,
        // and a null element throws NullPointerException at row.length.
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            if (row.length < columns.length) {
                Object[] full = new Object[columns.length];
                System.arraycopy(row, 0, full, 0, row.length);
                // Replacing by index keeps the row order, which matters for rows the hook or
                // sortAndTrimResult has already sorted.
                rows.set(i, full);
            }
        }
        // ResultSetData receives the padded list itself, so the rows passed in become the rows of
        // the returned result set.
        return new ResultSetData(columns, rows, charset);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // The letters "SSSHHHSHS" make the three reserved columns and PROCEDURE_TYPE SMALLINT and
        // the rest text; a hook row with fewer than nine cells ends in nulls.
        return result(PROCEDURES, "SSSHHHSHS",
                connection.getProcedureColumns(catalog, schemaPattern, procedureNamePattern));
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        // The four arguments go to the hook unchanged; COLUMN_TYPE, SCALE, RADIX and NULLABLE
        // become SMALLINT, and DATA_TYPE, PRECISION, LENGTH and the four columns from
        // SQL_DATA_TYPE to ORDINAL_POSITION become INTEGER.
        return result(PROCEDURE_COLUMNS, "SSSSHISIIHHHSSIIIISS",
                connection.getProcedureTables(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Unlike the name-array methods, the layout comes from ColumnDef.forMetaData with the
        // connection settings; the types filter is passed through and this method always gives the
        // hook null as its last argument.
        return result(ColumnDef.forMetaData(21, connection.getSettings(), charset),
                connection.queryColumns(catalog, schemaPattern, tableNamePattern, types, null));
    }

    public ResultSet getSchemas() throws SQLException {
        // Passes null for both catalog and pattern, so what an absent filter means is left to the
        // hook.
        return getSchemas(null, null);
    }

    /**
     * Every catalog has the one schema "." (quoted): tables of sub-directories are reached by
     * schema patterns, but are not listed as schemas.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Built like getTables, from ColumnDef.forMetaData and the connection settings rather than
        // from a name array.
        return result(ColumnDef.forMetaData(1, connection.getSettings(), charset),
                connection.getSchemas(catalog, schemaPattern));
    }

    public ResultSet getCatalogs() throws SQLException {
        // TABLE_CAT is the only column; a row with no cells from the hook comes back as one null
        // cell after padding.
        return result(CATALOGS, "S", connection.getCatalogList());
    }

    public ResultSet getTableTypes() throws SQLException {
        return result(TABLE_TYPES, "S", connection.getTableTypes());
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The column rows come in the layout ColumnDef.forMetaData gives; getPseudoColumns calls
        // the same hook and reads its cells by position, so that layout has to stay stable.
        return result(ColumnDef.forMetaData(31, connection.getSettings(), charset),
                connection.queryTables(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        // The table, schema and table name are passed as they are, and all eight columns are
        // declared VARCHAR.
        return result(COLUMN_PRIVILEGES, "SSSSSSSS",
                connection.queryIndexes(catalog, schema, table, columnNamePattern));
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return result(TABLE_PRIVILEGES, "SSSSSSS",
                connection.queryTablePrivileges(catalog, schemaPattern, tableNamePattern));
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // scope and nullable are handed to the hook; this method does no filtering of its own.
        return result(BEST_ROW, "HSISIIHH", connection.queryIndexInfo(catalog, schema, table, scope, nullable));
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // Reuses the BEST_ROW names and letters of getBestRowIdentifier; the hook's last argument
        // is always null from here.
        return result(BEST_ROW, "HSISIIHH", connection.queryVersionColumns(catalog, schema, table, null));
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // KEY_SEQ is the only SMALLINT column; the other five are text.
        return result(PRIMARY_KEYS, "SSSSHS", connection.queryPrivileges(catalog, schema, table));
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return result(KEYS, "SSSSSSSSHHHSSH", connection.queryImportedKeys(catalog, schema, table));
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return result(KEYS, "SSSSSSSSHHHSSH", connection.queryExportedKeys(catalog, schema, table));
    }

    public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable ) throws SQLException {
        // The six names go to the hook in the order received, parent table first and foreign table
        // second.
        return result(KEYS, "SSSSSSSSHHHSSH", connection.queryCrossReference(parentCatalog, parentSchema,
                parentTable, foreignCatalog, foreignSchema, foreignTable));
    }

    /**
     * The types ordered by DATA_TYPE, as JDBC asks.
     */
    public ResultSet getTypeInfo() throws SQLException {
        // The hook's rows are sorted on index 1, the DATA_TYPE cell, before the padding step;
        // sortAndTrimResult also gets the database directory, and the list it returns is what gets
        // wrapped.
        return result(TYPE_INFO, "SIISSSHBHBBBSHHIII", AbstractConnection.sortAndTrimResult(
                connection.getTypeInfo(), new int[]{1}, connection.getDatabaseDirectory()));
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // unique and approximate go to the hook as given; NON_UNIQUE is declared BOOLEAN, TYPE and
        // ORDINAL_POSITION SMALLINT, and CARDINALITY and PAGES INTEGER.
        return result(INDEX_INFO, "SSSBSSHHSSIIS",
                connection.queryPrimaryKeys(catalog, schema, table, unique, approximate));
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        // All arguments are ignored and no hook is called: the result has the full UDTS columns
        // and no rows, so a caller can still read its metadata. The six methods below work the
        // same way.
        return result(UDTS, "SSSSISH", new ObjectList(0));
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return result(SUPER_TYPES, "SSSSSS", new ObjectList(0));
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return result(SUPER_TABLES, "SSSS", new ObjectList(0));
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return result(ATTRIBUTES, "SSSSISIIIISSIIIISSSSH", new ObjectList(0));
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        return result(CLIENT_INFO, "SISS", new ObjectList(0));
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return result(FUNCTIONS, "SSSSHS", new ObjectList(0));
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        // FUNCTION_COLUMNS has 17 names against 20 in PROCEDURE_COLUMNS, lacking COLUMN_DEF,
        // SQL_DATA_TYPE and SQL_DATETIME_SUB, so its letter string differs from
        // getProcedureColumns at those places.
        return result(FUNCTION_COLUMNS, "SSSSHISIIHHHSIISS", new ObjectList(0));
    }

    /**
     * The _rowid_ column of the tables, as getColumns gives it when asked for by name.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        ObjectList rows = new ObjectList();
        // The caller's column pattern only decides whether to look at all: when it cannot match
        // "_rowid_" no hook is called and the result is empty; when it can, the hook is asked for
        // "_rowid_" itself.
        if (AbstractConnection.matchesPattern("_rowid_", columnNamePattern)) {
            ObjectList columns = connection.queryTables(catalog, schemaPattern, tableNamePattern, "_rowid_");
            for (int i = 0; i < columns.size(); i++) {
                Object[] column = (Object[]) columns.get(i);
                // Cells are picked by position from the getColumns layout: 0 to 3 keep the
                // catalog, schema, table and column names, then 4 DATA_TYPE, 6 COLUMN_SIZE, 8
                // DECIMAL_DIGITS, 9 NUM_PREC_RADIX, 11 REMARKS and 17 IS_NULLABLE, while
                // COLUMN_USAGE is fixed and CHAR_OCTET_LENGTH stays null. Each hook row therefore
                // needs at least 18 cells, since these rows are not padded before this point.
                rows.add(new Object[]{column[0], column[1], column[2], column[3], column[4], column[6],
                        column[8], column[9], "NO_USAGE_RESTRICTIONS", column[11], null, column[17]});
            }
        }
        // The letters make DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX and
        // CHAR_OCTET_LENGTH INTEGER and the rest text.
        return result(PSEUDO_COLUMNS, "SSSSIIIISSIS", rows);
    }

    // ---------------------------------------------------------------- driver and product

    public String getURL() throws SQLException {
        // Assembled from "jdbc:", column 0 of the Driver_Infos row that the connection's version
        // index selects, a colon and the connection's full name; getDatabaseProductName reads
        // column 1 of the same row.
        return "jdbc:" + SQLState.Driver_Infos[connection.getVersionIndex()][0] + ":" + connection.getFullName();
    }

    public String getUserName() throws SQLException {
        // Read from the connection settings on each call, so it reports whatever user the settings
        // hold at that moment.
        return connection.getSettings().user;
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public String getDatabaseProductName() throws SQLException {
        return SQLState.Driver_Infos[connection.getVersionIndex()][1];
    }

    public String getDatabaseProductVersion() throws SQLException {
        return connection.getProductName();
    }

    public String getDriverName() throws SQLException {
        return connection.getDriverDescription();
    }

    public String getDriverVersion() throws SQLException {
        // Joins the two numbers with a dot and no padding, so major 2 and minor 10 give "2.10"; it
        // matches getDriverMajorVersion and getDriverMinorVersion, as all three read the same
        // connection getters.
        return connection.getDriverMajorVersion() + "." + connection.getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        return connection.getDriverMajorVersion();
    }

    public int getDriverMinorVersion() {
        return connection.getDriverMinorVersion();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return connection.getDatabaseMajorVersion();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return connection.getDatabaseMinorVersion();
    }

    /** "A Type 4 JDBC3.0 driver" (getDriverName). */
    public int getJDBCMajorVersion() throws SQLException {
        return 3;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    /** The codes of the driver's exceptions are SQLSTATE values (SQLState). */
    public int getSQLStateType() throws SQLException {
        return sqlStateSQL;
    }

    /** Tables and their memo and index files are files of the database directory. */
    public boolean usesLocalFiles() throws SQLException {
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return true;
    }

    // ---------------------------------------------------------------- SQL the parser accepts

    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    /** ORDER BY puts null first in ascending order (ArrayUtil.compare). */
    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        return true;
    }

    /**
     * Because nulls count as the lowest value, they come first in ascending and last in descending
     * order, so both the at-start and the at-end answers are false.
     */
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    /** Table names are file names and keep their case; field names are stored in upper case. */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public String getIdentifierQuoteString() throws SQLException {
        return "\"";
    }

    /** The words of the grammar that SQL:2003 does not have. */
    public String getSQLKeywords() throws SQLException {
        return "AUTO_INCREMENT,CATALOG,COMMENT,DATABASE,GROUP_CONCAT,IF,LIMIT,LOCK,MODIFY,PACK,PIVOT,"
                + "REINDEX,SEQUENCE,TOP,UNLOCK,UNPIVOT";
    }

    /** The Open Group names among the functions of FuncExpr. */
    public String getNumericFunctions() throws SQLException {
        return "MOD,TRUNCATE";
    }

    public String getStringFunctions() throws SQLException {
        return "CHAR,INSERT,LCASE,LEFT,LOCATE,LTRIM,RIGHT,RTRIM,SUBSTRING,UCASE";
    }

    public String getSystemFunctions() throws SQLException {
        return "IFNULL";
    }

    public String getTimeDateFunctions() throws SQLException {
        return "EXTRACT";
    }

    public String getSearchStringEscape() throws SQLException {
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    /** ALTER TABLE is refused by this evaluation build (DbfConnection.alterTableEntry). */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        return true;
    }

    /** CONVERT and CAST take these types (FuncExpr's type names). */
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Each side is checked on its own, so the answer does not depend on direction: INTEGER to
        // VARCHAR is true, and INTEGER to ARRAY is false because ARRAY is not in the list.
        return isConvertible(fromType) && isConvertible(toType);
    }

    /**
     * Any type not named below, such as ARRAY, STRUCT, OTHER or NULL, falls to the default and
     * gives false.
     */
    private static boolean isConvertible(int type) {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return true;
            default:
                return false;
        }
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    /** LIKE has no ESCAPE clause in the grammar. */
    public boolean supportsLikeEscapeClause() throws SQLException {
        return false;
    }

    /** Statements separated by ';' give one result each (getMoreResults). */
    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    /** Procedures are views with parameters (collectViews). */
    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    /** A catalog is a sub-directory or a .dbc database (getCatalogList). */
    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    public boolean isCatalogAtStart() throws SQLException {
        return true;
    }

    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    /** The grammar has no WHERE CURRENT OF. */
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return true;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    /** Result sets are held over commit by default (Transaction.resultSetHoldability). */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    // ---------------------------------------------------------------- limits: 0 is none or unknown

    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    // ---------------------------------------------------------------- transactions and results

    /** A new connection has no isolation level and commits every statement (Transaction). */
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }

    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    /**
     * The levels the connection keeps: DbfConnection.applyIsolation lowers the others to
     * READ_UNCOMMITTED.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return level == Connection.TRANSACTION_NONE || level == Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return true;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        // Accepts exactly the three ResultSet scroll types; any other int gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
                || type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Each accepted type allows both concurrencies, so (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE)
        // is true, while an unknown type makes the pair false whatever the concurrency.
        return supportsResultSetType(type)
                && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        // Own updates and deletes are reported visible for both scrollable types but not for
        // forward-only; own inserts are reported invisible for every type.
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        // Changes made by others are reported only for TYPE_SCROLL_SENSITIVE, and inserts by
        // others for no type at all.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        return true;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Both JDBC holdabilities are accepted; which of them applies by default is left to the
        // connection.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
                || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        // Read from the connection on every call, so it follows any later change to the
        // connection's holdability instead of a value fixed when this object was made.
        return connection.getHoldability();
    }

    /** A LOB read from a table is a copy of the value. */
    public boolean locatorsUpdateCopy() throws SQLException {
        return true;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    /** _rowid_ is a row number, not a java.sql.RowId. */
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }
}
