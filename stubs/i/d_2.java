package i;

/** Stand-in for the state-machine runtime's unchecked exception, the base of its errors (see StateContext). */
public class d_2 extends RuntimeException {

    public d_2() {
    }

    public d_2(String message) {
        super(message);
    }
}
