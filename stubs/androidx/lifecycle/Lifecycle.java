package androidx.lifecycle;

/** Stand-in for AndroidX (served only as an Android archive): called members only. */
public class Lifecycle {
    public enum State { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

    private State mState = State.INITIALIZED;

    public State getCurrentState() {
        return mState;
    }

    public void setCurrentState(State state) {
        mState = state;
    }
}
