package trans;

import android.content.Intent;

/** The card data of a contactless transaction that goes online. */
public class EmvResultBuilder extends TransResultBuilder {

    public EmvResultBuilder(Intent intent) {
        super(intent);
    }

    public void setPan(String pan) {
        intent.putExtra("pan", pan);
    }

    public String getPan() {
        return intent.getStringExtra("pan");
    }

    public void setMaskedPan(String pan) {
        intent.putExtra("maskedPan", pan);
    }

    public String getMaskedPan() {
        return intent.getStringExtra("maskedPan");
    }

    public void setExpiry(String date) {
        intent.putExtra("expDate", date);
    }

    public String getExpiry() {
        return intent.getStringExtra("expDate");
    }

    public void setCardSeq(String seq) {
        intent.putExtra("cardSeqNo", seq);
    }

    public void setTrack2(String track) {
        intent.putExtra("track2", track);
    }

    public void setIccData(String data) {
        intent.putExtra("field55", data);
    }
}
