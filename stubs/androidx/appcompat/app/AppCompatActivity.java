package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for AndroidX AppCompat's activity (served only as an Android archive): a FragmentActivity.
 */
public class AppCompatActivity extends FragmentActivity {
}
