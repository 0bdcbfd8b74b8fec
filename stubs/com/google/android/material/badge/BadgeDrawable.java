/*
 * Fixed colours are used, where Material reads them from the theme.
 */
package com.google.android.material.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Material Components (served only as an Android archive): called members only. A
 * badge is a filled circle with its number, drawn over its anchor's corner.
 */
public class BadgeDrawable extends Drawable {
    public static final int TOP_END = 8388661;
    public static final int TOP_START = 8388659;

    private final Paint mBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private int mNumber = -1;
    private int mGravity = TOP_END;
    private int mHorizontalOffset;
    private int mVerticalOffset;

    private BadgeDrawable(Context context) {
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
        mBackground.setColor(0xFFB3261E);
        mText.setColor(0xFFFFFFFF);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(mRadius * 1.4f);
    }

    public static BadgeDrawable create(Context context) {
        return new BadgeDrawable(context);
    }

    public void setBadgeGravity(int gravity) {
        mGravity = gravity;
    }

    public void setBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidateSelf();
    }

    public void setBadgeTextColor(int color) {
        mText.setColor(color);
        invalidateSelf();
    }

    public void setNumber(int number) {
        mNumber = number;
        invalidateSelf();
    }

    public int getNumber() {
        return mNumber;
    }

    public void setHorizontalOffset(int offset) {
        mHorizontalOffset = offset;
    }

    public void setVerticalOffset(int offset) {
        mVerticalOffset = offset;
    }

    /** Places the badge on the anchor's top corner, within the anchor's bounds. */
    void placeOn(int anchorWidth) {
        int size = (int) (2 * mRadius);
        // Gravity and offsets apply only here, at attach time, unlike Material, which re-places
        // the badge as they change.
        int left = mGravity == TOP_START ? mHorizontalOffset : anchorWidth - size - mHorizontalOffset;
        setBounds(left, mVerticalOffset, left + size, mVerticalOffset + size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), mRadius, mBackground);
        // With no number set, a full circle without text is drawn, where Material shows a small
        // dot.
        if (mNumber >= 0) {
            canvas.drawText(String.valueOf(mNumber), getBounds().exactCenterX(), getBounds().exactCenterY() + mRadius / 2, mText);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mBackground.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBackground.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
