/*
 * Builds one rating question as a row of equal-width tappable labels, one per option, each taken
 * from the option's smiley field. The constructor does all the work: it themes the card, shows the
 * optional image and description, and sets the progress bar and watermark. It also wires the close
 * button and the labels to the shared ModalActionListener. A tap marks the label as selected and,
 * after a short delay, reports the option's index as the only answer with isCompleted false. Close
 * reports isCompleted true with an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class RatingView extends LinearLayout {
    public SurveyQuestion item;
    public ModalActionListener listener;
    public Integer position;
    /**
     * Posts the delayed submit on the looper of the thread that builds the view.
     */
    private final Handler submitHandler = new Handler();

    public RatingView(Context context, final Integer pos, List<SurveyQuestion> qlist, ModalActionListener loopListener, Boolean hideWatermark) {
        super(context);
        listener = loopListener;
        position = pos;
        // pos must be a valid index into qlist.
        item = qlist.get(pos);
        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout rl = findViewById(R.id.rating_layout);
        rl.setBackgroundColor(StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background));
        ImageView closeBtn = findViewById(R.id.close_button);
        // Closing sends an empty answer list with isCompleted true, which ends the survey without
        // saving.
        closeBtn.setOnClickListener(v -> listener.onAction(item.questionType, pos, true, new ArrayList<>()));

        int descriptionColor = StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description);
        closeBtn.setImageDrawable(StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        ImageView imgv = findViewById(R.id.question_image);
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
            // imageWidth is in dp; a result of zero or less keeps the layout's own width.
            int width = (int) ViewUtils.dpToPx(item.imageWidth);
            if (width > 0) {
                imgv.getLayoutParams().width = width;
            }
            ViewUtils.loadImage(item.imageUrl, context, imgv);
            imgv.setVisibility(View.VISIBLE);
        } else {
            imgv.setVisibility(View.GONE);
        }

        TextView questiontext = findViewById(R.id.question_text);
        questiontext.setTextColor(StyleUtils.resolveColor(getContext(), StyleUtils.title, R.color.plotline_title));
        questiontext.setText(item.questionText);
        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(descriptionColor);
        // description is read directly here, so it must be non-null; an empty string hides the
        // text view.
        if(item.description.equals("")) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setText(item.description);
        }
        ProgressBar pb = findViewById(R.id.progressbar);
        int progressValueColor = StyleUtils.resolveColor(getContext(), StyleUtils.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = StyleUtils.resolveColor(getContext(), StyleUtils.progressBackground, R.color.plotline_progress_background);
        StyleUtils.setProgressTint(pb, progressValueColor);
        StyleUtils.setProgressBackgroundTint(pb, progressBackgroundColor);
        // Counts the thank-you screen as a last step, using integer division: the second of 3
        // questions gives (1 + 1) * 100 / 4 = 50.
        pb.setProgress((pos + 1) * 100 / (qlist.size() + 1));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        if (hideWatermark) {
            plotline.setVisibility(View.GONE);
        }

        int ix;
        LinearLayout children = findViewById(R.id.ll_ratings);
        LinearLayout ll_label = findViewById(R.id.ll_label);
        // The label row is always hidden for this question type.
        ll_label.setVisibility(GONE);
        List<String> labels = new ArrayList<>();

        // Labels are read in option order from each option's smiley field; on a JSON error the
        // exception is printed and that option adds no label.
        for (ix = 0; ix < item.options.length(); ix++) {
            try {
                labels.add( item.options.getJSONObject(ix).getString("smiley"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int textColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionText, R.color.plotline_option_text);
        int borderColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBorder, R.color.plotline_option_border);
        int backgroundColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBackground, R.color.plotline_option_background);
        // 60 dp converted to pixels and rounded: at density 2.0 this is 120.5, which truncates to
        // 120.
        int height = (int) (context.getResources().getDisplayMetrics().density * 60.0f + 0.5f);
        for (ix = 0; ix < item.options.length(); ix++) {
            TextView txtv = new TextView(context);
            // A weight of 1.0 shares the row's spare width evenly, so the labels end up equal in
            // width.
            LayoutParams tvParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height, 1.0f
            );
            txtv.setLayoutParams(tvParams);
            txtv.setText(labels.get(ix));
            txtv.setGravity(Gravity.CENTER);
            // The value passed is 10 sp converted to pixels, and setTextSize(float) reads its
            // argument in sp units.
            txtv.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, this.getResources().getDisplayMetrics()));
            txtv.setTextColor(textColor);
            // The first and last options get the left and right end-cap backgrounds; with a single
            // option, only the left one is used.
            if (ix == 0) {
                txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundColor));
            } else if (ix == item.options.length() - 1) {
                txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundColor));
            } else {
                txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitembg, borderColor, 1, backgroundColor));
            }
            // An effectively final copy of the index is needed for capture by the click lambda.
            int finalIx = ix;
            txtv.setOnClickListener(v -> {
                if (finalIx == 0) {
                    // The selected style uses the option text colour as its border colour.
                    txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemleftbgselected, textColor, 1, backgroundColor));
                }
                else if (finalIx == item.options.length() - 1) {
                    txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemrightbgselected, textColor, 1, backgroundColor));
                }
                else {
                    txtv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitembgselected, textColor, 1, backgroundColor));
                }
                // The answer is sent 500 ms after the tap so the selected style is visible first.
                // A later tap within that window replaces the answer still waiting.
                submitHandler.removeCallbacksAndMessages(null);
                submitHandler.postDelayed(() -> {
                    List<String> list = new ArrayList<>();
                    // The answer is the option's zero-based index as a string, so the third label
                    // sends "2" rather than its label text.
                    list.add(String.valueOf(finalIx));
                    listener.onAction(item.questionType, pos, false, list);
                }, 500);
            });
            children.addView(txtv);
        }
    }
}
