/*
 * Builds a free-text survey question with the shared header (close icon, optional image, title,
 * description, progress bar, branding), an input box styled with option colours, and a finish
 * button. Everything is wired up in the constructor. The close icon reports with the flag true and
 * an empty list. The button reports with the flag false and a one-item list holding whatever the
 * input contains at the moment of the tap, which may be an empty string.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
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

public class TextModalView extends LinearLayout {

    public ModalActionListener listener;
    public Integer index;
    public SurveyQuestion question;

    public TextModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {


        super(context);
        this.listener = listener;
        this.index = index;
        this.question = questions.get(index);

        // Inflating into this view attaches the layout's children, which is what makes them
        // reachable through the findViewById calls below.
        LinearLayout.inflate(getContext(), R.layout.plotline_open_text_layout, this);

        LinearLayout root = findViewById(R.id.open_text_layout);
        int background = StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background);
        root.setBackgroundColor(background);

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            listener.onAction(question.questionType, index, true, new ArrayList<>());
        });
        // The same colour also tints the description, the input hint and the branding label, so it
        // is resolved once here and reused.
        int description = StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description);
        Drawable icon = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_close, description);
        closeButton.setImageDrawable(icon);

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // Only a positive converted width overrides the layout's own width; zero or a negative
            // value leaves it as inflated.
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
        // Progress uses index + 1 over size + 1, so the bar always stays below full. A
        // single-question list shows 100/2 = 50, and with four questions index 3 gives 400/5 = 80.
        int percentage = (index + 1) * 100 / (questions.size() + 1);
        progressBar.setProgress(percentage);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(description);
        if (hidePlotline) {
            plotline.setVisibility(View.GONE);
        }

        EditText openText = findViewById(R.id.open_text);
        // The placeholder appears as hint text in the description colour, which keeps it distinct
        // from typed text shown in optionText.
        openText.setHint(question.textPlaceholder);
        int optionBorder = StyleUtils.resolveColor(getContext(), StyleUtils.optionBorder, R.color.plotline_option_border);
        int optionBackground = StyleUtils.resolveColor(getContext(), StyleUtils.optionBackground, R.color.plotline_option_background);
        int optionText = StyleUtils.resolveColor(getContext(), StyleUtils.optionText, R.color.plotline_option_text);
        // The input box uses the same optionBorder and optionBackground colours as the scale
        // cells, so free-text boxes and choice cells share one look.
        openText.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_textbg, optionBorder, 1, optionBackground));
        openText.setHintTextColor(description);
        openText.setTextColor(optionText);

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonBg = StyleUtils.resolveColor(getContext(), StyleUtils.buttonBackground, R.color.plotline_button_background);
        Drawable button = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_button_black, buttonBg);
        finishButton.setBackground(button);
        int bText = StyleUtils.resolveColor(getContext(), StyleUtils.buttonText, R.color.plotline_button_text);
        finishButton.setTextColor(bText);

        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);

        // The text is read when the button is tapped, not when the view is built, so it reflects
        // the latest edits. Nothing here rejects an empty answer.
        finishButton.setOnClickListener(view -> {
            List<String> selected = new ArrayList<>();
            String openTextAnswer = openText.getText().toString();
            selected.add(openTextAnswer);
            listener.onAction(question.questionType, index, false, selected);
        });

    }
}
