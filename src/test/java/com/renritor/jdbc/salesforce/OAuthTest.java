/*
 * Checks the driver's OAuth login through DriverManager against the local server that StandIn
 * starts. There are three cases: a client-credentials connection, a web-server connection where
 * the test itself plays the browser, and the rejection of an unsupported flow name. The oauth
 * helper builds the properties for all three. Each successful connection is proved by asking its
 * metadata for a known table.
 */
package com.renritor.jdbc.salesforce;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class OAuthTest {

    /**
     * Builds the OAuth connection properties. A null flowType leaves oauth_flow_type unset, and
     * the second test passes null yet still expects the authorize URL to be logged by
     * OAuthCodeHandler, so an unset flow type leads to the code flow.
     */
    private static Properties oauth(String flowType) {
        Properties properties = new Properties();
        properties.setProperty("useOAuth", "true");
        if (flowType != null) {
            properties.setProperty("oauth_flow_type", flowType);
        }
        properties.setProperty("client_id", "standin-client");
        properties.setProperty("client_secret", "standin-secret");
        return properties;
    }

    @Test
    void connectsWithTheClientCredentialsFlow() throws Exception {
        // A row for Contact from getTables shows that the token was obtained and that the
        // connection can read object metadata.
        try (Connection connection = DriverManager.getConnection(StandIn.url(), oauth("Client Credentials Flow"))) {
            assertTrue(connection.getMetaData().getTables(null, null, "Contact", null).next());
        }
    }

    @Test
    void connectsWithTheWebServerFlowThroughTheBrowserRedirect() throws Exception {
        // The test plays the browser: it opens the authorize URL that the handler logs.
        CompletableFuture<String> authorizeUrl = new CompletableFuture<>();
        // The logger is the one named after OAuthCodeHandler, which logs the authorize URL with
        // this prefix when it cannot open a desktop browser, so the handler can capture the URL.
        Logger log = Logger.getLogger("org.jkiss.utils.oauth.code.OAuthCodeHandler");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the record with this exact prefix completes the future, and the text after
                // the prefix is the URL to fetch.
                if (record.getMessage().startsWith("open this URL in a browser: ")) {
                    authorizeUrl.complete(record.getMessage().substring("open this URL in a browser: ".length()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        log.addHandler(handler);
        String url = StandIn.url();
        try {
            // The connect blocks inside authorize() until the callback arrives, so it runs on
            // another thread while this thread acts as the browser.
            CompletableFuture<Connection> connection = CompletableFuture.supplyAsync(() -> {
                try {
                    return DriverManager.getConnection(url, oauth(null));
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Following redirects takes the client from the authorize page on to the local
            // callback server, whose 200 reply and localhost:5555 address are checked next.
            HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
            // authorizeUrl.get waits up to 30 seconds for the log record and throws
            // TimeoutException if the URL is never logged.
            HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(authorizeUrl.get(30, TimeUnit.SECONDS))).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertTrue(page.uri().toString().startsWith("http://localhost:5555"));
            // This future completes only after the callback has delivered the code and the token
            // exchange has finished.
            try (Connection c = connection.get(30, TimeUnit.SECONDS)) {
                assertTrue(c.getMetaData().getTables(null, null, "Account", null).next());
            }
        } finally {
            // The logger is global, so the handler is removed to stop it from seeing messages in
            // later tests.
            log.removeHandler(handler);
        }
    }

    @Test
    void refusesAnUnknownFlowType() throws Exception {
        // The exact message text is compared, so any change to the driver's wording breaks this
        // test.
        assertEquals("Invalid OAuth flow type: Device Flow", assertThrows(SQLException.class,
            () -> DriverManager.getConnection(StandIn.url(), oauth("Device Flow"))).getMessage());
    }
}
