/*
 * The transaction gateway's manual card entry, part of the payment backend stand-in (PaymentBackend).
 * The gateway holds an RSA key pair and answers, from the request and the checkouts it opened:
 * - checkout_flow (through Checkout's flow parts): a merchant who takes typed cards (its setting manual_entry on,
 *   MerchantSettings) gets the option among the payment options and the MANUAL_PAYMENT screen: the card number
 *   (12-19 digits; its Luhn digit is the gateway's to check), the expiry month and year, the code, the pay button;
 * - checkout without a card reader, a phone number or cash (payment_type 1), i.e. a card typed in: a new
 *   transaction for the order's amount (custom items, amount x quantity), which Checkout keeps under the app's
 *   client_transaction_id, pending; the answer carries the transaction id
 *   and the checkout {app, id, public_key}, the gateway's public key the app encrypts the card with. Any other
 *   checkout goes to the answer added before this one;
 * - manual_entry {checkout_id, encrypted_pan}: decrypts the card {pan, expiry_date (MMYY), csc} with the private
 *   key and checks it: a checkout it opened and not yet paid, a card number that passes the Luhn check, an expiry
 *   month that has not passed, a code of 3 or 4 digits. The transaction is then paid (status 11) or failed
 *   (status 20); the answer is Checkout's about the transaction (its code, details and end screen) and, when
 *   failed, the reason (message).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class ManualEntry {

    private static final int PAYMENT_CASH = 1;
    private static final String FIELD = "{'title':'%s','masked':%s,'accessories':[],'validation':{'regex':'%s','optional':false,"
            + "'error_message':'%s'}}";
    private static final String SCREEN = ("{'ref':'manual_entry','type':'MANUAL_PAYMENT','title':'Card number','sections':"
            + "[{'fieldset':{'fields':{'number':" + String.format(FIELD, "Card number", false, "([0-9] ?){12,19}", "12 to 19 digits")
            + ",'expiration_month':" + String.format(FIELD, "Expiry", false, "0[1-9]|1[0-2]", "Month 01 to 12")
            + ",'expiration_year':" + String.format(FIELD, "", false, "[0-9]{2}", "Two digits")
            + ",'cvv':" + String.format(FIELD, "Code", true, "[0-9]{3,4}", "3 or 4 digits") + "}}}],'buttons':[{'ref':'pay_button',"
            + "'name':'Pay','directive':{'action':'API_CALL','api':'TXGW_MANUAL_ENTRY','method':'MANUAL_ENTRY'}}]}").replace('\'', '"');

    private final PaymentBackend backend;
    private final KeyPair keys;
    /** The open checkouts: checkout id to its transaction. */
    private final Map<String, Checkout.Transaction> checkouts = new ConcurrentHashMap<>();

    private ManualEntry(PaymentBackend backend) {
        this.backend = backend;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ManualEntry addTo(PaymentBackend backend) {
        ManualEntry gateway = new ManualEntry(backend);
        TransactionGateway.takeCheckouts(backend, params -> !params.has("card_reader") && !params.has("customer_mobile_phone")
                && !(params.has("payment_type") && params.get("payment_type").getAsInt() == PAYMENT_CASH), gateway::checkout);
        backend.answer("manual_entry", gateway::manualEntry);
        backend.checkout.flowPart(gateway::addOption);
        return gateway;
    }

    private void addOption(String merchantCode, String country, JsonObject result) {
        if (!"on".equals(MerchantSettings.of(backend).setting(merchantCode, "manual_entry"))) {
            return;
        }
        for (JsonElement screen : result.getAsJsonArray("screens")) {
            if ("payment_options".equals(screen.getAsJsonObject().get("ref").getAsString())) {
                screen.getAsJsonObject().getAsJsonArray("buttons")
                        .add(Checkout.button("manual", "Card number", Checkout.directive("OPEN_SCREEN", "manual_entry")));
            }
        }
        result.getAsJsonArray("screens").add(JsonParser.parseString(SCREEN));
    }

    /** A new transaction for the order, and the checkout that pays it with a typed card. */
    private void checkout(JsonObject params, JsonObject answer) {
        Checkout.Transaction tx = backend.checkout.open(params, backend.caller(), TransactionGateway.amount(params).movePointRight(2).intValue(),
                PaymentBackend.string(params, "currency"), Checkout.PAYMENT_CARD, Checkout.PENDING);
        String checkoutId = UUID.randomUUID().toString();
        checkouts.put(checkoutId, tx);
        JsonObject checkout = new JsonObject();
        checkout.addProperty("app", "manual_entry");
        checkout.addProperty("id", checkoutId);
        checkout.addProperty("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        JsonObject result = new JsonObject();
        result.add("checkout", checkout);
        result.addProperty("transaction_id", tx.id);
        answer.add("result", result);
    }

    private void manualEntry(JsonObject params, JsonObject answer) {
        Checkout.Transaction tx = checkouts.remove(String.valueOf(PaymentBackend.string(params, "checkout_id")));
        if (tx == null) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "Unknown checkout"));
            return;
        }
        JsonObject card;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(PaymentBackend.string(params, "encrypted_pan")));
            card = JsonParser.parseString(new String(plain, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (GeneralSecurityException | RuntimeException e) {
            answer.add("error", PaymentBackend.error(PaymentBackend.ERROR_INVALID_PARAMS, "The card data can't be read"));
            return;
        }
        String refusal = refusal(card);
        tx.status = refusal == null ? Checkout.SUCCESSFUL : Checkout.FAILED;
        JsonObject result = Checkout.transactionResult(tx);
        if (refusal != null) {
            result.addProperty("message", refusal);
        }
        answer.add("result", result);
    }

    /** Why the card is refused, or null. */
    private static String refusal(JsonObject card) {
        String pan = PaymentBackend.string(card, "pan");
        String expiry = PaymentBackend.string(card, "expiry_date");
        String csc = PaymentBackend.string(card, "csc");
        if (pan == null || !pan.matches("\\d{12,19}") || !luhn(pan)) {
            return "Invalid card number";
        }
        if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")
                || YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)))
                        .isBefore(YearMonth.now())) {
            return "Card expired";
        }
        if (csc == null || !csc.matches("\\d{3,4}")) {
            return "Invalid card security code";
        }
        return null;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
