/*
 * Shows a flow step as a small floating dialog window that can be dragged and animated between
 * picture-in-picture size and full screen. Callers use create, which returns null when a video
 * element needs resizing. Otherwise the constructor moves the step's corner radius and margins
 * into fields, sizes the window from a VIDEO element via applyMedia, builds the content and
 * buttons, and places the window with applyPipLayout. Touches on the decor view drag the compact
 * window and feed a gesture detector that toggles size on tap or fling. animateResize flips
 * expanded, and at animation end applyFullscreenLayout or applyPipLayout finishes the layout and
 * passes the state to the video frame.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import so.plotline.insights.FlowPresenter;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.R;

// Floating picture-in-picture video dialog that can be dragged and expanded to full screen
public class PipDialog extends Dialog implements View.OnTouchListener {
    /**
     * Receives every touch from onTouch and turns taps and flings into resize or call-to-action
     * handling.
     */
    public GestureDetector gestureDetector;

    /**
     * Raw screen coordinates of the previous touch, used to compute drag deltas. They are zeroed
     * on touch-down while expanded.
     */
    public int lastX;
    public int lastY;

    public float touchScale = 1;

    /**
     * Compact window size in pixels, 300 until applyMedia finds a sized video. The animator's
     * dialogWidth and dialogHeight properties resolve to setDialogWidth and setDialogHeight, which
     * never write these fields, so the compact size survives animation.
     */
    public float dialogWidth = 300;
    public float dialogHeight = 300;

    public int screenWidth;
    public int screenHeight;

    /**
     * Half the vertical space left when a full-width video is scaled to the screen. In full screen
     * it pushes the minimize and close buttons down to the video's top edge.
     */
    public int verticalOffset = 0;

    public Boolean expanded = false;

    public ImageView expandButton;
    public ImageView minimizeButton;

    /**
     * Corner radius in dp taken from the step style; it is applied to the window background only
     * in compact mode.
     */
    public int cornerRadius;
    public GradientDrawable background;

    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;

    /**
     * Stays a default VideoSettings until applyMedia finds a video, and supplies the button image
     * URLs and icon sizes.
     */
    public VideoSettings media = new VideoSettings();

    public FrameLayout container;
    public FlowCardFrame flowView;
    public FlowStep story;

    public FlowPresenter.ActionListener actionHandler;

    /**
     * Cleared when the first layout element has both an action and an effect. Compact taps then
     * fire that element's action, kept in cta, instead of expanding.
     */
    public boolean showButtons = true;
    public LayoutElement.ElementAction cta = null;

    public View contentView;
    public ImageView closeButton;
    /**
     * iconSize is the compact icon size, iconInset the expanded icon size, and iconInsetY the icon
     * margin, all in pixels.
     */
    public int iconSize;
    public int iconInset;
    public int iconInsetY;

    public PipDialog(Activity context, FlowPresenter.ActionListener aHandler, FlowStep aStory) {
        super(context, R.style.plotline_pip_transparent);

        // The window never takes input focus, so the activity underneath keeps keyboard focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.actionHandler = aHandler;
        this.story = aStory;

        this.screenHeight = ViewUtils.getScreenHeight();
        this.screenWidth  = ViewUtils.getScreenWidth();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // hide the resize buttons when the first element carries its own action
        if (aStory.layout.layouts.size() > 0) {
            LayoutElement.ElementAction onAction = aStory.layout.layouts.get(0).onAction;
            cta = onAction;
            // onAction is dereferenced directly, so the first element must carry a non-null action
            // object.
            if (!onAction.action.isEmpty() && !onAction.effect.isEmpty()) {
                showButtons = false;
            }
        }

        cornerRadius = aStory.layout.styles.borderRadius;
        // The radius is moved out of the model before createScreenView reads the step, and is
        // applied to the window background instead.
        aStory.layout.styles.borderRadius = 0;

        marginTop = (int) ViewUtils.dpToPx(aStory.layout.margin[0]);
        marginRight = (int) ViewUtils.dpToPx(aStory.layout.margin[1]);
        marginBottom = (int) ViewUtils.dpToPx(aStory.layout.margin[2]);
        marginLeft = (int) ViewUtils.dpToPx(aStory.layout.margin[3]);
        // Margins are read in top, right, bottom, left order and converted to pixels. The model
        // copies are zeroed, so only the window offset in applyPipLayout applies them.
        aStory.layout.margin[0] = 0;
        aStory.layout.margin[1] = 0;
        aStory.layout.margin[2] = 0;
        aStory.layout.margin[3] = 0;

        this.setOnCancelListener((dialog) -> {
            if (aHandler != null) {
                // Cancelling reports the step with no action and the flag pair false, true, which
                // matches the back-press report.
                aHandler.onAction(aStory.stepId, null, null, null, null, false, true);
            }
        });

        // Must run before the window is sized and the icon sizes are read below, since both depend
        // on the values it sets.
        applyMedia(aStory.layout);

        container = new FrameLayout(context);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
        container.setLayoutParams(params);

        getWindow().setLayout((int)dialogWidth, (int)dialogHeight);

        background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);

        iconSize = (int) ViewUtils.dpToPx(media.minPipIconSize);
        iconInset = (int) ViewUtils.dpToPx(media.maxPipIconSize);
        iconInsetY = (int) ViewUtils.dpToPx(media.pipIconMargin);

        expandButton = ViewUtils.createImageView(context, media.expandUrl, iconSize, Gravity.TOP | Gravity.RIGHT, iconInsetY, iconInsetY, 0, 0);
        // The minimize button appears only in full screen, so it uses the larger iconInset size.
        minimizeButton = ViewUtils.createImageView(context, media.minimizeUrl, iconInset, Gravity.TOP | Gravity.RIGHT, iconInsetY + verticalOffset, iconInsetY, 0, 0);
        closeButton = ViewUtils.createImageView(context, media.closeButtonUrl, iconSize, Gravity.TOP | Gravity.LEFT, iconInsetY, 0, 0, iconInsetY);

        contentView = FlowViewBuilder.createScreenView(context, aStory, aHandler);
        // flowView may stay null; every later use checks for it.
        flowView = FlowViewBuilder.findVideoFrame(contentView);

        // Without a content view, construction stops here: no buttons, content view, layout or
        // gesture detector are installed.
        if (contentView == null) return;

        container.addView(contentView);
        if (expandButton != null && showButtons) {
            container.addView(expandButton);
            expandButton.setOnClickListener((view) -> animateResize());
        }

        if (minimizeButton != null && showButtons) {
            container.addView(minimizeButton);
            minimizeButton.setOnClickListener((view) -> animateResize());
        }

        if (closeButton != null) {
            container.addView(closeButton);
            closeButton.setOnClickListener((view) -> aHandler.onAction(aStory.stepId, null, null, null, null, true, true));
        }

        getWindow().setElevation(10);
        setContentView(container);
        applyPipLayout();

        // The window's enter and exit animation direction follows the step's horizontal alignment.
        if (aStory.layout.alignX.equals("START")) {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling only shrinks the expanded window; it never expands a compact one.
                if (expanded) {
                    animateResize();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps on an expanded window do nothing. When buttons are hidden and a call to
                // action exists, a compact tap reports it with the flag pair true, false.
                if (!expanded && showButtons) {
                    animateResize();
                } else if (!expanded && cta != null) {
                    aHandler.onAction(aStory.stepId, cta.action, cta.effect, cta.target, cta.platform, true, false);
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back dismisses without cancelling, so the close action below is reported once.
        dismiss();

        if (actionHandler != null) {
            actionHandler.onAction(story.stepId, null, null, null, null, false, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listening on the decor view lets a drag anywhere on the window move it.
        getWindow().getDecorView().setOnTouchListener(this);
        // let touches outside the dialog reach the activity behind it
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume up presses the video's unmute button
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && flowView != null && flowView.unmuteButton != null) {
            // callOnClick runs the frame's unmute listener, which unmutes and swaps the icons. The
            // key still reaches super, so the system volume changes too.
            flowView.unmuteButton.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event before the drag handling below.
        gestureDetector.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!expanded) {
                    touchScale = 1.05f;
                    view.setScaleX(touchScale);
                    view.setScaleY(touchScale);
                }
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                // Each compact press resets the window to the stored compact size.
                if (!expanded) {
                    WindowManager.LayoutParams windowParams = getWindow().getAttributes();
                    windowParams.width = (int) dialogWidth;
                    windowParams.height = (int) dialogHeight;
                    getWindow().setAttributes(windowParams);
                } else {
                    lastX = 0;
                    lastY = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!expanded) {
                    // Example: down at raw (500, 800), then a move to (530, 790) shifts the window
                    // by x +30 and y -10. Updating lastX and lastY keeps each later delta
                    // incremental.
                    int offsetX = (int) event.getRawX() - lastX;
                    int offsetY = (int) event.getRawY() - lastY;

                    if (Math.abs(offsetX) > 0 || Math.abs(offsetY) > 0) {
                        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
                        windowParams.x += offsetX;
                        windowParams.y += offsetY;
                        getWindow().setAttributes(windowParams);
                    }

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!expanded) {
                    touchScale = 1;
                    view.setScaleX(touchScale);
                    view.setScaleY(touchScale);
                }
                break;
        }

        // Every event is consumed, so views inside the window do not receive these decor-view
        // touches.
        return true;
    }

    /**
     * Used by the x animator on each frame; setDialogY does the same for y.
     */
    public void setDialogX(int newX) {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.x = newX;
        getWindow().setAttributes(windowParams);
    }

    public void setDialogY(int newY) {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.y = newY;
        getWindow().setAttributes(windowParams);
    }

    /**
     * Depth-first search; the first VIDEO element with non-zero videoWidth and videoHeight fixes
     * the size and stops this branch, though sibling branches are still visited and a later match
     * overwrites it.
     */
    public final void applyMedia(LayoutElement aLayout) {
        if (aLayout == null) return;

        // The PIP width setting is in dp and is converted to pixels here.
        int videoPipWidth = (int) ViewUtils.dpToPx(aLayout.videoSettings.pipWidth);

        if (aLayout.layoutType.equals("VIDEO") &&
                aLayout.videoSettings.videoHeight != 0 && aLayout.videoSettings.videoWidth != 0) {

            // videoHeight/videoWidth gives the height:width ratio, e.g. width 200 px at 16 by 9
            // gives height 200*9/16 = 112 with integer division.
            int alignedHeight = (videoPipWidth * aLayout.videoSettings.videoHeight) / aLayout.videoSettings.videoWidth;
            int scaledHeight = (screenWidth * aLayout.videoSettings.videoHeight) / aLayout.videoSettings.videoWidth;

            dialogWidth = videoPipWidth;
            dialogHeight = alignedHeight;
            // Example: screen 1080x2340 with a 16:9 video gives scaledHeight 607 and
            // verticalOffset 866.
            verticalOffset = (screenHeight - scaledHeight) / 2;
            media = aLayout.videoSettings;
            return;
        }

        for (LayoutElement lay: aLayout.layouts) {
            applyMedia(lay);
        }
    }

    /**
     * Returns null when any video element needs resizing, so callers must check for null.
     */
    public static PipDialog create(Activity context, FlowPresenter.ActionListener aHandler, FlowStep aStory) {
        if (hasVideoNeedingResize(aStory.layout))
            return null;

        return new PipDialog(context, aHandler, aStory);
    }

    /**
     * Called by the width animator on every frame. It resizes the window, then gives the content
     * view the previous height as its width and the new width as its height.
     */
    public void setDialogWidth(int newWidth) {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.width = newWidth;
        getWindow().setAttributes(windowParams);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = layoutParams.height;
        layoutParams.height = newWidth;
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Called by the height animator; it resizes the window and makes the content view a square
     * with the new height as its side.
     */
    public void setDialogHeight(int newHeight) {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.height = newHeight;
        getWindow().setAttributes(windowParams);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = newHeight;
        layoutParams.height = newHeight;
        contentView.setLayoutParams(layoutParams);
    }

    public final void animateResize() {
        // The animation starts from the window's current attributes, wherever a drag left it.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        int startWidth = windowParams.width;
        int startHeight = windowParams.height;
        int startX = windowParams.x;
        int startY = windowParams.y;

        int endWidth = !expanded ? screenWidth : (int)dialogWidth;
        int endHeight = !expanded ? screenHeight : (int)dialogHeight;
        // Targets are read before expanded flips. Example: dialog 540x303 on a 1080x2340 screen
        // shrinks toward x = -270+40 = -230 and y = 1018-40 = 978, and applyPipLayout then snaps
        // it to the aligned position.
        int endX = !expanded ? 0 : (int) (-(screenWidth - dialogWidth) / 2.0F) + 40;
        int endY = !expanded ? 0 : (int) ((screenHeight - dialogHeight) / 2.0F) - 40;

        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(this, "dialogWidth", startWidth, endWidth);
        widthAnimator.addUpdateListener(valueAnimator -> setDialogWidth((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator heightAnimator = ObjectAnimator.ofInt(this, "dialogHeight", startHeight, endHeight);
        heightAnimator.addUpdateListener(valueAnimator -> setDialogHeight((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator xAnimator = ObjectAnimator.ofInt(this, "dialogX", startX, endX);
        xAnimator.addUpdateListener(valueAnimator -> setDialogX((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator yAnimator = ObjectAnimator.ofInt(this, "dialogY", startY, endY);
        yAnimator.addUpdateListener(valueAnimator -> setDialogY((Integer) valueAnimator.getAnimatedValue()));

        AnimatorSet sizeChangeSet = new AnimatorSet();
        // The whole set runs in 50 ms, and each animator's update listener writes the window
        // directly.
        sizeChangeSet.setDuration(50);
        sizeChangeSet.playTogether(widthAnimator, heightAnimator, xAnimator, yAnimator);
        sizeChangeSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // expanded was already flipped after start, so here it names the state just
                // reached.
                if (expanded) {
                    applyFullscreenLayout();
                } else {
                    applyPipLayout();
                }

                // force UI refresh
                refreshViews();
            }
        });
        sizeChangeSet.start();
        // Flipping right after start makes repeated taps during the 50 ms aim at the opposite
        // size.
        expanded = !expanded;
    }

    public final void refreshViews() {
        contentView.invalidate();
        container.invalidate();

        contentView.requestLayout();
        container.requestLayout();
    }

    /**
     * True when any VIDEO element in the tree needs resizing.
     */
    public static Boolean hasVideoNeedingResize(LayoutElement aLayout) {
        if (aLayout.layoutType.equals("VIDEO") && aLayout.videoSettings.needsResize)
            return true;

        for (LayoutElement lay: aLayout.layouts) {
            if (hasVideoNeedingResize(lay))
                return true;
        }
        return false;
    }

    public final void applyPipLayout() {
        // The formulas treat x and y as offsets from the screen centre. Example: screen width 1080
        // and dialog width 540 with START give x = -270 + marginLeft; other alignments give 270 -
        // marginRight.
        getWindow().setLayout((int)dialogWidth, (int)dialogHeight);
        background.setCornerRadius(ViewUtils.dpToPx(cornerRadius));
        background.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(background);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.NO_GRAVITY;
        if (story.layout.alignX.equals("START")) {
            windowParams.x = (int) (-(screenWidth - dialogWidth) / 2.0F) + marginLeft;
        } else {
            windowParams.x = (int) ((screenWidth - dialogWidth) / 2.0F) - marginRight;
        }
        if (story.layout.alignY.equals("BOTTOM")) {
            windowParams.y = (int) ((screenHeight - dialogHeight) / 2.0F) - marginBottom;
        } else {
            windowParams.y = (int) (-(screenHeight - dialogHeight) / 2.0F) + marginTop;
        }
        getWindow().setAttributes(windowParams);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = (int) dialogWidth;
        layoutParams.height = (int) dialogHeight;
        contentView.setLayoutParams(layoutParams);

        // Compact mode shows expand and hides minimize when the resize buttons are enabled.
        if (expandButton != null && showButtons)
            expandButton.setVisibility(View.VISIBLE);
        if (minimizeButton != null && showButtons)
            minimizeButton.setVisibility(View.GONE);

        if (closeButton != null)
            ViewUtils.setSquareLayout(closeButton, iconSize, iconInsetY, 0, 0, iconInsetY);

        // Keeps the video frame's companion view and icon sizes in step with the window.
        if (flowView != null)
            flowView.setState(expanded);
    }

    public final void applyFullscreenLayout() {
        getWindow().setLayout(screenWidth, screenHeight);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(windowParams);

        background.setCornerRadius(0);
        // Black is the default. A valid hex bgColor with non-zero alpha replaces it, so a fully
        // transparent configured colour keeps black.
        background.setColor(Color.BLACK);

        if (StyleUtils.isValidHexColor(story.layout.styles.bgColor) &&
                StyleUtils.parseAlpha(story.layout.styles.bgColor) != 0) {
            background.setColor(Color.parseColor(story.layout.styles.bgColor));
        }
        getWindow().setBackgroundDrawable(background);

        // The size is filled in here but applied only after the buttons are placed.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;

        if (expandButton != null && showButtons)
            expandButton.setVisibility(View.GONE);
        if (minimizeButton != null && showButtons)
            minimizeButton.setVisibility(View.VISIBLE);

        if (closeButton != null)
            ViewUtils.setSquareLayout(closeButton, iconInset, iconInsetY + verticalOffset, 0, 0, iconInsetY);

        contentView.setLayoutParams(layoutParams);

        if (flowView != null)
            flowView.setState(expanded);
    }
}
