/*
 * Draws a solid triangular arrow that fills its bounds in a chosen direction, for use as a tooltip
 * pointer. The triangle path is rebuilt whenever the bounds change, and lazily on first draw if it
 * is still missing. Color, alpha and color filter all go to one shared Paint, and getOpacity is
 * derived from that paint.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TooltipArrowDrawable extends ColorDrawable {
    /**
     * 0 points left, 1 up, 2 right, 3 down; any other value gives an empty path, so nothing is
     * drawn.
     */
    public final int direction;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path path;
    public final int backgroundColor = Color.TRANSPARENT;

    public TooltipArrowDrawable(int solidColor, int direction) {
        super();
        paint.setColor(solidColor);
        this.direction = direction;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (path == null) {
            // Builds the path if onBoundsChange has not built one yet.
            buildPath(getBounds());
        }
        canvas.drawPath(path, paint);
    }

    public final synchronized void buildPath(Rect bounds) {
        // Points use only the bounds' width and height, so the triangle is laid out from the
        // canvas origin. Integer division puts the tip at width / 2, e.g. 12 for a width of 25.
        path = new Path();

        switch (direction) {
            case 1: // points up
                path.moveTo(0, bounds.height());
                path.lineTo(bounds.width() / 2, 0);
                path.lineTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height());
                break;
            case 3: // points down
                path.moveTo(0, 0);
                path.lineTo(bounds.width() / 2, bounds.height());
                path.lineTo(bounds.width(), 0);
                path.lineTo(0, 0);
                break;
            case 0: // points left
                path.moveTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height() / 2);
                path.lineTo(bounds.width(), 0);
                path.lineTo(bounds.width(), bounds.height());
                break;
            case 2: // points right
                path.moveTo(0, 0);
                path.lineTo(bounds.width(), bounds.height() / 2);
                path.lineTo(0, bounds.height());
                path.lineTo(0, 0);
                break;
        }

        path.close();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    @Override
    public int getOpacity() {
        if (paint.getColorFilter() != null) {
            return PixelFormat.TRANSLUCENT;
        }

        // The top eight bits of the paint color are its alpha: 255 is opaque, 0 is transparent,
        // and anything between is translucent.
        switch (paint.getColor() >>> 24) {
            case 255:
                return PixelFormat.OPAQUE;
            case 0:
                return PixelFormat.TRANSPARENT;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to the paint used in draw, not to the ColorDrawable's own color.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
