/*
 * Runs SOQL queries over the Salesforce partner SOAP API as a JDBC prepared statement. execute()
 * puts the bound '?' values into the query text, sends it with an optional batch size, and wraps
 * the first batch of records in a cached result set. Column metadata comes from the returned
 * records when there are any, by walking each record's XML tree into dotted field paths. When
 * there are none, it comes from parsing the SELECT and FROM clauses and looking the objects up in
 * connection metadata. The latest query result stays on the statement so the result set can fetch
 * later batches through getQueryResult and setQueryResult.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.model.AbstractJdbcStatement;
import com.renritor.jdbc.salesforce.meta.ObjectArrayFieldInfo;
import com.renritor.jdbc.salesforce.meta.ObjectElementInfo;
import com.renritor.jdbc.salesforce.meta.ObjectRecordExpressionInfo;
import com.renritor.jdbc.salesforce.meta.ObjectRecordFieldInfo;
import com.renritor.jdbc.salesforce.meta.ObjectRelationInfo;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;
import com.sforce.soap.partner.IQueryResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.IntKeyMap;
import org.jkiss.utils.Pair;

/**
 * Salesforce JDBC statement implementation
 */
public class SalesForceQueryStatement extends AbstractJdbcStatement<SalesForceConnection> implements PreparedStatement {
    private static final Logger log = Logger.getLogger(SalesForceQueryStatement.class.getName());
    /**
     * Captures each word that follows FROM; buildColumnsFromQuery loops find() so that every FROM
     * in the text adds an object name.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("\\s+FROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    /**
     * The capture allows only word characters, spaces, commas and parentheses, so a select list
     * with a dotted path such as Rel.Field does not match and no field names are taken from it.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("SELECT\\s+([\\w\\s,()]+)\\s+FROM", Pattern.CASE_INSENSITIVE);

    /**
     * SOQL text still holding its '?' markers; the markers are filled on each execute() and never
     * written back here.
     */
    private String queryText;
    /**
     * Holds the first batch after execute(); SalesForceResultSet.next replaces it with each
     * queryMore batch, so it always points at the batch being read.
     */
    private IQueryResult queryResult;
    private SalesForceResultSet<ISObject> resultSet;

    /**
     * 1-based parameter values; the target SQL type is not stored, so injectParameters renders
     * each value by its Java class alone.
     */
    private IntKeyMap<Object> indexedParams;
    private Map<String, Object> namedParams;

    public SalesForceQueryStatement(SalesForceConnection connection, String sql) throws SQLException {
        this(connection);
        this.queryText = sql;
    }

    public SalesForceQueryStatement(SalesForceConnection connection) throws SQLException {
        super(connection);
    }

    @Override
    public int getMaxRows() {
        // A JDBC limit larger than SalesForceConstants.BATCH_MAX_SIZE is cut down to it, and 0
        // stays 0, which execute() treats as no batch option at all.
        return Math.min((int) maxRows, SalesForceConstants.BATCH_MAX_SIZE);
    }

    @Override
    public boolean execute() throws SQLException {
        if (queryText == null) {
            throw new SQLException("Null query text");
        }
        // Substitution works on a copy, so the same statement can be re-executed with new
        // bindings.
        String soqlText = injectParameters(queryText);

        try {
            PartnerConnection pc = connection.getPartnerConnection();
            if (getMaxRows() > 0) {
                pc.setQueryOptions(getMaxRows());
            }
            try {
                // Execute query
                this.queryResult = pc.query(soqlText);
            } finally {
                // Cleared in finally so the batch size set for this query does not carry over to
                // later queries on the shared partner connection, even when the query throws.
                pc.clearQueryOptions();
            }
            ISObject[] records = queryResult.getRecords();
            List<ColumnInfo<ISObject>> columns;
            // With rows, columns are derived from the data itself, so relationship paths and
            // aggregate aliases match what comes back; with no rows, they are inferred from the
            // query text.
            if (!ArrayUtils.isEmpty(records)) {
                columns = buildColumnsFromRecords(records);
            } else {
                columns = buildColumnsFromQuery(soqlText);
            }
            SalesForceResultSetMetaData<ISObject> meta = new SalesForceResultSetMetaData<>(
                this,
                columns.toArray(new ColumnInfo[0])
            );
            // Only the first batch is handed over; the result set pulls later batches itself
            // through queryResult.
            this.resultSet = new SalesForceResultSet<>(this, meta, records);
            return true;
        } catch (ConnectionException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // The map is created on first bind, and binding an index again replaces its earlier value;
        // targetSqlType and scaleOrLength play no part.
        if (indexedParams == null) {
            indexedParams = new IntKeyMap<>();
        }
        indexedParams.put(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        setObject(parameterIndex, x, Types.VARCHAR, 0);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        // Byte and short values are stored boxed and later written unquoted through
        // String.valueOf.
        setObject(parameterIndex, x, Types.INTEGER, 0);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        setObject(parameterIndex, x, Types.INTEGER, 0);

    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        setObject(parameterIndex, x, Types.INTEGER, 0);

    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        // Date, Time and Timestamp all extend java.util.Date, so injectParameters quotes their
        // toString text.
        setObject(parameterIndex, x, Types.DATE, 0);

    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        setObject(parameterIndex, x, Types.TIME, 0);

    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setObject(parameterIndex, x, Types.TIMESTAMP, 0);

    }

    /**
     * Only a field whose value is a nested SObject yields attributes. Because isShowFlatStructures
     * returns false, that is a single array attribute from createStructArrayAttribute; any other
     * value adds nothing.
     */
    private void extractStructAttributes(@NotNull ISObject record, @NotNull ObjectElementInfo attr, @NotNull List<ObjectElementInfo> nestedAttrs)
        throws SQLException, ConnectionException {
        Object value = record.getSObjectField(attr.getName());
        if (value instanceof SObject object) {
            Object records = object.getSObjectField(SalesForceConstants.OBJECT_ATTR_RECORDS);
            if (SalesForceUtils.isShowFlatStructures(getConnection())) {
                if (!(records instanceof SObject)) {
                    throw new SQLException("Records is not SObject: " + records);
                }
               createFlatStructAttributes(attr, (SObject) records, nestedAttrs);
            } else {
                createStructArrayAttribute(attr, object, nestedAttrs);
            }
        }
    }

    /**
     * Adds nothing when the referenced table cannot be resolved, and throws for any owner that is
     * not an ObjectRelationInfo.
     */
    private void createStructArrayAttribute(ObjectElementInfo attr, SObject object, List<ObjectElementInfo> nestedAttrs) throws SQLException, ConnectionException {
        IDescribeSObjectResult tableInfo = attr.getReferencedTable(connection);
        if (tableInfo == null) return;
        if (attr instanceof ObjectRelationInfo) {
            ObjectElementInfo element = new ObjectArrayFieldInfo(tableInfo, (ObjectRelationInfo) attr);
            nestedAttrs.add(element);
        } else {
            throw new SQLException("Invalid owner element type: " + attr);
        }
    }

    /**
     * Each non-system child of the nested record becomes a dotted column such as Rel.Field; a
     * child missing from the referenced table's description is logged and skipped.
     */
    private void createFlatStructAttributes(@NotNull ObjectElementInfo attr, @NotNull SObject object, @NotNull List<ObjectElementInfo> nestedAttrs) throws ConnectionException, SQLException {
        Iterator<XmlObject> fi = object.getChildren();
        while (fi.hasNext()) {
            XmlObject fieldXml = fi.next();
            String fieldName = fieldXml.getName().getLocalPart();
            if (SalesForceUtils.isSystemField(object, fieldName)) {
                continue;
            }
            String attrName = attr.getName() + "." + fieldName;
            IDescribeSObjectResult tableInfo = attr.getReferencedTable(connection);
            if (tableInfo == null) continue;
            IField field = SalesForceUtils.findField(tableInfo, fieldName);
            if (field == null) {
                // Field not found in object description
                log.warning("Field '" + fieldName + "' not found in table '" + tableInfo.getName() + "'");
                continue;
            }
            ObjectElementInfo element = new ObjectRecordFieldInfo(tableInfo, field, attrName);
            nestedAttrs.add(element);
        }
    }


    /**
     * Every execute variant ends here; the key arguments are ignored, and queryText is replaced so
     * that a later execute() reruns this SQL.
     */
    protected boolean execute(String sql, int[] columnIndexes, String[] columnNames, int autoGeneratedKeys) throws SQLException {
        this.queryText = sql;
        return execute();
    }

    /**
     * Every update path fails with SQLFeatureNotSupportedException.
     */
    protected int executeUpdate(String sql, int[] columnIndexes, String[] columnNames, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException("Updates are not supported");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The boolean result is ignored because execute() either returns true or throws.
        execute(sql, null, null, Statement.NO_GENERATED_KEYS);
        return getResultSet();
    }

    @Override
    public void close() throws SQLException {
        // Only the bound parameters are dropped; the last query result and result set stay
        // referenced.
        this.indexedParams = null;
        this.namedParams = null;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {

    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {

    }

    @Override
    public void cancel() throws SQLException {

    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {

    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Stays null until an execute() succeeds.
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return 0;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return false;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        return false;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    public IQueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(IQueryResult queryResult) {
        this.queryResult = queryResult;
    }

    /**
     * Inlines the bound values as SOQL literals. For example, "SELECT Id FROM T WHERE A = ? AND B
     * > ?" with 1 bound to a'b and 2 bound to 5 becomes "SELECT Id FROM T WHERE A = 'a\'b' AND B >
     * 5". With no bindings the text is returned unchanged, any '?' included.
     */
    private String injectParameters(String soqlText) throws SQLException {
        if (indexedParams == null || indexedParams.isEmpty()) {
            // no parameters
            return soqlText;
        }
        // Indexes must run from 1 to the number of bound values with no gaps. For example, binding
        // only 1 and 3 fails on parameter 2. Each value replaces the next '?' of the query text from
        // left to right, so a '?' inside a bound value is never taken for a marker.
        Matcher markers = Pattern.compile("\\?").matcher(soqlText);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < indexedParams.size(); i++) {
            int paramIndex = i + 1;
            if (!indexedParams.containsKey(paramIndex)) {
                throw new SQLException("Parameter " + paramIndex + " is not bound");
            }
            Object value = indexedParams.get(paramIndex);
            String strValue;
            // Strings and every java.util.Date subclass are quoted; numbers, booleans and null go
            // through String.valueOf, so a null value becomes the bare word null.
            if (value instanceof String || value instanceof java.util.Date) {
                // Escape backslashes and quotes so the value stays a single SOQL literal
                strValue = "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
            } else {
                strValue = String.valueOf(value);
            }
            // If the text has fewer '?' than bound values, the values left over are not inserted.
            if (markers.find()) {
                // quoteReplacement stops '$' and '\' in the literal from being read by
                // appendReplacement as group references.
                markers.appendReplacement(result, Matcher.quoteReplacement(strValue));
            }
        }
        // Copies the text after the last filled marker, including any '?' left unfilled.
        markers.appendTail(result);
        return result.toString();
    }

    /**
     * Merges field paths from the records in order, and the LinkedHashMap keeps columns in
     * first-seen order. A path whose value was null in one row is stored as null and can be
     * resolved by a later row.
     */
    private List<ColumnInfo<ISObject>> buildColumnsFromRecords(ISObject[] records) throws SQLException, ConnectionException {
        Map<String, ObjectElementInfo> fields = new LinkedHashMap<>();
        for (ISObject row : records) {
            collectColumns((XmlObject)row, fields, connection);
            // Scanning stops as soon as every path has metadata; otherwise it runs through the
            // whole first batch.
            if (fields.entrySet().stream().noneMatch(f -> f.getValue() == null)) {
                break;
            }
        }
        List<ColumnInfo<ISObject>> columns = new ArrayList<>();
        for (Map.Entry<String, ObjectElementInfo> rf : fields.entrySet()) {
            ObjectElementInfo info = getObjectElementInfo(rf);
            columns.add(new ColumnInfo<>(
                info.getObjectName(),
                rf.getKey(),
                rf.getKey(),
                SalesForceUtils.getFieldDataType(info.getDataType()),
                info.getDataType() == null ? null : info.getDataType().toString(),
                object -> SalesForceUtils.readFieldValue(getConnection(), object, info, rf.getKey())
            ));
        }
        return columns;
    }

    /**
     * A column never seen with a value gets an expression with a null type, which getFieldDataType
     * maps to VARCHAR, and its type name becomes null.
     */
    private ObjectElementInfo getObjectElementInfo(Map.Entry<String, ObjectElementInfo> rowField) {
        if (rowField.getValue() == null) {
            return new ObjectRecordExpressionInfo(rowField.getKey(), null) {
                @Override
                public FieldType getDataType() {
                    return null;
                }
            };
        } else {
            return rowField.getValue();
        }
    }

    @NotNull
    private List<ColumnInfo<ISObject>> buildColumnsFromQuery(String soql) throws SQLException, ConnectionException {
        Matcher tableMatcher = TABLE_NAME_PATTERN.matcher(soql);
        Matcher columnMatcher = COLUMN_NAME_PATTERN.matcher(soql);
        List<String> tableNames = new ArrayList<>();
        while (tableMatcher.find()) {
            tableNames.add(tableMatcher.group(1));
        }
        if (tableNames.isEmpty()) {
            throw new SQLException("Cannot determine object name");
        }
        List<String> fieldNames = new ArrayList<>();
        if (columnMatcher.find()) {
            String[] parts = columnMatcher.group(1).split(",");
            for (String part : parts) {
                fieldNames.add(part.trim());
            }
        }
        List<ObjectElementInfo> allFields = new ArrayList<>();
        for (String table : tableNames) {
            List<ObjectElementInfo> fields = connection.getMetaData().getObjectFields(table);
            allFields.addAll(fields);
        }
        // When the select list did not match, every field of every named object is kept.
        if(!fieldNames.isEmpty()) {
            allFields.removeIf(f -> !fieldNames.contains(f.getName()));
        }
        // add unknown columns
        for (String name : fieldNames) {
            if (allFields.stream().noneMatch(f -> f.getName().equals(name))) {
                // Looks like aggregate result. It cannot be resolved from object meta. Construct expression info
                allFields.add(new ObjectRecordExpressionInfo(name, null));
            }
        }
        // Columns follow object metadata order first and then the unresolved names, not the order
        // of the select list.
        List<ColumnInfo<ISObject>> result = new ArrayList<>();
        for (ObjectElementInfo field : allFields) {
            result.add(new ColumnInfo<>(
                field.getReferenceTableName(),
                field.getName(),
                field.getName(),
                SalesForceUtils.getFieldDataType(field.getDataType()),
                field.getDataType().toString(),
                object -> SalesForceUtils.readFieldValue(getConnection(), object, field, field.getName())
            ));
        }
        return result;
    }
    /**
     * Walks the record tree depth-first with an explicit stack; each entry pairs a node with the
     * field names leading to it from the row.
     */
    private void collectColumns(@NotNull XmlObject row, @NotNull Map<String, ObjectElementInfo> columns, @NotNull SalesForceConnection connection)
        throws SQLException, ConnectionException {
        Deque<Pair<XmlObject, List<String>>> stack = new ArrayDeque<>();
        stack.push(Pair.of(row, new ArrayList<>()));

        while (!stack.isEmpty()) {
            Pair<XmlObject, List<String>> current = stack.pop();
            processNode(columns, connection, current.getFirst(), current.getSecond(), stack);
        }
    }

    /**
     * The object type is read from its element and applies only to children that come after it in
     * iteration order. A null Id and system field names are skipped, so they never become columns.
     */
    private static void processNode(@NotNull Map<String, ObjectElementInfo> columns,
                                    @NotNull SalesForceConnection connection,
                                    @NotNull XmlObject node,
                                    @NotNull List<String> path,
                                    @NotNull Deque<Pair<XmlObject, List<String>>> stack)
        throws ConnectionException, SQLException {
        String tableName = null;
        Iterator<XmlObject> it = node.getChildren();
        while (it.hasNext()) {
            XmlObject child = it.next();
            String key = child.getName().getLocalPart();
            if (SalesForceConstants.TYPE_COLUMN_NAME.equals(key)) {
                tableName = Optional.ofNullable(child.getValue())
                    .map(Object::toString)
                    .orElse(null);
                continue;
            } else if (SalesForceConstants.ID_COLUMN_NAME.equals(key) && child.getValue() == null) {
                continue;
            } else if (SalesForceConstants.SYSTEM_FIELD_NAMES.contains(key)) {
                continue;
            }
            List<String> newPath = new ArrayList<>(path);
            newPath.add(key);
            String fieldPath = String.join(".", newPath);

            // A child with children but no value is a nested object or a subquery result.
            if (child.hasChildren() && child.getValue() == null) {
                XmlObject records = child.getChild(SalesForceConstants.OBJECT_ATTR_RECORDS);
                if (records == null) {
                    // A related object replaces any leaf entry stored for its path by an earlier
                    // row where it was null, and its own fields are visited later under the longer
                    // path.
                    columns.remove(fieldPath);
                    stack.push(Pair.of(child, newPath));
                } else {
                    // A records element marks a subquery; it becomes one array column typed by its
                    // records' object, rebuilt on each row.
                    XmlObject type = records.getChild(SalesForceConstants.TYPE_COLUMN_NAME);
                    // We have a nested child set
                    columns.put(fieldPath,
                        new ObjectArrayFieldInfo(
                            connection.getMetaData().getTableInfo(type.getValue().toString()),
                            null
                        ));
                }
                continue;
            }

            updateColumnInfo(columns, connection, tableName, child, key, fieldPath);
        }
    }

    /**
     * The first non-null value for a path resolves its metadata, and an entry holding metadata is
     * never replaced. A null value only records a null placeholder, which keeps the column and
     * makes buildColumnsFromRecords look at further rows.
     */
    private static void updateColumnInfo(@NotNull Map<String, ObjectElementInfo> columns,
                                         @NotNull SalesForceConnection connection,
                                         String tableName,
                                         @NotNull XmlObject child,
                                         String key,
                                         String fieldPath) throws ConnectionException, SQLException {
        if (child.getValue() != null) {
            ObjectElementInfo field = columns.get(fieldPath);
            if (field == null) {
                ObjectElementInfo info = null;
                if (tableName != null) {
                    // For an aggregate result the expression also keeps the value it saw.
                    if (SalesForceConstants.OBJECT_AGGREGATE_RESULT.equals(tableName)) {
                        // Looks like aggregate result. It cannot be resolved from object meta. Construct expression info
                        info = new ObjectRecordExpressionInfo(fieldPath, child.getValue());
                    } else {
                        List<ObjectElementInfo> fields = connection.getMetaData().getObjectFields(tableName);
                        // Matches on key, the last path segment, among the fields of the object
                        // that owns this node; no match leaves the entry null.
                        info = fields.stream().filter(i -> i.getName().equals(key)).findAny().orElse(null);
                    }
                }
                columns.put(fieldPath, info);
            }
        } else {
            columns.putIfAbsent(fieldPath, null);
        }
    }
}
