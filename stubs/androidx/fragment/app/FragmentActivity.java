package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;

/** Stand-in for AndroidX (served only as an Android archive): called members only. An Activity with a fragment manager, a lifecycle and a back-press dispatcher. */
public class FragmentActivity extends Activity {
    private final FragmentManager mFragmentManager = new FragmentManager();
    private final Lifecycle mLifecycle = new Lifecycle();
    private final OnBackPressedDispatcher mDispatcher = new OnBackPressedDispatcher(super::onBackPressed);

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }

    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return mDispatcher;
    }

    @Override
    public void onBackPressed() {
        mDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no onStart or onStop override, the state goes from CREATED straight to RESUMED and
        // stays STARTED after onStop, where AndroidX reports STARTED and then CREATED.
        mLifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        mLifecycle.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }
}
