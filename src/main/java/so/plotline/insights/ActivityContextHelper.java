package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import so.plotline.insights.Helpers.AssetPreloader;
import so.plotline.insights.Modal.FeedbackDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Network.ApiRequests;

/**
 * Finds the activity behind a context, and presents the campaigns that became eligible.
 */
public class ActivityContextHelper {

    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Tells the server which campaigns the trigger made eligible. Its answer names what to show:
     * a flow's steps, loaded into the flow store and shown when allowed, or a survey, opened once
     * its assets are loaded.
     */
    public static void presentCampaigns(List<Campaign> campaigns, String eventName, JSONObject eventProperties, Object unused, Context context) {
        Activity activity = getActivity(context);
        if (activity == null || campaigns == null || campaigns.isEmpty()) {
            return;
        }
        ApiRequests.triggerCampaign(campaigns, eventName, eventProperties == null ? new JSONObject() : eventProperties, data -> {
            JSONObject result = data.optJSONObject("data");
            if (result == null) {
                return;
            }
            JSONArray steps = result.optJSONArray("steps");
            if (steps != null) {
                FlowManager flows = Plotline.getInstance().getFlowStore();
                flows.loadSteps(result.optString("flowId"), result.optString("journeyId"), steps);
                flows.showIfAllowed(activity, eventName == null ? null : Collections.singleton(eventName));
            }
            JSONObject study = result.optJSONObject("study");
            if (study != null && !Plotline.getInstance().getStudyShown()) {
                presentStudy(activity, study);
            }
        });
    }

    private static void presentStudy(Activity activity, JSONObject study) {
        try {
            String studyId = study.getString("studyId");
            List<SurveyQuestion> questions = SurveyQuestion.fromJsonArray(study.getJSONArray("questions"));
            if (questions.isEmpty()) {
                return;
            }
            Plotline.getInstance().setStudyShown(true);
            AssetPreloader.downloadModalAssets(activity, questions, () -> activity.runOnUiThread(() ->
                    FeedbackDialog.create(activity, studyId, questions, true, study.optString("thankYouText"),
                            study.optBoolean("hidePlotline")).show()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
