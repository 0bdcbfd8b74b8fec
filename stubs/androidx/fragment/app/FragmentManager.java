package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AndroidX (served only as an Android archive): called members only. The fragments added to it; the last one added is the primary navigation fragment. */
public class FragmentManager {
    private final List<Fragment> mFragments = new ArrayList<>();

    public void add(Fragment fragment) {
        mFragments.add(fragment);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mFragments);
    }

    public Fragment getPrimaryNavigationFragment() {
        // The last one added; AndroidX returns only the fragment set as primary, else null.
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }
}
