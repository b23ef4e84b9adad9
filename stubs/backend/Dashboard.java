/*
 * The dashboard part of the payment backend stand-in (PaymentBackend), which can't be had here.
 * get_token gives a one-time token: for the merchant whose session comes with the call, or for a sign-up
 * when none does. The dashboard site (<url>dashboard/<route>?c=<token>) serves its page once for a token it
 * gave out (the token is then spent) and refuses any other with 403. The page talks to the app through the
 * JavaScript bridge "Android": it sends {token, directive: {action, params}} messages (show_progress as it
 * loads, get_device_info, store_credentials after a sign-up, dismiss) and hears the app's answers as the
 * document event "AndroidSends".
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Dashboard {

    private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Dashboard</title>\n"
            + "<script>\n"
            + "var token = new URLSearchParams(location.search).get('c');\n"
            + "function send(action, params) {\n"
            + "  Android.send(JSON.stringify({token: token, directive: {action: action, params: params || {}}}));\n"
            + "}\n"
            + "document.addEventListener('AndroidSends', function (e) { window.deviceInfo = e.detail; });\n"
            + "window.onload = function () { send('get_device_info'); send('show_progress', {progress: 100}); };\n"
            + "function signUp(form) {\n"
            + "  send('store_credentials', {credentials: {user: form.user.value, pwd: form.pwd.value}});\n"
            + "  send('dismiss');\n"
            + "  return false;\n"
            + "}\n"
            + "</script></head><body>\n"
            + "<h1>%s</h1>\n"
            + "<form onsubmit=\"return signUp(this)\"><input name=\"user\"><input name=\"pwd\" type=\"password\">"
            + "<button>OK</button></form>\n"
            + "<button onclick=\"send('dismiss')\">Close</button>\n"
            + "</body></html>\n";

    /** The one-time tokens given out: token -> merchant code ("" for a sign-up). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void addTo(PaymentBackend backend) {
        Dashboard part = new Dashboard();
        backend.answer("get_token", (params, answer) -> {
            String token = UUID.randomUUID().toString();
            String merchantCode = backend.caller();
            part.tokens.put(token, merchantCode == null ? "" : merchantCode);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            answer.add("result", result);
        });
        backend.serve("/dashboard/", part::page);
    }

    private void page(HttpExchange exchange) throws IOException {
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("c=")) {
                    token = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
        }
        String merchantCode = token == null ? null : tokens.remove(token);
        byte[] body;
        int status;
        if (merchantCode == null) {
            status = 403;
            body = "<!DOCTYPE html>\n<html><body>This link is no longer valid.</body></html>\n".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = String.format(PAGE, merchantCode.isEmpty() ? "Sign up" : "Merchant " + merchantCode)
                    .getBytes(StandardCharsets.UTF_8);
        }
        PaymentBackend.reply(exchange, status, "text/html; charset=utf-8", body);
    }
}
