/*
 * Gives the tests one shared local server loaded from the sample JSON file, the driver URL that
 * points at it, and login properties. url() starts the server on its first call and reuses it
 * after that, and connect combines both with the fixed credentials.
 */
package com.renritor.jdbc.salesforce;

import standin.SalesforceStandIn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Starts the Salesforce stand-in of stubs/salesforce once, on a free port, with the sample data.
 */
final class StandIn {
    static final String USER = "admin@example.com";
    static final String PASSWORD = "Passw0rd";
    static final String TOKEN = "TOKEN42";

    private static SalesforceStandIn server;

    /**
     * Synchronized so that concurrent first calls start only one server. Port 0 lets the system
     * pick a free port, which getPort then reports.
     */
    static synchronized String url() throws Exception {
        if (server == null) {
            server = new SalesforceStandIn(Path.of("stubs/salesforce/sample-org.json"), 0);
        }
        return SalesForceDriver.DRIVER_PREFIX + "localhost:" + server.getPort();
    }

    /**
     * A null argument leaves its property unset, so callers can try logins that lack a part. The
     * token goes under "auth-token".
     */
    static Properties login(String user, String password, String token) {
        Properties properties = new Properties();
        if (user != null) {
            properties.setProperty("user", user);
        }
        if (password != null) {
            properties.setProperty("password", password);
        }
        if (token != null) {
            properties.setProperty("auth-token", token);
        }
        return properties;
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection(url(), login(USER, PASSWORD, TOKEN));
    }
}
