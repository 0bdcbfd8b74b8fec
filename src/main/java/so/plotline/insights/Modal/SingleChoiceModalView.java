/*
 * Reuses the multiple-choice card with its own layout, swapping each option for a view that
 * answers as soon as it is tapped, and hiding the button.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.R;

/**
 * A single-choice question: tapping an option answers it with that option's id, so it needs no
 * button.
 */
public class SingleChoiceModalView extends MultipleChoiceModalView {

    public SingleChoiceModalView(Context context, Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {
        super(context, index, questions, listener, hidePlotline, R.layout.plotline_multi_choice_single_correct_layout, R.id.plotline_multi_choice_single_correct_layout);
    }

    @Override
    protected View createOption(Context context, String optionId, String optionText, String imageUrl) {
        // The listener receives a one-item list holding the tapped option's id. These views are
        // not added to optionViews, which stays empty.
        return new SingleCorrectOptionView(context, optionId, optionText, imageUrl, OPTION_IMAGE_SIZE_DP,
                id -> listener.onAction(question.questionType, index, false, Collections.singletonList(id)));
    }

    @Override
    protected void setUpFinishButton(TextView finishButton) {
        // No click listener is set here, so the hidden button never sends an answer.
        finishButton.setVisibility(GONE);
    }
}
