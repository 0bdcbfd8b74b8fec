package androidx.fragment.app;

import android.view.View;

/** Stand-in for AndroidX (served only as an Android archive): called members only. A fragment is the view it holds. */
public class Fragment {
    private final FragmentManager mChildFragmentManager = new FragmentManager();
    private View mView;

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }

    public boolean isVisible() {
        // Only the view is checked; AndroidX also requires the fragment to be added and not
        // hidden.
        return mView != null && mView.isShown();
    }

    public FragmentManager getChildFragmentManager() {
        return mChildFragmentManager;
    }
}
