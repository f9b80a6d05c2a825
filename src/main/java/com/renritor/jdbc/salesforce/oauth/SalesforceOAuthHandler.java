/*
 * Extends the generic OAuth flow for Salesforce by building the browser authorization URL and
 * turning the token endpoint's JSON reply into a string map. extractResponse requires an access
 * token, then, when an identity URL is present, calls sendServiceRequest with that token and adds
 * the partner service endpoint from the identity reply.
 */
package com.renritor.jdbc.salesforce.oauth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.jdbc.salesforce.SalesForceConstants;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.oauth.OAuthHandler;
import org.jkiss.utils.oauth.OAuthRequestURLBuilder;

public class SalesforceOAuthHandler extends OAuthHandler {

    public SalesforceOAuthHandler(
        @NotNull String clientId,
        @Nullable String secretId,
        @NotNull String authUrl,
        @NotNull String tokenURL,
        int callbackPort
    ) {
        super(
            clientId,
            secretId,
            authUrl,
            tokenURL,
            callbackPort
        );
    }

    @NotNull
    @Override
    protected Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        // If the body is not a JSON object, Gson throws an unchecked exception here instead of the
        // IOException used below.
        JsonObject jsonObject = JsonParser.parseString(response.body()).getAsJsonObject();
        JsonElement accessTokenJson = jsonObject.get(SalesForceConstants.AUTH_RESULT_PROP_ACCESS_TOKEN);
        // An absent key and a JSON null both become null, and either case makes extraction fail.
        String accessToken = accessTokenJson != null && !accessTokenJson.isJsonNull() ? accessTokenJson.getAsString() : null;
        if (accessToken == null) {
            throw new IOException("Error extracting token");
        }

        Map<String, String> result = new HashMap<>();
        result.put(SalesForceConstants.AUTH_RESULT_PROP_TOKEN, accessToken);
        // The "id" value is used as the identity URL and fetched with the new access token as a
        // bearer credential. A missing or JSON null id yields a token-only result.
        JsonElement idJson = jsonObject.get(SalesForceConstants.AUTH_RESULT_PROP_ID);
        String id = idJson != null && !idJson.isJsonNull() ? idJson.getAsString() : null;
        if (id != null) {
            // Each extraction builds a new client with its own CookieManager, so cookies from the
            // identity call are not shared with other calls.
            HttpClient client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager())
                .version(HttpClient.Version.HTTP_2)
                .build();
            HttpResponse<String> serviceRequest = null;
            try {
                serviceRequest = sendServiceRequest(id, client, accessToken, timeout);
            } catch (InterruptedException e) {
                // Wrapping keeps the method within its IOException signature.
                throw new IOException(e);
            }
            // Only status 200 is accepted; for example, a 302 or 204 reply fails, with the code in
            // the message.
            if (serviceRequest.statusCode() != 200) {
                throw new IOException("Error getting service info " + serviceRequest.statusCode());
            }
            String serviceResponse = serviceRequest.body();
            IdentityResponseDTO identityResponseDTO = gson.fromJson(serviceResponse, IdentityResponseDTO.class);
            // String.replace swaps every literal "{version}" in the partner URL for the default
            // API version; with no partner URL, the result holds only the token.
            if (identityResponseDTO.urls().partner() != null) {
                result.put(SalesForceConstants.AUTH_PROP_SERVICE_ENDPOINT, identityResponseDTO.urls().partner().replace("{version}", SalesForceConstants.DEFAULT_API_VERSION));
            }
        }
        return result;
    }

    /**
     * The timeout is in seconds and applies to this single request, which sends the token as
     * "Bearer <token>".
     */
    private static HttpResponse<String> sendServiceRequest(String id, HttpClient client, String token, int timeout) throws IOException, InterruptedException {
        HttpRequest idRequest = HttpRequest.newBuilder(URI.create(id))
            .setHeader("Authorization", "Bearer " + token)
            .GET()
            .timeout(Duration.ofSeconds(timeout))
            .build();
        return client.send(idRequest, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    protected String buildAuthUrl() throws IOException {
        return new OAuthRequestURLBuilder(authUrl)
            .withClientId(clientId)
            .withRedirectURI(String.format("http://localhost:%s%s", callbackPort, callbackEndpoint))
            .withCodeChallenge(codeChallenge)
            .disableDefaultScope()
            .withParam("display", "popup")
            .withPrompt("select_account")
            .build();
    }

}
