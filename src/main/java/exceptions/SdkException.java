package exceptions;

/** Thrown by the device layer when a call is made in a wrong state or with a wrong argument. */
public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }
}
