/*
 * Builds one row of a single-choice question and reports the choice through OptionClickListener.
 * The constructor fills in the label and image the same way as the multiple-choice row and starts
 * in the unselected style. On a row click the row switches to the selected style and, 500 ms
 * later, passes optionId to the listener. setState only restyles and keeps no selection field, so
 * the listener's owner decides what a choice means.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.R;

public class SingleCorrectOptionView extends LinearLayout {
    public TextView checkBox;
    public ImageView optionImage;
    public TextView optionText;
    public Boolean hasImage;
    public LinearLayout optionContainer;

    public SingleCorrectOptionView(Context context, String optionId, String optionName, String optionImageUrl, int optionSize, OptionClickListener listener) {
        super(context);
        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);

        // A non-empty URL shows the image and hides the round indicator; the URL must not be null.
        hasImage = !optionImageUrl.isEmpty();

        checkBox = findViewById(R.id.checkbox);
        optionImage = findViewById(R.id.option_image);
        optionText = findViewById(R.id.option_text);
        optionContainer = findViewById(R.id.ll_option);

        optionText.setText(optionName);

        if (hasImage) {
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

        // Paints the outlined look before any click.
        setState("UNSELECTED");

        optionContainer.setOnClickListener(v -> {
            setState("SELECTED");


            // Handler() binds to the clicking thread's looper, so the listener runs there after
            // the selected style has been visible for 500 ms. Each click posts its own callback,
            // so two clicks notify twice.
            new Handler().postDelayed(() -> {
                listener.onOptionSelected(optionId);
            }, 500);
        });    }

    public void setState(String state) {
        // Fetch colors from StyleUtils
        int textColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionText, R.color.plotline_option_text);
        int borderColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBorder, R.color.plotline_option_border);
        int backgroundColor = StyleUtils.resolveColor(getContext(), StyleUtils.optionBackground, R.color.plotline_option_background);

        // Only the exact string "SELECTED" gives the filled circle; any other string, "UNSELECTED"
        // included, gives the outlined circle, the text color and the border color on the row.
        if (state.equals("SELECTED")) {
            checkBox.setBackground(StyleUtils.createRadioDrawable(getContext(), R.drawable.plotline_circle_filled,textColor));
            optionContainer.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_optionbgselected,textColor,1,backgroundColor));
        } else {
            optionText.setTextColor(textColor);
            checkBox.setBackground(StyleUtils.createBorderDrawable(getContext(), R.drawable.plotline_circle,textColor,1));
            optionContainer.setBackground(StyleUtils.createStyledBackground(getContext(), R.drawable.plotline_optionbg,borderColor,1,backgroundColor));
        }
    }
    public interface OptionClickListener {
        void onOptionSelected(String optionId);
    }

}
