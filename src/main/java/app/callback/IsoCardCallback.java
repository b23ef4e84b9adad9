package app.callback;

import com.pos.sdk.utils.PosByteArray;

/** Told an ISO 15693 card's answer, or that it failed. */
public interface IsoCardCallback {
    void onResponse(PosByteArray response);

    void onError();
}
