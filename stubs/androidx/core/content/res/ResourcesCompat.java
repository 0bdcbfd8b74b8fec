package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

/** Stand-in for AndroidX (served only as an Android archive): called members only. */
public class ResourcesCompat {
    public static Typeface getFont(Context context, int id) {
        // API 26 only; AndroidX also loads fonts on older releases.
        return context.getResources().getFont(id);
    }
}
