/*
 * Row cursor over query records that pages through Salesforce batches. When the cached rows run
 * out, it calls queryMore with the statement's query locator, takes the new batch in, and stores
 * the new result back on the statement.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.model.AbstractJdbcStatement;
import com.sforce.soap.partner.IQueryResult;
import com.sforce.ws.ConnectionException;

import java.sql.SQLException;

public class SalesForceResultSet<OBJECT_TYPE> extends CachedJdbcResultSet<AbstractJdbcStatement<? extends SalesForceConnection>, SalesForceResultSetMetaData<OBJECT_TYPE>, OBJECT_TYPE> {
    public SalesForceResultSet(AbstractJdbcStatement<? extends SalesForceConnection> statement, SalesForceResultSetMetaData<OBJECT_TYPE> metadata, OBJECT_TYPE[] rows) {
        super(statement, metadata, rows);
    }

    @Override
    public boolean next() throws SQLException {
        index++;
        if (index < rows.length) {
            return true;
        }
        // Check for more data
        if (metadata.getStatement() instanceof SalesForceQueryStatement) {
            SalesForceQueryStatement queryStatement = (SalesForceQueryStatement) metadata.getStatement();
            IQueryResult queryResult = queryStatement.getQueryResult();
            if (queryResult != null && !queryResult.isDone()) {
                try {
                    queryResult = queryStatement.getConnection().getPartnerConnection().queryMore(queryResult.getQueryLocator());
                    // Set to 0, not just before it, because this call already counts as the move
                    // to the new batch's first row.
                    index = 0;
                    queryStatement.setQueryResult(queryResult);
                    rows = (OBJECT_TYPE[]) queryResult.getRecords();
                    // An empty batch ends the cursor.
                    return rows.length > 0;
                } catch (ConnectionException e) {
                    throw new SQLException(e);
                }
            }
        }
        return false;
    }

}
