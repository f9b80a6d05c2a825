/*
 * OAuth flows a connection can use, each with a display name that toString returns and fromName
 * matches.
 */
package com.renritor.jdbc.salesforce;

/**
 * Salesforce OAuth flow
 */
public enum SalesforceOAuthFlow {
    OAUTH2_CODE("Web Server Flow"),
    OAUTH2_CLIENT_CREDENTIALS("Client Credentials Flow"),

    ;

    private final String name;

    SalesforceOAuthFlow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches the display name exactly, with case, not the constant name; an unknown or null name
     * throws IllegalArgumentException.
     */
    public static SalesforceOAuthFlow fromName(String name) {
        for (SalesforceOAuthFlow flow : values()) {
            if (flow.getName().equals(name)) {
                return flow;
            }
        }
        throw new IllegalArgumentException("Unknown OAuth flow: " + name);
    }
}
