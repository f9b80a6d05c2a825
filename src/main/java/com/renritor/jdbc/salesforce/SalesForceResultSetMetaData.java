/*
 * Column metadata for Salesforce result sets; it exposes the owning statement so that
 * SalesForceResultSet.next can reach the query result and the connection for paging.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.model.AbstractJdbcStatement;

public class SalesForceResultSetMetaData<OBJECT_TYPE> extends CachedJdbcResultSetMetaData<AbstractJdbcStatement<? extends SalesForceConnection>, OBJECT_TYPE> {
    public SalesForceResultSetMetaData(AbstractJdbcStatement<? extends SalesForceConnection> statement, ColumnInfo[] columns) {
        super(statement, columns);
    }
    public AbstractJdbcStatement<? extends SalesForceConnection> getStatement() {
        return statement;
    }
}
