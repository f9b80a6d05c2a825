/*
 * Checks that DriverManager picks this driver only for URLs that carry its prefix, and that the
 * driver reports version 1.2.
 */
package com.renritor.jdbc.salesforce;

import org.junit.jupiter.api.Test;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DriverTest {

    @Test
    void driverManagerFindsTheDriverByItsPrefixOnly() throws SQLException {
        Driver driver = DriverManager.getDriver(SalesForceDriver.DRIVER_PREFIX + "localhost:8443");
        assertInstanceOf(SalesForceDriver.class, driver);
        assertEquals(1, driver.getMajorVersion());
        assertEquals(2, driver.getMinorVersion());
        assertFalse(driver.acceptsURL("jdbc:other:localhost"));
        // Under the Driver contract, connect returns null for a URL it does not accept rather than
        // throwing; DriverManager.getDriver then throws because no registered driver claims that
        // URL.
        assertNull(driver.connect("jdbc:other:localhost", new Properties()));
        assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other:localhost"));
    }
}
