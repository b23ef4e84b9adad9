/*
 * The checkout part of the payment backend stand-in (see PaymentBackend): the JSON-RPC methods the
 * SDK's checkout calls on the API (<url>api/0.1/checkout and .../payment). It keeps each merchant's
 * shop (country, currency, the payment types it takes) and the transactions of its checkouts, and
 * answers from the request and that state:
 * - checkout_flow {custom_items, price_ids, currency}: the server-driven screens of a
 *   checkout of that order for the merchant of the call's session: the total, the payment options the shop
 *   takes (cash opens the SDK's cash screen, the card its card-reading screen); an error for an
 *   unknown session, another currency than the shop's, items it does not know or an empty order;
 *   other parts add their screens to it (flowPart: SmsCheckout's option, ManualEntry's option and screen, Tutorial's screen);
 * - checkout {the order, payment_type, client_transaction_id}: a cash payment (type 1)
 *   is taken at once: the transaction with its code and details, and the success screen; other types
 *   are not taken here (the card goes through the transaction gateway);
 * - get_transaction_status {client_transaction_id}: the transaction's status, with the success or
 *   failure screen once it has ended;
 * - cancel_checkout {transaction_id}: cancels a pending transaction; an ended one stays as it is;
 * - confirm_checkout {transaction_id, status}: keeps the outcome the app saw and answers the transaction;
 * - request_receipt {transaction_code, customer_email_address / customer_mobile_phone}: keeps where
 *   the receipt of an ended transaction went.
 * The merchant's country and currency (business.country) and the payment types its shop takes
 * (settings) go into the login answer.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Checkout {

    public static final int ERROR_NOT_LOGGED_IN = 401;
    public static final int ERROR_REFUSED = 400;
    public static final int ERROR_NOT_FOUND = 404;

    /** The SDK's payment_type numbers. */
    public static final int PAYMENT_CASH = 1;
    public static final int PAYMENT_CARD = 2;

    /** Transaction status codes, as the SDK reads them. */
    public static final int PENDING = 10;
    public static final int SUCCESSFUL = 11;
    public static final int FAILED = 20;

    static final String SUCCESS_SCREEN = "successful_receipt_screen";
    static final String FAILURE_SCREEN = "failed_transaction_screen";

    static final class Shop {
        final String country;
        final String currency;
        final boolean cash;
        final boolean card;

        Shop(String country, String currency, boolean cash, boolean card) {
            this.country = country;
            this.currency = currency;
            this.cash = cash;
            this.card = card;
        }
    }

    /** A transaction of a checkout. */
    public static final class Transaction {
        public final int id;
        public final String code;
        public final String clientTransactionId;
        public final String merchantCode;
        public final int amountCents;
        public final String currency;
        public final int paymentType;
        public volatile int status;
        /** The outcome the app confirmed, or null. */
        public volatile Integer confirmedStatus;
        /** Where the receipt went (e-mail addresses and phone numbers). */
        public final List<String> receiptsSentTo = Collections.synchronizedList(new ArrayList<String>());

        Transaction(int id, String code, String clientTransactionId, String merchantCode, int amountCents,
                    String currency, int paymentType, int status) {
            this.id = id;
            this.code = code;
            this.clientTransactionId = clientTransactionId;
            this.merchantCode = merchantCode;
            this.amountCents = amountCents;
            this.currency = currency;
            this.paymentType = paymentType;
            this.status = status;
        }
    }

    /** Another part's screens in the checkout_flow answer of a merchant's shop (its payment option, ...). */
    public interface FlowPart {
        void add(String merchantCode, String country, JsonObject result);
    }

    private final List<FlowPart> flowParts = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final PaymentBackend backend;
    final Map<String, Shop> shops = new ConcurrentHashMap<>();
    final AtomicInteger nextId = new AtomicInteger(1);
    /** The transactions, in the order they were made. */
    public final List<Transaction> transactions = Collections.synchronizedList(new ArrayList<Transaction>());

    private Checkout(PaymentBackend backend) {
        this.backend = backend;
    }

    /** Adds the checkout methods to the backend. */
    public static Checkout addTo(PaymentBackend backend) {
        Checkout checkout = new Checkout(backend);
        backend.answer("checkout_flow", checkout::checkoutFlow);
        backend.answer("checkout", checkout::checkout);
        backend.answer("get_transaction_status", checkout::transactionStatus);
        backend.answer("cancel_checkout", checkout::cancel);
        backend.answer("confirm_checkout", checkout::confirm);
        backend.answer("request_receipt", checkout::requestReceipt);
        backend.details(checkout::addShop);
        return checkout;
    }

    /** Adds another part's screens to the checkout_flow answer. */
    public void flowPart(FlowPart part) {
        flowParts.add(part);
    }

    /** Opens the merchant's shop: where it is, its currency and the payment types it takes. */
    public void openShop(String merchantCode, String country, String currency, boolean cash, boolean card) {
        shops.put(merchantCode, new Shop(country, currency, cash, card));
    }

    private void addShop(String merchantCode, JsonObject login) {
        Shop shop = shops.get(merchantCode);
        if (shop == null) {
            return;
        }
        JsonObject currency = new JsonObject();
        currency.addProperty("code", shop.currency);
        JsonObject country = new JsonObject();
        country.addProperty("iso_code", shop.country);
        country.add("currency", currency);
        login.getAsJsonObject("business").add("country", country);
        // the payment types the shop takes (the checkout preferences, and the one chosen, are MerchantSettings')
        JsonObject settings = new JsonObject();
        settings.addProperty("cash_payment", shop.cash ? "on" : "off");
        settings.addProperty("reader_payment", shop.card ? "on" : "off");
        login.add("settings", settings);
        // the shop keeps no VAT rates (none in data): its prices are what the customer pays
    }

    /** The merchant of the call's session (caller()) with an open shop, or null after an error. */
    String merchant(JsonObject params, JsonObject answer) {
        String merchantCode = backend.caller();
        if (merchantCode == null || !shops.containsKey(merchantCode)) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_LOGGED_IN, "Not logged in"));
            return null;
        }
        return merchantCode;
    }

    /** The order's total in cents, or -1 after an error. */
    int total(JsonObject params, Shop shop, JsonObject answer) {
        if (!shop.currency.equals(PaymentBackend.string(params, "currency"))) {
            answer.add("error", PaymentBackend.error(ERROR_REFUSED, "The shop takes " + shop.currency + " only"));
            return -1;
        }
        JsonElement priceIds = params.get("price_ids");
        if (priceIds != null && priceIds.isJsonArray() && priceIds.getAsJsonArray().size() > 0) {
            answer.add("error", PaymentBackend.error(ERROR_REFUSED, "Unknown price ids " + priceIds));
            return -1;
        }
        BigDecimal total = BigDecimal.ZERO;
        JsonElement items = params.get("custom_items");
        if (items != null && items.isJsonArray()) {
            for (JsonElement element : items.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
                total = total.add(new BigDecimal(item.get("amount").getAsString()).multiply(BigDecimal.valueOf(quantity)));
            }
        }
        int cents = total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
        if (cents <= 0) {
            answer.add("error", PaymentBackend.error(ERROR_REFUSED, "Nothing to pay"));
            return -1;
        }
        return cents;
    }

    private void checkoutFlow(JsonObject params, JsonObject answer) {
        String merchantCode = merchant(params, answer);
        if (merchantCode == null) {
            return;
        }
        Shop shop = shops.get(merchantCode);
        int total = total(params, shop, answer);
        if (total < 0) {
            return;
        }
        JsonArray screens = new JsonArray();
        JsonArray buttons = new JsonArray();
        JsonObject paymentTypes = new JsonObject();
        if (shop.cash) {
            buttons.add(button("cash", "Cash", directive("OPEN_STATIC_SCREEN", "cash_payment_screen")));
            paymentTypes.addProperty("cash", PAYMENT_CASH);
        }
        if (shop.card) {
            buttons.add(button("card", "Card", directive("OPEN_SCREEN", "read_card")));
            paymentTypes.addProperty("card", PAYMENT_CARD);
            JsonObject readCard = screen("read_card", "READ_CARD", "Card");
            screens.add(readCard);
        }
        JsonObject options = screen("payment_options", "PAYMENT_OPTIONS", "Payment");
        options.add("buttons", buttons);
        if (buttons.size() == 0) {
            JsonObject suppInfo = new JsonObject();
            suppInfo.addProperty("disabled_text", "The shop takes no payments");
            options.add("supp_info", suppInfo);
        }
        screens.add(options);

        JsonObject result = new JsonObject();
        result.addProperty("total", total);
        result.add("payment_types", paymentTypes);
        result.add("screens", screens);
        result.addProperty("show_screen", "payment_options");
        for (FlowPart part : flowParts) {
            part.add(merchantCode, shop.country, result);
        }
        answer.add("result", result);
    }

    private void checkout(JsonObject params, JsonObject answer) {
        String merchantCode = merchant(params, answer);
        if (merchantCode == null) {
            return;
        }
        Shop shop = shops.get(merchantCode);
        int total = total(params, shop, answer);
        if (total < 0) {
            return;
        }
        int paymentType = params.has("payment_type") ? params.get("payment_type").getAsInt() : -1;
        if (paymentType != PAYMENT_CASH || !shop.cash) {
            answer.add("error", PaymentBackend.error(ERROR_REFUSED, "Payment type " + paymentType + " is not taken here"));
            return;
        }
        answer.add("result", transactionResult(open(params, merchantCode, total, shop.currency, paymentType, SUCCESSFUL)));
    }

    /** A new transaction of the merchant's (code TX<merchant><id>), kept under the app's client_transaction_id. */
    Transaction open(JsonObject params, String merchantCode, int amountCents, String currency, int paymentType, int status) {
        int id = nextId.getAndIncrement();
        Transaction tx = new Transaction(id, String.format("TX%s%06d", merchantCode, id),
                PaymentBackend.string(params, "client_transaction_id"), merchantCode, amountCents, currency, paymentType, status);
        transactions.add(tx);
        return tx;
    }

    private Transaction byClientId(String clientTransactionId) {
        synchronized (transactions) {
            for (Transaction tx : transactions) {
                if (tx.clientTransactionId != null && tx.clientTransactionId.equals(clientTransactionId)) {
                    return tx;
                }
            }
        }
        return null;
    }

    private Transaction byId(JsonObject params) {
        JsonElement id = params.get("transaction_id");
        synchronized (transactions) {
            for (Transaction tx : transactions) {
                if (id != null && !id.isJsonNull() && tx.id == id.getAsInt()) {
                    return tx;
                }
            }
        }
        return null;
    }

    private Transaction byCode(String code) {
        synchronized (transactions) {
            for (Transaction tx : transactions) {
                if (tx.code.equals(code)) {
                    return tx;
                }
            }
        }
        return null;
    }

    private void transactionStatus(JsonObject params, JsonObject answer) {
        Transaction tx = byClientId(PaymentBackend.string(params, "client_transaction_id"));
        if (tx == null) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_FOUND, "No such transaction"));
            return;
        }
        answer.add("result", transactionResult(tx));
    }

    private void cancel(JsonObject params, JsonObject answer) {
        Transaction tx = byId(params);
        if (tx == null) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_FOUND, "No such transaction"));
            return;
        }
        if (tx.status == PENDING) {
            tx.status = FAILED;
        }
        answer.add("result", transactionResult(tx));
    }

    private void confirm(JsonObject params, JsonObject answer) {
        Transaction tx = byId(params);
        if (tx == null || !params.has("status")) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_FOUND, "No such transaction"));
            return;
        }
        tx.confirmedStatus = params.get("status").getAsInt();
        answer.add("result", transactionResult(tx));
    }

    private void requestReceipt(JsonObject params, JsonObject answer) {
        Transaction tx = byCode(PaymentBackend.string(params, "transaction_code"));
        if (tx == null || tx.status == PENDING) {
            answer.add("error", PaymentBackend.error(ERROR_NOT_FOUND, "No ended transaction with that code"));
            return;
        }
        String email = PaymentBackend.string(params, "customer_email_address");
        String phone = PaymentBackend.string(params, "customer_mobile_phone");
        if (email == null && phone == null) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "No e-mail address or phone number"));
            return;
        }
        if (email != null) {
            tx.receiptsSentTo.add(email);
        }
        if (phone != null) {
            tx.receiptsSentTo.add(phone);
        }
        answer.addProperty("result", "ok");
    }

    /** The answer about a transaction: its ids and status, its details, and the end screen once it has ended. */
    static JsonObject transactionResult(Transaction tx) {
        JsonObject result = new JsonObject();
        result.addProperty("transaction_id", tx.id);
        result.addProperty("transaction_code", tx.code);
        result.addProperty("client_transaction_id", tx.clientTransactionId);
        result.addProperty("status", tx.status);

        JsonObject card = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("transaction_code", tx.code);
        info.addProperty("merchant_code", tx.merchantCode);
        info.addProperty("amount", BigDecimal.valueOf(tx.amountCents, 2).doubleValue());
        info.addProperty("currency", tx.currency);
        info.addProperty("status", tx.status == SUCCESSFUL ? "SUCCESSFUL" : tx.status == FAILED ? "FAILED" : "PENDING");
        info.addProperty("payment_type", tx.paymentType == PAYMENT_CASH ? "CASH" : "CARD");
        info.add("card", card);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("tx_code", tx.code);
        transaction.addProperty("tx_result", tx.status == SUCCESSFUL);
        transaction.add("info", info);
        result.add("transaction", transaction);

        if (tx.status != PENDING && tx.status != SmsCheckout.CUSTOMER_ENTRY_PENDING) {
            boolean ok = tx.status == SUCCESSFUL;
            JsonObject screen = screen(ok ? SUCCESS_SCREEN : FAILURE_SCREEN, ok ? "RECEIPT" : "TX_FAILED",
                    ok ? "Payment successful" : "Payment failed");
            screen.addProperty("message", tx.code);
            screen.addProperty("skippable", ok);
            JsonArray screens = new JsonArray();
            screens.add(screen);
            result.add("screens", screens);
            result.addProperty("show_screen", ok ? SUCCESS_SCREEN : FAILURE_SCREEN);
        }
        return result;
    }

    static JsonObject screen(String ref, String type, String title) {
        JsonObject screen = new JsonObject();
        screen.addProperty("ref", ref);
        screen.addProperty("type", type);
        screen.addProperty("title", title);
        return screen;
    }

    static JsonObject button(String ref, String name, JsonObject directive) {
        JsonObject button = new JsonObject();
        button.addProperty("ref", ref);
        button.addProperty("name", name);
        button.add("directive", directive);
        JsonObject confirmation = new JsonObject();
        confirmation.addProperty("show", false);
        button.add("confirmation", confirmation);
        return button;
    }

    static JsonObject directive(String action, String screenRef) {
        JsonObject directive = new JsonObject();
        directive.addProperty("action", action);
        directive.addProperty("screen_ref", screenRef);
        return directive;
    }
}
