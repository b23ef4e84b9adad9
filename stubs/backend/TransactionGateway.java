/*
 * Stand-in for the payment backend's transaction gateway for card-present payments on a PIN+ reader (the SDK's
 * rpcActions: "checkout" with a card reader, "device_info", "reader_responses", "app_selection", "signature",
 * "cancel"). Added to PaymentBackend by addTo. It keeps its transactions and runs the EMV flow from the server side,
 * commanding the reader through the SDK: each answer carries the commands for the reader (the reader's tagged
 * unprotected commands, or protected frames with a card command), the SDK sends back the reader's answers.
 * - checkout with "card_reader": a new transaction for the order's amount (custom items, amount x quantity);
 *   the answer carries the checkout id; a checkout without a card reader goes to the answer added before this one;
 *   the checkout part keeps it under the app's client_transaction_id, pending (10) until it ends, so that
 *   get_transaction_status answers about it;
 * - device_info: the reader's commands to find the card and open a protected session (card status, wait for
 *   card, display texts, enter protected session);
 * - reader_responses: the reader's answers; once the session is open, the card is asked in turn: directory
 *   (SELECT 1PAY.SYS.DDF01), application (SELECT AID; with several applications the cardholder chooses on an
 *   APP_SELECT screen, answered by app_selection), GET PROCESSING OPTIONS, READ RECORD, GENERATE AC with the amount;
 * - the outcome: approved when the card answers an ARQC and is not expired, declined otherwise (an AAC, an
 *   expired card, a card or reader error); an approved card whose CVM is the signature gets a SIGNATURE screen first
 *   (answered by signature). The last answer has the action "stop", the status (11 approved, 20 declined), the
 *   transaction (code, result, details with the card read: the application's label as its type, the PAN's last four
 *   digits, entry mode CHIP) and the end screen, as the checkout part answers them for cash;
 * - cancel: ends the transaction as declined.
 * This gateway has no keys: protected frames carry their payload in clear with a zero MAC.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class TransactionGateway {

    public static final int STATUS_SUCCESSFUL = 11;
    public static final int STATUS_FAILED = 20;
    private static final int READER_TIMEOUT_MS = 10000;

    private enum Step { CARD, SESSION, DIRECTORY, CHOICE, APPLICATION, OPTIONS, RECORD, CRYPTOGRAM, SIGNATURE, DONE }

    /** A card payment. */
    public static class Transaction {
        public final String id = UUID.randomUUID().toString();
        public final String checkoutId = UUID.randomUUID().toString();
        public final long amount;
        public final String currency;
        public String pan;
        public String expiry;
        public String application;
        public Boolean approved;
        public JsonElement signature;
        /** The transaction as the checkout part keeps it (its status). */
        Checkout.Transaction payment;
        Step step = Step.CARD;
        boolean signatureNeeded;
        int sequenceNumber;
        List<String[]> applications = new ArrayList<>();

        Transaction(long amount, String currency) {
            this.amount = amount;
            this.currency = currency;
        }
    }

    /** The transactions, by id. */
    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private PaymentBackend backend;

    public static TransactionGateway addTo(PaymentBackend backend) {
        TransactionGateway gateway = new TransactionGateway();
        gateway.backend = backend;
        takeCheckouts(backend, params -> params.has("card_reader"), gateway::checkout);
        backend.answer("device_info", gateway::deviceInfo);
        backend.answer("reader_responses", gateway::readerResponses);
        backend.answer("app_selection", gateway::appSelection);
        backend.answer("signature", gateway::signature);
        backend.answer("cancel", gateway::cancel);
        return gateway;
    }

    /** Answers the checkouts it takes; the others go to the checkout answer added before (or get "method not found"). */
    static void takeCheckouts(PaymentBackend backend, Predicate<JsonObject> takes, PaymentBackend.Method taking) {
        PaymentBackend.Method[] before = new PaymentBackend.Method[1];
        before[0] = backend.answer("checkout", (params, answer) -> {
            if (takes.test(params)) {
                taking.answer(params, answer);
            } else if (before[0] != null) {
                before[0].answer(params, answer);
            } else {
                answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_METHOD_NOT_FOUND, "Method not found: checkout"));
            }
        });
    }

    /** The order's amount: its custom items' amounts times their quantities. */
    static BigDecimal amount(JsonObject params) {
        BigDecimal amount = BigDecimal.ZERO;
        if (params.has("custom_items")) {
            for (JsonElement item : params.getAsJsonArray("custom_items")) {
                JsonObject custom = item.getAsJsonObject();
                amount = amount.add(new BigDecimal(custom.get("amount").getAsString())
                        .multiply(BigDecimal.valueOf(custom.get("quantity").getAsInt())));
            }
        }
        return amount;
    }

    private void checkout(JsonObject params, JsonObject answer) {
        Transaction transaction = new Transaction(amount(params).movePointRight(2).longValue(), PaymentBackend.string(params, "currency"));
        transactions.put(transaction.id, transaction);
        transaction.payment = new Checkout.Transaction(backend.checkout.nextId.getAndIncrement(), transaction.id,
                PaymentBackend.string(params, "client_transaction_id"), backend.caller(), (int) transaction.amount,
                transaction.currency, Checkout.PAYMENT_CARD, Checkout.PENDING);
        backend.checkout.transactions.add(transaction.payment);
        JsonObject checkout = new JsonObject();
        checkout.addProperty("id", transaction.checkoutId);
        checkout.addProperty("app", "garnetec");
        JsonObject result = new JsonObject();
        result.add("checkout", checkout);
        result.addProperty("transaction_id", transaction.id);
        answer.add("result", result);
    }

    private Transaction find(JsonObject params, JsonObject answer) {
        String checkoutId = PaymentBackend.string(params, "checkout_id");
        String id = PaymentBackend.string(params, "tx_id");
        for (Transaction transaction : transactions.values()) {
            if (transaction.id.equals(id) || transaction.checkoutId.equals(checkoutId)) {
                return transaction;
            }
        }
        answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "Unknown transaction"));
        return null;
    }

    private void deviceInfo(JsonObject params, JsonObject answer) {
        Transaction transaction = find(params, answer);
        if (transaction == null) {
            return;
        }
        JsonArray commands = new JsonArray();
        commands.add(unprotected("card_status", payload(0x03, 0x01)));
        commands.add(unprotected("card_wait", payload(0x03, 0x02)));
        commands.add(unprotected("display_text_insert_card", payload(0x01, 0x0B, "Insert card")));
        commands.add(unprotected("display_text_please_wait", payload(0x01, 0x0B, "Please wait")));
        commands.add(unprotected("enter_protected_session", payload(0x02, 0x01)));
        JsonObject result = result(transaction);
        result.add("reader_unprotected_commands", commands);
        answer.add("result", result);
    }

    private void readerResponses(JsonObject params, JsonObject answer) {
        Transaction transaction = find(params, answer);
        if (transaction == null) {
            return;
        }
        JsonArray responses = params.has("reader_responses") ? params.getAsJsonArray("reader_responses") : new JsonArray();
        byte[] last = responses.size() == 0 ? new byte[0] : Base64.getDecoder().decode(responses.get(responses.size() - 1).getAsString());
        if (transaction.step == Step.CARD) {
            // card status, wait for card, enter protected session
            if (!readerOk(last, 0x02, 0x01)) {
                complete(transaction, false, answer);
                return;
            }
            transaction.step = Step.DIRECTORY;
            card(transaction, answer, select("1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)));
            return;
        }
        byte[] card = cardAnswer(last);
        if (card == null || !cardOk(card)) {
            complete(transaction, false, answer);
            return;
        }
        byte[] data = java.util.Arrays.copyOf(card, card.length - 2);
        switch (transaction.step) {
            case DIRECTORY:
                transaction.applications = applications(data);
                if (transaction.applications.size() == 1) {
                    selectApplication(transaction, transaction.applications.get(0)[0], answer);
                } else if (transaction.applications.isEmpty()) {
                    complete(transaction, false, answer);
                } else {
                    transaction.step = Step.CHOICE;
                    JsonObject result = result(transaction);
                    result.add("screens", applicationScreen(transaction));
                    answer.add("result", result);
                }
                return;
            case APPLICATION:
                transaction.step = Step.OPTIONS;
                card(transaction, answer, new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, 0x02, (byte) 0x83, 0x00, 0x00});
                return;
            case OPTIONS:
                byte[] afl = find(data, 0x80);
                int sfi = afl != null && afl.length >= 6 ? (afl[2] & 0xFF) >> 3 : 1;
                int record = afl != null && afl.length >= 6 ? afl[3] : 1;
                transaction.step = Step.RECORD;
                card(transaction, answer, new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00});
                return;
            case RECORD:
                transaction.pan = hex(find(data, 0x5A)).replace("F", "");
                transaction.expiry = hex(find(data, 0x5F24));
                byte[] cvm = find(data, 0x8E);
                transaction.signatureNeeded = cvm != null && cvm.length >= 10 && (cvm[8] & 0x3F) == 0x1E;
                transaction.step = Step.CRYPTOGRAM;
                byte[] amount = bytes(String.format("%012d", transaction.amount));
                card(transaction, answer, concat(new byte[]{(byte) 0x80, (byte) 0xAE, (byte) 0x80, 0x00, 0x06}, amount, new byte[]{0x00}));
                return;
            case CRYPTOGRAM:
                byte[] ac = find(data, 0x80);
                String today = new SimpleDateFormat("yyMMdd").format(new Date());
                boolean approved = ac != null && (ac[0] & 0xC0) == 0x80 && transaction.expiry.compareTo(today) >= 0;
                if (approved && transaction.signatureNeeded) {
                    transaction.approved = true;
                    transaction.step = Step.SIGNATURE;
                    JsonObject result = result(transaction);
                    JsonObject signature = screen("signature", "SIGNATURE", "Signature");
                    JsonObject suppInfo = new JsonObject();
                    suppInfo.addProperty("signature_screen_type", "SIGNATURE_CREDIT");
                    signature.add("supp_info", suppInfo);
                    signature.addProperty("text", "I agree to pay the amount above.");
                    result.add("screens", screens(signature));
                    answer.add("result", result);
                    return;
                }
                complete(transaction, approved, answer);
                return;
            default:
                complete(transaction, false, answer);
        }
    }

    private void appSelection(JsonObject params, JsonObject answer) {
        Transaction transaction = find(params, answer);
        if (transaction == null) {
            return;
        }
        String aid = PaymentBackend.string(params, "aid");
        for (String[] application : transaction.applications) {
            if (transaction.step == Step.CHOICE && application[0].equals(aid)) {
                selectApplication(transaction, aid, answer);
                return;
            }
        }
        complete(transaction, false, answer);
    }

    private void signature(JsonObject params, JsonObject answer) {
        Transaction transaction = find(params, answer);
        if (transaction == null) {
            return;
        }
        JsonElement signature = params.get("signature");
        transaction.signature = signature;
        complete(transaction, transaction.step == Step.SIGNATURE && signature != null && !signature.isJsonNull(), answer);
    }

    private void cancel(JsonObject params, JsonObject answer) {
        Transaction transaction = find(params, answer);
        if (transaction != null) {
            complete(transaction, false, answer);
        }
    }

    private void selectApplication(Transaction transaction, String aid, JsonObject answer) {
        transaction.application = aid;
        transaction.step = Step.APPLICATION;
        card(transaction, answer, select(bytes(aid)));
    }

    private void complete(Transaction transaction, boolean approved, JsonObject answer) {
        transaction.approved = approved;
        transaction.step = Step.DONE;
        transaction.payment.status = approved ? Checkout.SUCCESSFUL : Checkout.FAILED;
        JsonObject result = result(transaction);
        result.addProperty("action", "stop");
        result.addProperty("status", approved ? STATUS_SUCCESSFUL : STATUS_FAILED);
        // the transaction with its details and its end screen as the checkout answers them for cash, with the card read
        JsonObject ended = Checkout.transactionResult(transaction.payment);
        JsonObject info = ended.getAsJsonObject("transaction").getAsJsonObject("info");
        for (String[] application : transaction.applications) {
            if (transaction.pan != null && application[0].equals(transaction.application)) {
                info.getAsJsonObject("card").addProperty("type", application[1]);
                info.getAsJsonObject("card").addProperty("last_4_digits", transaction.pan.substring(transaction.pan.length() - 4));
                info.addProperty("entry_mode", "CHIP");
            }
        }
        result.add("transaction", ended.get("transaction"));
        result.add("screens", ended.get("screens"));
        result.add("show_screen", ended.get("show_screen"));
        answer.add("result", result);
    }

    private JsonObject result(Transaction transaction) {
        JsonObject result = new JsonObject();
        result.addProperty("tx_id", transaction.id);
        result.addProperty("transaction_id", transaction.id);
        return result;
    }

    /** Answers with one protected frame for the reader that carries a card command. */
    private void card(Transaction transaction, JsonObject answer, byte[] apdu) {
        byte[] payload = concat(new byte[]{0x03, 0x10}, apdu);
        transaction.sequenceNumber = (transaction.sequenceNumber + 1) & 0x7F;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | (payload.length >> 8));
        frame.write(payload.length);
        frame.write(0x80 | transaction.sequenceNumber);
        frame.write(transaction.sequenceNumber);
        frame.write(payload, 0, payload.length);
        frame.write(new byte[4], 0, 4);
        JsonArray requests = new JsonArray();
        requests.add(Base64.getEncoder().encodeToString(frame.toByteArray()));
        JsonArray timeouts = new JsonArray();
        timeouts.add(READER_TIMEOUT_MS);
        JsonObject result = result(transaction);
        result.add("reader_requests", requests);
        result.add("reader_timeouts", timeouts);
        answer.add("result", result);
    }

    /** The card's answer in a reader's protected response (length, sequence number, crypto header, payload, MAC). */
    private static byte[] cardAnswer(byte[] response) {
        if (response.length < 4 || (response[0] & 0x80) == 0) {
            return null;
        }
        int length = ((response[0] & 0x3F) << 8) | (response[1] & 0xFF);
        if (response.length < 4 + length || length < 6 || response[4] != 0x03 || response[5] != 0x10
                || response[6] != 0 || response[7] != 0) {
            return null;
        }
        return java.util.Arrays.copyOfRange(response, 8, 4 + length);
    }

    private static boolean readerOk(byte[] response, int module, int command) {
        return response.length >= 7 && response[3] == module && response[4] == command && response[5] == 0 && response[6] == 0;
    }

    private static boolean cardOk(byte[] card) {
        return card.length >= 2 && (card[card.length - 2] & 0xFF) == 0x90 && card[card.length - 1] == 0;
    }

    private static byte[] select(byte[] name) {
        return concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, name, new byte[]{0x00});
    }

    /** The applications (AID hex, label) of a directory, highest priority (lowest number) first. */
    private static List<String[]> applications(byte[] fci) {
        List<String[]> applications = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
        byte[] directory = find(fci, 0xBF0C);
        int i = 0;
        while (directory != null && i < directory.length) {
            int[] header = header(directory, i);
            byte[] entry = java.util.Arrays.copyOfRange(directory, header[2], header[2] + header[1]);
            if (header[0] == 0x61) {
                byte[] label = find(entry, 0x50);
                byte[] priority = find(entry, 0x87);
                int p = priority == null ? 15 : priority[0] & 0x0F;
                int at = 0;
                while (at < priorities.size() && priorities.get(at) <= p) {
                    at++;
                }
                priorities.add(at, p);
                applications.add(at, new String[]{hex(find(entry, 0x4F)),
                        label == null ? "" : new String(label, StandardCharsets.US_ASCII)});
            }
            i = header[2] + header[1];
        }
        return applications;
    }

    private static JsonArray applicationScreen(Transaction transaction) {
        JsonObject screen = screen("app_select", "APP_SELECT", "Choose the application");
        JsonArray buttons = new JsonArray();
        for (String[] application : transaction.applications) {
            JsonObject params = new JsonObject();
            params.addProperty("aid", application[0]);
            JsonObject directive = new JsonObject();
            directive.addProperty("action", "EMV_USER_INPUT");
            directive.add("params", params);
            JsonObject button = new JsonObject();
            button.addProperty("ref", application[0]);
            button.addProperty("name", application[1]);
            button.add("directive", directive);
            buttons.add(button);
        }
        screen.add("buttons", buttons);
        JsonObject suppInfo = new JsonObject();
        suppInfo.addProperty("cancel_button_text", "Cancel");
        screen.add("supp_info", suppInfo);
        return screens(screen);
    }

    private static JsonObject screen(String ref, String type, String title) {
        JsonObject screen = new JsonObject();
        screen.addProperty("ref", ref);
        screen.addProperty("type", type);
        screen.addProperty("title", title);
        return screen;
    }

    private static JsonArray screens(JsonObject screen) {
        JsonArray screens = new JsonArray();
        screens.add(screen);
        return screens;
    }

    /** The value of the first object with this tag, searched through constructed objects. */
    private static byte[] find(byte[] tlv, int tag) {
        int i = 0;
        while (i < tlv.length) {
            int[] header = header(tlv, i);
            if (header == null || header[2] + header[1] > tlv.length) {
                return null;
            }
            byte[] value = java.util.Arrays.copyOfRange(tlv, header[2], header[2] + header[1]);
            if (header[0] == tag) {
                return value;
            }
            boolean constructed = ((header[0] > 0xFF ? header[0] >> 8 : header[0]) & 0x20) != 0;
            if (constructed) {
                byte[] inner = find(value, tag);
                if (inner != null) {
                    return inner;
                }
            }
            i = header[2] + header[1];
        }
        return null;
    }

    /** Tag, length and the offset of the value of the object at i. */
    private static int[] header(byte[] tlv, int i) {
        if (i + 1 >= tlv.length) {
            return null;
        }
        int tag = tlv[i++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            tag = (tag << 8) | (tlv[i++] & 0xFF);
        }
        int length = tlv[i++] & 0xFF;
        if (length == 0x81) {
            length = tlv[i++] & 0xFF;
        }
        return new int[]{tag, length, i};
    }

    private static String payload(int module, int command) {
        return payload(module, command, "");
    }

    /** A reader command as the SDK frames it: length, sequence number (the SDK sets it), module, command, data. */
    private static String payload(int module, int command, String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        int length = 2 + data.length;
        return Base64.getEncoder().encodeToString(concat(new byte[]{(byte) (length >> 8), (byte) length, 0,
                (byte) module, (byte) command}, data));
    }

    private static JsonObject unprotected(String type, String data) {
        JsonObject command = new JsonObject();
        command.addProperty("type", type);
        command.addProperty("data", data);
        command.addProperty("app_timeout", READER_TIMEOUT_MS);
        return command;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
