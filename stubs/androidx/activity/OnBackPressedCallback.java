package androidx.activity;

/** Stand-in for AndroidX (served only as an Android archive): called members only. */
public abstract class OnBackPressedCallback {
    private boolean mEnabled;

    public OnBackPressedCallback(boolean enabled) {
        mEnabled = enabled;
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    public final void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
