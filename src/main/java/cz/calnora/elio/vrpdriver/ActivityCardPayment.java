/*
 * Handles a payment-app purchase link by taking the amount in cents and a return URL, charging the
 * card through either a SumUp login-then-checkout flow or a NexoClient terminal, and answering the
 * caller by opening the return URL with a status and transaction id. Which path runs depends on
 * the stored card terminal type; the SumUp path continues in onActivityResult via request codes
 * 101 and 102, while the terminal path runs on a background thread. Approved payments store a
 * receipt text under the shared preference key lastReceipt before the return URL is opened.
 */
package cz.calnora.elio.vrpdriver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpState;

import dialogs.MessageDialog;

import java.math.BigDecimal;
import java.util.Locale;

public class ActivityCardPayment extends Activity{

	private String backUrl;
	private double amount;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Licence levels below 2 close the activity without answering the caller.
		if(DeviceSettings.getLicenseLevel(this)<2){
			finish();
			return;
		}
		if(Intent.ACTION_VIEW.equals(getIntent().getAction()) &&
				"com.aevi.payment".equals(getIntent().getScheme()) &&
				"purchase".equals(getIntent().getData().getAuthority())) {
			// The amount parameter is in cents, for example "1250" gives 12.5.
			amount = Double.parseDouble(getIntent().getData().getQueryParameter("amount"))/100;
			backUrl = getIntent().getData().getQueryParameter("backUrl");
			// check terminal settings and launch transaction
			int cardTerminalType = DeviceSettings.getCardTerminalType(this);
			// Terminal types other than 0 and 1 start no payment.
			if(cardTerminalType==0) {
				SumUpState.init(this);
				// The login result arrives in onActivityResult as request code 101, which starts
				// checkout on success.
				SumUpAPI.openLoginActivity(this, SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build(), 101);
			}else if(cardTerminalType==1){
				new Thread( () ->runPaymentWithRetries() ).start();

			}
		}else finish();
	}

	private void startCheckout() {
        SumUpPayment payment = SumUpPayment.builder()
                .total(BigDecimal.valueOf(amount))
                .currency(SumUpPayment.Currency.EUR)
                .skipSuccessScreen()
                .build();
        // The checkout result returns as request code 102.
        SumUpAPI.checkout(this, payment, 102);        
	}

	private void runPaymentWithRetries() {
		try {
			NexoClient nexoClient = new NexoClient();
			nexoClient.loadConfig(getApplicationContext());
			// Locale.US keeps a dot separator, for example 12.5 becomes "12.50".
			String sAmount = String.format(Locale.US, "%.2f", amount);
			// up to three attempts until the terminal returns a result
			for (int i = 0; i < 3; i++) {
				nexoClient.pay(ActivityCardPayment.this, nexoClient, sAmount, "EUR");
				if (nexoClient.result != null){
					break;
				}
				// Pauses 400 ms between attempts that ended without a result.
				NexoClient.sleep(400);
			}
			// Runs on the worker thread; only the failure dialog is posted to the UI thread.
			handlePaymentResult(nexoClient);
		} catch(Exception e){
			e.printStackTrace();
			// Any exception, including a failed config load, reports ERROR to the caller.
			runOnUiThread(() -> returnToMerchant("ERROR", ""));
		}
	}

	private void handlePaymentResult(NexoClient nexoClient) {
		if("Success".equals(nexoClient.result)){
			String sMessage =
					"\n" + "Platba KARTOU" + "\n" +
							nexoClient.cardBrand + " " + nexoClient.maskedCardNumber + "\n" +
							"Kód transakcie " + nexoClient.transactionId + "\n" +
							"AID " + nexoClient.aid + "\n" +
							"Autorizačný kód " + nexoClient.authorizationCode + "\n" +
							"Sekvenčné číslo " + nexoClient.sequenceNumber +
							"\n\n\n";
			// Overwrites the previous receipt; the same key is written by the SumUp path.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("lastReceipt", sMessage).apply();

			// return success to Elio
			returnToMerchant("APPROVED", nexoClient.transactionId);
		}else{
			runOnUiThread(() -> showErrorDialog(nexoClient));
		}
	}

	private void showErrorDialog(NexoClient nexoClient) {
		// return error to elio
		String sErrorTitle = getString(R.string.Transaction_error);
		String sErrorMessage = nexoClient.result + "\n\n" + nexoClient.resultMessage;
		new MessageDialog().show(ActivityCardPayment.this,
				sErrorTitle, sErrorMessage,
				(dialog, which) -> onErrorDialogClosed(dialog, which));
	}

	private void onErrorDialogClosed(DialogInterface dialog, int which) {
		returnToMerchant("ERROR", "");
	}

	public void returnToMerchant(String errorCode, String transactionCode) {
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Appends status and transactionId query parameters, so the caller reads results such
			// as status=APPROVED.
			backUrl = backUrl + "?status="+errorCode+"&transactionId=" + transactionCode;
			intent.setData(Uri.parse(backUrl));
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Without result data the caller is not answered.
		if (data == null) {
			return;
		}
		Bundle extras = data.getExtras();

		// general response codes
		int resultCodePayment = extras.getInt("smp-result-code");
		String message = extras.getString("smp-message");
		System.out.println("Result code: " + resultCodePayment);
		System.out.println("Message:     " + message);

		if(requestCode==101){	// Login result
			// Login codes 1 and 11 both proceed to checkout; anything else reports ERROR.
			if(resultCodePayment==1 || resultCodePayment==11) startCheckout();
			else returnToMerchant("ERROR", "");
		}else if(requestCode==102){ // Checkout result
			String transactionCode = extras.getString("smp-tx-code");
			System.out.println((transactionCode != null) ? "Transaction Code: " + transactionCode : "");

			TransactionInfo transactionInfo = extras.getParcelable("tx-info");
			System.out.println((transactionInfo != null) ? "Transaction Info : " + transactionInfo : "");

			// return result to elio
			if(resultCodePayment==1){
				
				// Only result code 1 counts as approved; the receipt shows the card type and only
				// the last four digits.
				String sMessage = "\n"+"Platba KARTOU"+"\n" + 
									transactionInfo.getCard().getType()+" **** **** **** "+transactionInfo.getCard().getLast4Digits()+"\n"+
									"Kód transakcie"+" "+transactionInfo.getTransactionCode()+"\n\n\n";
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("lastReceipt", sMessage).apply();

				// return success to Elio
				returnToMerchant("APPROVED", transactionInfo.getTransactionCode());
		    } else{
		    	// Failures show the message and code, and ERROR is returned once the dialog button
		    	// is clicked.
		    	String sErrorTitle = getString(R.string.Transaction_error);
		    	String sErrorMessage = message +"\n\n"+getString(R.string.Error_code)+": "+resultCodePayment;
				new MessageDialog().show(ActivityCardPayment.this, sErrorTitle, sErrorMessage,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
						    	returnToMerchant("ERROR", "");
							}
						});
		    }
		}else{
			// return error to Elio
			returnToMerchant("ERROR", "");
		}
    }
}
