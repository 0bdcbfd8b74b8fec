package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowPresenter.ActionListener;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

/**
 * A BottomSheetDialog that shows the screen view of a flow step.
 */
public class PlotlineBottomSheet extends BottomSheetDialog {

    public ActionListener listener;
    public FlowStep config;

    public PlotlineBottomSheet(Context context) {
        super(context, R.style.plotline_modal_transparent);

        // Inflate the complete Modal View
        View modalView = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(modalView);
        // Reports a cancel (back press or outside tap) with ctaTapped true. config must be set
        // first, or this throws.
        setOnCancelListener(dialog -> {
            if (null != listener)
                listener.onAction(config.stepId, null, null, null, null, false, true);
        });
    }

    public void setConfig(FlowStep stepConfig) {
        config = stepConfig;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Creates a bottom sheet for the given step with the given action listener.
     *
     * @return the bottom sheet, or null if no screen view could be built
     */
    public static PlotlineBottomSheet create(Activity activity, FlowStep config, ActionListener listener) {
        PlotlineBottomSheet dialog = new PlotlineBottomSheet(activity);
        dialog.setConfig(config);
        dialog.setListener(listener);

        View contentView = FlowViewBuilder.createScreenView(activity, config, listener);
        // If no screen view is built, the dialog is dropped and never shown.
        if (contentView == null) return null;

        dialog.showContent(contentView);
        return dialog;
    }

    /**
     * Dismisses the bottom sheet safely
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the screen content and expands the bottom sheet
     */
    public void showContent(View contentView) {
        LinearLayout llLayout = this.findViewById(R.id.ll_dialog_layout);
        if (config != null) {
            // An invalid colour leaves the layout's default background.
            if (StyleUtils.isValidHexColor(config.layout.styles.bgColor))
                llLayout.setBackgroundColor(Color.parseColor(config.layout.styles.bgColor));
            // The rounded background replaces the colour set above, when the colour is valid.
            if (config.layout.styles.borderRadius != 0 && StyleUtils.isValidHexColor(config.layout.styles.bgColor)) {
                float radius = ViewUtils.dpToPx(config.layout.styles.borderRadius);
                ShapeDrawable background = new ShapeDrawable(new
                        RoundRectShape(new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, null, null));
                background.getPaint().setColor(Color.parseColor(config.layout.styles.bgColor));
                llLayout.setBackground(background);
            }
            llLayout.addView(contentView);

            try {
                this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a config there is nothing to style, so the sheet is closed instead of shown
            // empty.
            dismissSafely();
        }
    }
}
