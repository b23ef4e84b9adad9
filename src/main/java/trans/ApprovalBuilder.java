package trans;

import android.content.Intent;

/** The answer of an approved or declined online transaction. */
public class ApprovalBuilder extends TransResultBuilder {

    public ApprovalBuilder(Intent intent) {
        super(intent);
    }

    public void setResult(int value) {
        intent.putExtra("result", value);
    }

    public void setAc(String value) {
        intent.putExtra("ac", value);
    }

    public void setIssuerScript(String value) {
        intent.putExtra("issuerScript", value);
    }

    public void setReverseField55(String value) {
        intent.putExtra("reverseField55", value);
    }
}
