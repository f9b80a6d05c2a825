/*
 * Drives sqlline in-process with a scripted command stream, connected through the driver to the
 * StandIn server. It then checks the printed tables for table, column, key and query output.
 * Output and errors go to one buffer, and each assert passes that text as its message, so a
 * failure shows the whole transcript.
 */
package com.renritor.jdbc.salesforce;

import org.junit.jupiter.api.Test;
import sqlline.SqlLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SqllineTest {

    @Test
    void sqllineListsMetadataAndRunsQueriesThroughTheDriver() throws Exception {
        // !quit ends the session so that begin returns, and the trailing empty string ends the
        // last command with a newline.
        String commands = String.join("\n", "!tables", "!columns Account", "!primarykeys Account", "!importedkeys Contact",
            "select Id, Name from Account;", "select Name, (select LastName from Contacts) from Account where Name = 'Acme';",
            "select count() from Contact;", "!quit", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SqlLine sqlLine = new SqlLine();
        sqlLine.setOutputStream(new PrintStream(out, true, StandardCharsets.UTF_8));
        sqlLine.setErrorStream(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The password and token are joined into one -p value, because sqlline passes a single
        // password string to the driver.
        sqlLine.begin(new String[]{"-u", StandIn.url(), "-n", StandIn.USER, "-p", StandIn.PASSWORD + StandIn.TOKEN, "--maxWidth=250"},
            new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)), false);
        String text = out.toString(StandardCharsets.UTF_8);
        // The patterns include the padding that sqlline adds for column width, so they break if
        // the data or maxWidth change.
        assertTrue(text.contains("| Name       | ABSTRACT_TABLE |"), text);
        // 4 is the java.sql.Types code for INTEGER, which is reported for NumberOfEmployees.
        assertTrue(text.contains("| Account    | NumberOfEmployees | 4 "), text);
        assertTrue(text.contains("| Account    | Id          | 1       | Id      |"), text);
        assertTrue(text.contains("| Account      | Id            |"), text);
        assertTrue(text.contains("| 001000000000003AAA | O'Neil & Sons |"), text);
        // The child array prints as a list of maps, and the Acme row has two contacts.
        assertTrue(text.contains("| Acme | [{LastName=Lovelace}, {LastName=Turing}] |"), text);
        // A count without a filter covers all 4 contacts, one more than the filtered count in
        // QueryTest.
        assertTrue(text.contains("| 4     |"), text);
    }
}
