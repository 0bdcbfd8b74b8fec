/*
 * Shows a two-image floating tab as a transparent, non-focusable dialog over an activity, pinned
 * to the left or right screen edge and movable by drag. The constructor converts the step's dp
 * margins and first-image size into pixel offsets, then setupLayout builds the window and the two
 * node views, and setupGestures wires tap, scroll and dismiss handling. Dragging the first image
 * moves the window; on release animateToEdge snaps it to the nearer edge, and applyVisibility
 * slides the content to match the shared visibility and fromRight fields. Clicks on the second
 * image toggle between full and partial view, and scrolling in the activity hides the tab until
 * scrolling pauses.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.R;
import so.plotline.insights.FlowPresenter.ActionListener;

public class FlowDialog extends Dialog implements View.OnTouchListener {
    public Activity activity;
    public LayoutElement flowModel;
    public FlowStep flowSettings;
    /**
     * Window x offsets, computed from the screen centre, that put the tab against the left edge
     * (startX, negative) or the right edge (endX, positive); animateToEdge snaps to one of them.
     */
    public int startX;
    public int endX;
    public int screenWidth;
    public int screenHeight;
    public ActionListener listener;
    public GestureDetector gestureDetector;
    public FrameLayout container;
    public View secondaryView;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    /**
     * Pixel height of the first image, used as the window height and in the vertical offset.
     */
    public int dialogHeight;
    /**
     * startWidth and endWidth are both the first image's width plus both of its own side margins,
     * plus the flow's left margin for the left edge or its right margin for the right edge.
     */
    public int startWidth;
    public int endWidth;
    /**
     * True only while the container's slide animation from applyVisibility runs; the
     * scroll-restore step checks it.
     */
    public Boolean isAnimating = false;
    /**
     * Shared by the click, scroll and restore handlers; each changes it before calling
     * applyVisibility, which reads it together with fromRight.
     */
    public VisibilityState visibility = VisibilityState.FULLY_VISIBLE;
    /**
     * Which edge the tab sits on; set by setupLayout from alignX and by animateToEdge after each
     * drag.
     */
    public boolean fromRight = true;

    /**
     * PARTIALLY_VISIBLE_HIDDEN marks a partially shown tab that scrolling pushed off screen, so
     * the restore step returns it to PARTIALLY_VISIBLE rather than FULLY_VISIBLE.
     */
    public enum VisibilityState {
        FULLY_VISIBLE,
        PARTIALLY_VISIBLE,
        FULLY_HIDDEN,
        PARTIALLY_VISIBLE_HIDDEN,
    }

    /**
     * Margins are read as [top, right, bottom, left] in dp and converted with the system display
     * density. Example for the edge offsets: with screenWidth 1080 and startWidth 200, startX =
     * -(1080 - 200) / 2 = -440; with endWidth 200, endX is 440. init must run last because
     * setupLayout reads every field set above.
     */
    public FlowDialog(Activity activity, FlowStep flowSettings, ActionListener listener) {
        super(activity, R.style.plotline_pip_transparent);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE leaves key input focus with the activity underneath, so its screen
        // stays usable while the tab is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.activity = activity;
        this.flowModel = flowSettings.layout;
        this.flowSettings = flowSettings;
        this.screenHeight = ViewUtils.getScreenHeight();
        this.screenWidth = ViewUtils.getScreenWidth();
        this.marginTop = (int) ViewUtils.dpToPx(flowSettings.layout.margin[0]);
        this.marginRight = (int) ViewUtils.dpToPx(flowSettings.layout.margin[1]);
        this.marginBottom = (int) ViewUtils.dpToPx(flowSettings.layout.margin[2]);
        this.marginLeft = (int) ViewUtils.dpToPx(flowSettings.layout.margin[3]);
        int tabPaddingRight = (int) ViewUtils.dpToPx(flowModel.layouts.get(0).margin[1]);
        int tabPaddingLeft = (int) ViewUtils.dpToPx(flowModel.layouts.get(0).margin[3]);
        this.dialogHeight = (int) ViewUtils.dpToPx(flowModel.layouts.get(0).height);
        this.startWidth = (int) ViewUtils.dpToPx(flowModel.layouts.get(0).width) + marginLeft + tabPaddingRight + tabPaddingLeft;
        this.endWidth = (int) ViewUtils.dpToPx(flowModel.layouts.get(0).width) + marginRight + tabPaddingLeft + tabPaddingRight;
        this.startX = -(screenWidth - startWidth) / 2;
        this.endX = (screenWidth - endWidth) / 2;
        this.listener = listener;
        this.init();
    }

    /**
     * Returns null instead of throwing when canCreate rejects the step, so callers must check the
     * result.
     */
    public static FlowDialog create(Activity activity, FlowStep flowSettings, ActionListener listener) {
        if (!canCreate(activity, flowSettings)) {
            return null;
        }

        return new FlowDialog(activity, flowSettings, listener);
    }

    /**
     * The checks run in an order that guards each later index access: null inputs, validity flags,
     * at least two children, then the type and size of the first two. The constructor and
     * setupLayout read layouts.get(0), layouts.get(1) and the first size without checking them
     * again.
     */
    public static boolean canCreate(Activity activity, FlowStep flowSettings) {
        if (flowSettings == null || activity == null) {
            return false;
        }
        if (!flowSettings.isValid || !flowSettings.layout.valid) {
            return false;
        }

        if (flowSettings.layout.layouts.size() < 2) {
            return false;
        }

        // only supporting image in the node
        if (!flowSettings.layout.layouts.get(0).layoutType.equals("IMAGE") ) {
            return false;
        }
        if (!flowSettings.layout.layouts.get(1).layoutType.equals("IMAGE")) {
            return false;
        }

        // the first element needs a non-zero width and height
        if (flowSettings.layout.layouts.get(0).width == 0 || flowSettings.layout.layouts.get(0).height == 0) {
            return false;
        }

        return true;
    }

    public void init() {
        this.setupLayout();
        this.setupGestures();
    }

    public final void setupLayout() {
        // remove dialog background
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(gd);

        // wrap the dialog around its content
        WindowManager.LayoutParams original = getWindow().getAttributes();
        // These wrap sizes are later replaced by setLayout with the computed pixel width and
        // dialogHeight.
        original.width = WindowManager.LayoutParams.WRAP_CONTENT;
        original.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(original);

        this.container = new FrameLayout(getContext());
        this.container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WindowManager.LayoutParams wlp = getWindow().getAttributes();

        // The x and y offsets below are computed as distances from the screen centre.
        wlp.gravity = Gravity.NO_GRAVITY;
        int width = 0;

        // Any alignX other than START, including an unknown value, puts the tab on the right edge.
        if (flowSettings.layout.alignX.equals("START")) {
            width = startWidth;
            wlp.x = startX;
            fromRight = false;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            width = endWidth;
            wlp.x = endX;
            fromRight = true;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        // Example for BOTTOM: screenHeight 2000, dialogHeight 300 and marginBottom 48 give y = 850
        // - 48 = 802; any other alignY pins the tab to the top at -850 + marginTop.
        if(flowSettings.layout.alignY.equals("BOTTOM")) {
            wlp.y = (screenHeight - dialogHeight) / 2 - marginBottom;
        } else {
            wlp.y = -(screenHeight - dialogHeight) / 2 + marginTop;
        }

        getWindow().setAttributes(wlp);

        getWindow().setLayout(width, dialogHeight);
        // The dialog gets its content, the second image and the first applyVisibility call only
        // when the first node view is built.
        if (flowModel.layouts.size() >= 2) {
            View firstChild = FlowViewBuilder.createNodeView(this.getContext(), flowModel.layouts.get(0), flowSettings, listener, false);
            if (firstChild != null) {
                // Only the first image takes drag and tap touches; the second gets the click
                // handler below.
                firstChild.setOnTouchListener(this);
                this.container.addView(firstChild);

                this.secondaryView = FlowViewBuilder.createNodeView(this.getContext(), flowModel.layouts.get(1), flowSettings, listener, false);

                this.container.addView(this.secondaryView);

                setContentView(this.container);

                // Clicks toggle between full and partial view; in either scrolled-away state a
                // click does nothing.
                this.secondaryView.setOnClickListener((view) -> {
                    if (visibility == VisibilityState.PARTIALLY_VISIBLE) {
                        visibility = VisibilityState.FULLY_VISIBLE;
                        applyVisibility();
                    } else if (visibility == VisibilityState.FULLY_VISIBLE) {
                        visibility = VisibilityState.PARTIALLY_VISIBLE;
                        applyVisibility();
                    }
                });

                // With the starting FULLY_VISIBLE state this only sets the gravities and the
                // second image's mirror, and the translation stays 0.
                applyVisibility();
            }
        }
    }

    public final void setupGestures() {
        // A single tap on the first image sends that image's onAction to the listener with this
        // step's id.
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (flowModel.layouts.size() == 0) {
                    return true;
                }
                LayoutElement.ElementAction action = flowModel.layouts.get(0).onAction;

                if (listener != null) {
                    listener.onAction(flowSettings.stepId, action.action, action.effect, action.target, action.platform, true, true);
                }
                return true;
            }
    });

        // Built on the thread that creates the dialog, so the restore step runs on that thread's
        // looper.
        final Handler handler = new Handler();
        // Brings a scrolled-away tab back to the state it had before. If the slide animation is
        // still running it returns without posting again, and the tab stays hidden until the next
        // scroll event schedules it.
        final Runnable restoreRunnable = () -> {
            if(isAnimating) { // don't do anything while the pip is still animating
                return;
            }
            if (visibility == VisibilityState.FULLY_HIDDEN) {
                visibility = VisibilityState.FULLY_VISIBLE;
                applyVisibility();
            } else if (visibility == VisibilityState.PARTIALLY_VISIBLE_HIDDEN) {
                visibility = VisibilityState.PARTIALLY_VISIBLE;
                applyVisibility();
            }
        };

        // Each scroll event hides a shown tab and pushes the restore back by 500 ms, so the tab
        // reappears 500 ms after the last scroll event.
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
            if (visibility == VisibilityState.FULLY_VISIBLE) {
                visibility = VisibilityState.FULLY_HIDDEN;
                applyVisibility();
            } else if (visibility == VisibilityState.PARTIALLY_VISIBLE) {
                visibility = VisibilityState.PARTIALLY_VISIBLE_HIDDEN;
                applyVisibility();
            }

            handler.removeCallbacks(restoreRunnable);
            handler.postDelayed(restoreRunnable, 500);
        };

        // The listener is added to the activity's view tree; dismissal removes it along with any
        // pending restore, so a dismissed dialog is not kept alive.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        setOnDismissListener(dialog -> {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            handler.removeCallbacks(restoreRunnable);
        });
    }

    /**
     * Raw screen position of the previous touch event; it is updated after each applied move, so
     * each move adds only the distance since the last one.
     */
    public int touchStartX;
    public int touchStartY;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every event goes to the gesture detector first, so taps are still recognized while this
        // listener consumes the stream.
        this.gestureDetector.onTouchEvent(motionEvent);

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) motionEvent.getRawX();
                touchStartY = (int) motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a finger moving from raw x 500 to 530 adds 30 to the window x, and 530
                // becomes the new reference.
                final int x = (int) motionEvent.getRawX() - touchStartX;
                final int y = (int) motionEvent.getRawY() - touchStartY;
                if (Math.abs(x) > 0 || Math.abs(y) > 0) {
                    final WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.x += x;
                    params.y += y;
                    getWindow().setAttributes(params);
                    touchStartX = (int) motionEvent.getRawX();
                    touchStartY = (int) motionEvent.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The raw finger x at release picks the edge, while the window's current x is
                // where the animation starts.
                int releasePosition = Math.abs((int) motionEvent.getRawX());
                int currentPosition = getWindow().getAttributes().x;
                animateToEdge(currentPosition, releasePosition);
                break;
        }
        // Returning true consumes every event, so the view's own click handling does not run and
        // taps arrive only through the gesture detector.
        return true;
    }

    /**
     * Snaps the window to startX or endX by the half of the screen where the finger was released:
     * with screenWidth 1080, a release at raw x 540 or more goes right. fromRight is set before
     * the animation, and applyVisibility runs at its end so the content and mirror match the new
     * edge.
     */
    public void animateToEdge(int currentPosition, int releasePosition){
        int targetPos = this.startX;
        if(releasePosition >= screenWidth/2){
            this.fromRight = true;
            targetPos = this.endX;
        }else{
            this.fromRight = false;
        }
        // Each animated value from the current x to the target is written to the window through
        // setDialogX over 250 ms.
        ObjectAnimator oa = ObjectAnimator.ofInt(this, "dialogX", currentPosition, targetPos);
        oa.addUpdateListener((ValueAnimator animation) -> {
            setDialogX((int)animation.getAnimatedValue());
        });
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                applyVisibility();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        oa.setDuration(250);
        oa.start();
    }

    /**
     * setAttributes applies the changed x to the window.
     */
    public void setDialogX(int value) {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.x = value;
        getWindow().setAttributes(wlp);
    }

    /**
     * Maps visibility and fromRight to three things: how far the container slides sideways, which
     * side both images align to, and whether the second image is mirrored. PARTIALLY_VISIBLE
     * slides by width / 1.5 (a 300 px container moves 200 px toward its edge), both hidden states
     * by the full width, and FULLY_VISIBLE back to 0; the sign is positive for the right edge.
     */
    public void applyVisibility() {

        float translationX = 0;
        int newGravity;
        int currentGravity;
        float scaleX;

        switch (visibility) {
            case PARTIALLY_VISIBLE -> {
                if (fromRight) {
                    translationX = container.getWidth() / 1.5f;
                    newGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.START;
                    // The second image's mirror flips between the visible state and the partial or
                    // hidden states, and the mapping is reversed between the two edges.
                    scaleX = -1.f;
                } else {
                    translationX = (container.getWidth() * -1) / 1.5f;
                    newGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.END;
                    scaleX = 1.f;

                }
            }
            case FULLY_HIDDEN, PARTIALLY_VISIBLE_HIDDEN -> {
                if (fromRight) {
                    translationX = container.getWidth();
                    newGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.START;
                    scaleX = -1.f;
                } else {
                    translationX = container.getWidth() * -1;
                    newGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.END;
                    scaleX = 1.f;
                }
            }
            default -> {
                translationX = 0;
                if (fromRight) {
                    scaleX = 1.f;
                    newGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.START;
                } else {
                    scaleX = -1.f;
                    newGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    currentGravity = Gravity.END;
                }
            }
        }

        // The mirror is set before the child-count check, so it applies even when the container is
        // empty.
        FrameLayout.LayoutParams secondaryParams = ((FrameLayout.LayoutParams) this.secondaryView.getLayoutParams());
        this.secondaryView.setScaleX(scaleX);
        this.secondaryView.setLayoutParams(secondaryParams);

        if(this.container.getChildCount() == 0){
            return;
        }

        View mainChild = this.container.getChildAt(0);

        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mainChild.getLayoutParams());
        // Both children go to the same horizontal side; the second image is also centred
        // vertically.
        params.gravity = currentGravity;

        FrameLayout.LayoutParams secondaryParams2 = ((FrameLayout.LayoutParams) this.secondaryView.getLayoutParams());
        secondaryParams2.gravity = newGravity;

        mainChild.setLayoutParams(params);
        this.secondaryView.setLayoutParams(secondaryParams2);

        // Animates from the container's current translation to the target over 150 ms, with
        // isAnimating true for that time.
        ObjectAnimator oa = ObjectAnimator.ofFloat(container, "translationX", translationX);
        oa.setDuration(150);

        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) { }

        });
        oa.start();
    }
}
