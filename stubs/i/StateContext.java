package i;

import java.io.Serializable;

/**
 * Stand-in for the state-machine compiler's Java runtime (its FSM context), under the minified
 * name the generated EmvCardReaderControllerContext names; only the members it uses. The generated
 * context keeps the current state and the transition being taken.
 */
public abstract class StateContext implements Serializable {

    protected transient State _state;
    protected String _transition = "";

    protected StateContext(State initState) {
        _state = initState;
    }

    public abstract void enterStartState();

    public void setState(State state) {
        _state = state;
    }

    public String getTransition() {
        return _transition;
    }
}
