/*
 * Stand-in for the licence server that LicensePreference asks (http://licensing.example/vrp/check_license_elio.php).
 * The real server can't be had here, so this one answers on loopback and refuses every licence: it reads the
 * JSON the app posts and answers {"isValid":false,"level":0}; a request without the four fields gets 400.
 * The app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so the URL in the code stays.
 */
package licensing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LicenseServer {

    private final HttpServer server;
    /** The request bodies received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/vrp/check_license_elio.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            int status = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(body);
                for (String field : new String[]{"company", "ico", "dkp", "code"}) {
                    request.getString(field);
                }
                answer = new JSONObject().put("isValid", false).put("level", 0).toString();
            } catch (Exception e) {
                status = 400;
                answer = "{}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** Points the app's HTTP requests at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
