package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Receives what a survey question view did: the question's type and index, whether the survey is
 * over (closed, or past its thank-you screen), and the answers given (null when there are none).
 */
public interface ModalActionListener {
    /**
     * Close sends isCompleted true with an empty list. An answer from a choice view sends false
     * with the chosen ids.
     */
    void onAction(String questionType, Integer questionIndex, Boolean isCompleted, List<String> answers);
}
