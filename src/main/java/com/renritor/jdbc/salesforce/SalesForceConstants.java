/*
 * Holds the constants shared by the driver: login hosts, endpoint and OAuth URL templates,
 * connection property names, OAuth result keys, metadata column names and paging limits. The URL
 * templates take a host through String.format, and the SOAP template also takes the API version as
 * its second argument.
 */
package com.renritor.jdbc.salesforce;

import java.util.Set;

public class SalesForceConstants {

    // Login domain (or custom if host is specified)
    public static final String DEFAULT_LOGIN_DOMAIN = "login.salesforce.com";
    public static final String SANDBOX_LOGIN_DOMAIN = "test.salesforce.com";
    /**
     * Fills the second %s of AUTH_ENDPOINT_TEMPLATE during password login, giving a path ending in
     * /services/Soap/u/58.0.
     */
    public static final String DEFAULT_API_VERSION = "58.0";


    public static final String AUTH_SSO_TEMPLATE = "https://%s/services/oauth2/authorize";
    public static final String AUTH_BASE_TEMPLATE = "https://%s";
    public static final String AUTH_SSO_CALLBACK = "/Callback";
    public static final String AUTH_SSO_TOKEN_TEMPLATE = "https://%s/services/oauth2/token";
    /**
     * Lower and upper bounds passed to IOUtils.findFreePort when choosing the local callback port
     * for the authorization-code flow.
     */
    public static final int SSO_CALLBACK_PORT_RANGE_START = 55555;
    public static final int SSO_CALLBACK_PORT_RANGE_END = 55559;

    public static final String AUTH_ENDPOINT_TEMPLATE = "https://%s/services/Soap/u/%s";
    public static final int OBJECT_READ_PAGE_SIZE = 100;

    public static final String ID_COLUMN_NAME = "Id";
    public static final String TYPE_COLUMN_NAME = "type";

    /**
     * The connection property for the password security token.
     */
    public static final String AUTH_PROP_TOKEN = "auth-token";
    /**
     * Token key in the OAuth result of both flows.
     */
    public static final String AUTH_RESULT_PROP_TOKEN = "token";
    /**
     * Only the exact value "true" turns OAuth on.
     */
    public static final String AUTH_PROP_USE_OAUTH = "useOAuth";
    public static final String AUTH_PROP_CLIENT_ID = "client_id";
    public static final String AUTH_PROP_CLIENT_SECRET = "client_secret";
    /**
     * Read as a key of the OAuth result map, not of the connection properties; its value becomes
     * both the auth and the service endpoint.
     */
    public static final String AUTH_PROP_SERVICE_ENDPOINT = "service_endpoint";
    /**
     * When this property is absent, getOAuthHandler stores the authorization-code flow name under
     * this key.
     */
    public static final String AUTH_PROP_OAUTH_FLOW_TYPE = "oauth_flow_type";

    // oauth auth result keys
    public static final String AUTH_RESULT_PROP_ACCESS_TOKEN = "access_token";
    public static final String AUTH_RESULT_PROP_ID = "id";

    public static final String COLUMN_SF_ENTITY_TYPE = "SF_ENTITY_TYPE";
    public static final String COLUMN_SF_PARENT_ENTITY = "SF_PARENT_ENTITY";
    public static final String COLUMN_SF_QUERYABLE = "SF_QUERYABLE";
    public static final String COLUMN_SF_RETRIEVEABLE = "SF_RETRIEVEABLE";
    public static final String COLUMN_SF_SEARCHABLE = "SF_SEARCHABLE";
    public static final String COLUMN_SF_UPDATEABLE = "SF_UPDATEABLE";
    public static final String COLUMN_SF_CUSTOM = "SF_CUSTOM";
    public static final String COLUMN_SF_INTERFACE = "SF_INTERFACE";
    public static final String COLUMN_SF_SUB_TYPE = "SF_SUB_TYPE";

    public static final String OBJECT_ATTR_RECORDS = "records";

    public static final String OBJECT_AGGREGATE_RESULT = "AggregateResult";

    public static final int BATCH_MAX_SIZE = 2000;
    /**
     * Set.of makes this set immutable.
     */
    public static final Set<String> SYSTEM_FIELD_NAMES = Set.of("size", "done", "queryLocator");
}
