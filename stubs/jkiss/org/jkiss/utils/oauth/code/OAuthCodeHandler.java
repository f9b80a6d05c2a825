// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils.oauth.code;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jkiss.utils.oauth.IOAuthHandler;
import org.jkiss.utils.oauth.OAuthForms;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Authorization-code flow with PKCE: a local HTTP server on callbackPort receives the redirect
 * that carries the code, which is then exchanged at tokenURL.
 */
public abstract class OAuthCodeHandler implements IOAuthHandler {

    private static final Logger log = Logger.getLogger(OAuthCodeHandler.class.getName());

    protected final String clientId;
    protected final String secretId;
    protected final String authUrl;
    protected final String tokenURL;
    protected final String callbackEndpoint;
    protected final String redirectUri;
    protected final int callbackPort;
    protected String codeChallenge;
    protected String state;
    /** Request timeout in seconds. */
    protected int timeout = 30;
    protected Gson gson = new Gson();

    protected OAuthCodeHandler(String clientId, String secretId, String authUrl, String tokenURL,
            String callbackEndpoint, String redirectUri, int callbackPort) {
        this.clientId = clientId;
        this.secretId = secretId;
        this.authUrl = authUrl;
        this.tokenURL = tokenURL;
        this.callbackEndpoint = callbackEndpoint;
        this.redirectUri = redirectUri;
        this.callbackPort = callbackPort;
    }

    protected abstract String buildAuthUrl() throws IOException;

    protected abstract Map<String, String> extractResponse(HttpResponse<String> response) throws IOException;

    @Override
    public Map<String, String> authorize() throws IOException {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String codeVerifier = base64.encodeToString(random);
        try {
            codeChallenge = base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", callbackPort), 0);
        server.createContext(callbackEndpoint, exchange -> {
            Map<String, String> query = parseQuery(exchange);
            respond(exchange, query.containsKey("code") ? "Authorization complete. You can close this window." : "Authorization failed.");
            callback.complete(query);
        });
        Map<String, String> query;
        server.start();
        try {
            String url = buildAuthUrl();
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                log.info("open this URL in a browser: " + url);
            }
            query = callback.get(5, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new IOException("No OAuth callback within 5 minutes", e);
        } finally {
            server.stop(0);
        }
        if (query.containsKey("error")) {
            throw new IOException("OAuth authorization failed: " + query.get("error"));
        }
        String code = query.get("code");
        if (code == null) {
            throw new IOException("No authorization code in the OAuth callback");
        }

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("client_id", clientId);
        form.put("client_secret", secretId);
        form.put("redirect_uri", redirectUri != null ? redirectUri : "http://localhost:" + callbackPort + callbackEndpoint);
        form.put("code_verifier", codeVerifier);
        return extractResponse(OAuthForms.postForm(tokenURL, form, timeout));
    }

    private static Map<String, String> parseQuery(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, String message) throws IOException {
        byte[] body = ("<html><body><p>" + message + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public abstract static class OAuthCodeHandlerBuilder<T extends OAuthCodeHandler> {

        protected String clientId;
        protected String secretId;
        protected String authUrl;
        protected String tokenURL;
        protected String callbackEndpoint;
        protected String redirectUri;
        protected int callbackPort;

        public OAuthCodeHandlerBuilder<T> withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withSecretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withTokenUrl(String tokenURL) {
            this.tokenURL = tokenURL;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withCallbackEndpoint(String callbackEndpoint) {
            this.callbackEndpoint = callbackEndpoint;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withCallbackPort(int callbackPort) {
            this.callbackPort = callbackPort;
            return this;
        }

        public T build() {
            return createOAuthCodeHandler();
        }

        protected abstract T createOAuthCodeHandler();
    }
}
