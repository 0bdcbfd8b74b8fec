package com.google.android.material.textview;

import android.content.Context;
import android.widget.TextView;

/** Stand-in for Material Components (served only as an Android archive): called members only. */
public class MaterialTextView extends TextView {
    public MaterialTextView(Context context) {
        super(context);
    }
}
