/*
 * Runs SOQL through one connection to the sample org and checks how the driver maps results onto
 * JDBC. The checks cover column types taken from object metadata, dotted parent columns, child
 * subqueries returned as arrays of maps, aggregate expr columns, and columns taken from the query
 * text when no rows come back. They also cover prepared-statement substitution and its errors,
 * batching with queryMore, and nested records that SalesForceUtils.makeJdbcValue turns into
 * Structs. The connection is opened once in connect and closed in close, so every test shares it.
 */
package com.renritor.jdbc.salesforce;

import com.sforce.soap.partner.sobject.SObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class QueryTest {

    /**
     * Set by connect before any test runs and shared by all of them.
     */
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
    }

    @AfterAll
    static void close() throws SQLException {
        connection.close();
    }

    /**
     * Each call creates a new statement, so the result sets of different tests share no cursor
     * state.
     */
    private static ResultSet query(String soql) throws SQLException {
        return connection.createStatement().executeQuery(soql);
    }

    @Test
    void readsFieldsTypedFromTheObjectMetadata() throws SQLException {
        ResultSet rs = query("SELECT Id, Name, NumberOfEmployees FROM Account WHERE Name = 'Acme'");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(3, md.getColumnCount());
        assertEquals("Name", md.getColumnName(2));
        // The Id field maps to ROWID, a text field to VARCHAR, and an integer field to INTEGER
        // with the type name "int".
        assertEquals(Types.ROWID, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertEquals(Types.INTEGER, md.getColumnType(3));
        assertEquals("int", md.getColumnTypeName(3));
        assertTrue(rs.next());
        assertEquals("001000000000001AAA", rs.getString(1));
        assertEquals("Acme", rs.getString("Name"));
        assertEquals(120, rs.getInt("NumberOfEmployees"));
        assertFalse(rs.next());
    }

    @Test
    void parentFieldsBecomeDottedColumns() throws SQLException {
        ResultSet rs = query("SELECT LastName, Account.Name FROM Contact");
        // The parent relationship field becomes a single column whose label is the relationship
        // path.
        assertEquals("Account.Name", rs.getMetaData().getColumnLabel(2));
        assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
        List<String> accounts = new ArrayList<>();
        while (rs.next()) {
            accounts.add(rs.getString(1) + ":" + rs.getString("Account.Name"));
        }
        // Solo has no account, so getString returns null and string concatenation turns it into
        // "null".
        assertEquals(List.of("Lovelace:Acme", "Turing:Acme", "Hopper:Globex", "Solo:null"), accounts);
    }

    @Test
    void childSubqueryBecomesAnArrayOfMaps() throws SQLException {
        // The WHERE inside the subquery drops Turing, so the Contacts array of the first account
        // holds only Lovelace.
        ResultSet rs = query("SELECT Name, (SELECT LastName, Email FROM Contacts WHERE LastName != 'Turing') FROM Account");
        assertEquals("Contacts", rs.getMetaData().getColumnName(2));
        assertEquals(Types.ARRAY, rs.getMetaData().getColumnType(2));
        assertTrue(rs.next());
        Array contacts = rs.getArray(2);
        assertEquals("Contact", contacts.getBaseTypeName());
        // Each child record is a map that holds only the fields the subquery selected.
        assertArrayEquals(new Object[]{Map.of("LastName", "Lovelace", "Email", "ada@acme.example")}, (Object[]) contacts.getArray());
        // JDBC array indexes start at 1, so getArray(1, 1) takes one element from the first, which
        // here is the whole one-element array.
        assertArrayEquals((Object[]) contacts.getArray(), (Object[]) contacts.getArray(1, 1));
        assertTrue(rs.next());
        assertTrue(rs.next());
        // The third account has no matching contacts and yields an empty array, not null.
        assertEquals(0, ((Object[]) rs.getArray("Contacts").getArray()).length);
    }

    @Test
    void aggregateGivesExpressionColumnsTypedFromValues() throws SQLException {
        // COUNT() has no field name, so the column is called expr0 and its type comes from the
        // value: 3 contacts have an account, and Solo is not counted.
        ResultSet rs = query("SELECT COUNT() FROM Contact WHERE AccountId != null");
        assertEquals("expr0", rs.getMetaData().getColumnName(1));
        assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
    }

    @Test
    void queryWithoutRowsTakesColumnsFromTheQueryText() throws SQLException {
        // No record exists to read types from, yet both columns are named and typed, Name as
        // VARCHAR.
        ResultSet rs = query("SELECT Id, Name FROM Account WHERE Name = 'Nobody'");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        assertEquals("Id", md.getColumnName(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertFalse(rs.next());
    }

    @Test
    void preparedParametersAreWrittenIntoTheQuery() throws SQLException {
        // Each parameter is written into the query text: a date literal, a null, and a quoted
        // string. Only Turing passes all three filters.
        PreparedStatement ps = connection.prepareStatement(
            "SELECT LastName FROM Contact WHERE Birthdate < ? AND Email != ? AND LastName != ?");
        ps.setDate(1, Date.valueOf("1989-01-01"));
        ps.setNull(2, Types.VARCHAR);
        ps.setString(3, "Hopper");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("Turing", rs.getString(1));
        assertFalse(rs.next());

        ps = connection.prepareStatement("SELECT Name FROM Account WHERE Name = ?");
        // The apostrophe and ampersand have to survive being written into the query text, and the
        // exact match shows that the value arrived intact.
        ps.setString(1, "O'Neil & Sons");
        rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("O'Neil & Sons", rs.getString(1));

        ps = connection.prepareStatement("SELECT Name FROM Account WHERE Name != ? AND Name != ?");
        // The ? inside "Who?" must not be taken for another placeholder, so "Acme" still binds to
        // the second marker and Globex is the first row left.
        ps.setString(1, "Who?");
        ps.setString(2, "Acme");
        rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("Globex", rs.getString(1));

        ps = connection.prepareStatement("SELECT Name FROM Account WHERE NumberOfEmployees > ?");
        // An integer is written unquoted, and only Acme, with 120 employees, has more than 100.
        ps.setInt(1, 100);
        rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("Acme", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    void preparedStatementErrors() throws SQLException {
        PreparedStatement ps = connection.prepareStatement("SELECT Name FROM Account WHERE Name = ? AND Industry = ?");
        ps.setString(1, "Acme");
        // Binding index 3 is accepted at once, and the unbound index 2 is reported only when the
        // query executes.
        ps.setString(3, "Energy");
        assertEquals("Parameter 2 is not bound", assertThrows(SQLException.class, ps::executeQuery).getMessage());
        assertEquals("Null query text", assertThrows(SQLException.class,
            () -> connection.prepareStatement(null).executeQuery()).getMessage());
        // Faults of the server, such as an unknown field or a malformed query, become SQLExceptions.
        assertThrows(SQLException.class, () -> query("SELECT Nickname FROM Account"));
        assertThrows(SQLException.class, () -> query("SELECT Name FROM Account ORDER BY Name"));
    }

    @Test
    void fetchesFurtherBatchesWithQueryMore() throws SQLException {
        SalesForceQueryStatement statement = (SalesForceQueryStatement) connection.createStatement();
        // A request for 5000 rows reads back as 2000, so that is the cap. With 3, the first batch
        // holds 3 of the 4 contacts and the result is not done until rs.next fetches the rest with
        // queryMore.
        statement.setMaxRows(5000);
        assertEquals(2000, statement.getMaxRows());
        statement.setMaxRows(3);
        ResultSet rs = statement.executeQuery("SELECT LastName FROM Contact");
        assertFalse(statement.getQueryResult().isDone());
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        assertEquals(List.of("Lovelace", "Turing", "Hopper", "Solo"), names);
        // Once the rows past the first batch have been read, the statement's current query result
        // is the final one.
        assertTrue(statement.getQueryResult().isDone());
    }

    @Test
    void nestedRecordBecomesAStruct() throws SQLException {
        // Builds an Account that holds a nested User record by hand, without a server round trip.
        SObject account = new SObject("Account");
        account.setField("Name", "Acme");
        SObject owner = new SObject("User");
        owner.setField("Alias", "ada");
        account.setField("Owner", owner);
        SObject contact = new SObject("Contact");
        // makeJdbcValue turns an SObject value into a Struct named by its type. The two fields set
        // are the last attributes, and the nested User becomes a Struct as well.
        Struct struct = (Struct) SalesForceUtils.makeJdbcValue(contact, account);
        assertEquals("Account", struct.getSQLTypeName());
        Object[] attributes = struct.getAttributes();
        assertEquals("Acme", attributes[attributes.length - 2]);
        assertEquals("User", ((Struct) attributes[attributes.length - 1]).getSQLTypeName());
        // A value that is not an SObject comes back unchanged.
        assertEquals("plain", SalesForceUtils.makeJdbcValue(contact, "plain"));
    }
}
