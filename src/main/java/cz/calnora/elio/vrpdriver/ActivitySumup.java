/*
 * Runs a card payment through the SumUp SDK when opened by a matching VIEW intent, then reports
 * the outcome by opening a return URL. onCreate checks the intent, reads the amount and return URL
 * into fields, and starts the SumUp login. onActivityResult chains a successful login (request
 * 101) into checkout (request 102). A successful checkout saves receipt text to shared preferences
 * and returns APPROVED with the transaction code. A failed checkout returns ERROR.
 */
package cz.calnora.elio.vrpdriver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;

public class ActivitySumup extends Activity
{
   private double amount;
   private String backUrl;

   private void startCheckout()
   {
      // The currency is always euros; the incoming intent has no say in it.
      SumUpPayment.Currency currency = SumUpPayment.Currency.EUR;

      // Request code 102 routes the result to the transaction branch of onActivityResult.
      // skipSuccessScreen returns here without SumUp's own success screen.
      SumUpAPI.checkout(this, SumUpPayment.builder()
                .total(BigDecimal.valueOf(amount))
                .currency(currency)
                .skipSuccessScreen()
                .build(), 102);
   }

   public void sendResult(String resultCode, String transactionId)
   {
      try
      {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         // The field itself is changed. For example, status APPROVED and code TX1 append
         // ?status=APPROVED&transactionId=TX1, with the values inserted as they are.
         backUrl=backUrl+"?status="+resultCode+"&transactionId="+transactionId;
         Uri url=Uri.parse(backUrl);
         intent.setData(url);
         startActivity(intent);
      }
      catch (Exception e)
      {
         // A failure here, such as no app able to handle the URL, is only printed, and the caller
         // gets nothing back.
         e.printStackTrace();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Unless every condition holds, including action VIEW, scheme com.aevi.payment and authority
      // purchase, the activity closes at once without reporting anything.
      if (!((b_2.f(this)>=2) &&
            Intent.ACTION_VIEW.equals(getIntent().getAction()) &&
            "com.aevi.payment".equals(getIntent().getScheme()) &&
            "purchase".equals(getIntent().getData().getAuthority()))
         )
      {
         finish();
         return;
      }
      String sumupID = "YOUR_SUMUP_AFFILIATE_KEY";
      SumUpState.init(this);
      // The amount arrives in minor units: "1250" parses to 1250.0 and divides to 12.5 euros. A
      // non-numeric value throws NumberFormatException.
      amount=Double.parseDouble(getIntent().getData().getQueryParameter("amount"))/100;
      backUrl=getIntent().getData().getQueryParameter("backUrl");
      // Request code 101 sends the login outcome to the login branch of onActivityResult.
      SumUpAPI.openLoginActivity(this, SumUpLogin.builder(sumupID).build(), 101);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // A result with no intent is ignored, and the activity stays open without reporting back.
      if (intent == null)
      {
         return;
      }

      final Bundle extra = intent.getExtras();
      final int resultCodeTx = extra.getInt("smp-result-code");
      final String message = extra.getString("smp-message");

      System.out.println("Result code: " + resultCodeTx);
      System.out.println("Message:     " + message);

      switch (requestCode)
      {
         case 101: //login response
            // 1 = success, 11 = already logged in
            if(resultCodeTx==1 || resultCodeTx==11)
            {
               startCheckout();
            }
            else
            {
               // A failed login reports ERROR with an empty transaction id and closes the
               // activity.
               sendResult("ERROR", "");
               finish();
            }
         break;

         case 102: //transaction response
            String txCode = extra.getString("smp-tx-code");
            System.out.println(txCode == null ? "" : "Transaction Code: " + txCode);

            final TransactionInfo transactionInfo = extra.getParcelable("tx-info");
            System.out.println(transactionInfo == null ? "" : "Transaction Info : " + transactionInfo);

            if(resultCodeTx==1)
            {
               String transactionCode=transactionInfo.getTransactionCode();
               // The receipt text holds the card type, a masked number ending in the last four
               // digits, and the transaction code.
               String msg = "\n" +
                     "Platba KARTOU\n" +
                     transactionInfo.getCard().getType()+" **** **** **** "+transactionInfo.getCard().getLast4Digits() +"\n" +
                     "Kód transakce "+transactionCode+"\n\n\n";
               SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
               SharedPreferences.Editor editor=sp.edit();
               // apply writes in the background and overwrites any earlier lastReceipt.
               editor.putString("lastReceipt", msg).apply();

               sendResult("APPROVED", transactionCode);
            }
            else
            {
               new c.a.a_2().d(this, "Chyba transakce", message + "\n\nKód chyby: " + resultCodeTx, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialogInterface, int i) {
                     // In the failure branch, ERROR is sent only when this click handler runs.
                     sendResult("ERROR", "");
                  }
               });
            }
         break;

         default:
            // Any request code other than 101 or 102 reports ERROR.
            sendResult("ERROR", "");
         break;
      }
   }
}
