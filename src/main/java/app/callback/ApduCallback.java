package app.callback;

import com.pos.sdk.utils.PosByteArray;

/** Told a card's answer to a command (the status bytes apart where the reader gives them), or that it failed. */
public interface ApduCallback {
    void onResponse(PosByteArray response, byte[] sw);

    void onError();
}
