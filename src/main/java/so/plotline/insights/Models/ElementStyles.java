/*
 * Parses a text and box style spec from JSON into public fields, with valid telling callers
 * whether all required keys were read. Every key except fontURL is required; any JSONException
 * leaves the fields read so far set, the rest at their defaults, and valid false.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElementStyles {
    public Boolean valid = false;
    public String bgColor = "";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Integer fontSize = 0;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontUrl = "";

    public ElementStyles(){}

    public ElementStyles(JSONObject stylesSpec){
        try {
            this.bgColor = stylesSpec.getString("bgColor");
            this.borderSize = stylesSpec.getInt("borderSize");
            this.borderColor = stylesSpec.getString("borderColor");
            this.borderRadius = stylesSpec.getInt("borderRadius");
            this.fontSize = stylesSpec.getInt("fontSize");
            this.fontColor = stylesSpec.getString("fontColor");
            this.fontSpacing = (float)stylesSpec.getDouble("fontSpacing");
            this.fontWeight = stylesSpec.getInt("fontWeight");
            this.lineHeight = stylesSpec.getInt("lineHeight");

            JSONArray arr = stylesSpec.getJSONArray("textDecoration");
            // Replaced rather than appended to; an empty array gives an empty list.
            this.textDecoration = new ArrayList<>();
            for (int i=0; i< arr.length(); i++){
                this.textDecoration.add(arr.getString(i));
            }

            this.fontFamily = stylesSpec.getString("fontFamily");
            // Set only once every required key is read; a failure while reading fontURL still
            // clears it in the catch below.
            this.valid = true;
            if(stylesSpec.has("fontURL")){
                // The JSON key is fontURL; without it fontUrl stays empty.
                this.fontUrl = stylesSpec.getString("fontURL");
            }
        }
        catch (JSONException e){
            this.valid = false;
            e.printStackTrace();
        }
    }
}
