package app.result;

import com.pos.sdk.utils.PosByteArray;

/** A card's answer to a command: the data and the two status bytes. */
public class ApduResult {
    private final PosByteArray response;
    private final PosByteArray sw;

    public ApduResult(PosByteArray response, PosByteArray sw) {
        this.response = response;
        this.sw = sw;
    }

    public PosByteArray getResponse() {
        return response;
    }

    public PosByteArray getSw() {
        return sw;
    }
}
