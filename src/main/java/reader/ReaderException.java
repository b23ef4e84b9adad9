package reader;

/**
 * Generic reader related exceptions
 */
public class ReaderException extends Exception {

    /**
     * Constructor that accepts an exception message
     *
     * @param message
     */
    public ReaderException(String message) {
        super(message);
    }
}
