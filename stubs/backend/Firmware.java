/*
 * The card readers' firmware updates of the payment backend stand-in (PaymentBackend), which can't be had here.
 * It holds the firmware files a test adds (reader type as ReaderType.getName() names it, version "a.b.c", the
 * file and its signature, if any) and answers the transaction gateway's get_fw_update {reader_type,
 * firmware_version}: up_to_date with no files when it holds none newer for that reader type, else the newer
 * files in version order (firmware_url, signature_url, firmware_vsn_int). It serves the files under
 * <url>firmware/<name>; a name it doesn't hold answers 404.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Firmware {

    private static final Map<PaymentBackend, Firmware> PARTS =
            Collections.synchronizedMap(new WeakHashMap<PaymentBackend, Firmware>());

    private static final class File {
        final String readerType;
        final String version;
        final String name;
        final boolean signed;

        File(String readerType, String version, String name, boolean signed) {
            this.readerType = readerType;
            this.version = version;
            this.name = name;
            this.signed = signed;
        }
    }

    private final PaymentBackend backend;
    private final List<File> files = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();

    private Firmware(PaymentBackend backend) {
        this.backend = backend;
    }

    public static void addTo(PaymentBackend backend) {
        Firmware part = new Firmware(backend);
        PARTS.put(backend, part);
        backend.answer("get_fw_update", part::update);
        backend.serve("/firmware/", part::serve);
    }

    /** This part of the backend. */
    public static Firmware of(PaymentBackend backend) {
        return PARTS.get(backend);
    }

    /** Holds a firmware file for the reader type (e.g. "garnetec_gmx", "chipsig"); signature may be null. */
    public void add(String readerType, String version, byte[] firmware, byte[] signature) {
        String name = readerType + "-" + version + "-" + files.size();
        served.put(name + ".bin", firmware);
        if (signature != null) {
            served.put(name + ".sig", signature);
        }
        files.add(new File(readerType, version, name, signature != null));
    }

    private void update(JsonObject params, JsonObject answer) {
        String readerType = PaymentBackend.string(params, "reader_type");
        String version = PaymentBackend.string(params, "firmware_version");
        if (readerType == null || version == null) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "reader_type and firmware_version needed"));
            return;
        }
        List<File> newer = new java.util.ArrayList<>();
        for (File file : files) {
            if (file.readerType.equals(readerType) && compare(file.version, version) > 0) {
                newer.add(file);
            }
        }
        newer.sort((a, b) -> compare(a.version, b.version));
        String url = backend.apiUrl() + "firmware/";
        JsonArray firmware = new JsonArray();
        for (File file : newer) {
            JsonObject entry = new JsonObject();
            entry.addProperty("firmware_url", url + file.name + ".bin");
            if (file.signed) {
                entry.addProperty("signature_url", url + file.name + ".sig");
            }
            entry.addProperty("firmware_vsn_int", Integer.parseInt(file.version.replace(".", "")));
            firmware.add(entry);
        }
        JsonObject result = new JsonObject();
        result.addProperty("up_to_date", newer.isEmpty());
        result.add("firmware", firmware);
        answer.add("result", result);
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    private static int compare(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length && !as[i].isEmpty() ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length && !bs[i].isEmpty() ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        PaymentBackend.reply(exchange, 200, "application/octet-stream",
                served.get(exchange.getRequestURI().getPath().substring("/firmware/".length())));
    }
}
