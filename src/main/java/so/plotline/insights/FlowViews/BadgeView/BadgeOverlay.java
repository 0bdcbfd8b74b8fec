/*
 * Shows a numbered Material badge on an anchor view for one flow step and passes actions on to a
 * listener. The constructor only stores the activity, anchor, step config and listener. show()
 * builds a fresh BadgeDrawable, sets its gravity, offsets, colours and number from the step
 * layout, and posts the attach onto the anchor's message queue. dismiss() posts the detach of
 * whatever drawable the field holds, so it undoes a show() made earlier on the same instance. Both
 * do nothing when the anchor is null.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowPresenter.ActionListener;
import so.plotline.insights.FlowPresenter.Overlay;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

/**
 * An overlay that attaches a BadgeDrawable to an anchor view, styled from the step config.
 */
public class BadgeOverlay implements Overlay {
    public Activity activity;
    public ActionListener listener;

    public FlowStep badgeConfig;
    /**
     * When null, show() and dismiss() return at once and the badge is never attached.
     */
    public View anchorView;
    public BadgeDrawable badgeDrawable;

    /**
     * Records which of show() or dismiss() ran last, not whether the posted attach or detach has
     * run yet.
     */
    public boolean shown = false;

    public BadgeOverlay(Activity activity, View onView, FlowStep badgeConfig, ActionListener listener) {
        this.activity = activity;
        this.badgeConfig = badgeConfig;
        this.listener = listener;
        this.anchorView = onView;
    }

    @Override
    public boolean isShowing() {
        return shown;
    }

    @Override
    public void show() {
        if (null == anchorView) {
            return;
        }
        // Each show() replaces the drawable, so a later dismiss() detaches only the newest one.
        this.badgeDrawable = defaultBadge();

        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        badgeDrawable.setHorizontalOffset((int) ViewUtils.dpToPx(this.badgeConfig.layout.offsetX));
        badgeDrawable.setVerticalOffset((int) ViewUtils.dpToPx(this.badgeConfig.layout.offsetY));

        // set visual properties
        if (StyleUtils.isValidHexColor(this.badgeConfig.layout.styles.bgColor))
            this.badgeDrawable.setBackgroundColor(Color.parseColor(this.badgeConfig.layout.styles.bgColor));
        // A missing value, or one that is not a whole number, leaves the badge without a number.
        if (this.badgeConfig.layout.value != null && !this.badgeConfig.layout.value.equals("")) {
            try {
                this.badgeDrawable.setNumber(Integer.parseInt(this.badgeConfig.layout.value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (StyleUtils.isValidHexColor(this.badgeConfig.layout.styles.fontColor))
            this.badgeDrawable.setBadgeTextColor(Color.parseColor(this.badgeConfig.layout.styles.fontColor));

        // A zero dismissAfter reports an action for this step before the badge is attached, with
        // null element, type, destination and task key and both flags false.
        if (this.badgeConfig.dismissAfter == 0)
            this.onAction(this.badgeConfig.stepId, null, null, null, null, false, false);

        try {
            // The attach runs later on the anchor's queue, while shown becomes true at once.
            anchorView.post(() -> {
                BadgeUtils.attachBadgeDrawable(badgeDrawable, anchorView);
            });
            this.shown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        if (null == anchorView) {
            return;
        }
        try {
            // The lambda reads the badgeDrawable field when it runs, not when it is posted.
            anchorView.post(() -> {
                BadgeUtils.detachBadgeDrawable(badgeDrawable, anchorView);
            });
            this.shown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    ----------------------------------------------------------------------------------------
    ---------------------------------------- Action Listener -------------------------------
    ---------------------------------------------------------------------------------------- */
    @Override
    public void onAction(String stepId, String elementId, String type, String destination, String taskKey,
                         boolean shouldDismiss, boolean confirmed) {
        // With no listener the action is dropped.
        if (this.listener != null) {
            this.listener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
        }
    }

    /**
     * Default case for the Badge Builder
     *
     * @return the default BadgeDrawable
     */
    private BadgeDrawable defaultBadge() {
        // Wrapping the activity in the plotline_modal style makes the badge read its theme
        // attributes from that style.
        return BadgeDrawable.create(new ContextThemeWrapper(this.activity, R.style.plotline_modal));
    }
}
