package so.plotline.insights.FlowViews.CoachmarkViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.ViewUtils;

/**
 * A coachmark over the whole window: a dimmed overlay with a cutout around the target, and a card
 * with the title and description below or above it. A tap on the target completes it; a tap on
 * the close mark, or outside when allowed, dismisses it.
 */
@SuppressLint("ViewConstructor")
public class CoachmarkView extends View {

    /** Told when the coachmark completes, is dismissed, or moves on. */
    public static class CoachmarkListener {
        public void onComplete(CoachmarkView coachmark) {
        }

        public void onDismiss(CoachmarkView coachmark) {
        }

        public void onStep(CoachmarkView coachmark, boolean dismissed) {
        }
    }

    private final ViewGroup parent;
    private final CoachmarkBuilder builder;
    private final CoachmarkListener listener;
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cardRect = new RectF();
    private final RectF closeRect = new RectF();
    private final int padding;
    private boolean showing = true;

    public CoachmarkView(Activity activity, ViewGroup parent, ViewGroup boundingParent, CoachmarkBuilder builder, CoachmarkListener listener) {
        super(activity);
        this.parent = parent;
        this.builder = builder;
        this.listener = listener;
        this.padding = builder.cutoutPadding >= 0 ? builder.cutoutPadding : (int) ViewUtils.dpToPx(8);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        Integer overlay = builder.getOverlayColor(activity);
        overlayPaint.setColor(overlay != null ? overlay : Color.argb(160, 0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Integer background = builder.getBackgroundColor(activity);
        cardPaint.setColor(background != null ? background : Color.WHITE);
        Integer titleColor = builder.getTitleTextColor(activity);
        titlePaint.setColor(titleColor != null ? titleColor : Color.BLACK);
        titlePaint.setAlpha((int) (255 * builder.titleAlpha));
        titlePaint.setTextSize(ViewUtils.dpToPx(builder.getTitleTextSize(activity)));
        if (builder.titleTypeface != null) titlePaint.setTypeface(builder.titleTypeface);
        Integer bodyColor = builder.getBodyTextColor(activity);
        bodyPaint.setColor(bodyColor != null ? bodyColor : Color.DKGRAY);
        bodyPaint.setAlpha((int) (255 * builder.bodyAlpha));
        bodyPaint.setTextSize(ViewUtils.dpToPx(builder.getBodyTextSize(activity)));
        if (builder.bodyTypeface != null) bodyPaint.setTypeface(builder.bodyTypeface);
    }

    public boolean isShowing() {
        return showing && getParent() != null;
    }

    private RectF cutout() {
        Rect target = builder.getTargetRect();
        return new RectF(target.left - padding, target.top - padding, target.right + padding, target.bottom + padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
        RectF cutout = cutout();
        canvas.drawRoundRect(cutout, builder.cornerRadius, builder.cornerRadius, clearPaint);

        int cardWidth = (int) (getWidth() * builder.maxWidthRatio);
        int textWidth = Math.max(1, cardWidth - 2 * padding);
        StaticLayout title = StaticLayout.Builder.obtain(builder.title, 0, builder.title.length(), titlePaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        StaticLayout body = StaticLayout.Builder.obtain(builder.description, 0, builder.description.length(), bodyPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        float cardHeight = title.getHeight() + body.getHeight() + 3 * padding;
        float left = (getWidth() - cardWidth) / 2f;
        boolean below = cutout.bottom + cardHeight < getHeight();
        float top = below ? cutout.bottom + padding : Math.max(0, cutout.top - padding - cardHeight);
        cardRect.set(left, top, left + cardWidth, top + cardHeight);
        canvas.drawRoundRect(cardRect, padding, padding, cardPaint);
        canvas.save();
        canvas.translate(left + padding, top + padding);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + padding);
        body.draw(canvas);
        canvas.restore();

        if (builder.showCloseButton) {
            float size = 2 * padding;
            closeRect.set(cardRect.right - size - padding / 2f, cardRect.top + padding / 2f, cardRect.right - padding / 2f, cardRect.top + padding / 2f + size);
            canvas.drawLine(closeRect.left, closeRect.top, closeRect.right, closeRect.bottom, titlePaint);
            canvas.drawLine(closeRect.right, closeRect.top, closeRect.left, closeRect.bottom, titlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (cutout().contains(x, y)) {
            dismissView();
            listener.onStep(this, false);
            listener.onComplete(this);
        } else if ((builder.showCloseButton && closeRect.contains(x, y)) || (builder.dismissOnOutsideTap && !cardRect.contains(x, y))) {
            dismiss(true);
        } else {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Removes the coachmark; a dismissal by the user also tells the listener.
     */
    public void dismiss(boolean byUser) {
        if (!showing) {
            return;
        }
        dismissView();
        if (byUser) {
            listener.onStep(this, true);
            listener.onDismiss(this);
        }
    }

    private void dismissView() {
        showing = false;
        builder.runNow(() -> ViewRemovalUtils.removeViewSafely(parent, this));
    }
}
