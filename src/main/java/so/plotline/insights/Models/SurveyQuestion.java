/*
 * Holds one survey question and builds lists of them. fromJsonArray reads every constructor field
 * as required, then reads the optional colouring and image blocks. sampleQuestions builds one
 * fixed multiple-choice question in code.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.StyleUtils;

public class SurveyQuestion {
    public String questionId;
    public String questionType;
    public String questionText;
    public String description; // can be blank
    public JSONArray options; // will have text and id
    public JSONArray onAction;
    public String buttonText;
    public String textPlaceholder; // can be blank
    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel; // can be blank
    public String highLabel; // can be blank
    public Boolean requestPermission;
    public Integer maxRecordingTime;

    /**
     * Null, and imageWidth 0, when the JSON has no image.
     */
    public String imageUrl;
    public int imageWidth;

    // optional colouring, only applied when "isColored" is set
    public Boolean isColored = false;
    /**
     * The three colours are defaults used when isColored is set but a colour key is missing or
     * fails StyleUtils.isValidHexColor.
     */
    public String promoterColor = "#008000";
    public String passiveColor = "#FFA500";
    public String detractorColor = "#FF0000";

    /**
     * Stores the arguments as given, without checks. The colouring and image fields keep their
     * defaults.
     */
    public SurveyQuestion(
            String questionId,
            String questionType,
            String questionText,
            String description,
            JSONArray options,
            JSONArray onAction,
            String buttonText,
            String textPlaceholder,
            Integer scaleRangeStart,
            Integer scaleRangeEnd,
            String lowLabel,
            String highLabel,
            Boolean requestPermission,
            Integer maxRecordingTime
    ) {
        this.questionId = questionId;
        this.questionType = questionType;
        this.questionText = questionText;
        this.description = description;
        this.options = options;
        this.onAction = onAction;
        this.buttonText = buttonText;
        this.textPlaceholder = textPlaceholder;
        this.scaleRangeStart = scaleRangeStart;
        this.scaleRangeEnd = scaleRangeEnd;
        this.lowLabel = lowLabel;
        this.highLabel = highLabel;
        this.requestPermission = requestPermission;
        this.maxRecordingTime = maxRecordingTime;
    }

    /**
     * Each question is parsed in its own try, so a question with a missing or mistyped required
     * key is left out while the rest still load. An empty array yields an empty list.
     */
    public static List<SurveyQuestion> fromJsonArray(JSONArray questionsJsonArray) {
        List<SurveyQuestion> questions = new ArrayList<>();
        for (int i = 0; i < questionsJsonArray.length(); i++) {
            try {
                JSONObject questionJsonObject = questionsJsonArray.getJSONObject(i);
                // All fourteen keys are required, including those marked as possibly blank. Blank
                // values have to be present as empty strings, or the question is dropped.
                final SurveyQuestion question = new SurveyQuestion(
                        questionJsonObject.getString("questionId"),
                        questionJsonObject.getString("questionType"),
                        questionJsonObject.getString("questionText"),
                        questionJsonObject.getString("description"),
                        questionJsonObject.getJSONArray("options"),
                        questionJsonObject.getJSONArray("onAction"),
                        questionJsonObject.getString("buttonText"),
                        questionJsonObject.getString("textPlaceholder"),
                        questionJsonObject.getInt("scaleRangeStart"),
                        questionJsonObject.getInt("scaleRangeEnd"),
                        questionJsonObject.getString("lowLabel"),
                        questionJsonObject.getString("highLabel"),
                        questionJsonObject.getBoolean("requestPermission"),
                        questionJsonObject.getInt("maxRecordingTime")
                );

                // Colour keys are read only when isColored is true. Each colour replaces its
                // default only if it passes the hex check.
                if (questionJsonObject.has("isColored") && questionJsonObject.getBoolean("isColored")) {
                    question.isColored = true;
                    if (questionJsonObject.has("promoterColor")) {
                        String promoterColor = questionJsonObject.getString("promoterColor");
                        if (StyleUtils.isValidHexColor(promoterColor)) question.promoterColor = promoterColor;
                    }
                    if (questionJsonObject.has("passiveColor")) {
                        String passiveColor = questionJsonObject.getString("passiveColor");
                        if (StyleUtils.isValidHexColor(passiveColor)) question.passiveColor = passiveColor;
                    }
                    if (questionJsonObject.has("detractorColor")) {
                        String detractorColor = questionJsonObject.getString("detractorColor");
                        if (StyleUtils.isValidHexColor(detractorColor)) question.detractorColor = detractorColor;
                    }
                }

                // Image errors are caught separately, so a bad image block does not drop the
                // question. If "url" reads but "width" fails, imageUrl is set and imageWidth stays
                // 0.
                try {
                    // The isNull check lets an explicit JSON null mean that there is no image.
                    if (questionJsonObject.has("image") && !questionJsonObject.isNull("image")) {
                        JSONObject imageObject = questionJsonObject.getJSONObject("image");
                        question.imageUrl = imageObject.getString("url");
                        question.imageWidth = imageObject.getInt("width");
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                questions.add(question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return questions;
    }

    /**
     * Returns a list with one MCQ_SINGLE_CHOICE question that has four options and no actions. If
     * building the question throws, the list is empty.
     */
    public static List<SurveyQuestion> sampleQuestions() {
        List<SurveyQuestion> questions = new ArrayList<>();
        try {
            // Question 2 - MCQ
            String questionId = "question123";
            String type = "MCQ_SINGLE_CHOICE";
            String questionText = "What is the fastest way to get user inputs?";
            String description = "This will help us improve your experience";
            JSONArray options = new JSONArray();
            JSONObject option1 = new JSONObject();
            option1.put("optionId", "option1");
            option1.put("optionText", "Product-Led User Research");
            options.put(option1);
            JSONObject option2 = new JSONObject();
            option2.put("optionId", "option2");
            option2.put("optionText", "Cold calling users");
            options.put(option2);
            JSONObject option3 = new JSONObject();
            option3.put("optionId", "option3");
            option3.put("optionText", "Email Surveys");
            options.put(option3);
            JSONObject option4 = new JSONObject();
            option4.put("optionId", "option4");
            option4.put("optionText", "Something Else");
            options.put(option4);
            JSONArray onAction = new JSONArray();

            String textPlaceholder = "";
            Integer scaleRangeStart = 0;
            Integer scaleRangeEnd = 0;
            String lowLabel = "";
            String highLabel = "";
            Boolean requestPermission = false;
            Integer maxRecordingTime = 10;
            // textPlaceholder fills both the buttonText and textPlaceholder slots, so both are
            // empty strings.
            SurveyQuestion question2 = new SurveyQuestion(
                    questionId, type, questionText, description, options, onAction, textPlaceholder,
                    textPlaceholder, scaleRangeStart, scaleRangeEnd, lowLabel, highLabel,
                    requestPermission, maxRecordingTime
            );
            questions.add(question2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return questions;
    }
}
