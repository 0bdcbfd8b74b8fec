package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** Stand-in for AndroidX (served only as an Android archive): called members only. A vertical scroll view. */
public class NestedScrollView extends ScrollView {
    /**
     * Extends ScrollView, unlike AndroidX's, which is a FrameLayout with nested scrolling.
     */
    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
