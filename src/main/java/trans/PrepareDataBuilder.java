package trans;

import android.content.Intent;

/** The data a transaction sends online. */
public class PrepareDataBuilder extends TransResultBuilder {

    public PrepareDataBuilder(Intent intent) {
        super(intent);
    }

    public void setAc(String value) {
        intent.putExtra("ac", value);
    }

    public void setCardSeqNo(String value) {
        intent.putExtra("cardSeqNo", value);
    }

    public void setField55(String value) {
        intent.putExtra("field55", value);
    }

    public void setExtraData(String value) {
        intent.putExtra("extraData", value);
    }

    public void setScriptData(String value) {
        intent.putExtra("scriptData", value);
    }

    public void setScriptFlag(byte value) {
        intent.putExtra("scriptFlag", value);
    }
}
