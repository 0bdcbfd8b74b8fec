package com.google.android.material.tabs;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** Stand-in for Material Components (served only as an Android archive): called members only. Used only in instanceof checks. */
public class TabLayout extends HorizontalScrollView {
    public TabLayout(Context context) {
        super(context);
    }

    public static class TabView extends LinearLayout {
        public TabView(Context context) {
            super(context);
        }
    }
}
