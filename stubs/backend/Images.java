/*
 * The image store of the payment backend stand-in (PaymentBackend), which can't be had here: the pictures the
 * backend's answers point at (e.g. the payment types of a checkout screen, by screen density), served under
 * <url>images/<name>. A name it doesn't keep answers 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Images {

    private static final Map<PaymentBackend, Images> PARTS =
            Collections.synchronizedMap(new WeakHashMap<PaymentBackend, Images>());

    private final PaymentBackend backend;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private Images(PaymentBackend backend) {
        this.backend = backend;
    }

    public static void addTo(PaymentBackend backend) {
        Images part = new Images(backend);
        PARTS.put(backend, part);
        backend.serve("/images/", part::serve);
    }

    /** This part of the backend. */
    public static Images of(PaymentBackend backend) {
        return PARTS.get(backend);
    }

    /** Keeps a PNG image under the name; its URL. */
    public String put(String name, byte[] png) {
        images.put(name, png);
        return backend.apiUrl() + "images/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        PaymentBackend.reply(exchange, 200, "image/png", images.get(exchange.getRequestURI().getPath().substring("/images/".length())));
    }
}
