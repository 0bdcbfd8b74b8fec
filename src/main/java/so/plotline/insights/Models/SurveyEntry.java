package so.plotline.insights.Models;

import java.util.List;

public class SurveyEntry {
    public String headline;
    public List<String> choices;
    public Integer order;
    public String buttonLabel;

    /**
     * Maps the ElementStyles fields directly onto survey fields. With null input, every field
     * stays null.
     */
    public SurveyEntry(ElementStyles elementStyles){
        if (elementStyles != null) {
            this.headline = elementStyles.fontFamily;
            this.choices = elementStyles.textDecoration;
            this.order = elementStyles.fontWeight;
            this.buttonLabel = elementStyles.fontUrl;
        }
    }

    /**
     * Requires every field to be non-null, plus a headline or a button label that is not empty.
     */
    public boolean hasContent() {
        if(this.headline==null || this.choices==null || this.order==null || this.buttonLabel==null) return false;
        else if(this.headline.equals("") && this.buttonLabel.equals("")) return false;
        else return true;
    }
}
