/*
 * Chooses and builds the view for one survey question in a list, keyed on that question's
 * questionType string. The constructor stores the built layout in view, and callers read it back
 * through getView. For a null list, a null entry or an unrecognised type, the field stays null, as
 * it also does after the no-argument constructor.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.SurveyQuestion;

public class ModalFactory {

    public LinearLayout view;
    public ModalFactory() {}

    public LinearLayout getView() {
        return this.view;
    }

    /**
     * index selects the question. The same list, index, listener and hidePlotline are passed on
     * unchanged to whichever view is built, because each view also reads the list size for its
     * progress bar.
     */
    public ModalFactory(Context context,  Integer index, List<SurveyQuestion> questions, ModalActionListener listener, Boolean hidePlotline) {

        if (questions == null || questions.get(index) == null) {
            return;
        }
        String questionType = questions.get(index).questionType;
        switch (questionType) {
            case "SMILEY_RATING":
                this.view = new RatingView(context, index, questions, listener, hidePlotline);
                break;
            case "TEXT":
                this.view = new TextModalView(context, index, questions, listener, hidePlotline);
                break;
            case "SCALE_NPS":
                this.view = new ScaleModalView(context, index, questions, listener, hidePlotline);
                break;
            case "PROMPT":
                this.view = new PromptModalView(context, index, questions, listener, hidePlotline);
                break;
            case "MCQ_MULTIPLE_CHOICE":
                this.view = new MultipleChoiceModalView(context, index, questions, listener, hidePlotline);
                break;
            case "MCQ_SINGLE_CHOICE":
                this.view = new SingleChoiceModalView(context, index, questions, listener, hidePlotline);
                break;
            // Unrecognised types leave view null, so getView returns null for them.
            default:
                return;

        }
    }
}
