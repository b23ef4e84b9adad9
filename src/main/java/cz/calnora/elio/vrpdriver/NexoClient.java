package cz.calnora.elio.vrpdriver;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.HttpCommunicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

// Client of a network card terminal: a nexo-style PaymentRequest (JSON) posted to the terminal's address.
public class NexoClient {

    public String result;
    public String resultMessage;
    public String cardBrand;
    public String maskedCardNumber;
    public String transactionId;
    public String aid;
    public String authorizationCode;
    public String sequenceNumber;

    private String address;

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // the terminal's "host:port" from the settings
    public void loadConfig(Context context) {
        address = PreferenceManager.getDefaultSharedPreferences(context).getString("nexoAddress", "");
    }

    // Sends one payment to the terminal and fills the client's fields from its answer; result stays null when no answer came.
    public void pay(Activity activity, NexoClient client, String amount, String currency) {
        client.result = null;
        try {
            String serviceId = String.valueOf(1000000000L + new Random().nextInt(999999999));
            JSONObject header = new JSONObject().put("ProtocolVersion", "3.0").put("MessageClass", "Service")
                    .put("MessageCategory", "Payment").put("MessageType", "Request")
                    .put("ServiceID", serviceId).put("SaleID", activity.getPackageName());
            JSONObject saleData = new JSONObject().put("SaleTransactionID", new JSONObject()
                    .put("TransactionID", serviceId)
                    .put("TimeStamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date())));
            JSONObject transaction = new JSONObject().put("AmountsReq", new JSONObject()
                    .put("Currency", currency).put("RequestedAmount", Double.parseDouble(amount)));
            JSONObject request = new JSONObject().put("SaleToPOIRequest", new JSONObject().put("MessageHeader", header)
                    .put("PaymentRequest", new JSONObject().put("SaleData", saleData).put("PaymentTransaction", transaction)));

            String answer = new HttpCommunicator().https("http://" + address + "/", request.toString(), 60);

            JSONObject payment = new JSONObject(answer).getJSONObject("SaleToPOIResponse").getJSONObject("PaymentResponse");
            JSONObject response = payment.getJSONObject("Response");
            JSONObject paymentResult = payment.optJSONObject("PaymentResult");
            JSONObject card = paymentResult != null ? paymentResult.getJSONObject("PaymentInstrumentData").getJSONObject("CardData") : new JSONObject();
            client.resultMessage = response.optString("AdditionalResponse", response.optString("ErrorCondition"));
            client.cardBrand = card.optString("PaymentBrand");
            client.maskedCardNumber = card.optString("MaskedPan");
            client.aid = card.optString("ApplicationID");
            client.sequenceNumber = card.optString("CardSeqNumb");
            client.transactionId = payment.getJSONObject("POIData").getJSONObject("POITransactionID").optString("TransactionID");
            client.authorizationCode = paymentResult != null ? paymentResult.getJSONObject("PaymentAcquirerData").optString("ApprovalCode") : "";
            client.result = response.getString("Result");
        } catch (Exception e) {
            client.resultMessage = e.getMessage();
        }
    }
}
