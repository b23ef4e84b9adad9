package trans;

import android.content.Intent;

/** The card type of a contactless card. */
public class PiccResultBuilder extends TransResultBuilder {

    public PiccResultBuilder(Intent intent) {
        super(intent);
    }

    public void setCardType(int value) {
        intent.putExtra("cardType", value);
    }
}
