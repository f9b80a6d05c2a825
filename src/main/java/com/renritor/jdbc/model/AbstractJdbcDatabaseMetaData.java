/*
 * Supplies the fixed answers of DatabaseMetaData for a read-only, forward-only source without
 * transactions, catalogs, schemas or SQL grammar features. The table, column, key, index and type
 * listings are not implemented here, so a concrete subclass must provide them. Listings with fixed
 * contents are built in memory by makeResultSet, which wraps the given rows in a
 * CachedJdbcResultSet whose VARCHAR columns read each row array by position. Schemas and catalogs
 * come back as empty result sets that still describe their columns, and table types come back as
 * two rows. The other listings throw SQLFeatureNotSupportedException, and the capability flags and
 * limits are constants that ignore their arguments.
 */
package com.renritor.jdbc.model;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.CachedJdbcStatement;
import com.renritor.jdbc.base.ColumnInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

/**
 * Base metadata of a read-only driver without transactions, catalogs or schemas. Schemas and
 * catalogs are empty listings; other listings the driver does not implement are unsupported.
 */
public abstract class AbstractJdbcDatabaseMetaData<CONNECTION extends AbstractJdbcConnection> implements DatabaseMetaData {

    /**
     * Returned as is by getConnection and handed to every statement that makeResultSet creates.
     */
    protected final CONNECTION connection;
    /**
     * Returned unchanged by getURL; nothing in this class parses it.
     */
    protected final String url;

    /**
     * Both arguments are kept as given, with no null check.
     */
    protected AbstractJdbcDatabaseMetaData(CONNECTION connection, String url) {
        this.connection = connection;
        this.url = url;
    }

    /**
     * Result set with the given comma-separated VARCHAR columns and fixed rows, one value per
     * column in each row.
     */
    @SuppressWarnings("unchecked")
    protected ResultSet makeResultSet(String columnNames, Object[]... rows) throws SQLException {
        // String.split drops trailing empty pieces and trims nothing, so "A,B," gives two columns
        // and "A, B" names the second one " B".
        String[] names = columnNames.split(",");
        ColumnInfo<Object[]>[] columns = new ColumnInfo[names.length];
        // Each column is VARCHAR with no table name, whatever the row values hold, so
        // CachedJdbcResultSetMetaData reports an empty table name for it.
        for (int i = 0; i < names.length; i++) {
            // The loop index is copied into an effectively final local so each reader lambda
            // captures its own position; the reader for column i returns row[i], so every row
            // needs at least as many entries as there are names.
            int column = i;
            columns[i] = new ColumnInfo<>(names[i], null, Types.VARCHAR, row -> row[column]);
        }
        // A fresh statement per listing is shared by the result set and its metadata; with no rows
        // the result set is empty, but its column metadata is still complete, which is how
        // getSchemas and getCatalogs answer.
        CachedJdbcStatement<CONNECTION> statement = new CachedJdbcStatement<>(connection);
        return new CachedJdbcResultSet<>(statement, new CachedJdbcResultSetMetaData<>(statement, columns), rows);
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // No schemas exist, so the listing has the two standard columns and no rows.
        return makeResultSet("TABLE_SCHEM,TABLE_CATALOG");
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The catalog and pattern are ignored, since no schema could match either way.
        return makeResultSet("TABLE_SCHEM,TABLE_CATALOG");
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return makeResultSet("TABLE_CAT");
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Two fixed rows, TABLE then ABSTRACT_TABLE, each an array holding the value for the
        // single column.
        return makeResultSet("TABLE_TYPE", new Object[]{"TABLE"}, new Object[]{"ABSTRACT_TABLE"});
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        // From here on, listings the driver does not provide throw
        // SQLFeatureNotSupportedException, a subclass of SQLException, instead of returning empty
        // result sets, so callers can tell an unsupported listing from one that has no rows.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getDatabaseMajorVersion() {
        return 58;
    }

    @Override
    public int getDatabaseMinorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMajorVersion() {
        // Together with getJDBCMinorVersion this declares JDBC 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 2;
    }

    @Override
    public String getUserName() {
        // No user name is reported, whatever credentials the connection used.
        return null;
    }

    @Override
    public boolean isReadOnly() {
        // Consistent with the flags below, which report writes, positioned updates and batch
        // updates as unsupported.
        return true;
    }

    @Override
    public boolean allProceduresAreCallable() {
        // False because no procedures can be called at all: getProcedures throws.
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() {
        // Every table the driver lists is claimed selectable, so callers need not filter the table
        // listing.
        return true;
    }

    @Override
    public boolean usesLocalFiles() {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() {
        // Exactly one of the four null-ordering flags is true: nulls sort low, meaning first in
        // ascending order and last in descending order.
        return true;
    }

    @Override
    public boolean nullsAreSortedHigh() {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() {
        // Combining NULL with a non-null value is reported not to yield NULL.
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() {
        // Unquoted names are stored in mixed case; together with supportsMixedCaseIdentifiers
        // returning false, this tells callers that names compare without regard to case.
        return true;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() {
        return false;
    }

    /**
     * Quoted identifiers get no case rule of their own, so all three quoted-storage flags are
     * false.
     */
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean isCatalogAtStart() {
        // False means the catalog name would come last in a qualified name, although catalogs are
        // never used.
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() {
        return false;
    }

    @Override
    public boolean locatorsUpdateCopy() {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() {
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() {
        // Both DDL transaction flags are false because there are no transactions for DDL to commit
        // or be ignored in.
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    // SOQL quotes no identifiers; a space here would make JDBC hosts such as sqlline read every space as a quote.
    @Override
    public String getIdentifierQuoteString() {
        return "\"";
    }

    @Override
    public String getCatalogTerm() {
        return "catalog";
    }

    @Override
    public String getSchemaTerm() {
        return "schema";
    }

    @Override
    public String getProcedureTerm() {
        return "procedure";
    }

    @Override
    public String getCatalogSeparator() {
        // Reported even though catalogs are accepted in no statement position, as the
        // supportsCatalogsIn flags below show.
        return ".";
    }

    @Override
    public String getSearchStringEscape() {
        // The Java literal is a single backslash character.
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() {
        return "";
    }

    @Override
    public String getSQLKeywords() {
        // An empty string lists nothing, so no extra keywords are advertised, and the four
        // function getters below advertise no functions either.
        return "";
    }

    @Override
    public String getNumericFunctions() {
        return "";
    }

    @Override
    public String getStringFunctions() {
        return "";
    }

    @Override
    public String getSystemFunctions() {
        return "";
    }

    @Override
    public String getTimeDateFunctions() {
        return "";
    }

    @Override
    public int getDefaultTransactionIsolation() {
        // No isolation is offered: supportsTransactionIsolationLevel accepts only this same level,
        // and supportsTransactions is false.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public int getResultSetHoldability() {
        // Only this holdability is reported, and supportsResultSetHoldability returns true for it
        // alone.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getSQLStateType() {
        // SQLSTATE codes are declared to follow the SQL standard convention rather than the X/Open
        // one.
        return sqlStateSQL;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() {
        // ROWID is not a supported type, so no lifetime applies.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean supportsResultSetType(int type) {
        // Only forward-only cursors are supported, so scroll-insensitive and scroll-sensitive
        // types return false.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        // Both parts must match: forward-only with CONCUR_UPDATABLE is false, and so is a
        // scrollable read-only pair.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) {
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) {
        return level == Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsTransactions() {
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() {
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() {
        return false;
    }

    @Override
    public boolean supportsSavepoints() {
        // No savepoints are offered, and the flags for cursors and statements staying open across
        // a commit or rollback are false as well.
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() {
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() {
        // False here means unquoted names are treated as case-insensitive; see
        // storesMixedCaseIdentifiers.
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() {
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() {
        return false;
    }

    @Override
    public boolean supportsConvert() {
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) {
        // Every type pair is refused, consistent with supportsConvert() being false.
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() {
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() {
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() {
        return false;
    }

    @Override
    public boolean supportsGroupBy() {
        // Grouping, unions, subqueries, outer joins and correlation names are all reported
        // unsupported, so tools that generate SQL from these flags should not emit them.
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() {
        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() {
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() {
        // No LIKE escape clause is offered, although getSearchStringEscape still names a backslash
        // for metadata name patterns.
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() {
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() {
        return false;
    }

    /**
     * Not even the minimum ODBC grammar or the ANSI-92 entry level is claimed.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() {
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() {
        return false;
    }

    @Override
    public boolean supportsOuterJoins() {
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() {
        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() {
        return false;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() {
        // Schemas and catalogs are accepted in no statement position, matching the empty schema
        // and catalog listings.
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() {
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() {
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() {
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() {
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() {
        return false;
    }

    @Override
    public boolean supportsUnion() {
        return false;
    }

    @Override
    public boolean supportsUnionAll() {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() {
        // Batches and generated keys are refused, in line with isReadOnly returning true.
        return false;
    }

    @Override
    public boolean supportsNamedParameters() {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() {
        return false;
    }

    /**
     * The visibility and detection flags ignore the result set type passed in and return false for
     * every type.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) {
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) {
        return false;
    }

    @Override
    public int getMaxBinaryLiteralLength() {
        // In JDBC a limit of 0 means no limit or an unknown one, and every getMax getter below
        // returns 0.
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() {
        return 0;
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() {
        return 0;
    }

    @Override
    public int getMaxIndexLength() {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() {
        return 0;
    }

    @Override
    public int getMaxRowSize() {
        return 0;
    }

    @Override
    public int getMaxStatementLength() {
        return 0;
    }

    @Override
    public int getMaxStatements() {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() {
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Same contract as the result set metadata: this object itself when it implements iface,
        // otherwise SQLException.
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True exactly when unwrap would succeed for the same interface.
        return iface.isInstance(this);
    }
}
