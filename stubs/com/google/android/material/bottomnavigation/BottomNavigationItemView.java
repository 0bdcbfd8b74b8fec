package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Material Components (served only as an Android archive): called members only. Used only in instanceof checks. */
public class BottomNavigationItemView extends FrameLayout {
    public BottomNavigationItemView(Context context) {
        super(context);
    }
}
