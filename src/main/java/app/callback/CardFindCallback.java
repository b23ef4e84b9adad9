package app.callback;

/** Told the type of the card found, or the error of the search (1 timeout). */
public interface CardFindCallback {
    void onCardDetected(int cardType);

    void onError(int error, String message);
}
