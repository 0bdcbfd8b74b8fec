package androidx.activity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/** Stand-in for AndroidX (served only as an Android archive): called members only. The last enabled callback takes a back press; with none, the fallback runs. */
public class OnBackPressedDispatcher {
    private final Deque<OnBackPressedCallback> mCallbacks = new ArrayDeque<>();
    private final Runnable mFallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        mFallback = fallback;
    }

    public void addCallback(OnBackPressedCallback callback) {
        mCallbacks.add(callback);
    }

    public void onBackPressed() {
        Iterator<OnBackPressedCallback> it = mCallbacks.descendingIterator();
        while (it.hasNext()) {
            OnBackPressedCallback callback = it.next();
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        // A null fallback throws here, unlike AndroidX, which skips it.
        mFallback.run();
    }
}
