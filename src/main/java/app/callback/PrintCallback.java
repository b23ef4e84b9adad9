package app.callback;

/** Told when a print starts, finishes or fails. */
public interface PrintCallback {
    void onStart2();

    void onFinish();

    void onError2(int statusCode, String info);
}
