package i;

/** Stand-in: the state machine has no current state (see StateContext). */
public class NullStateException extends d_2 {
}
