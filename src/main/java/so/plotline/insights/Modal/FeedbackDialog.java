/*
 * Shows a survey as a bottom sheet that steps through a list of questions, one view at a time.
 * create builds the dialog, and configure stores the study data before calling setupViews, which
 * reads those fields. setupViews installs one shared listener that every question view calls when
 * answered. The listener checks the question's onAction rules to choose the next question, a skip,
 * an early end, an event, an identify call or an Android redirect, then saves the answer. It then
 * shows the next view or the thank-you view, or dismisses the dialog.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FeedbackDialog extends BottomSheetDialog {
    public String studyId;
    public List<SurveyQuestion> items;
    /**
     * When true, reaching the end of items shows the thank-you view; when false, the dialog just
     * dismisses.
     */
    public Boolean isLast;
    public String thankYouText;
    /**
     * The view factory for the question on screen; its view is removed before the next one is
     * added.
     */
    public ModalFactory currentView;
    public ModalActionListener listener;
    /**
     * Passed to every question view and to the thank-you view to hide the watermark.
     */
    public Boolean hidePlotline;

    public FeedbackDialog(Context ctx) {
        super(ctx, R.style.plotline_modal);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View contentView = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(contentView);
        // Runs on every dismissal, including the dismissSafely calls made by the listener below.
        this.setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    public void setupViews() {
        NestedScrollView scrollview = findViewById(R.id.plotline_scrollview);
        LinearLayout dlgcontent = findViewById(R.id.ll_dialog_layout);
        dlgcontent.setBackgroundColor(StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background));
        currentView = new ModalFactory();
        // Shared callback for every question view and for the thank-you view. questionIndex is
        // the index into items of the question being answered.
        listener = (String questionType, Integer questionIndex, Boolean isCompleted, List<String> answers) -> {
            // A close tap or the thank-you timeout passes isCompleted true, so nothing is saved,
            // and the thank-you view's null answers are never read.
            if (isCompleted) {
                dismissSafely();
                return;
            }
            JSONArray onAction = items.get(questionIndex).onAction;
            // The default is the next question: answering index 2 of 5 moves to index 3 unless a
            // rule changes it.
            int targetIndex = questionIndex + 1;
            String targetEffect = null;
            String target = null;
            // Every matching condition is applied in order; later matches override earlier ones
            for (int ix = 0; ix < onAction.length(); ix++) {
                try {
                    JSONObject condition = onAction.getJSONObject(ix);
                    String expression = condition.getString("action");
                    String effect = condition.getString("effect");
                    String platform = condition.getString("platform");
                    // A SUBMIT rule fires whatever the answer was, while other rules fire only
                    // when their action text equals one of the answers. REDIRECT counts only for
                    // the ANDROID platform, and SKIP, TRACK_EVENT, IDENTIFY_USER and REDIRECT take
                    // effect only with a target field.
                    if (expression.equals("SUBMIT")) {
                        if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                            if (condition.has("target")) {
                                targetEffect = effect;
                                target = condition.getString("target");
                            }
                        } else if (effect.equals("END")) {
                            targetEffect = effect;
                        }
                        // Skips the answer comparison, so a SUBMIT rule is never matched a second
                        // time.
                        continue;
                    }
                    for (String ans : answers) {
                        if (expression.equals(ans)) {
                            if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                                if (condition.has("target")) {
                                    targetEffect = effect;
                                    target = condition.getString("target");
                                }
                            } else if (effect.equals("END")) {
                                targetEffect = effect;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed rule, for example one without action, effect or platform, stops
                    // the remaining rules, but any effect already chosen is kept.
                    e.printStackTrace();
                    break;
                }
            } if (targetEffect != null) {
                switch (targetEffect) {
                    case "SKIP":
                        if (target != null) {
                            // If several questions share the target id, the last one wins; if none
                            // does, targetIndex stays at the next question.
                            for (SurveyQuestion item : items) {
                                if (item.questionId.equals(target)) {
                                    targetIndex = items.indexOf(item);
                                }
                            }
                        }
                        break;
                    case "END":
                        // Setting the index to items.size() marks the study complete below, which
                        // leads to the thank-you or dismiss branch.
                        targetIndex = items.size();
                        break;
                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                // The target holds a JSON object with eventName and optional
                                // properties; the flow still moves on to the default next index.
                                JSONObject eventBody = new JSONObject(target);
                                String eventName = eventBody.getString("eventName");
                                JSONObject props = eventBody.has("properties") ? eventBody.getJSONObject("properties") : new JSONObject();
                                Plotline.track(eventName, props);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                // The target is parsed as the JSON object of user properties to
                                // identify with.
                                JSONObject props = new JSONObject(target);
                                Plotline.identify(props);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "REDIRECT":
                        if (target != null) {
                            // A redirect also counts as the end, so the answer is saved with
                            // studyComplete true before the link opens.
                            targetIndex = items.size();
                        }
                        break;
                }
            }
            if (!isCompleted) {
                // The study is complete only when the index equals items.size(): with 3 questions,
                // END gives 3 and completes, while a plain answer on index 1 gives 2 and does not.
                Boolean studyComplete = targetIndex == items.size();
                JSONArray response = new JSONArray();
                for (String ans : answers)
                    response.put(ans);
                ApiRequests.saveResponse(studyId, items.get(questionIndex).questionId, response, studyComplete);
                if (studyComplete) {
                    try {
                        // The raw campaign JSON comes from the study store, and null is passed
                        // when the study id is not found there.
                        Campaign campaign = Plotline.getInstance().getStudyStore().campaigns.get(studyId);
                        JSONObject rawCampaign = campaign != null ? campaign.rawJson : null;
                        JSONObject props = new JSONObject();
                        props.put("studyId", studyId);
                        ViewUtils.trackEvent("Plotline Study Completed", props, rawCampaign);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (targetEffect != null && targetEffect.equals("REDIRECT") && target != null) {
                try {
                    // The dialog is dismissed before the view intent starts. If starting it
                    // throws, control falls through to the end-of-items branch, because
                    // targetIndex is items.size().
                    dismissSafely();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(target));
                    getContext().startActivity(i);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (targetIndex >= items.size()) {
                if (!isLast) {
                    dismissSafely();
                    return;
                }
                dlgcontent.removeView(currentView.getView());
                // items.size() - 1 is the position the thank-you view hands back to this listener
                // when it finishes.
                ThankYouView thankyouView = new ThankYouView(
                        getContext(),
                        items.size() - 1,
                        thankYouText,
                        listener,
                        hidePlotline
                );
                Fade fade = new Fade(Fade.IN);
                // Begun before addView so that the added view fades in.
                TransitionManager.beginDelayedTransition(dlgcontent, fade);
                dlgcontent.addView(thankyouView);
            } else {
                dlgcontent.removeView(currentView.getView());
                currentView = new ModalFactory(
                        getContext(),
                        targetIndex,
                        items,
                        listener,
                        hidePlotline
                );
                Fade fade = new Fade(Fade.IN);
                TransitionManager.beginDelayedTransition(dlgcontent, fade);
                // If the factory yields no view for this index, the dialog is dismissed rather
                // than left empty.
                if (currentView.getView() != null) {
                    dlgcontent.addView(currentView.getView());
                    try {
                        // Returns to the top so the new question is not shown scrolled partway
                        // down.
                        scrollview.scrollTo(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissSafely();
                }
            }
        };
        // With no questions there is nothing to show, so the dialog closes at once.
        if (items == null || items.size() == 0) {
            dismissSafely();
        } else {
            currentView = new ModalFactory(getContext(), 0, items, listener, hidePlotline);
            if(currentView.getView() != null) {
                dlgcontent.addView(currentView.getView());
                try {
                    // Opens the sheet fully so the first question is not shown half collapsed.
                    getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dismissSafely();
            }
        }
    }

    /**
     * Gathers, in order, every non-empty question image URL and the url of every non-null option
     * icon. A JSON error stops the scan and returns the URLs found so far. items and each item's
     * options must be non-null.
     */
    public static List<String> extractImageUrls(List<SurveyQuestion> items) {
        List<String> result = new ArrayList<>();
        try {
            for (SurveyQuestion item : items) {
                if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                    result.add(item.imageUrl);
                }
                for (int i = 0; i < item.options.length(); ++i) {
                    JSONObject option = item.options.getJSONObject(i);
                    if (option.has("icon") && !option.isNull("icon")) {
                        result.add(option.getJSONObject("icon").getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The fields are assigned first because setupViews and its listener read all of them.
     */
    public void configure(String studyId, List<SurveyQuestion> items, Boolean isLast, String thankYouText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.items = items;
        this.isLast = isLast;
        this.thankYouText = thankYouText;
        this.hidePlotline = hidePlotline;
        setupViews();
    }

    /**
     * Builds and configures the dialog but does not show it.
     */
    public static FeedbackDialog create(Context ctx, String studyId, List<SurveyQuestion> items, Boolean isLast, String thankYouText, Boolean hidePlotline) {
        FeedbackDialog fd = new FeedbackDialog(ctx);
        fd.configure(studyId, items, isLast, thankYouText, hidePlotline);

        return fd;
    }

    /**
     * Any exception from dismiss is printed instead of being thrown back into the listener or
     * setup.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
