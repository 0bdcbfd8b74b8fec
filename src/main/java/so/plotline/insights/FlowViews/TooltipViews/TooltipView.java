package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import so.plotline.insights.FlowPresenter;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;

/**
 * A tooltip, banner, spotlight or centred modal: the step's view placed above or below its anchor,
 * kept inside the window, with an arrow to its target, over a backdrop that a spotlight cuts out around the target. A tap on the
 * backdrop dismisses it.
 */
public class TooltipView implements FlowPresenter.Overlay {
    private final Activity activity;
    private final FlowStep flowStep;
    private final RectF targetRect;
    private final RectF viewRect;
    private final FlowPresenter.ActionListener actionListener;
    private FrameLayout root;

    private TooltipView(TooltipBuilder builder) {
        this.activity = builder.activity;
        this.flowStep = builder.flowStep;
        this.targetRect = builder.targetRect;
        this.viewRect = builder.viewRect;
        this.actionListener = builder.actionListener;
    }

    public static class TooltipBuilder {
        private final Activity activity;
        private FlowStep flowStep;
        private RectF targetRect;
        private RectF viewRect;
        private FlowPresenter.ActionListener actionListener;

        public TooltipBuilder(Activity activity) {
            this.activity = activity;
        }

        public TooltipBuilder setFlowStep(FlowStep flowStep) {
            this.flowStep = flowStep;
            return this;
        }

        public TooltipBuilder setTargetRect(RectF targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        /** The anchor's on-screen rect, which the bubble is centred on; the arrow points at the target rect. */
        public TooltipBuilder setViewRect(RectF viewRect) {
            this.viewRect = viewRect;
            return this;
        }

        public TooltipBuilder setActionListener(FlowPresenter.ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        public TooltipView build() {
            return new TooltipView(this);
        }
    }

    @Override
    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        root = new FrameLayout(activity);
        boolean spotlight = "SPOTLIGHT".equals(flowStep.stepType);
        int backdrop = StyleUtils.isValidHexColor(flowStep.backdropColor) ? Color.parseColor(flowStep.backdropColor) : Color.BLACK;
        if (spotlight || flowStep.showBackdrop) {
            root.addView(new SpotlightOverlayView(activity, spotlight ? targetRect : new RectF(), 2,
                    ViewUtils.dpToPx(flowStep.spotlightPadding), backdrop, ViewUtils.dpToPx(flowStep.spotlightRadius)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.setOnClickListener(view -> onAction(flowStep.stepId, null, null, null, null, true, true));

        boolean above = "TOP".equals(flowStep.position) && !"MODAL".equals(flowStep.stepType);
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(Gravity.CENTER_HORIZONTAL);
        View content = FlowViewBuilder.createScreenView(activity, flowStep, actionListener);
        View arrow = null;
        if (!"MODAL".equals(flowStep.stepType) && flowStep.arrowWidth > 0 && flowStep.arrowHeight > 0) {
            arrow = new View(activity);
            String color = flowStep.layout.styles.bgColor;
            arrow.setBackground(new TooltipArrowDrawable(StyleUtils.isValidHexColor(color) ? Color.parseColor(color) : Color.WHITE,
                    above ? ViewUtils.getGravityIndex(Gravity.TOP) : ViewUtils.getGravityIndex(Gravity.BOTTOM)));
            arrow.setLayoutParams(new LinearLayout.LayoutParams((int) ViewUtils.dpToPx(flowStep.arrowWidth), (int) ViewUtils.dpToPx(flowStep.arrowHeight)));
        }
        if (above) {
            bubble.addView(content);
            if (arrow != null) bubble.addView(arrow);
        } else {
            if (arrow != null) bubble.addView(arrow);
            bubble.addView(content);
        }
        bubble.setClickable(true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | (above ? Gravity.BOTTOM : Gravity.TOP);
        int windowHeight = ViewUtils.getWindowHeight(activity);
        if ("MODAL".equals(flowStep.stepType)) {
            params.gravity = Gravity.CENTER;
        } else {
            // Centred on the anchor, but kept inside the window; the arrow then sits over the target.
            int windowWidth = ViewUtils.getWindowWidth(activity);
            bubble.measure(View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            int width = bubble.getMeasuredWidth();
            params.gravity = Gravity.LEFT | (above ? Gravity.BOTTOM : Gravity.TOP);
            params.leftMargin = (int) Math.max(0, Math.min(windowWidth - width, viewRect.centerX() - width / 2f));
            if (arrow != null) {
                LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                arrowParams.gravity = Gravity.LEFT;
                arrowParams.leftMargin = (int) Math.max(0, Math.min(width - arrowParams.width, targetRect.centerX() - params.leftMargin - arrowParams.width / 2f));
            }
            if (above) {
                params.bottomMargin = (int) Math.max(0, windowHeight - targetRect.top);
            } else {
                params.topMargin = (int) Math.max(0, targetRect.bottom);
            }
        }
        root.addView(bubble, params);
        decor.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void dismiss() {
        if (root != null && root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        root = null;
    }

    @Override
    public boolean isShowing() {
        return root != null && root.getParent() != null;
    }

    @Override
    public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
        if (actionListener != null) {
            actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
        }
    }
}
