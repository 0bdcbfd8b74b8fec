/*
 * Builds a survey question card from a layout and the question at the given index. It fills in
 * colours from StyleUtils, an optional image, the title, the description, a progress bar and one
 * view per option. Options are made through createOption and the button is set up through
 * setUpFinishButton; both can be overridden, so a subclass can change the option views and the
 * button while keeping the rest. This base class keeps each option view in optionViews and reads
 * their checked state when the button is tapped. Every answer, and closing, goes to the
 * ModalActionListener along with the question's type and index.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.R;

/**
 * A multiple-choice question: a row per option, any number of them checked, and a button that
 * reports the chosen option ids. It uses the same header, image and progress handling as the other
 * modal views.
 */
public class MultipleChoiceModalView extends LinearLayout {
    /**
     * The icon size in dp, passed to each option view.
     */
    public static final int OPTION_IMAGE_SIZE_DP = 48;

    public ModalActionListener listener;
    public Integer index;
    public SurveyQuestion question;
    /**
     * Filled by createOption while the constructor runs; the finish button reads it at tap time.
     */
    public final List<MultiCorrectOptionView> optionViews = new ArrayList<>();

    public MultipleChoiceModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {
        this(context, index, questions, listener, hidePlotline, R.layout.plotline_multi_choice_multi_correct_layout, R.id.plotline_multi_choice_multi_correct_layout);
    }

    /**
     * Takes the layout and root id so that a subclass can use another layout with the same view
     * ids.
     */
    protected MultipleChoiceModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline, int layout, int rootId) {
        super(context);
        // These fields are set before any view is built, because createOption and the click
        // handlers below read listener, index and question.
        this.listener = listener;
        this.index = index;
        this.question = questions.get(index);
        LinearLayout.inflate(getContext(), layout, this);

        LinearLayout root = findViewById(rootId);
        root.setBackgroundColor(StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        // Closing reports isCompleted as true with an empty answer list.
        closeButton.setOnClickListener(view -> listener.onAction(question.questionType, index, true, new ArrayList<>()));
        int description = StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description);
        closeButton.setImageDrawable(StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_close, description));

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int width = (int) ViewUtils.dpToPx(question.imageWidth);
            // A width of zero or less leaves the image with the width the layout gives it.
            if (width > 0) {
                questionImage.getLayoutParams().width = width;
            }
            ViewUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);
        }

        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(StyleUtils.resolveColor(getContext(), StyleUtils.title, R.color.plotline_title));
        questionText.setText(question.questionText);

        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(description);
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        StyleUtils.setProgressTint(progressBar, StyleUtils.resolveColor(getContext(), StyleUtils.progressValue, R.color.plotline_progress_value));
        StyleUtils.setProgressBackgroundTint(progressBar, StyleUtils.resolveColor(getContext(), StyleUtils.progressBackground, R.color.plotline_progress_background));
        // Integer division over one more than the question count: index 0 of 3 questions gives 100
        // / 4 = 25, and index 2 gives 300 / 4 = 75.
        progressBar.setProgress((index + 1) * 100 / (questions.size() + 1));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(description);
        // When the flag is set, this footer text is hidden; otherwise it stays as the layout has
        // it.
        if (hidePlotline) {
            plotline.setVisibility(View.GONE);
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        for (int i = 0; i < question.options.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and such entries get no
            // row.
            JSONObject option = question.options.optJSONObject(i);
            if (option != null) {
                // A missing optionId or optionText becomes an empty string, and an option with no
                // icon object gets an empty image URL.
                optionsLayout.addView(createOption(context, option.optString("optionId"), option.optString("optionText"),
                        option.optJSONObject("icon") == null ? "" : option.optJSONObject("icon").optString("url")));
            }
        }

        TextView finishButton = findViewById(R.id.finish_button);
        Drawable button = StyleUtils.tintDrawable(getContext(), R.drawable.plotline_button_black,
                StyleUtils.resolveColor(getContext(), StyleUtils.buttonBackground, R.color.plotline_button_background));
        finishButton.setBackground(button);
        finishButton.setTextColor(StyleUtils.resolveColor(getContext(), StyleUtils.buttonText, R.color.plotline_button_text));
        finishButton.setText(question.buttonText);
        setUpFinishButton(finishButton);
    }

    protected View createOption(Context context, String optionId, String optionText, String imageUrl) {
        MultiCorrectOptionView optionView = new MultiCorrectOptionView(context, optionId, optionText, imageUrl, OPTION_IMAGE_SIZE_DP);
        // Recorded here so the finish button can find the checked options. An override that does
        // not add to this list leaves it empty.
        optionViews.add(optionView);
        return optionView;
    }

    /**
     * The button reports the checked options, in their order; with none checked it does nothing.
     */
    protected void setUpFinishButton(TextView finishButton) {
        finishButton.setVisibility(VISIBLE);
        finishButton.setOnClickListener(view -> {
            List<String> selected = new ArrayList<>();
            for (MultiCorrectOptionView optionView : optionViews) {
                if (optionView.isSelected()) {
                    selected.add(optionView.getOptionId());
                }
            }
            if (!selected.isEmpty()) {
                // isCompleted is false here, which marks this as an answer rather than a close.
                listener.onAction(question.questionType, index, false, selected);
            }
        });
    }
}
