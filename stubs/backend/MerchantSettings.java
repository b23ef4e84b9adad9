/*
 * The merchant-settings part of the payment backend stand-in (PaymentBackend), which can't be had here.
 * It keeps, per merchant account: its feature settings (e.g. cash_payment, mobile_payment, reader_payment:
 * "on", "off", or "unavailable" where the merchant may not change them; a feature never set is unavailable),
 * the checkout preferences it may choose from (payment method / card reader: id, title, keywords) with the
 * one chosen, and its accounts with the POS vendors (credentials_adyen, credentials_stone).
 * A checkout's read_card screen comes with the card readers its preferences allow (checkout_flow's readers).
 * Login's answer carries them (settings, checkout_preferences, user; every merchant's settings name the chosen
 * checkout_preference_id, 0 while none is offered). update_settings {settings: {name: value}}
 * changes them for the merchant whose session comes with the call: a checkout_preference_id must be one of
 * the merchant's, a feature must be one the merchant may change, set to "on" or "off". It answers the
 * merchant's details as they are then, or an error that changes nothing.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MerchantSettings {

    public static final int ERROR_NOT_LOGGED_IN = 401;
    public static final int ERROR_NOT_ALLOWED = 403;

    private static final Map<PaymentBackend, MerchantSettings> PARTS =
            Collections.synchronizedMap(new WeakHashMap<PaymentBackend, MerchantSettings>());

    private static final class Merchant {
        final JsonObject settings = new JsonObject();
        final JsonArray preferences = new JsonArray();
        final JsonObject user = new JsonObject();
    }

    private final PaymentBackend backend;
    private final Map<String, Merchant> merchants = new ConcurrentHashMap<>();

    private MerchantSettings(PaymentBackend backend) {
        this.backend = backend;
    }

    public static void addTo(PaymentBackend backend) {
        MerchantSettings part = new MerchantSettings(backend);
        PARTS.put(backend, part);
        backend.answer("update_settings", part::update);
        backend.details(part::addTo);
        backend.checkout.flowPart(part::readers);
    }

    /** This part of the backend. */
    public static MerchantSettings of(PaymentBackend backend) {
        return PARTS.get(backend);
    }

    private Merchant merchant(String merchantCode) {
        return merchants.computeIfAbsent(merchantCode, code -> new Merchant());
    }

    /** Sets one of the merchant's features: "on", "off" or "unavailable". */
    public void feature(String merchantCode, String name, String value) {
        synchronized (merchant(merchantCode)) {
            merchant(merchantCode).settings.addProperty(name, value);
        }
    }

    /** The merchant's setting (a feature's value, or checkout_preference_id), or null. */
    public String setting(String merchantCode, String name) {
        synchronized (merchant(merchantCode)) {
            return PaymentBackend.string(merchant(merchantCode).settings, name);
        }
    }

    /** Offers the merchant a checkout preference; the first one offered is the one chosen until it changes. */
    public void checkoutPreference(String merchantCode, int id, String title, String... keywords) {
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            JsonObject preference = new JsonObject();
            preference.addProperty("id", id);
            preference.addProperty("title", title);
            JsonArray words = new JsonArray();
            for (String keyword : keywords) {
                words.add(keyword);
            }
            preference.add("keywords", words);
            merchant.preferences.add(preference);
            if (!merchant.settings.has("checkout_preference_id")) {
                merchant.settings.addProperty("checkout_preference_id", id);
            }
        }
    }

    /** The merchant's account with the POS vendor Adyen. */
    public void adyenAccount(String merchantCode, String username, String password) {
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", username);
        credentials.addProperty("password", password);
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            merchant.user.add("credentials_adyen", credentials);
        }
    }

    /** The merchant's account with the POS vendor Stone. */
    public void stoneAccount(String merchantCode, String credentials) {
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            merchant.user.addProperty("credentials_stone", credentials);
        }
    }

    private void addTo(String merchantCode, JsonObject details) {
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            // on top of what the other parts (the shop) put there
            JsonObject settings = details.has("settings") ? details.getAsJsonObject("settings") : new JsonObject();
            for (Map.Entry<String, JsonElement> setting : merchant.settings.entrySet()) {
                settings.add(setting.getKey(), setting.getValue().deepCopy());
            }
            if (!settings.has("checkout_preference_id")) {
                settings.addProperty("checkout_preference_id", 0); // a merchant offered none has none chosen
            }
            details.add("settings", settings);
            details.add("checkout_preferences", merchant.preferences.deepCopy());
            details.add("user", merchant.user.deepCopy());
        }
    }

    /**
     * With the checkout's read_card screen, the card readers the merchant's checkout preferences allow, as the SDK
     * reads them (readers: api, description, ...): the PIN+ for a preference with the keyword "pin+".
     */
    private void readers(String merchantCode, String country, JsonObject flow) {
        JsonArray readers = new JsonArray();
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            for (JsonElement preference : merchant.preferences) {
                if (readers.size() == 0 && preference.getAsJsonObject().getAsJsonArray("keywords").contains(new JsonPrimitive("pin+"))) {
                    JsonObject reader = new JsonObject();
                    reader.addProperty("api", "TXGW_GARNETEC_READER");
                    reader.addProperty("description", "PIN+");
                    reader.addProperty("ignore_card_schemes", true);
                    readers.add(reader);
                }
            }
        }
        for (JsonElement screen : flow.getAsJsonArray("screens")) {
            if ("READ_CARD".equals(PaymentBackend.string(screen.getAsJsonObject(), "type"))) {
                flow.add("readers", readers);
            }
        }
    }

    private void update(JsonObject params, JsonObject answer) {
        String merchantCode = backend.caller();
        if (merchantCode == null) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }
        if (!params.has("settings") || !params.get("settings").isJsonObject()) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "settings needed"));
            return;
        }
        JsonObject changes = params.getAsJsonObject("settings");
        Merchant merchant = merchant(merchantCode);
        synchronized (merchant) {
            for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                String refused = refusal(merchant, change.getKey(), change.getValue());
                if (refused != null) {
                    answer.add("error", PaymentBackend.error(ERROR_NOT_ALLOWED, refused));
                    return;
                }
            }
            for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                merchant.settings.add(change.getKey(), change.getValue());
            }
        }
        answer.add("result", backend.loginDetails(merchantCode));
    }

    /** Why the change can't be made, or null. */
    private static String refusal(Merchant merchant, String name, JsonElement value) {
        if (!value.isJsonPrimitive()) {
            return "Invalid value of " + name;
        }
        if (name.equals("checkout_preference_id")) {
            for (JsonElement preference : merchant.preferences) {
                if (preference.getAsJsonObject().get("id").getAsString().equals(value.getAsString())) {
                    return null;
                }
            }
            return "No such checkout preference: " + value.getAsString();
        }
        String current = PaymentBackend.string(merchant.settings, name);
        if (current == null || current.equals("unavailable")) {
            return name + " is not available to the merchant";
        }
        if (!value.getAsString().equals("on") && !value.getAsString().equals("off")) {
            return "Invalid value of " + name + ": " + value.getAsString();
        }
        return null;
    }
}
