/*
 * Stand-in for the network card terminal that NexoClient pays through (a device that can't be had here).
 * It listens on loopback and answers each nexo-style PaymentRequest (JSON) for the one card that is presented to
 * it: the payment is approved while the amount is within the card's limit and the currency is the terminal's,
 * else refused. The answer carries the request's ServiceID, the card's brand, masked number, AID and sequence
 * number, a transaction id and an approval code of its own. The app's setting "nexoAddress" points at it.
 */
package nexo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class NexoTerminal {

    private final HttpServer server;
    private final AtomicInteger transactions = new AtomicInteger();

    public NexoTerminal(String brand, String pan, String aid, String seq, BigDecimal limit) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            int status = 200;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("SaleToPOIRequest");
                JSONObject header = request.getJSONObject("MessageHeader");
                JSONObject amounts = request.getJSONObject("PaymentRequest").getJSONObject("PaymentTransaction").getJSONObject("AmountsReq");
                BigDecimal amount = new BigDecimal(amounts.getString("RequestedAmount"));
                int number = transactions.incrementAndGet();

                JSONObject response;
                JSONObject payment = new JSONObject();
                if (!"EUR".equals(amounts.getString("Currency"))) {
                    response = new JSONObject().put("Result", "Failure").put("ErrorCondition", "NotAllowed")
                            .put("AdditionalResponse", "Currency not supported");
                } else if (amount.compareTo(limit) > 0) {
                    response = new JSONObject().put("Result", "Failure").put("ErrorCondition", "Refusal")
                            .put("AdditionalResponse", "Declined by issuer");
                } else {
                    response = new JSONObject().put("Result", "Success");
                    String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
                    payment.put("PaymentResult", new JSONObject()
                            .put("PaymentInstrumentData", new JSONObject().put("CardData", new JSONObject()
                                    .put("PaymentBrand", brand).put("MaskedPan", masked)
                                    .put("ApplicationID", aid).put("CardSeqNumb", seq)))
                            .put("PaymentAcquirerData", new JSONObject()
                                    .put("ApprovalCode", String.format("%06d", Math.abs((header.getString("ServiceID") + amount).hashCode()) % 1000000))));
                }
                payment.put("Response", response)
                        .put("POIData", new JSONObject().put("POITransactionID", new JSONObject()
                                .put("TransactionID", "T" + header.getString("ServiceID") + "-" + number)));
                header.put("MessageType", "Response");
                answer = new JSONObject().put("SaleToPOIResponse", new JSONObject().put("MessageHeader", header)
                        .put("PaymentResponse", payment)).toString();
            } catch (Exception e) {
                status = 400;
                answer = "{}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** "host:port" for the app's setting nexoAddress. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
