package i;

/** Stand-in: the current state has no such transition (see StateContext). */
public class TransitionException extends d_2 {

    public TransitionException(String message) {
        super(message);
    }
}
