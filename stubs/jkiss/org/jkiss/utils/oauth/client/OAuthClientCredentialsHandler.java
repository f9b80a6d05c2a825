// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils.oauth.client;

import com.google.gson.Gson;
import org.jkiss.utils.oauth.IOAuthHandler;
import org.jkiss.utils.oauth.OAuthForms;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OAuthClientCredentialsHandler implements IOAuthHandler {

    protected final String clientId;
    protected final String secretId;
    protected final String authUrl;
    /** Request timeout in seconds. */
    protected int timeout = 30;
    protected Gson gson = new Gson();

    protected OAuthClientCredentialsHandler(String clientId, String secretId, String authUrl) {
        this.clientId = clientId;
        this.secretId = secretId;
        this.authUrl = authUrl;
    }

    @Override
    public Map<String, String> authorize() throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", clientId);
        form.put("client_secret", secretId);
        return extractResponse(OAuthForms.postForm(authUrl, form, timeout));
    }

    protected abstract Map<String, String> extractResponse(HttpResponse<String> response) throws IOException;
}
