/*
 * Describes the columns of an in-memory result set from a fixed ColumnInfo array. Name, label, SQL
 * type, type name and table name come from the ColumnInfo at the requested 1-based position, while
 * every other property is a constant that ignores the index. Only the ColumnInfo-backed getters go
 * through getColumn, so only they reject an out-of-range index with SQLException; the constant
 * getters answer for any index. Columns are reported as read-only, never writable, of unknown
 * nullability and with Object as their Java class.
 */
package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata over a fixed array of columns. Columns are read-only and their
 * nullability is unknown.
 */
public class CachedJdbcResultSetMetaData<STATEMENT extends AbstractJdbcStatement<?>, OBJECT_TYPE> implements ResultSetMetaData {

    protected final STATEMENT statement;
    /**
     * Stored as given, not copied, so later writes to the array show through; its length is the
     * column count.
     */
    protected final ColumnInfo<OBJECT_TYPE>[] columns;

    public CachedJdbcResultSetMetaData(STATEMENT statement, ColumnInfo<OBJECT_TYPE>[] columns) {
        this.statement = statement;
        this.columns = columns;
    }

    /**
     * Column by 1-based index.
     */
    ColumnInfo<OBJECT_TYPE> getColumn(int column) throws SQLException {
        // Maps JDBC's 1-based index onto the array: with three columns, index 3 reads columns[2],
        // while 0 or 4 throws.
        if (column < 1 || column > columns.length) {
            throw new SQLException("Column index out of range: " + column);
        }
        return columns[column - 1];
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return getColumn(column).name;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return getColumn(column).label;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return getColumn(column).type;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return getColumn(column).typeName;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        // A ColumnInfo without a table, such as each one made by makeResultSet, reports the empty
        // string rather than null.
        return getColumn(column).tableName == null ? "" : getColumn(column).tableName;
    }

    @Override
    public String getColumnClassName(int column) {
        // Every column reports Object whatever its SQL type; like the other constant getters, this
        // does not check the index.
        return Object.class.getName();
    }

    @Override
    public String getSchemaName(int column) {
        return "";
    }

    @Override
    public String getCatalogName(int column) {
        return "";
    }

    @Override
    public int isNullable(int column) {
        return columnNullableUnknown;
    }

    @Override
    public boolean isReadOnly(int column) {
        return true;
    }

    @Override
    public boolean isWritable(int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    @Override
    public boolean isAutoIncrement(int column) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }

    @Override
    public boolean isSearchable(int column) {
        return true;
    }

    @Override
    public boolean isCurrency(int column) {
        return false;
    }

    @Override
    public boolean isSigned(int column) {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) {
        return 0;
    }

    @Override
    public int getPrecision(int column) {
        return 0;
    }

    @Override
    public int getScale(int column) {
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping yields this object itself when it implements iface, matching isWrapperFor;
        // otherwise it throws rather than returning null.
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
