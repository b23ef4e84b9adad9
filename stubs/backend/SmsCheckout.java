/*
 * The SMS payment part of the payment backend stand-in (see PaymentBackend, Checkout): payment by a
 * link the backend sends to the customer's mobile phone. The real backend and its SMS gateway can't
 * be had here, so this one keeps the messages it sends (sent) and the customer acts on the link
 * through customerPays / customerCancels (the test plays the customer). It answers from the request
 * and its state:
 * - checkout_flow (through Checkout's flow parts): a shop that takes SMS payments (offerTo) gets the
 *   SMS option among its payment options and the SDK's SMS screen: the phone field with the phone
 *   plan of the shop's country, the send / check status / cancel buttons;
 * - checkout {payment_type 3, customer_mobile_phone, the order, client_transaction_id}:
 *   a mobile number of the shop's country (in international form, 00 and the country prefix) gets
 *   the link; the transaction waits for the customer (status 30); another number is refused;
 *   other payment types go on to Checkout;
 * - cancel_checkout {transaction_id}: a transaction still waiting for the customer is cancelled
 *   (status 33), then Checkout answers it; get_transaction_status and confirm_checkout are Checkout's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SmsCheckout {

    /** The payment_type of a payment by SMS link. */
    public static final int PAYMENT_SMS = 3;
    /** Transaction status codes, as the SDK reads them. */
    public static final int CUSTOMER_ENTRY_PENDING = 30;
    public static final int CUSTOMER_ENTRY_CANCELLED = 33;

    static final String SCREEN = "sms_entry";

    /** The mobile phone plan of a country the backend serves. */
    private static final class PhonePlan {
        final String countryPrefix;
        final String nationalTrunk;
        final String mobilePrefixRegex;
        final int subscriberDigits;

        PhonePlan(String countryPrefix, String nationalTrunk, String mobilePrefixRegex, int subscriberDigits) {
            this.countryPrefix = countryPrefix;
            this.nationalTrunk = nationalTrunk;
            this.mobilePrefixRegex = mobilePrefixRegex;
            this.subscriberDigits = subscriberDigits;
        }

        boolean isMobile(String number) {
            String national = "00" + countryPrefix;
            return number != null && number.startsWith(national)
                    && number.substring(national.length()).matches("(" + mobilePrefixRegex + ")[0-9]{" + subscriberDigits + "}");
        }
    }

    private static final Map<String, PhonePlan> PLANS = new ConcurrentHashMap<>();

    static {
        PLANS.put("SK", new PhonePlan("421", "0", "9[0-9]{2}", 6));
        PLANS.put("CZ", new PhonePlan("420", "", "[67][0-9]{2}", 6));
    }

    /** A message with a payment link, sent to a customer's phone. */
    public static final class Message {
        public final String phone;
        public final String text;
        final Checkout.Transaction transaction;

        Message(String phone, String text, Checkout.Transaction transaction) {
            this.phone = phone;
            this.text = text;
            this.transaction = transaction;
        }
    }

    private final PaymentBackend backend;
    private final Set<String> merchants = ConcurrentHashMap.newKeySet();
    /** The messages sent, in order. */
    public final List<Message> sent = Collections.synchronizedList(new ArrayList<Message>());

    private SmsCheckout(PaymentBackend backend) {
        this.backend = backend;
    }

    /** Adds the SMS payment to the backend's checkout. */
    public static SmsCheckout addTo(PaymentBackend backend) {
        SmsCheckout sms = new SmsCheckout(backend);
        // the answers taken over: Checkout's, for the other payment types and to answer a cancel
        PaymentBackend.Method[] checkout = new PaymentBackend.Method[2];
        checkout[0] = backend.answer("checkout", (params, answer) -> sms.checkout(params, answer, checkout[0]));
        checkout[1] = backend.answer("cancel_checkout", (params, answer) -> sms.cancel(params, answer, checkout[1]));
        backend.checkout.flowPart(sms::addOption);
        return sms;
    }

    /** The merchant's shop takes payments by SMS link. */
    public void offerTo(String merchantCode) {
        merchants.add(merchantCode);
    }

    /** The customer pays through the last link sent to the phone. */
    public void customerPays(String phone) {
        end(phone, Checkout.SUCCESSFUL);
    }

    /** The customer turns down the last link sent to the phone. */
    public void customerCancels(String phone) {
        end(phone, CUSTOMER_ENTRY_CANCELLED);
    }

    private void end(String phone, int status) {
        Message last = null;
        synchronized (sent) {
            for (Message message : sent) {
                if (message.phone.equals(phone)) {
                    last = message;
                }
            }
        }
        if (last != null && last.transaction.status == CUSTOMER_ENTRY_PENDING) {
            last.transaction.status = status;
        }
    }

    private void addOption(String merchantCode, String country, JsonObject result) {
        PhonePlan plan = PLANS.get(country);
        if (!merchants.contains(merchantCode) || plan == null) {
            return;
        }
        JsonArray screens = result.getAsJsonArray("screens");
        for (JsonElement screen : screens) {
            if ("payment_options".equals(screen.getAsJsonObject().get("ref").getAsString())) {
                screen.getAsJsonObject().getAsJsonArray("buttons")
                        .add(Checkout.button("sms", "SMS", Checkout.directive("OPEN_SCREEN", SCREEN)));
                result.getAsJsonObject("payment_types").addProperty("sms", PAYMENT_SMS);
            }
        }
        JsonObject local = new JsonObject();
        local.addProperty("country_code", country);
        local.addProperty("country_prefix", plan.countryPrefix);
        local.addProperty("international_dial_prefix", "00");
        local.addProperty("national_trunk", plan.nationalTrunk);
        local.addProperty("mobile_prefix_regex", plan.mobilePrefixRegex);
        local.addProperty("subscriber_number_length_min", plan.subscriberDigits);
        local.addProperty("subscriber_number_length_max", plan.subscriberDigits);
        JsonObject phoneSpec = new JsonObject();
        phoneSpec.add("local_country", local);
        JsonObject validation = new JsonObject();
        validation.add("phone_spec", phoneSpec);
        JsonObject field = new JsonObject();
        field.addProperty("ref", "customer_mobile_phone");
        field.addProperty("title", "The customer's mobile number");
        field.add("validation", validation);
        JsonArray fields = new JsonArray();
        fields.add(field);
        JsonObject section = new JsonObject();
        section.add("fields", fields);
        JsonArray sections = new JsonArray();
        sections.add(section);

        JsonObject screen = Checkout.screen(SCREEN, "SMS_ENTRY", "Payment by SMS");
        screen.add("sections", sections);
        JsonObject pay = apiCall("CHECKOUT");
        JsonObject payParams = new JsonObject();
        payParams.addProperty("payment_type", PAYMENT_SMS);
        pay.add("params", payParams);
        JsonArray buttons = new JsonArray();
        buttons.add(Checkout.button("send_sms_button", "Send the link", pay));
        buttons.add(Checkout.button("check_sms_status_button", "Check the payment", apiCall("GET_TRANSACTION_STATUS")));
        buttons.add(Checkout.button("cancel_sms_checkout_button", "Cancel", apiCall("CANCEL_CHECKOUT")));
        screen.add("buttons", buttons);
        JsonObject suppInfo = new JsonObject();
        suppInfo.addProperty("text_sent", "The payment link went to the customer");
        screen.add("supp_info", suppInfo);
        screens.add(screen);
    }

    private static JsonObject apiCall(String method) {
        JsonObject directive = new JsonObject();
        directive.addProperty("action", "API_CALL");
        directive.addProperty("api", "TRIANGLE");
        directive.addProperty("method", method);
        return directive;
    }

    private void checkout(JsonObject params, JsonObject answer, PaymentBackend.Method otherPayments) {
        if (!params.has("payment_type") || params.get("payment_type").getAsInt() != PAYMENT_SMS) {
            otherPayments.answer(params, answer);
            return;
        }
        Checkout checkout = backend.checkout;
        String merchantCode = checkout.merchant(params, answer);
        if (merchantCode == null) {
            return;
        }
        Checkout.Shop shop = checkout.shops.get(merchantCode);
        int total = checkout.total(params, shop, answer);
        if (total < 0) {
            return;
        }
        String phone = PaymentBackend.string(params, "customer_mobile_phone");
        PhonePlan plan = PLANS.get(shop.country);
        if (!merchants.contains(merchantCode) || plan == null) {
            answer.add("error", PaymentBackend.error(Checkout.ERROR_REFUSED, "The shop takes no payments by SMS"));
            return;
        }
        if (!plan.isMobile(phone)) {
            answer.add("error", PaymentBackend.error(Checkout.ERROR_REFUSED, "Not a mobile number in " + shop.country + ": " + phone));
            return;
        }
        Checkout.Transaction tx = checkout.open(params, merchantCode, total, shop.currency, PAYMENT_SMS, CUSTOMER_ENTRY_PENDING);
        sent.add(new Message(phone, String.format("Pay %s %s: pay/%s", java.math.BigDecimal.valueOf(total, 2).toPlainString(),
                shop.currency, tx.code), tx));
        answer.add("result", Checkout.transactionResult(tx));
    }

    private void cancel(JsonObject params, JsonObject answer, PaymentBackend.Method cancel) {
        JsonElement id = params.get("transaction_id");
        synchronized (backend.checkout.transactions) {
            for (Checkout.Transaction tx : backend.checkout.transactions) {
                if (id != null && !id.isJsonNull() && tx.id == id.getAsInt() && tx.status == CUSTOMER_ENTRY_PENDING) {
                    tx.status = CUSTOMER_ENTRY_CANCELLED;
                }
            }
        }
        cancel.answer(params, answer);
    }
}
