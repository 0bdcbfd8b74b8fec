package androidx.navigation.fragment;

import androidx.fragment.app.Fragment;

/** Stand-in for AndroidX (served only as an Android archive): called members only. A fragment that hosts the navigation's current fragment as its child. */
public class NavHostFragment extends Fragment {
}
