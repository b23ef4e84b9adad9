/*
 * Stand-in for the payment backend of the card-payment SDK (com.fenvevo.merchant): the JSON-RPC 2.0
 * API (base <url>api/0.1/<target>) and the transaction gateway (<url>txgw/); the dashboard URL
 * (<url>dashboard/) is served by stubs/backend/Dashboard. The real backend can't be had here, so this one answers on loopback.
 * It keeps its own merchant accounts (addAccount) and answers each call from the request it gets:
 * - login {username, password} or {access_token}: checks them against its accounts and sessions and
 *   answers the merchant's details with a new access token, or an error;
 * - check_token {access_token}: true for a session it gave out, else an error;
 * - log {message ...}: keeps the record and answers "ok".
 * Other methods are answered by the parts that add them (answer), each in its own file; the rest get
 * JSON-RPC's "method not found", a body that is no JSON "parse error". A call's session is the access token
 * sent with it as "Authorization: Bearer <token>" (caller()).
 * The SDK finds it through its backend URLs (the url_<env>_* settings or a custom environment).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentBackend {

    /** JSON-RPC error codes of this backend. */
    public static final int ERROR_PARSE = -32700;
    public static final int ERROR_METHOD_NOT_FOUND = -32601;
    public static final int ERROR_INVALID_PARAMS = -32602;
    public static final int ERROR_INVALID_CREDENTIALS = 401;

    private static final class Account {
        final String password;
        final String merchantCode;
        final String businessName;

        Account(String password, String merchantCode, String businessName) {
            this.password = password;
            this.merchantCode = merchantCode;
            this.businessName = businessName;
        }
    }

    /** Answers one JSON-RPC method: reads the params and puts "result" or "error" into the answer. */
    public interface Method {
        void answer(JsonObject params, JsonObject answer);
    }

    /** Adds to the merchant's details in the login answer; each part of the backend adds its own. */
    public interface Details {
        void add(String merchantCode, JsonObject login);
    }

    private final Map<String, Method> methods = new ConcurrentHashMap<>();
    private final List<Details> details = new CopyOnWriteArrayList<>();
    /** The access token sent with the request being answered ("Authorization: Bearer <token>"). */
    private final ThreadLocal<String> callerToken = new ThreadLocal<>();
    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The support line every merchant's details name, as a real account's do. */
    private volatile String supportPhone = "+420 800 100 200";
    /** The JSON-RPC requests received, in order. */
    public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** The log records the SDK sent. */
    public final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** The checkout part: the merchants' shops and their transactions. */
    public final Checkout checkout;
    /** The SMS payment part: payment links sent to customers' phones. */
    public final SmsCheckout sms;
    /** The checkout tutorial part: its page and whether a merchant still sees it. */
    public final Tutorial tutorial;
    /** The transaction gateway's manual card entry. */
    public final ManualEntry manualEntry;

    /** Starts on a free loopback port. */
    public PaymentBackend() throws IOException {
        this(0);
    }

    public PaymentBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/0.1/", this::handle);
        server.createContext("/txgw/", this::handle);
        checkout = Checkout.addTo(this);
        sms = SmsCheckout.addTo(this);
        tutorial = Tutorial.addTo(this);
        TransactionGateway.addTo(this);
        MerchantSettings.addTo(this);
        Dashboard.addTo(this);
        Images.addTo(this);
        Firmware.addTo(this);
        SpeedConfigurations.addTo(this);
        manualEntry = ManualEntry.addTo(this);
        server.start();
    }

    /** Adds the answer to a method; each part of the backend (checkout, settings, ...) adds its own. Returns the answer it replaces. */
    public Method answer(String method, Method answering) {
        return methods.put(method, answering);
    }

    /** Adds to the merchant's details in the login answer. */
    public void details(Details adding) {
        details.add(adding);
    }

    /** The merchant code of the account logged in with this access token, or null. */
    private String merchantOf(String accessToken) {
        String email = accessToken == null ? null : sessions.get(accessToken);
        return email == null ? null : accounts.get(email).merchantCode;
    }

    /** The merchant whose access token came with the request being answered, or null. */
    public String caller() {
        return merchantOf(callerToken.get());
    }

    /** The merchant whose access token came with this request to a page ("Authorization: Bearer <token>"), or null. */
    public String caller(HttpExchange exchange) {
        return merchantOf(token(exchange));
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /** Serves the pages under a path of the backend's URL (e.g. the dashboard site). */
    public void serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The merchant's details, as login answers them (without the access token). */
    public JsonObject loginDetails(String merchantCode) {
        for (Account account : accounts.values()) {
            if (account.merchantCode.equals(merchantCode)) {
                return details(account);
            }
        }
        return null;
    }

    public void addAccount(String email, String password, String merchantCode, String businessName) {
        accounts.put(email, new Account(password, merchantCode, businessName));
    }

    /** Another support line for the merchants' details (data.support_phone), as they show it, e.g. "+420 800 100 200". */
    public void supportPhone(String number) {
        supportPhone = number;
    }

    /** The base URL of the API: the SDK's url_<env>_api. */
    public String apiUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public String transactionGatewayUrl() {
        return apiUrl() + "txgw/";
    }

    public String dashboardUrl() {
        return apiUrl() + "dashboard/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            answer.add("id", null);
            answer.add("error", error(ERROR_PARSE, "Parse error"));
            send(exchange, answer);
            return;
        }
        requests.add(request);
        callerToken.set(token(exchange));
        answer.add("id", request.get("id"));
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        String method = request.has("method") ? request.get("method").getAsString() : "";
        switch (method) {
            case "login":
                login(params, answer);
                break;
            case "check_token":
                if (sessions.containsKey(string(params, "access_token"))) {
                    answer.addProperty("result", true);
                } else {
                    answer.add("error", error(ERROR_INVALID_CREDENTIALS, "Invalid access token"));
                }
                break;
            case "log":
                logs.add(params);
                answer.addProperty("result", "ok");
                break;
            default:
                Method answering = methods.get(method);
                if (answering != null) {
                    answering.answer(params, answer);
                    break;
                }
                answer.add("error", error(ERROR_METHOD_NOT_FOUND, "Method not found: " + method));
        }
        send(exchange, answer);
    }

    private void login(JsonObject params, JsonObject answer) {
        String email;
        if (params.has("access_token")) {
            email = sessions.get(string(params, "access_token"));
        } else if (params.has("username") && params.has("password")) {
            email = string(params, "username");
            Account account = accounts.get(email);
            if (account == null || !account.password.equals(string(params, "password"))) {
                email = null;
            }
        } else {
            answer.add("error", error(ERROR_INVALID_PARAMS, "username and password or access_token needed"));
            return;
        }
        if (email == null) {
            answer.add("error", error(ERROR_INVALID_CREDENTIALS, "Invalid username or password"));
            return;
        }
        Account account = accounts.get(email);
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);

        JsonObject result = details(account);
        result.addProperty("access_token", token);
        answer.add("result", result);
    }

    private JsonObject details(Account account) {
        JsonObject business = new JsonObject();
        business.addProperty("merchant_code", account.merchantCode);
        business.addProperty("business_name", account.businessName);
        JsonObject result = new JsonObject();
        result.add("business", business);
        result.add("checkout_preferences", new JsonArray());
        JsonObject data = new JsonObject();
        if (supportPhone != null) {
            JsonObject phone = new JsonObject();
            phone.addProperty("formatted", supportPhone);
            phone.addProperty("unformatted", supportPhone.replaceAll("[^+0-9]", ""));
            data.add("support_phone", phone);
        }
        result.add("data", data);
        for (Details adding : details) {
            adding.add(account.merchantCode, result);
        }
        return result;
    }

    public static String string(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static JsonObject error(int code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("data", data);
        return error;
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers an HTTP request of a part with the body, or with 404 where there is none (null). */
    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
