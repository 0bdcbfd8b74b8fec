/*
 * A draggable FrameLayout that follows the finger once it has moved past the system touch slop,
 * then reports where it was dropped through the listener; a touch that never passes the slop ends
 * as a click.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import so.plotline.insights.R;

/**
 * The test user's debug button, showing the current screen's name. It can be dragged, and reports
 * where it was dropped; a tap without a drag is a click.
 */
@SuppressLint("ViewConstructor")
public class FloatingButton extends FrameLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(float x, float y);
    }

    private final OnPositionChangedListener positionListener;
    /**
     * The distance in pixels a finger must move before a touch counts as a drag, taken from the
     * device's ViewConfiguration.
     */
    private final int touchSlop;
    private float downRawX, downRawY, startX, startY;
    private boolean dragging;

    public FloatingButton(Activity activity, OnPositionChangedListener positionListener) {
        super(activity);
        this.positionListener = positionListener;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        inflate(activity, R.layout.plotline_floating_button_layout, this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger, so
                // view-relative coordinates would shift during the drag.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                // Returning true claims the gesture, so the later MOVE and UP events are delivered
                // to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once dragging is set it stays set, so a finger that crosses the slop and then
                // comes back still moves the button. For example, with a slop of 8 px, a move of
                // (3, 4) is 5 px and does nothing yet.
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    setX(startX + dx);
                    setY(startY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    positionListener.onPositionChanged(getX(), getY());
                } else {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
