package com.google.android.material.bottomsheet;

/** Stand-in for Material Components (served only as an Android archive): called members only. */
public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private int mState = STATE_COLLAPSED;

    public int getState() {
        return mState;
    }

    /**
     * Only stored. Unlike Material, the sheet does not move.
     */
    public void setState(int state) {
        mState = state;
    }
}
