/*
 * Builds one row of a multiple-choice question: the constructor fills in the label, then either
 * loads the option image through Glide and hides the checkbox, or hides the image view. The
 * selected field holds the selection, and setIsSelected is the one place that writes it. It also
 * restyles the row and checks or unchecks the checkbox. Row clicks toggle the selection through
 * it, and checkbox changes feed back into it, so the field, the checkbox and the styling stay in
 * step.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.R;

public class MultiCorrectOptionView extends LinearLayout {
    public String optionId;
    public CheckBox checkBox;
    public ImageView optionImage;
    public TextView optionText;
    public Boolean hasImage = false;
    public LinearLayout optionContainer;
    public Boolean selected=false;
    public MultiCorrectOptionView(Context context, String optionId, String optionName, String optionImageUrl, int optionSize) {
        super(context);
        this.optionId = optionId;
        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);

        // optionImageUrl must be non-null; an empty string means a text-only option.
        hasImage = !optionImageUrl.isEmpty();

        checkBox = findViewById(R.id.checkbox);
        optionImage = findViewById(R.id.option_image);
        optionText = findViewById(R.id.option_text);
        optionContainer = findViewById(R.id.ll_option);

        optionText.setText(optionName);

        if (hasImage) {
            // optionSize goes through ViewUtils.dpToPx and the result serves as both Glide's
            // target size and the image view's height, so the loaded bitmap and the view agree.
            int imageSizePixels = (int) ViewUtils.dpToPx(optionSize);
            int radiusPixels = (int) ViewUtils.dpToPx(2);

            RequestOptions requestOptions = new RequestOptions().override(imageSizePixels).fitCenter();
            RoundedCorners roundedCorners = new RoundedCorners(radiusPixels);

            Glide.with(context)
                    .load(optionImageUrl)
                    .apply(requestOptions)
                    .transform(roundedCorners)
                    .into(optionImage);

            optionImage.getLayoutParams().height = imageSizePixels;
            checkBox.setVisibility(GONE);
        } else {
            optionImage.setVisibility(GONE);
        }
        // Applies the unselected styling once at creation, since selected starts false.
        setIsSelected(selected);
        optionContainer.setOnClickListener(v -> {
            setIsSelected(!selected);
        });

        // Keep the selection in sync with the checkbox state
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Runs for taps on the checkbox itself, and again when setIsSelected calls setChecked
            // with a changed value. That second call writes the same value, and setChecked with an
            // unchanged state fires no listener, so the loop stops after one round.
            setIsSelected(isChecked);
        });
    }
    public String getOptionId() {
        return optionId;
    }
    /**
     * Returns this view's own selected field rather than the View framework's selected state, so
     * callers see the option choice.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }
    public void setIsSelected(Boolean isSelected) {
        // Set the selected state
        this.selected = isSelected;

        // Fetch colors from StyleUtils
        int textColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionText, R.color.plotline_option_text);
        int borderColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBorder, R.color.plotline_option_border);
        int backgroundColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBackground, R.color.plotline_option_background);

        if (selected) {
            checkBox.setChecked(true);
            optionContainer.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_optionbgselected,textColor,1,backgroundColor));
            StyleUtils.setCheckBoxTint(checkBox, textColor);
        } else {
            checkBox.setChecked(false);
            optionText.setTextColor(textColor);
            optionContainer.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_optionbg,borderColor,1,backgroundColor));
            StyleUtils.setCheckBoxTint(checkBox, textColor);
        }
    }

}
