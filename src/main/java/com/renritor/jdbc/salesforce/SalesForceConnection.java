/*
 * Opens a JDBC connection to Salesforce by turning the driver URL and connection properties into a
 * SOAP PartnerConnection. The constructor builds the metadata object and then calls connect.
 * connect takes the host from the URL, then either runs an OAuth flow through a handler from
 * getOAuthHandler or uses user, password and an optional token, and finally creates the
 * PartnerConnection. Statements are built on this connection, and getPartnerConnection exposes the
 * SOAP client. The partnerConnection field is the only open/closed state: close nulls it and
 * isClosed tests for null.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.salesforce.oauth.SalesforceClientCredentialsHandler;
import com.renritor.jdbc.salesforce.oauth.SalesforceOAuthCodeHandler;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;
import org.jkiss.utils.oauth.IOAuthHandler;

/**
 * SalesForce connection
 */
public class SalesForceConnection extends AbstractJdbcConnection {
    private static final Logger log = Logger.getLogger(SalesForceConnection.class.getName());

    private final SalesForceDatabaseMetaData metadata;
    /**
     * Null means closed; set by connect and cleared by close.
     */
    private PartnerConnection partnerConnection;

    public SalesForceConnection(String url, Properties properties) throws SQLException {
        this.metadata = new SalesForceDatabaseMetaData(this, url);
        // Any SQLException from connect propagates out of the constructor, so no half-built
        // connection is returned.
        connect(url, properties);
    }

    /**
     * Returns null once close has run.
     */
    PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    private void connect(String url, Properties properties) throws SQLException {
        // The pattern is the driver prefix followed by any text, so only a URL that does not start
        // with the prefix fails here; the captured rest, trimmed, is the host.
        Matcher urlMatcher = Pattern.compile(SalesForceDriver.URL_PATTERN).matcher(url);
        if (!urlMatcher.matches()) {
            throw new SQLException("Invalid URL: " + url);
        }
        String hostName = urlMatcher.group(1).trim();
        // A URL that is just the driver prefix, or the prefix plus spaces, gives an empty host and
        // falls back to login.salesforce.com.
        if (CommonUtils.isEmpty(hostName)) {
            hostName = SalesForceConstants.DEFAULT_LOGIN_DOMAIN;
        }
        String useOAuth = properties.getProperty(SalesForceConstants.AUTH_PROP_USE_OAUTH);
        ConnectorConfig config = new ConnectorConfig();
        // OAuth is used only when the property is exactly "true"; values such as "TRUE" or "yes"
        // fall through to password login.
        if (!CommonUtils.isEmpty(useOAuth) && "true".equals(useOAuth)) {
            // getOAuthHandler may write a default flow type into properties, and the flow-type
            // read below sees it; that value decides whether the Bearer header is added.
            IOAuthHandler oAuthHandler = getOAuthHandler(properties, hostName);

            Map<String, String> oauthResult;
            try {
                oauthResult = oAuthHandler.authorize();
            } catch (IOException e) {
                throw new SQLException(e);
            }
            // Manual login makes the SOAP client use the session id and endpoints set below
            // instead of performing its own username/password login.
            config.setManualLogin(true);
            String oauthFlowType = properties.getProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE);
            String authToken;
            if (SalesforceOAuthFlow.OAUTH2_CLIENT_CREDENTIALS.getName().equals(oauthFlowType)) {
                authToken = oauthResult.get(SalesForceConstants.AUTH_RESULT_PROP_TOKEN);
                // The client-credentials flow also sends its token as a Bearer header.
                config.setRequestHeader("Authorization", "Bearer " + authToken);
            } else {
                // OAUTH2_CODE
                authToken = oauthResult.get(SalesForceConstants.AUTH_RESULT_PROP_TOKEN);
            }
            config.setSessionId(authToken);
            // The OAuth result's service_endpoint value is used for both the auth endpoint and the
            // service endpoint.
            config.setAuthEndpoint(
                oauthResult.get(SalesForceConstants.AUTH_PROP_SERVICE_ENDPOINT)
            );
            config.setServiceEndpoint(
                oauthResult.get(SalesForceConstants.AUTH_PROP_SERVICE_ENDPOINT)
            );
        } else {
            String user = properties.getProperty("user");
            // Password login needs both user and password; an empty or absent value counts as
            // missing.
            if (CommonUtils.isEmpty(user)) {
                throw new SQLException("User name is missing");
            }
            String password = properties.getProperty("password");
            if (CommonUtils.isEmpty(password)) {
                throw new SQLException("Password is missing");
            }
            String authToken = properties.getProperty(SalesForceConstants.AUTH_PROP_TOKEN);
            // The security token is appended directly to the password, e.g. password "pw" with
            // token "abc" is sent as "pwabc".
            if (!CommonUtils.isEmpty(authToken)) {
                password += authToken;
            }
            config.setUsername(user);
            config.setPassword(password);
            // SOAP login endpoint for the given host
            config.setAuthEndpoint(String.format(
                SalesForceConstants.AUTH_ENDPOINT_TEMPLATE,
                hostName, SalesForceConstants.DEFAULT_API_VERSION));
        }

        try {
            // The User-Agent header is added in both branches; in the client-credentials branch
            // the Authorization header set earlier also stays on the config.
            config.setRequestHeader("User-Agent", "DBeaver Salesforce JDBC Driver");
            // Any exception while building the PartnerConnection is wrapped, and partnerConnection
            // then stays null.
            partnerConnection = new PartnerConnection(config);
        } catch (Exception e) {
            throw new SQLException("Error opening SalesForce connection", e);
        }
    }

    /**
     * Chooses the OAuth handler by the oauth_flow_type property, defaulting it to the
     * authorization-code flow when absent; that default is written back into the caller's
     * Properties object. The code flow gets authorize and token URLs for the host plus a local
     * callback on a free port between the configured bounds, while client credentials only needs
     * the token URL. Any other flow name is rejected.
     */
    private static IOAuthHandler getOAuthHandler(Properties properties, String hostName) throws SQLException {
        // default oauth flow
        if (properties.getProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE) == null) {
            properties.setProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE, SalesforceOAuthFlow.OAUTH2_CODE.getName());
        }
        if (SalesforceOAuthFlow.OAUTH2_CODE.getName().equals(properties.getProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE))) {
            return SalesforceOAuthCodeHandler.builder()
                    .withClientId(properties.getProperty(SalesForceConstants.AUTH_PROP_CLIENT_ID))
                    .withSecretId(properties.getProperty(SalesForceConstants.AUTH_PROP_CLIENT_SECRET))
                    .withAuthUrl(String.format(SalesForceConstants.AUTH_SSO_TEMPLATE, hostName))
                    .withTokenUrl(String.format(SalesForceConstants.AUTH_SSO_TOKEN_TEMPLATE, hostName))
                    .withCallbackEndpoint(SalesForceConstants.AUTH_SSO_CALLBACK)
                    .withCallbackPort(IOUtils.findFreePort(
                            SalesForceConstants.SSO_CALLBACK_PORT_RANGE_START,
                            SalesForceConstants.SSO_CALLBACK_PORT_RANGE_END
                    ))
                    .build();
        }
        if (SalesforceOAuthFlow.OAUTH2_CLIENT_CREDENTIALS.getName().equals(properties.getProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE))) {
            return new SalesforceClientCredentialsHandler(
                    properties.getProperty(SalesForceConstants.AUTH_PROP_CLIENT_ID),
                    properties.getProperty(SalesForceConstants.AUTH_PROP_CLIENT_SECRET),
                    String.format(SalesForceConstants.AUTH_SSO_TOKEN_TEMPLATE, hostName)
            );
        }
        // Reached for any non-null flow name matching neither flow, such as a misspelled value.
        throw new SQLException("Invalid OAuth flow type: " + properties.getProperty(SalesForceConstants.AUTH_PROP_OAUTH_FLOW_TYPE));
    }

    @Override
    public SalesForceDatabaseMetaData getMetaData() throws SQLException {
        return metadata;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Only forward-only, read-only result sets are supported; either standard holdability is
        // accepted, and all checks run before a statement is built.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }
        return new SalesForceQueryStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Same checks as createStatement; the SQL is handed to the statement when it is created.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }
        return new SalesForceQueryStatement(this, sql);
    }

    @Override
    public void close() throws SQLException {
        // Closing twice is a no-op.
        if (isClosed()) {
            return;
        }
        // Nothing to do. Just clean handles
        partnerConnection = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return partnerConnection == null;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Auto-commit is always reported as on.
        return true;
    }
}
