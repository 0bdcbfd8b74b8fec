package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

/** Stand-in for AndroidX (served only as an Android archive): called members only. */
public class DrawableCompat {
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
