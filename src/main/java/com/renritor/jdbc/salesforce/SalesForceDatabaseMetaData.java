/*
 * Exposes a Salesforce org's SObject metadata through the JDBC DatabaseMetaData catalog methods.
 * Two lazily filled caches hold the global describe result and a name-keyed map of full SObject
 * descriptions, and every method that reads or writes them holds this object's monitor. Each
 * catalog method builds a SalesForceMetaStatement and a column layout of ColumnInfo entries whose
 * lambdas pull one value from a row object. It then wraps an array of rows in a
 * SalesForceResultSet. Table rows come from the global describe, column and key rows come from
 * getObjectFields (one described object or the whole cache), and type rows are the FieldType enum
 * constants.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;
import com.renritor.jdbc.salesforce.meta.ObjectElementInfo;
import com.renritor.jdbc.salesforce.meta.ObjectFieldInfo;
import com.renritor.jdbc.salesforce.meta.ObjectRelationInfo;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IChildRelationship;
import com.sforce.soap.partner.IDescribeGlobalResult;
import com.sforce.soap.partner.IDescribeGlobalSObjectResult;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SalesForceDatabaseMetaData extends AbstractJdbcDatabaseMetaData<SalesForceConnection> {

    private static final Logger log = Logger.getLogger(SalesForceDatabaseMetaData.class.getName());

    /**
     * Holds the describeGlobal result after the first getGlobalMeta call; cleanupGlobalCache sets
     * it back to null so the next call requests it again.
     */
    private IDescribeGlobalResult schemaCache = null;
    // Descriptions of all SObjects by name, loaded all at once
    private Map<String, IDescribeSObjectResult> sObjectsCache = null;

    public SalesForceDatabaseMetaData(SalesForceConnection connection, String url) {
        super(connection, url);
    }

    /**
     * Makes cached request to obtain global meta
     */
    private synchronized IDescribeGlobalResult getGlobalMeta() throws ConnectionException {
        // Only the first call per instance, or the first after cleanupGlobalCache, makes the
        // remote describeGlobal request; because the method is synchronized, concurrent first
        // callers cannot each issue one.
        if (this.schemaCache == null) {
            this.schemaCache = this.connection.getPartnerConnection().describeGlobal();
        }
        return this.schemaCache;
    }

    /**
     * Fills sObjectsCache with the full description of every SObject the global describe lists. It
     * returns without change when the cache is already filled, and it leaves the field null when
     * there is no partner connection.
     */
    private synchronized void ensureAllMetadataCached() throws ConnectionException {
        if (this.sObjectsCache != null) {
            return;
        }
        PartnerConnection partnerConnection = this.connection.getPartnerConnection();
        if (partnerConnection == null) {
            return;
        }
        log.log(Level.FINE, "Load all SObjects");
        // Results collect in a local map that is assigned to the field only after every page has
        // been described, so a ConnectionException partway through leaves sObjectsCache null and
        // the next call starts over; LinkedHashMap keeps the global list order, which is the row
        // order getObjectFields produces for all tables.
        Map<String, IDescribeSObjectResult> localCache = new LinkedHashMap<>();
        IDescribeGlobalSObjectResult[] sobjects = getGlobalMeta().getSobjects();
        // SObjects are described in pages of 100
        final int pageCount = sobjects.length / SalesForceConstants.OBJECT_READ_PAGE_SIZE + 1;
        for (int i = 0; i < pageCount; i++) {
            // Worked example with 250 objects and a page size of 100: pageCount is 3, remainsCount
            // is 250, 150 and 50, readCount is 100, 100 and 50, and the offset i * size + k covers
            // indices 0 to 249 exactly once.
            int remainsCount = sobjects.length - i * SalesForceConstants.OBJECT_READ_PAGE_SIZE;
            int readCount = Math.min(remainsCount, SalesForceConstants.OBJECT_READ_PAGE_SIZE);
            String[] tableNames = new String[readCount];
            for (int k = 0; k < readCount; k++) {
                tableNames[k] = sobjects[i * SalesForceConstants.OBJECT_READ_PAGE_SIZE + k].getName();
            }
            DescribeSObjectResult[] results = partnerConnection.describeSObjects(tableNames);
            // Entries are keyed by the name each describe result reports, which is the key
            // getTableInfo and getObjectFields look up with an exact, case-sensitive match.
            for (IDescribeSObjectResult tab : results) {
                localCache.put(tab.getName(), tab);
            }
        }
        this.sObjectsCache = localCache;
    }

    /**
     * Drops both caches together so the next access re-requests describeGlobal and re-describes
     * every SObject; nothing inside it throws, despite the throws clause.
     */
    private synchronized void cleanupGlobalCache() throws ConnectionException {
        this.schemaCache = null;
        this.sObjectsCache = null;
    }

    /**
     * Forces the full metadata load and then does a plain map lookup, so a name absent from the
     * cache yields null.
     */
    public IDescribeSObjectResult getTableInfo(String tableName) throws ConnectionException {
        ensureAllMetadataCached();
        return this.sObjectsCache.get(tableName);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        try {
            // Only the single pattern "%" means all tables; any other value, wildcards included,
            // is compared to SObject names with equals, and null applies no name filter.
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            final String tableName = tableNamePattern;
            // Table rows need only the global describe, so listing tables never triggers the
            // per-object describe calls.
            IDescribeGlobalSObjectResult[] sobjects = getGlobalMeta().getSobjects();
            // Non-queryable SObjects are dropped here and never appear as tables.
            sobjects = Arrays.stream(sobjects)
                .filter(o -> o.isQueryable() && (tableName == null || o.getName().equals(tableName)))
                .toArray(IDescribeGlobalSObjectResult[]::new);
            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            // The first ten columns follow the standard getTables layout; the rest expose
            // per-object Salesforce flags, each read by its lambda from the row object.
            SalesForceResultSetMetaData<IDescribeGlobalSObjectResult> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("TABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_NAME", null, Types.VARCHAR, obj -> ((DescribeGlobalSObjectResult)obj).getName()),
                new ColumnInfo("TABLE_TYPE", null, Types.VARCHAR, obj -> SalesForceUtils.getTableType((IDescribeGlobalSObjectResult)obj)),
                new ColumnInfo("REMARKS", null, Types.VARCHAR, obj -> ((IDescribeGlobalSObjectResult)obj).getLabel()),
                new ColumnInfo("TYPE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TYPE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TYPE_NAME", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("SELF_REFERENCING_COL_NAME", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("REF_GENERATION", null, Types.VARCHAR, obj -> null),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_ENTITY_TYPE, null, Types.VARCHAR, obj -> ((IDescribeGlobalSObjectResult)obj).getAssociateEntityType()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_PARENT_ENTITY, null, Types.VARCHAR, obj -> ((IDescribeGlobalSObjectResult)obj).getAssociateParentEntity()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_QUERYABLE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isQueryable()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_RETRIEVEABLE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isRetrieveable()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_SEARCHABLE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isSearchable()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_UPDATEABLE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isUpdateable()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_CUSTOM, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isCustom()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_INTERFACE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isIsInterface()),
                new ColumnInfo(SalesForceConstants.COLUMN_SF_SUB_TYPE, null, Types.BOOLEAN, obj -> ((IDescribeGlobalSObjectResult)obj).isIsSubtype())});
            return new SalesForceResultSet<>(stmt, meta, sobjects);
        } catch (ConnectionException e) {
            // A ConnectionException is the only checked failure here and is rethrown as
            // SQLException with its message kept.
            throw new SQLException("Error reading tables: " + e.getMessage(), e);
        }
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        try {
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            final String tableName = tableNamePattern;
            // A null name loads and returns fields for every cached SObject; a specific name may
            // be served by a single describe call without filling the cache.
            List<ObjectElementInfo> fields = getObjectFields(tableName);

            // Filter out non-simple fields
            fields.removeIf(f -> !f.isSimple());

            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            // DATA_TYPE maps the Salesforce FieldType through SalesForceUtils, while TYPE_NAME is
            // the enum constant's own text. ORDINAL_POSITION is the 1-based index among rows of
            // the same object in the already filtered list, recomputed on each read; with rows
            // Account.Id, Account.Name, Contact.Id, Contact.Name, Contact.Name gets 2.
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("TABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getObjectName()),
                new ColumnInfo("COLUMN_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getName()),
                new ColumnInfo("DATA_TYPE", null, Types.INTEGER, obj -> SalesForceUtils.getFieldDataType(((ObjectElementInfo)obj).getDataType())),
                new ColumnInfo("TYPE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getDataType().toString()),
                new ColumnInfo("COLUMN_SIZE", null, Types.INTEGER, obj -> ((ObjectElementInfo)obj).getByteLength()),
                new ColumnInfo("BUFFER_LENGTH", null, Types.INTEGER, obj -> ((ObjectElementInfo)obj).getByteLength()),
                new ColumnInfo("DECIMAL_DIGITS", null, Types.INTEGER, obj -> ((ObjectElementInfo)obj).getDigits()),
                new ColumnInfo("NUM_PREC_RADIX", null, Types.INTEGER, obj -> 10),
                new ColumnInfo("NULLABLE", null, Types.INTEGER, obj -> ((ObjectElementInfo)obj).isNillable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls),
                new ColumnInfo("REMARKS", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getLabel()),
                new ColumnInfo("COLUMN_DEF", null, Types.VARCHAR, obj -> ((ObjectFieldInfo)obj).getField().getDefaultValue()),
                new ColumnInfo("IS_NULLABLE", null, Types.VARCHAR, obj -> (((ObjectElementInfo)obj).isNillable() ? "YES" : "NO")),
                new ColumnInfo("IS_AUTOINCREMENT", null, Types.VARCHAR, obj -> (((ObjectElementInfo)obj).isAutoIncrement() ? "YES" : "NO")),
                new ColumnInfo("IS_GENERATEDCOLUMN", null, Types.VARCHAR, obj -> "NO"),
                new ColumnInfo("SOURCE_DATA_TYPE", null, Types.INTEGER, obj -> SalesForceUtils.getFieldDataType(((ObjectElementInfo)obj).getDataType())),
                new ColumnInfo("CHAR_OCTET_LENGTH", null, Types.INTEGER, obj -> ((ObjectElementInfo)obj).getLength()),
                new ColumnInfo("ORDINAL_POSITION", null, Types.INTEGER, obj -> fields.stream().filter(f -> f.getObjectName().equals(((ObjectElementInfo)obj).getObjectName())).toList().indexOf(obj) + 1)});
            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            final String tableName = tableNamePattern;
            // Primary keys are the fields whose type is id; each row reports KEY_SEQ 1 and uses
            // the field name as PK_NAME.
            List<ObjectElementInfo> fields = getObjectFields(tableName);

            // Filter out all non-id fields
            fields.removeIf(f -> f.getDataType() != FieldType.id);

            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("TABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("TABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getObjectName()),
                new ColumnInfo("COLUMN_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getName()),
                new ColumnInfo("KEY_SEQ", null, Types.INTEGER, obj -> 1),
                new ColumnInfo("PK_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getName())});
            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            // Loads the full cache, then builds the foreign-key column layout over an empty row
            // array, so the result has the columns but no rows. Any exception is wrapped, not just
            // ConnectionException.
            ensureAllMetadataCached();
            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("PKTABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("PKTABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("PKTABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getReferenceTableName()),
                new ColumnInfo("PKCOLUMN_NAME", null, Types.VARCHAR, obj -> SalesForceConstants.ID_COLUMN_NAME),
                new ColumnInfo("FKTABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("FKTABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("FKTABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getObjectName()),
                new ColumnInfo("FKCOLUMN_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getReferenceName()),
                new ColumnInfo("KEY_SEQ", null, Types.INTEGER, obj -> 1),
                new ColumnInfo("UPDATE_RULE", null, Types.INTEGER, obj -> null),
                new ColumnInfo("DELETE_RULE", null, Types.INTEGER, obj -> null),
                new ColumnInfo("DEFERRABILITY", null, Types.INTEGER, obj -> null),
                new ColumnInfo("FK_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getName() + "_FK"),
                new ColumnInfo("PK_NAME", null, Types.VARCHAR, obj -> SalesForceConstants.ID_COLUMN_NAME)}
            );
            return new SalesForceResultSet<>(stmt, meta, new ObjectElementInfo[0]);
        } catch (Exception e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        try {
            // One row per FieldType constant; apart from the name and mapped SQL type, every
            // column is a constant, such as PRECISION 0 and MAXIMUM_SCALE 32.
            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            SalesForceResultSetMetaData<FieldType> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("TYPE_NAME", null, Types.VARCHAR, Object::toString),
                new ColumnInfo("DATA_TYPE", null, Types.INTEGER, obj -> SalesForceUtils.getFieldDataType((FieldType)obj)),
                new ColumnInfo("PRECISION", null, Types.INTEGER, obj -> 0),
                new ColumnInfo("LITERAL_PREFIX", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("CREATE_PARAMS", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("NULLABLE", null, Types.INTEGER, obj -> DatabaseMetaData.typeNullable),
                new ColumnInfo("CASE_SENSITIVE", null, Types.BOOLEAN, obj -> true),
                new ColumnInfo("SEARCHABLE", null, Types.INTEGER, obj -> DatabaseMetaData.typePredBasic),
                new ColumnInfo("LOCAL_TYPE_NAME", null, Types.VARCHAR, Object::toString),
                new ColumnInfo("UNSIGNED_ATTRIBUTE", null, Types.BOOLEAN, obj -> false),
                new ColumnInfo("MINIMUM_SCALE", null, Types.INTEGER, obj -> 0),
                new ColumnInfo("MAXIMUM_SCALE", null, Types.INTEGER, obj -> 32)}
            );
            return new SalesForceResultSet<>(stmt, meta, FieldType.values());
        } catch (Exception e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            // With the full cache loaded first, a named lookup in getObjectFields finds the object
            // in sObjectsCache and skips its own describeSObject call.
            ensureAllMetadataCached();
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            final String tableName = tableNamePattern;
            List<ObjectElementInfo> fields = getObjectFields(tableName);

            // Keep only simple reference fields
            fields.removeIf(f -> f.getDataType() != FieldType.reference || !f.isSimple());

            SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
            // Each remaining reference field becomes one key row pointing at the referenced
            // table's ID column; FK_NAME appends "_FK" to the field name, so a field named X
            // yields X_FK, while FKCOLUMN_NAME comes from getReferenceName.
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new ColumnInfo[]{
                new ColumnInfo("PKTABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("PKTABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("PKTABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getReferenceTableName()),
                new ColumnInfo("PKCOLUMN_NAME", null, Types.VARCHAR, obj -> SalesForceConstants.ID_COLUMN_NAME),
                new ColumnInfo("FKTABLE_CAT", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("FKTABLE_SCHEM", null, Types.VARCHAR, obj -> null),
                new ColumnInfo("FKTABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getObjectName()),
                new ColumnInfo("FKCOLUMN_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getReferenceName()),
                new ColumnInfo("KEY_SEQ", null, Types.INTEGER, obj -> 1),
                new ColumnInfo("UPDATE_RULE", null, Types.INTEGER, obj -> null),
                new ColumnInfo("DELETE_RULE", null, Types.INTEGER, obj -> null),
                new ColumnInfo("DEFERRABILITY", null, Types.INTEGER, obj -> null),
                new ColumnInfo("FK_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getName() + "_FK"),
                new ColumnInfo("PK_NAME", null, Types.VARCHAR, obj -> SalesForceConstants.ID_COLUMN_NAME)}
            );
            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // Returns the six-column index layout with an empty row array; none of the arguments are
        // read.
        SalesForceMetaStatement stmt = new SalesForceMetaStatement(this.connection);
        SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
            stmt,
            new ColumnInfo[]{
            new ColumnInfo("TABLE_CAT", null, Types.VARCHAR, obj -> null),
            new ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR, obj -> null),
            new ColumnInfo("TABLE_NAME", null, Types.VARCHAR, obj -> ((ObjectElementInfo)obj).getObjectName()),
            new ColumnInfo("NON_UNIQUE", null, Types.BOOLEAN, obj -> false),
            new ColumnInfo("INDEX_QUALIFIER", null, Types.VARCHAR, obj -> null),
            new ColumnInfo("INDEX_NAME", null, Types.VARCHAR, obj -> null)});
        return new SalesForceResultSet<>(stmt, meta, new ObjectElementInfo[0]);
    }

    /**
     * Returns a new, modifiable list on every call, so callers may removeIf on it without touching
     * cached descriptions. When no partner connection exists, the list is empty. Remote describe
     * calls run while this object's lock is held.
     */
    List<ObjectElementInfo> getObjectFields(String tableName) throws ConnectionException {
        List<ObjectElementInfo> fields = new ArrayList<>();
        if (this.connection.getPartnerConnection() == null) {
            return fields;
        }
        synchronized (this) {
            if (tableName != null) {
                IDescribeSObjectResult sobject;
                // With no full cache yet, or a name that the cache lacks, only the requested object
                // is described, which avoids loading every SObject for a single-table request. The
                // result is not stored in the cache.
                if (this.sObjectsCache == null || !this.sObjectsCache.containsKey(tableName)) {
                    log.log(Level.FINE, "Load SObject '" + tableName + "' info");
                    sobject = this.connection.getPartnerConnection().describeSObject(tableName);
                } else {
                    sobject = this.sObjectsCache.get(tableName);
                }
                // A single-element array feeds the same field builder used for the all-tables
                // path.
                fields = makeObjectFields(new IDescribeSObjectResult[]{ sobject });
            } else {
                // With no name, every SObject is described through the full cache and rows follow
                // the cache's insertion order.
                ensureAllMetadataCached();
                fields = makeObjectFields(this.sObjectsCache.values().toArray(new IDescribeSObjectResult[0]));
            }
        }
        return fields;
    }

    /**
     * Flattens descriptions into rows: for each SObject, one ObjectFieldInfo per field followed by
     * one ObjectRelationInfo per child relationship that has a relationship name. An object with 3
     * fields and 2 child relationships, one of them unnamed, yields 4 entries.
     */
    private List<ObjectElementInfo> makeObjectFields(IDescribeSObjectResult[] sobjects) {
        List<ObjectElementInfo> fields = new ArrayList<>();
        for (IDescribeSObjectResult so : sobjects) {
            for (IField f : so.getFields()) {
                fields.add(new ObjectFieldInfo(so, f));
            }
            for (IChildRelationship cr : so.getChildRelationships()) {
                if (cr.getRelationshipName() != null) {
                    fields.add(new ObjectRelationInfo(so, cr));
                }
            }
        }
        return fields;
    }

    @Override
    public String getDriverName() throws SQLException {
        return "SalesForce JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // The version string matches the major 1 and minor 0 returned below; change them together.
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "SalesForce SOAP API";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // The product version reported is the driver's configured default API version constant.
        return SalesForceConstants.DEFAULT_API_VERSION;
    }

}
