/*
 * Exercises the metadata listings over one connection shared by all tests. It covers queryable
 * objects as tables, simple fields as columns with ordinal positions, Id fields as primary keys
 * and reference fields as imported keys. It also covers the empty exported-key and index listings,
 * one type row per FieldType, and the driver and product names. Values are read by column label,
 * so the tests depend on labels rather than column order, except where a position is checked on
 * purpose.
 */
package com.renritor.jdbc.salesforce;

import com.sforce.soap.partner.FieldType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MetaDataTest {

    /**
     * Opened once in connect and closed in close, so no test may close the connection or rely on a
     * fresh one.
     */
    private static Connection connection;
    private static DatabaseMetaData meta;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
        meta = connection.getMetaData();
    }

    @AfterAll
    static void close() throws SQLException {
        connection.close();
    }

    /**
     * Drains the result set, leaving it after its last row, and returns the values under the label
     * in row order.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    void listsQueryableObjectsAsTables() throws SQLException {
        // AccountHistory is not queryable; Name has subtypes.
        assertEquals(List.of("Account", "Contact", "Name"), column(meta.getTables(null, null, "%", null), "TABLE_NAME"));
        // A table with subtypes is typed ABSTRACT_TABLE, the second row of getTableTypes.
        assertEquals(List.of("ABSTRACT_TABLE"), column(meta.getTables(null, null, "Name", null), "TABLE_TYPE"));
        ResultSet rs = meta.getTables(null, null, "Account", null);
        assertTrue(rs.next());
        assertEquals("TABLE", rs.getString("TABLE_TYPE"));
        assertEquals("Account", rs.getString("REMARKS"));
        // SF_QUERYABLE and SF_CUSTOM are extra columns beyond the standard getTables set.
        assertTrue(rs.getBoolean("SF_QUERYABLE"));
        assertFalse(rs.getBoolean("SF_CUSTOM"));
        assertFalse(rs.next());
        // Any pattern other than "%" is an exact name.
        assertFalse(meta.getTables(null, null, "Acc%", null).next());
    }

    @Test
    void listsSimpleFieldsAsColumns() throws SQLException {
        ResultSet rs = meta.getColumns(null, null, "Account", "%");
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString("COLUMN_NAME"));
            // ORDINAL_POSITION counts from 1 in listing order, so it must equal the number of
            // names read so far.
            assertEquals(names.size(), rs.getInt("ORDINAL_POSITION"));
            switch (rs.getString("COLUMN_NAME")) {
                case "NumberOfEmployees" -> {
                    assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                    assertEquals("int", rs.getString("TYPE_NAME"));
                    assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
                    assertEquals("YES", rs.getString("IS_NULLABLE"));
                }
                case "Name" -> {
                    // COLUMN_SIZE and CHAR_OCTET_LENGTH are reported as separate values for this
                    // field, 765 and 255.
                    assertEquals(765, rs.getInt("COLUMN_SIZE"));
                    assertEquals(255, rs.getInt("CHAR_OCTET_LENGTH"));
                    assertEquals("NO", rs.getString("IS_NULLABLE"));
                }
                case "AccountNumber" -> assertEquals("YES", rs.getString("IS_AUTOINCREMENT"));
                case "IsActive" -> assertEquals("true", rs.getString("COLUMN_DEF"));
                // Cases that check other columns skip the auto-increment check; every remaining
                // field must report NO.
                default -> assertEquals("NO", rs.getString("IS_AUTOINCREMENT"));
            }
        }
        // The child relationship Contacts is left out.
        assertEquals(List.of("Id", "Name", "AccountNumber", "Industry", "NumberOfEmployees", "AnnualRevenue", "Rating",
            "IsActive", "CreatedDate"), names);
        // Null table and column patterns cover every listed table, and the 19 columns are the
        // total across all of them.
        assertEquals(19, column(meta.getColumns(null, null, null, null), "COLUMN_NAME").size());
    }

    @Test
    void reportsIdFieldsAsPrimaryKeys() throws SQLException {
        ResultSet rs = meta.getPrimaryKeys(null, null, "Contact");
        assertTrue(rs.next());
        assertEquals("Contact", rs.getString("TABLE_NAME"));
        assertEquals("Id", rs.getString("COLUMN_NAME"));
        // The key has a single column, so its one row has KEY_SEQ 1.
        assertEquals(1, rs.getInt("KEY_SEQ"));
        assertFalse(rs.next());
    }

    @Test
    void reportsReferenceFieldsAsImportedKeysAndNoExportedKeysOrIndexes() throws SQLException {
        ResultSet rs = meta.getImportedKeys(null, null, "Contact");
        assertTrue(rs.next());
        assertEquals("Account", rs.getString("PKTABLE_NAME"));
        assertEquals("Id", rs.getString("PKCOLUMN_NAME"));
        assertEquals("Contact", rs.getString("FKTABLE_NAME"));
        assertEquals("AccountId", rs.getString("FKCOLUMN_NAME"));
        // The foreign key name is the field name with _FK appended.
        assertEquals("AccountId_FK", rs.getString("FK_NAME"));
        assertFalse(rs.next());
        // A table whose fields reference nothing has no imported keys.
        assertFalse(meta.getImportedKeys(null, null, "Account").next());
        // A name missing from the loaded descriptions is asked of the server, which refuses it.
        assertThrows(SQLException.class, () -> meta.getColumns(null, null, "Nope", null));
        ResultSet exported = meta.getExportedKeys(null, null, "Account");
        // An empty listing still describes its columns, so positional metadata lookups work with
        // no rows.
        assertEquals("FK_NAME", exported.getMetaData().getColumnName(13));
        assertFalse(exported.next());
        ResultSet indexes = meta.getIndexInfo(null, null, "Account", false, true);
        assertEquals("INDEX_NAME", indexes.getMetaData().getColumnName(6));
        assertFalse(indexes.next());
    }

    @Test
    void reportsOneTypeForEachFieldType() throws SQLException {
        ResultSet rs = meta.getTypeInfo();
        int rows = 0;
        while (rs.next()) {
            // Rows must come in FieldType.values() declaration order, one per constant, with
            // DATA_TYPE taken from SalesForceUtils.getFieldDataType.
            FieldType type = FieldType.values()[rows++];
            assertEquals(type.toString(), rs.getString("TYPE_NAME"));
            assertEquals(SalesForceUtils.getFieldDataType(type), rs.getInt("DATA_TYPE"));
        }
        // The row count must equal the number of FieldType constants, so no extra rows are
        // allowed.
        assertEquals(FieldType.values().length, rows);
    }

    @Test
    void reportsDriverAndProduct() throws SQLException {
        assertEquals("SalesForce JDBC Driver", meta.getDriverName());
        assertEquals("1.0", meta.getDriverVersion());
        assertEquals("SalesForce SOAP API", meta.getDatabaseProductName());
        assertEquals("58.0", meta.getDatabaseProductVersion());
    }
}
