/*
 * Registers a JDBC driver for URLs that start with the Salesforce prefix and creates a
 * SalesForceConnection for each connect. Registration happens in the static initializer when the
 * class loads; a registration failure becomes a RuntimeException, so class initialization fails.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.BaseJdbcDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC driver
 */
public class SalesForceDriver extends BaseJdbcDriver {

    public static final String DRIVER_NAME = "DBeaver SalesForce Driver";
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:salesforce:";
    /**
     * Group 1 captures everything after the prefix, which the connection uses as the host.
     */
    public static final String URL_PATTERN = DRIVER_PREFIX + "(.*)";

    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 2;

    static {
        try {
            DriverManager.registerDriver(new SalesForceDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public SalesForceDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    public String getDriverIdentifier() {
        return "salesforce-soql";
    }

    public Connection connectImpl(String url, Properties info) throws SQLException {
        return new SalesForceConnection(url, info);
    }

    public static void disconnect(SalesForceConnection connection) throws SQLException {
    }
}
