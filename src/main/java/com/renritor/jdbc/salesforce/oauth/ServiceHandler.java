/*
 * Turns an OAuth token response into a map for the handlers. It requires an access token, and when
 * the response also names an identity URL, it fetches that URL with the token and records the
 * partner API endpoint. Each identity call uses a fresh HTTP/2 client with its own cookie store. A
 * missing token or an identity reply other than 200 raises IOException.
 */
package com.renritor.jdbc.salesforce.oauth;

import com.google.gson.Gson;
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

public class ServiceHandler {

    public static Map<String, String> processResponseAndGetServiceData(
            HttpResponse<String> response,
            int timeout,
            Gson gson) throws IOException {
        String responseBody = response.body();
        // If the body is not a JSON object, this throws an unchecked Gson or state exception, not
        // IOException.
        JsonObject jsonObject = JsonParser.parseString(responseBody).getAsJsonObject();
        String accessToken;
        JsonElement accessTokenJson = jsonObject.get(SalesForceConstants.AUTH_RESULT_PROP_ACCESS_TOKEN);
        if (accessTokenJson != null) {
            accessToken = accessTokenJson.getAsString();
        } else {
            accessToken = null;
        }
        if (accessToken != null) {
            Map<String, String> result = new HashMap<>();
            result.put(SalesForceConstants.AUTH_RESULT_PROP_TOKEN, accessToken);
            JsonElement idJson = jsonObject.get(SalesForceConstants.AUTH_RESULT_PROP_ID);
            // An id key holding JSON null counts as absent, so the map then carries only the
            // token.
            String id = idJson != null && !idJson.isJsonNull() ? idJson.getAsString() : null;
            if (id != null) {
                HttpClient client = HttpClient.newBuilder()
                        .cookieHandler(new CookieManager())
                        .version(HttpClient.Version.HTTP_2)
                        .build();
                HttpResponse<String> serviceRequest;
                try {
                    serviceRequest = sendServiceRequest(id, client, accessToken, timeout);
                } catch (InterruptedException e) {
                    // Wrapping leaves IOException as the only checked exception, matching the
                    // throws clause of extractResponse.
                    throw new IOException(e);
                }
                // Only status 200 is accepted; any other code, including other 2xx codes, throws.
                if (serviceRequest.statusCode() == 200) {
                    String serviceResponse = serviceRequest.body();
                    IdentityResponseDTO identityResponseDTO = gson.fromJson(serviceResponse,
                            IdentityResponseDTO.class);
                    // For example, a partner URL ending in /u/{version}/org gets
                    // DEFAULT_API_VERSION in place of {version}; if partner is null, no endpoint
                    // is stored.
                    if (identityResponseDTO.urls().partner() != null) {
                        result.put(SalesForceConstants.AUTH_PROP_SERVICE_ENDPOINT,
                                identityResponseDTO.urls().partner().replace("{version}", SalesForceConstants.DEFAULT_API_VERSION));
                    }

                    return result;
                } else {
                    throw new IOException(
                            "Error getting service info " + serviceRequest.statusCode());
                }

            }

            return result;
        } else {
            // The whole raw body goes into the message.
            throw new IOException("Error extracting token: " + responseBody);
        }
    }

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

}
