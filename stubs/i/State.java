package i;

import java.io.Serializable;

/** Stand-in for the state-machine runtime's state: a name and an id (see StateContext). */
public abstract class State implements Serializable {

    private final String mName;
    private final int mId;

    protected State(String name, int id) {
        mName = name;
        mId = id;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
