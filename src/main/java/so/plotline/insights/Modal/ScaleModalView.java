/*
 * Builds a numeric scale question with one tappable cell per value from scaleRangeStart to
 * scaleRangeEnd inclusive, and reports the tapped value through a ModalActionListener. The
 * constructor first sets up the same header as the other modal views (close icon, image, title,
 * description, progress bar, branding), then adds optional end labels and the cells. When the
 * question is coloured and spans 0 to 10, cells take detractor, passive and promoter colours
 * instead of the option colours. A tap restyles the cell as selected and, half a second later,
 * sends its value as a string with the flag false. The close icon sends true and an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class ScaleModalView extends LinearLayout {

    public ModalActionListener listener;
    public Integer index;
    public SurveyQuestion question;

    public ScaleModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {
        super(context);
        this.listener = listener;
        this.index = index;
        this.question = questions.get(index);

        // The scale reuses the rating layout, so the ids looked up below (rating_layout,
        // ll_ratings, ll_label) come from that layout.
        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);

        LinearLayout root = findViewById(R.id.rating_layout);
        // bg is kept after setting the root background because coloured cells use it as their
        // border colour, which separates neighbouring coloured cells.
        int bg = StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background);
        root.setBackgroundColor(bg);
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            listener.onAction(question.questionType, index, true, new ArrayList<>());
        });
        int description = StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description);
        Drawable icon = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_close, description);
        closeButton.setImageDrawable(icon);

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int width = (int)ViewUtils.dpToPx(question.imageWidth);
            if (width > 0) {
                questionImage.getLayoutParams().width = width;
            }
            ViewUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);
        }

        TextView questionText = findViewById(R.id.question_text);
        int title = StyleUtils.resolveColor(getContext(), StyleUtils.title, R.color.plotline_title);
        questionText.setTextColor(title);
        questionText.setText(question.questionText);

        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(description);
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int prMain = StyleUtils.resolveColor(getContext(), StyleUtils.progressValue, R.color.plotline_progress_value);
        int prBg = StyleUtils.resolveColor(getContext(), StyleUtils.progressBackground, R.color.plotline_progress_background);
        StyleUtils.setProgressTint(progressBar, prMain);
        StyleUtils.setProgressBackgroundTint(progressBar, prBg);
        // Same progress rule as the other modal views: with five questions, index 4 gives 500/6 =
        // 83.
        int percentage = (index + 1) * 100 / (questions.size() + 1);
        progressBar.setProgress(percentage);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(description);
        if (hidePlotline) {
            plotline.setVisibility(View.GONE);
        }

        LinearLayout ll_ratings = findViewById(R.id.ll_ratings);
        LinearLayout ll_label = findViewById(R.id.ll_label);

        TextView low_label = findViewById(R.id.low_label);
        TextView high_label = findViewById(R.id.high_label);

        int optionText = StyleUtils.resolveColor(getContext(), StyleUtils.optionText, R.color.plotline_option_text);
        int optionBorder = StyleUtils.resolveColor(getContext(), StyleUtils.optionBorder, R.color.plotline_option_border);
        int optionBackground = StyleUtils.resolveColor(getContext(), StyleUtils.optionBackground, R.color.plotline_option_background);

        low_label.setTextColor(optionText);
        high_label.setTextColor(optionText);
        // Both end labels are required. If either one is empty, the whole label row is hidden, so
        // a one-sided label is never shown.
        if(question.lowLabel.equals("") || question.highLabel.equals("")) {
            ll_label.setVisibility(GONE);
        } else {
            low_label.setText(question.lowLabel);
            high_label.setText(question.highLabel);
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Cell height is 60 dp converted to pixels and rounded to the nearest pixel. At density
        // 2.0, 60 * 2.0 + 0.5 = 120.5, which the cast turns into 120.
        int pixels = (int) (60 * scale + 0.5f);
        // NPS colouring only applies to a coloured 0-10 scale
        boolean colored = question.isColored && question.scaleRangeStart == 0 && question .scaleRangeEnd == 10;
        // The bound is inclusive, so a 0-10 range yields 11 cells. If the start exceeds the end,
        // no cells are added.
        for (int i = question.scaleRangeStart; i <= question.scaleRangeEnd; i++) {

            // itemValue is a final copy of i, which the click lambda needs because i changes on
            // each iteration.
            final int itemValue = i;
            TextView tv = new TextView(context);
            // Each cell wraps its content and has weight 1.0, so the row's spare width is shared
            // equally among the cells.
            tv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pixels, 1.0f));
            tv.setText(String.valueOf(itemValue));
            tv.setTextColor(optionText);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));
            // The first cell gets the left-edge drawable, the last gets the right-edge one, and
            // the rest get the middle one. When start equals end, the single cell takes the
            // left-edge drawable because that branch is tested first.
            if(i == question.scaleRangeStart) {
                tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemleftbg, optionBorder, 1, optionBackground));
            } else if (i == question.scaleRangeEnd) {
                tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemrightbg, optionBorder, 1, optionBackground));
            } else {
                tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitembg, optionBorder, 1, optionBackground));
            }
            // Coloured mode replaces the plain background set above. The text turns white and
            // slightly larger, and the fill comes from the question's colour strings, which
            // Color.parseColor must accept or it throws IllegalArgumentException.
            if(colored) {
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
                int color;
                // Bands follow the NPS split: 0-6 detractor, 7-8 passive, 9-10 promoter. For
                // example, 7 fails i <= 6 and passes i <= 8, so it takes passiveColor.
                if(i <= 6) {
                    color = Color.parseColor(question.detractorColor);
                } else if (i<= 8) {
                    color = Color.parseColor(question.passiveColor);
                } else {
                    color = Color.parseColor(question.promoterColor);
                }
                int res = R.drawable.plotline_ratingitembg;
                if(i == question.scaleRangeStart) {
                    res = R.drawable.plotline_ratingitemleftbg;
                } else if (i == question.scaleRangeEnd) {
                    res = R.drawable.plotline_ratingitemrightbg;
                }
                tv.setBackground(StyleUtils.createStyledBackground(getContext(), res, bg, 1, color));
            }
            tv.setOnClickListener(view1 -> {
                if(itemValue == question.scaleRangeStart) {
                    // Selection swaps in the selected drawable with an optionText border. Only the
                    // tapped cell changes; the other cells keep the backgrounds they already have.
                    tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionText, 1, optionBackground));
                } else if (itemValue == question.scaleRangeEnd) {
                    tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionText, 1, optionBackground));
                } else {
                    tv.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_ratingitembgselected, optionText, 1, optionBackground));
                }
                // In coloured mode, the selected look is instead the cell's band colour used for
                // both border and fill, so the tapped cell loses its bg-coloured separator border.
                if(colored) {
                    int color;
                    if(itemValue <= 6) {
                        color = Color.parseColor(question.detractorColor);
                    } else if (itemValue <= 8) {
                        color = Color.parseColor(question.passiveColor);
                    } else {
                        color = Color.parseColor(question.promoterColor);
                    }
                    int res = R.drawable.plotline_ratingitembg;
                    if(itemValue == question.scaleRangeStart) {
                        res = R.drawable.plotline_ratingitemleftbg;
                    } else if (itemValue == question.scaleRangeEnd) {
                        res = R.drawable.plotline_ratingitemrightbg;
                    }
                    tv.setBackground(StyleUtils.createStyledBackground(getContext(), res, color, 1, color));
                }
                // short delay so the selection is visible before submitting
                new Handler().postDelayed(() -> {
                    // Runs 500 ms after the tap, on the looper of the thread that handled the
                    // click. The answer list holds only the tapped value as text, for example "9".
                    List<String> selected = new ArrayList<>();
                    selected.add(String.valueOf(itemValue));
                    listener.onAction(question.questionType, index, false, selected);
                }, 500L);});
            // Cells are appended in ascending order, so the row reads left to right starting from
            // scaleRangeStart.
            ll_ratings.addView(tv);
        }
    }

}
