/*
 * Authorization-code OAuth handler with a PKCE code challenge: it builds the browser authorize URL
 * for a localhost callback, and once the base flow exchanges the code, it hands the token response
 * to ServiceHandler, which yields the token and possibly a service endpoint. Instances come from
 * builder(), whose Builder passes its collected settings to the constructor.
 */
package com.renritor.jdbc.salesforce.oauth;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.jkiss.utils.oauth.code.OAuthCodeHandler;
import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

public class SalesforceOAuthCodeHandler extends OAuthCodeHandler {

    public SalesforceOAuthCodeHandler(String clientId, String secretId, String authUrl, String tokenURL,
            String callbackEndpoint, String redirectUri, int callbackPort) {
        super(clientId, secretId, authUrl, tokenURL, callbackEndpoint, redirectUri, callbackPort);
    }

    @Override
    protected Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        return ServiceHandler.processResponseAndGetServiceData(
                response,
                timeout,
                gson);
    }

    /**
     * Sends a GET to the given URL with the token as a Bearer header and a timeout in seconds;
     * ServiceHandler holds the same helper.
     */
    private static HttpResponse<String> sendServiceRequest(String id, HttpClient client, String token, int timeout)
            throws IOException, InterruptedException {
        HttpRequest idRequest = HttpRequest.newBuilder()
                .uri(URI.create(id))
                .setHeader("Authorization", "Bearer " + token)
                .GET()
                .timeout(Duration.ofSeconds(timeout))
                .build();
        return client.send(idRequest, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    protected String buildAuthUrl() throws IOException {
        OAuthRequestURLBuilder builder = new OAuthRequestURLBuilder(authUrl)
                .withClientId(clientId)
                .withRedirectURI(String.format("http://localhost:%s%s", callbackPort, callbackEndpoint))
                .withCodeChallenge(codeChallenge)
                .disableDefaultScope()
                .withParam("display", "popup")
                .withPrompt("select_account");
        // Only add the state parameter when one is set
        if (state != null) {
            builder.withState(state);
        }
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the creation step is overridden; its arguments follow the constructor's order.
     */
    public static class Builder extends OAuthCodeHandlerBuilder<SalesforceOAuthCodeHandler> {

        @Override
        protected SalesforceOAuthCodeHandler createOAuthCodeHandler() {
            return new SalesforceOAuthCodeHandler(
                    clientId,
                    secretId,
                    authUrl,
                    tokenURL,
                    callbackEndpoint,
                    redirectUri,
                    callbackPort);
        }

    }

}
