package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for AndroidX AppCompat (served only as an Android archive): called members only. */
public class AppCompatResources {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
