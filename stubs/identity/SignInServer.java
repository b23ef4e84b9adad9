/*
 * Stand-in for the sign-in service (an OAuth 2.0 / OpenID Connect authorization server) that the identity module
 * (com.fenvevo.identity.auth, through AppAuth) signs in with. The real service can't be had here; this one answers
 * on loopback over HTTPS (AppAuth opens HTTPS connections only) with a key pair that it makes at start with the
 * JDK's keytool, and it knows the accounts a test gives it:
 * - GET  /.well-known/openid-configuration: its discovery document;
 * - POST /authorize: the sign-in form, sent to the authorization request's URL with username and password;
 *   right ones redirect (302) to the request's redirect_uri with a one-time code and the state, wrong ones with
 *   error=access_denied;
 * - POST /token: grant_type authorization_code (the code once, with the redirect_uri and client_id it was given
 *   for and the PKCE code_verifier of its code_challenge) or refresh_token; answers a new access token and refresh
 *   token (its lifetime set by the test), or 400 {"error":"invalid_grant"}.
 * The app is pointed at it by the URL it is given (url()); trust() makes HTTPS connections trust its key.
 */
package identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInServer {

    private static final char[] PASSWORD = "signin".toCharArray();

    private final HttpsServer server;
    private final SSLContext sslContext;
    private final Map<String, String> accounts;
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private SSLSocketFactory previousFactory;
    /** The lifetime of the access tokens it issues (expires_in). */
    public volatile int tokenLifetimeSeconds = 3600;

    /** @param accounts username to password */
    public SignInServer(Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        sslContext = makeSslContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/.well-known/openid-configuration", exchange -> {
            String base = url();
            JSONObject discovery = new JSONObject();
            try {
                discovery.put("issuer", base)
                        .put("authorization_endpoint", base + "/authorize")
                        .put("token_endpoint", base + "/token")
                        .put("jwks_uri", base + "/jwks")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("subject_types_supported", new JSONArray().put("public"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
                        .put("code_challenge_methods_supported", new JSONArray().put("S256"));
            } catch (Exception e) {
                throw new IOException(e);
            }
            send(exchange, 200, discovery.toString());
        });
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes HTTPS connections trust this server's key, as a device trusts the real service. */
    public void trust() {
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public void stop() {
        if (previousFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "<form method=post><input name=username><input name=password type=password></form>");
            return;
        }
        Map<String, String> request = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String redirectUri = request.get("redirect_uri");
        if (redirectUri == null || !"code".equals(request.get("response_type")) || request.get("client_id") == null) {
            send(exchange, 400, "invalid_request");
            return;
        }
        String password = accounts.get(form.get("username"));
        String answer;
        if (password != null && password.equals(form.get("password"))) {
            String code = newToken();
            codes.put(code, request);
            answer = "code=" + code;
        } else {
            answer = "error=access_denied";
        }
        if (request.get("state") != null) {
            answer += "&state=" + URLEncoder.encode(request.get("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        boolean granted = false;
        if ("authorization_code".equals(grant)) {
            Map<String, String> request = codes.remove(String.valueOf(form.get("code")));
            granted = request != null
                    && request.get("redirect_uri").equals(form.get("redirect_uri"))
                    && request.get("client_id").equals(form.get("client_id"))
                    && verifierMatches(request, form.get("code_verifier"));
        } else if ("refresh_token".equals(grant)) {
            granted = refreshTokens.remove(String.valueOf(form.get("refresh_token"))) != null;
        }
        if (!granted) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, grant);
        String answer;
        try {
            answer = new JSONObject()
                    .put("access_token", newToken())
                    .put("token_type", "Bearer")
                    .put("expires_in", tokenLifetimeSeconds)
                    .put("refresh_token", refreshToken)
                    .toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer);
    }

    private static boolean verifierMatches(Map<String, String> request, String verifier) {
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String expected = "S256".equals(request.get("code_challenge_method"))
                    ? Base64.getUrlEncoder().withoutPadding().encodeToString(digest) : verifier;
            return expected.equals(challenge);
        } catch (Exception e) {
            return false;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A fresh self-signed key for 127.0.0.1, made with keytool; the same store serves as key and trust store. */
    private static SSLContext makeSslContext() throws Exception {
        File store = File.createTempFile("signin", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "signin", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), new SecureRandom());
        return context;
    }
}
