package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Receives what a survey question view did: the action, the question, whether it was answered,
 * and the ids of the chosen options (null when there are none).
 */
public interface ModalActionListener {
    void onAction(String action, Integer qid, Boolean isCompleted, List<String> answeredIndex);
}
