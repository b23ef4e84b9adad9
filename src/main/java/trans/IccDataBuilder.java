package trans;

import android.content.Intent;

/** The card data of an IC card transaction. */
public class IccDataBuilder extends TransResultBuilder {

    public IccDataBuilder(Intent intent) {
        super(intent);
    }

    public void setPan(String value) {
        intent.putExtra("pan", value);
    }

    public void setMaskedPan(String value) {
        intent.putExtra("maskedPan", value);
    }

    public void setExpDate(String value) {
        intent.putExtra("expDate", value);
    }

    public void setCardSeqNo(String value) {
        intent.putExtra("cardSeqNo", value);
    }

    public void setTrack2(String value) {
        intent.putExtra("track2", value);
    }

    public void setTrack2Data(String value) {
        intent.putExtra("track2Data", value);
    }
}
