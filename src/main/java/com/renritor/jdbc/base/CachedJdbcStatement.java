package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.sql.SQLException;

/**
 * Statement behind metadata result sets, whose rows are built in memory.
 */
public class CachedJdbcStatement<CONNECTION extends AbstractJdbcConnection> extends AbstractJdbcStatement<CONNECTION> {

    public CachedJdbcStatement(CONNECTION connection) throws SQLException {
        super(connection);
    }
}
