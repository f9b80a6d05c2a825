// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils.oauth.code;

import org.jkiss.utils.oauth.OAuthForms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an authorization URL: parameters start with response_type=code, keep call order, replace
 * on a repeated name, and are encoded after '?' by OAuthForms.encode.
 */
public class OAuthRequestURLBuilder {

    private final String authUrl;
    private final Map<String, String> params = new LinkedHashMap<>();

    public OAuthRequestURLBuilder(String authUrl) {
        this.authUrl = authUrl;
        params.put("response_type", "code");
    }

    public OAuthRequestURLBuilder withClientId(String clientId) {
        return withParam("client_id", clientId);
    }

    public OAuthRequestURLBuilder withRedirectURI(String redirectUri) {
        return withParam("redirect_uri", redirectUri);
    }

    public OAuthRequestURLBuilder withCodeChallenge(String codeChallenge) {
        return withParam("code_challenge", codeChallenge).withParam("code_challenge_method", "S256");
    }

    public OAuthRequestURLBuilder withPrompt(String prompt) {
        return withParam("prompt", prompt);
    }

    public OAuthRequestURLBuilder withState(String state) {
        return withParam("state", state);
    }

    public OAuthRequestURLBuilder withParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    // This builder adds no default scope, so there is nothing to disable.
    public OAuthRequestURLBuilder disableDefaultScope() {
        return this;
    }

    public String build() {
        return authUrl + "?" + OAuthForms.encode(params);
    }
}
