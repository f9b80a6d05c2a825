/*
 * Checks the connection's lifecycle: a login that can list the Account table, the message for each
 * missing or incomplete credential, a close that can be repeated, and which updates and statement
 * kinds are refused.
 */
package com.renritor.jdbc.salesforce;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {

    @Test
    void logsInWithPasswordAndSecurityToken() throws Exception {
        try (Connection connection = StandIn.connect()) {
            assertFalse(connection.isClosed());
            // An exact table name is enough for getTables to return its row.
            assertTrue(connection.getMetaData().getTables(null, null, "Account", null).next());
        }
    }

    @Test
    void loginErrors() throws Exception {
        String url = StandIn.url();
        // The checks run in this order: a null user name fails before the password is looked at,
        // and an empty password counts as missing.
        assertEquals("User name is missing", assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url, StandIn.login(null, StandIn.PASSWORD, null))).getMessage());
        assertEquals("Password is missing", assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url, StandIn.login(StandIn.USER, "", null))).getMessage());
        // The token is part of the password: without it the login fails.
        assertEquals("Error opening SalesForce connection", assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url, StandIn.login(StandIn.USER, StandIn.PASSWORD, null))).getMessage());
    }

    @Test
    void closeEndsTheConnectionOnce() throws Exception {
        Connection connection = StandIn.connect();
        // Auto-commit is reported on for a fresh connection.
        assertTrue(connection.getAutoCommit());
        connection.close();
        assertTrue(connection.isClosed());
        // A second close must not throw, and the connection stays closed.
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    void refusesUpdatesAndUnsupportedStatementKinds() throws Exception {
        try (Connection connection = StandIn.connect()) {
            assertThrows(SQLFeatureNotSupportedException.class,
                () -> connection.createStatement().executeUpdate("DELETE FROM Account"));
            // Each row changes one part of an otherwise accepted type, concurrency and holdability
            // triple: a scrollable type, updatability, and the unknown holdability 99.
            int[][] refused = {
                {ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT},
                {ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT},
                {ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 99}};
            for (int[] kind : refused) {
                // createStatement and prepareStatement must refuse the same triples.
                assertThrows(SQLException.class, () -> connection.createStatement(kind[0], kind[1], kind[2]));
                assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT Id FROM Account", kind[0], kind[1], kind[2]));
            }
            // A forward-only, read-only statement is accepted with HOLD_CURSORS_OVER_COMMIT,
            // unlike the unknown holdability 99 above, and can run a query.
            Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
            assertTrue(statement.executeQuery("SELECT Id FROM Account").next());
        }
    }
}
