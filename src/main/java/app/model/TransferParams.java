package app.model;

import android.content.Intent;

/**
 * The settings of a card transaction as the app gives them to Pboc.startTransfer: the amount in
 * cents ("amount"), the card search timeout ("timeout") and the flags "qpbocSupported",
 * "designatedLoad", "undesignatedLoad" and "ecSupported".
 */
public class TransferParams {
    private final Intent intent;

    public TransferParams(Intent intent) {
        this.intent = intent;
    }

    public long getAmount() {
        return intent.getLongExtra("amount", 0L);
    }

    public int getTimeout() {
        return intent.getIntExtra("timeout", 60);
    }

    public boolean isQpbocSupported() {
        return intent.getBooleanExtra("qpbocSupported", true);
    }

    public boolean isDesignatedLoad() {
        return intent.getBooleanExtra("designatedLoad", false);
    }

    public boolean isUndesignatedLoad() {
        return intent.getBooleanExtra("undesignatedLoad", false);
    }

    public boolean isEcSupported() {
        return intent.getBooleanExtra("ecSupported", false);
    }
}
