package trans;

import android.content.Intent;

/** The electronic cash balance read from the card. */
public class BalanceBuilder extends TransResultBuilder {

    public BalanceBuilder(Intent intent) {
        super(intent);
    }

    public void setBalance(String currency, int balance) {
        intent.putExtra("currency", currency);
        intent.putExtra("balance", balance);
    }
}
