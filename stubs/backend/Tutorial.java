/*
 * The checkout tutorial part of the payment backend stand-in (see PaymentBackend, Checkout). The
 * real backend's tutorial can't be had here. A merchant the tutorial is shown to (showTo) gets an
 * information screen first in checkout_flow: the tutorial page of this backend in a WebView, a
 * continue button to the payment options, and a switch "show it again" whose ref the backend gives
 * out for that merchant's tutorial. It answers:
 * - GET <url>tutorial/checkout with the merchant's access token (Authorization: Bearer <token>): the
 *   tutorial page, in the merchant's name; without a valid token 401;
 * - merchant_tutorial_update {switch_ref, switch_value}: keeps whether the merchant of that switch
 *   sees the tutorial again (false: no more); an unknown ref is refused.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Tutorial {

    static final String SCREEN = "checkout_tutorial";
    static final String PAGE = "tutorial/checkout";

    private final PaymentBackend backend;
    /** The merchants who see the tutorial. */
    private final Set<String> shownTo = ConcurrentHashMap.newKeySet();
    /** The switch refs given out, with the merchant each belongs to. */
    private final Map<String, String> switches = new ConcurrentHashMap<>();

    private Tutorial(PaymentBackend backend) {
        this.backend = backend;
    }

    /** Adds the tutorial to the backend. */
    public static Tutorial addTo(PaymentBackend backend) {
        Tutorial tutorial = new Tutorial(backend);
        backend.answer("merchant_tutorial_update", tutorial::update);
        backend.serve("/" + PAGE, tutorial::page);
        backend.checkout.flowPart(tutorial::addScreen);
        return tutorial;
    }

    /** The merchant sees the tutorial at the start of a checkout. */
    public void showTo(String merchantCode) {
        shownTo.add(merchantCode);
    }

    public boolean isShownTo(String merchantCode) {
        return shownTo.contains(merchantCode);
    }

    private void addScreen(String merchantCode, String country, JsonObject result) {
        if (!shownTo.contains(merchantCode)) {
            return;
        }
        String ref = UUID.randomUUID().toString();
        switches.put(ref, merchantCode);
        JsonObject screen = Checkout.screen(SCREEN, "INFORMATION", "How to take a payment");
        screen.addProperty("url", backend.apiUrl() + PAGE);
        JsonArray buttons = new JsonArray();
        buttons.add(Checkout.button("continue", "Continue", Checkout.directive("OPEN_SCREEN", result.get("show_screen").getAsString())));
        screen.add("buttons", buttons);
        JsonObject directive = new JsonObject();
        directive.addProperty("action", "API_CALL");
        directive.addProperty("api", "TRIANGLE");
        directive.addProperty("method", "MERCHANT_TUTORIAL_UPDATE");
        JsonObject switchControl = new JsonObject();
        switchControl.addProperty("ref", ref);
        switchControl.addProperty("text", "Show this again");
        switchControl.addProperty("default_value", true);
        switchControl.add("directive", directive);
        screen.add("switch_control", switchControl);
        result.getAsJsonArray("screens").add(screen);
        result.addProperty("show_screen", SCREEN);
    }

    private void update(JsonObject params, JsonObject answer) {
        String merchantCode = switches.get(String.valueOf(PaymentBackend.string(params, "switch_ref")));
        JsonElement value = params.get("switch_value");
        if (merchantCode == null || value == null || !value.isJsonPrimitive()) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "No such tutorial switch"));
            return;
        }
        if (value.getAsBoolean()) {
            shownTo.add(merchantCode);
        } else {
            shownTo.remove(merchantCode);
        }
        answer.addProperty("result", "ok");
    }

    private void page(HttpExchange exchange) throws IOException {
        String merchantCode = backend.caller(exchange);
        byte[] body;
        int status;
        if (merchantCode == null) {
            status = 401;
            body = "Not logged in".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = ("<html><body><h1>How to take a payment</h1><p>Merchant " + merchantCode
                    + ": choose how the customer pays, then follow the screens.</p></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        PaymentBackend.reply(exchange, status, status == 200 ? "text/html; charset=utf-8" : "text/plain", body);
    }
}
