/*
 * Client-credentials OAuth handler that keeps the base flow but parses the token response through
 * ServiceHandler, so its result holds the token and, when an identity URL comes back, a service
 * endpoint.
 */
package com.renritor.jdbc.salesforce.oauth;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

import org.jkiss.utils.oauth.client.OAuthClientCredentialsHandler;

public class SalesforceClientCredentialsHandler extends OAuthClientCredentialsHandler {
    public SalesforceClientCredentialsHandler(String clientId, String secretId, String authUrl) {
        super(clientId, secretId, authUrl);
    }

    /**
     * timeout and gson are fields of the base handler.
     */
    @Override
    protected Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        return ServiceHandler.processResponseAndGetServiceData(
                response,
                timeout,
                gson);
    }
    
}
