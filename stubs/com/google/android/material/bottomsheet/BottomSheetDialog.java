package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/** Stand-in for Material Components (served only as an Android archive): called members only. A dialog whose content sits at the bottom of the window, full width. */
public class BottomSheetDialog extends Dialog {
    /**
     * This behavior is not tied to the window, so setting its state moves nothing, unlike
     * Material.
     */
    private final BottomSheetBehavior mBehavior = new BottomSheetBehavior();

    public BottomSheetDialog(Context context) {
        super(context);
    }

    public BottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Placed once the content is in, which resets a floating window's size. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public BottomSheetBehavior getBehavior() {
        return mBehavior;
    }
}
