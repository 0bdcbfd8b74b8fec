package so.plotline.insights.Models;

import java.util.List;

public class SurveyEntry {
    public String fontFamily;
    public List<String> textDecoration;
    public Integer fontWeight;
    public String fontUrl;

    /**
     * Takes the font fields of the ElementStyles. With null input, every field stays null.
     */
    public SurveyEntry(ElementStyles elementStyles){
        if (elementStyles != null) {
            this.fontFamily = elementStyles.fontFamily;
            this.textDecoration = elementStyles.textDecoration;
            this.fontWeight = elementStyles.fontWeight;
            this.fontUrl = elementStyles.fontUrl;
        }
    }

    /**
     * Requires every field to be non-null, plus a font family or a font URL that is not empty.
     */
    public boolean hasContent() {
        if(this.fontFamily==null || this.textDecoration==null || this.fontWeight==null || this.fontUrl==null) return false;
        else if(this.fontFamily.equals("") && this.fontUrl.equals("")) return false;
        else return true;
    }
}
