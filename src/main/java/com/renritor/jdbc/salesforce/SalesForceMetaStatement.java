/*
 * A statement over a SalesForceConnection that adds no behaviour of its own; everything comes from
 * CachedJdbcStatement.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.CachedJdbcStatement;

import java.sql.SQLException;

/**
 * JDBC statement which supports metadata querying (cached)
 */
public class SalesForceMetaStatement extends CachedJdbcStatement<SalesForceConnection> {

    public SalesForceMetaStatement(SalesForceConnection connection) throws SQLException {
        super(connection);
    }

}
