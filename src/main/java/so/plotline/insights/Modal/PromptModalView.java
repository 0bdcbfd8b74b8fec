/*
 * Builds a message-style survey step with an optional image, a title, a description, a progress
 * bar and one action button, and reports the outcome through a ModalActionListener. All setup
 * happens in the constructor. It inflates the prompt layout, then colours each part from
 * StyleUtils values, falling back to resource colours. The close icon reports with the flag true
 * and an empty list. The button reports with the flag false and the single entry SUBMIT. Both are
 * tagged with the question type and index.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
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

public class PromptModalView extends LinearLayout {

    public ModalActionListener listener;
    public Integer index;
    public SurveyQuestion question;

    public PromptModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {

        super(context);
        this.listener = listener;
        this.index = index;
        this.question = questions.get(index);
        // Inflating into this view attaches the layout's children to it, which is what lets the
        // findViewById calls below find them.
        LinearLayout.inflate(getContext(), R.layout.plotline_prompt_layout, this);

        LinearLayout root = findViewById(R.id.prompt_layout);
        int background = StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background);
        root.setBackgroundColor(background);

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            listener.onAction(question.questionType, index, true, new ArrayList<>());
        });
        // The description colour is resolved once and reused for the close icon tint, the
        // description text and the branding label.
        int description = StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description);
        Drawable icon = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_close, description);
        closeButton.setImageDrawable(icon);

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // Only a positive converted width overrides the layout's own width; zero or less keeps
            // the width set by the layout.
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
        int titleColor = StyleUtils.resolveColor(getContext(), StyleUtils.title, R.color.plotline_title);
        questionText.setTextColor(titleColor);
        questionText.setText(question.questionText);

        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(description);
        // An empty description hides its text view instead of leaving a blank line.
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
        // Progress counts one extra slot beyond the list, so the bar never reaches 100 on the last
        // question. With three questions, index 0 gives 100/4 = 25 and index 2 gives 300/4 = 75,
        // truncated by integer division.
        int percentage = (index + 1) * 100 / (questions.size() + 1);
        progressBar.setProgress(percentage);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(description);
        // Only the branding label is affected. With hidePlotline false, the label keeps the
        // visibility set by the layout.
        if (hidePlotline) {
            plotline.setVisibility(View.GONE);
        }

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonBg = StyleUtils.resolveColor(getContext(), StyleUtils.buttonBackground, R.color.plotline_button_background);
        Drawable button = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_button_black, buttonBg);
        finishButton.setBackground(button);
        int bText = StyleUtils.resolveColor(getContext(), StyleUtils.buttonText, R.color.plotline_button_text);
        finishButton.setTextColor(bText);

        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);
        // A prompt has no answer of its own, so the list carries the fixed marker SUBMIT in place
        // of one.
        finishButton.setOnClickListener(view -> {
            List<String> selected = new ArrayList<>();
            selected.add("SUBMIT");
            listener.onAction(question.questionType, index, false, selected);
        });



    }
}
