/*
 * Shows a flow step as a full-screen dialog. show() creates the dialog, stores the step and
 * listener, builds the step's view through FlowViewBuilder and passes it to attachContent.
 * attachContent paints the step's background and adds the view. Cancelling the dialog reports the
 * step back to the listener. The story must be set before attachContent runs and before any
 * cancel, because both read it.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import so.plotline.insights.FlowPresenter.ActionListener;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class FullPageDialog extends Dialog {
    // Story
    public FlowStep story;
    public ActionListener listener;

    public FullPageDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogInflateView = inflater.inflate(R.layout.plotline_full_page_dialog, null);

        setContentView(dialogInflateView);

        // On cancel, the listener gets the step id with the last two flags false and true; this
        // reads story.stepId, so a story must be set by then.
        setOnCancelListener(dialogInterface -> {
            ActionListener currentListener = this.listener;
            if(currentListener != null){
                currentListener.onAction(story.stepId, null, null, null, null, false, true);
            }
        });

        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

     /*
        Setter
     */
    public void setStory(FlowStep s){this.story = s;}
    public void setListener(ActionListener listener){this.listener = listener;}

    // Builds the dialog with the step's content; returns null if no content view could be created
    public static FullPageDialog show(final Activity a, FlowStep s, ActionListener listener){
        // Story and listener are set before attachContent, which reads the story to style the
        // background.
        FullPageDialog popup = new FullPageDialog(a);
        popup.setStory(s);
        popup.setListener(listener);

        View v = FlowViewBuilder.createScreenView(a, s, listener);
        if (v == null) return null;

        popup.attachContent(v);

        // The dialog is returned without calling show() on it, so the caller decides when it
        // appears.
        return popup;
    }

    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
        Sets up the background of the Dialog box and adds the given content to it.
        Dismisses the Dialog if no story is set.
     */
    public void attachContent(View content){
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);

        if(story != null){
            if(StyleUtils.isValidHexColor(story.layout.styles.bgColor)){
                dialogLayout.setBackgroundColor(Color.parseColor(story.layout.styles.bgColor));
            }

            // A rounded background needs both a non-zero radius and a valid color, since the
            // drawable is filled with that same color.
            if(story.layout.styles.borderRadius != 0 && StyleUtils.isValidHexColor(story.layout.styles.bgColor)){
                float px = ViewUtils.dpToPx(story.layout.styles.borderRadius);
                // RoundRectShape takes x,y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top two corners are rounded. For example, borderRadius
                // 16 rounds them by dpToPx(16).
                float[] radii = new float[]{px, px, px, px, 0f, 0f, 0f, 0f};

                ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
                drawable.getPaint().setColor(Color.parseColor(story.layout.styles.bgColor));

                // This drawable replaces the plain background color set above.
                dialogLayout.setBackground(drawable);
            }

            dialogLayout.addView(content);
        } else {
            dismissSafely();
        }
    }
}
