/*
 * Draws a dimming overlay with a transparent hole over a target area given in window coordinates.
 * rebuildBitmap renders the overlay once into a cached bitmap, and dispatchDraw copies that bitmap
 * to the canvas. onLayout marks the cache dirty, so the next draw rebuilds it at the new size and
 * position.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.R;

public class SpotlightOverlayView extends View {

    public Bitmap cutoutBitmap;
    public RectF targetBounds;
    public final float cutoutPadding;
    public final float cutoutCornerRadius;
    public final int cutoutShape;
    public final int overlayColor;
    public final static int overlayAlpha = R.integer.plotline_overlay_alpha;
    /**
     * Set by onLayout and cleared by rebuildBitmap once a bitmap of the measured size has been
     * drawn.
     */
    public boolean dirty = true;

    public SpotlightOverlayView(Context context, RectF targetBounds, int shape, float cutoutPadding, int overlayColor, float cutoutCornerRadius) {
        super(context);
        this.targetBounds = targetBounds;
        this.cutoutPadding = cutoutPadding;
        this.cutoutShape = shape;
        this.overlayColor = overlayColor;
        this.cutoutCornerRadius = cutoutCornerRadius;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Rebuilds when flagged, never built, or recycled. If the view has no measured size yet,
        // the rebuild returns early and any existing bitmap is drawn unchanged.
        if (dirty || cutoutBitmap == null || cutoutBitmap.isRecycled()) {
            rebuildBitmap();
        }
        if (cutoutBitmap != null && !cutoutBitmap.isRecycled()) {
            canvas.drawBitmap(cutoutBitmap, 0, 0, null);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        dirty = true;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public final void rebuildBitmap() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (w <= 0 || h <= 0) return;

        if (cutoutBitmap != null && !cutoutBitmap.isRecycled()) {
            // The old bitmap is recycled before a new one of the current size is allocated.
            cutoutBitmap.recycle();
        }

        cutoutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cutoutBitmap);

        RectF fullRect = new RectF(0, 0, w, h);
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(overlayColor);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setAlpha(Color.alpha(overlayColor));
        canvas.drawRect(fullRect, overlayPaint);

        overlayPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT keeps the source only where the destination is empty, and the source here is
        // transparent. Every pixel the shape covers therefore becomes fully transparent, which
        // punches the hole through the overlay.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Convert target's global coordinates to local coordinates
        RectF localTargetBounds = new RectF(targetBounds);
        RectF rect = ViewUtils.getWindowRect(this);
        // Only left and top are shifted; the cutout below is built from that corner plus the
        // target's original width and height, grown by cutoutPadding on every side. Example:
        // target (100,200,300,260) with the view at window (0,50) and padding 8 gives cutout
        // (92,142,308,218).
        localTargetBounds.left -= rect.left;
        localTargetBounds.top -= rect.top;

        RectF cutout = new RectF(
                localTargetBounds.left - cutoutPadding,
                localTargetBounds.top - cutoutPadding,
                localTargetBounds.left + targetBounds.right - targetBounds.left + cutoutPadding,
                localTargetBounds.top + targetBounds.bottom - targetBounds.top + cutoutPadding
        );

        // 1 draws a rectangle, 2 a rounded rectangle using cutoutCornerRadius, and any other value
        // an oval inscribed in the cutout.
        switch (cutoutShape) {
            case 1: // rectangle
                canvas.drawRect(cutout, overlayPaint);
                break;
            case 2: // rounded rectangle
                canvas.drawRoundRect(cutout, cutoutCornerRadius, cutoutCornerRadius, overlayPaint);
                break;
            default:
                canvas.drawOval(cutout, overlayPaint);
        }

        dirty = false;
    }
}
