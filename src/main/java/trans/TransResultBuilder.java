package trans;

import android.content.Intent;

/**
 * Puts a result of the card transaction into the Intent the listener receives.
 */
public class TransResultBuilder {
    protected final Intent intent;

    public TransResultBuilder(Intent intent) {
        this.intent = intent;
    }

    public Intent build() {
        return intent;
    }
}
