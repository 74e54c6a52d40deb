package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a connection, answered from the connection's catalog queries.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

    private AbstractConnection connection;

    /** The charset of the connection, used to compare and sort names. */
    private String charset;

    public DatabaseMetaDataImpl(AbstractConnection connection, String charset) {
        this.connection = connection;
        this.charset = charset;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("DatabaseMetaData is not a wrapper for " + iface.getName() + ".",
                SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public boolean allProceduresAreCallable() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean allTablesAreSelectable() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getURL() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getUserName() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean isReadOnly() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean nullsAreSortedLow() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getDatabaseProductName() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getDatabaseProductVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getDriverName() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getDriverVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getDriverMajorVersion() {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getDriverMinorVersion() {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean usesLocalFiles() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getIdentifierQuoteString() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getSQLKeywords() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getNumericFunctions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getStringFunctions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getSystemFunctions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getTimeDateFunctions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getSearchStringEscape() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getExtraNameCharacters() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsColumnAliasing() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsConvert() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsGroupBy() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOuterJoins() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getSchemaTerm() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getProcedureTerm() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getCatalogTerm() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean isCatalogAtStart() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public String getCatalogSeparator() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsPositionedDelete() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsStoredProcedures() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsUnion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsUnionAll() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxCharLiteralLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnsInIndex() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnsInSelect() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxColumnsInTable() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxConnections() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxCursorNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxIndexLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxSchemaNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxProcedureNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxCatalogNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxRowSize() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxStatementLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxStatements() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxTableNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxTablesInSelect() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getMaxUserNameLength() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsTransactions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getSchemas() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getCatalogs() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getTableTypes() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable ) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getTypeInfo() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsBatchUpdates() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsSavepoints() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getResultSetHoldability() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getDatabaseMajorVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getJDBCMajorVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public int getSQLStateType() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsStatementPooling() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new UnsupportedOperationException("step 9: database metadata");
    }
}
