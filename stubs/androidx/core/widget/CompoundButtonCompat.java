package androidx.core.widget;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

/** Stand-in for AndroidX (served only as an Android archive): called members only. */
public class CompoundButtonCompat {
    public static void setButtonTintList(CompoundButton button, ColorStateList tint) {
        button.setButtonTintList(tint);
    }
}
