/*
 * The audio-jack reader's speed configurations of the payment backend stand-in (PaymentBackend), which can't be had
 * here: the Manchester modem's divider ranges (named configurations, "default" for phones no filter names) and,
 * per phone model, filters by Android API level that pick a configuration. It serves what it keeps as the JSON the
 * SDK reads (Models/SpeedNegotiationConfigurations) under <url>man/speed_configuration-android.json; with no
 * configuration kept it answers 404.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SpeedConfigurations {

    private static final Map<PaymentBackend, SpeedConfigurations> PARTS =
            Collections.synchronizedMap(new WeakHashMap<PaymentBackend, SpeedConfigurations>());

    private final JsonObject configurations = new JsonObject();
    private final JsonObject devices = new JsonObject();

    public static void addTo(PaymentBackend backend) {
        SpeedConfigurations part = new SpeedConfigurations();
        PARTS.put(backend, part);
        backend.serve("/man/speed_configuration-android.json", part::serve);
    }

    /** This part of the backend. */
    public static SpeedConfigurations of(PaymentBackend backend) {
        return PARTS.get(backend);
    }

    /** Keeps a configuration: the reader's (rx) and the phone's (tx) divider, where negotiation starts and its target. */
    public synchronized void configuration(String name, int rxStart, int rxTarget, int txStart, int txTarget, boolean useVoiceRec) {
        JsonObject config = new JsonObject();
        config.addProperty("description", name);
        config.addProperty("rx_start", rxStart);
        config.addProperty("rx_target", rxTarget);
        config.addProperty("tx_start", txStart);
        config.addProperty("tx_target", txTarget);
        config.addProperty("use_voice_rec", useVoiceRec);
        configurations.add(name, config);
    }

    /** A phone model on API levels apiLevelLe and below (null: any) gets the named configuration. */
    public synchronized void device(String model, Integer apiLevelLe, String configuration) {
        if (!devices.has(model)) {
            devices.add(model, new JsonArray());
        }
        JsonObject filter = new JsonObject();
        filter.addProperty("config", configuration);
        filter.addProperty("api_level_le", apiLevelLe);
        devices.getAsJsonArray(model).add(filter);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = null;
        synchronized (this) {
            if (configurations.size() > 0) {
                JsonObject json = new JsonObject();
                json.add("devices", devices);
                json.add("configurations", configurations);
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        PaymentBackend.reply(exchange, 200, "application/json", body);
    }
}
