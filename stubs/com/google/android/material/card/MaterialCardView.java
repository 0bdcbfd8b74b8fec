/*
 * Draws the card as a plain GradientDrawable background, not Material's shape drawable.
 */
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/** Stand-in for Material Components (served only as an Android archive): called members only. A frame drawn as a rounded card with an optional stroke. */
public class MaterialCardView extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    private int mStrokeColor;
    private int mStrokeWidth;

    public MaterialCardView(Context context) {
        super(context);
        setBackground(mBackground);
        setClipToOutline(true);
    }

    public void setRadius(float radius) {
        mBackground.setCornerRadius(radius);
    }

    public void setCardBackgroundColor(int color) {
        mBackground.setColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackground.setColor(color);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
