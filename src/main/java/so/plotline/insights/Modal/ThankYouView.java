/*
 * Shows the closing thank-you card with a check icon, the given text and an optional watermark,
 * then ends the survey by itself. After 1.5 seconds it calls the listener with isCompleted true
 * and null answers. FeedbackDialog's listener treats that as finished and dismisses without
 * reading the answers.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Listeners.ModalActionListener;
import so.plotline.insights.R;

public class ThankYouView extends LinearLayout {
    public ThankYouView(Context ctx, Integer pos, String text, ModalActionListener loopListener, Boolean hideWatermark) {
        super(ctx);
        LayoutInflater.from(getContext()).inflate(R.layout.plotline_thank_you_layout, this);
        LinearLayout layout = findViewById(R.id.thank_you_layout);
        layout.setBackgroundColor(StyleUtils.resolveColor(getContext(), StyleUtils.background, R.color.plotline_background));
        TextView tyScrText = findViewById(R.id.thank_you_screen_text);
        // The title colour is used both for the text and for tinting the check icon.
        int titleColor = StyleUtils.resolveColor(getContext(), StyleUtils.title, R.color.plotline_title);
        tyScrText.setTextColor(titleColor);
        tyScrText.setText(text);

        ImageView checkIcon = findViewById(R.id.thank_you_imgv);
        checkIcon.setImageDrawable(StyleUtils.tintDrawable(getContext(), R.drawable.plotline_ic_check, titleColor));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(StyleUtils.resolveColor(getContext(), StyleUtils.description, R.color.plotline_description));
        if (hideWatermark) {
            plotline.setVisibility(GONE);
        }

        // Nothing cancels this callback once it is posted, so it fires 1500 ms later even if the
        // card is no longer shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loopListener.onAction("thankyou", pos, true, null);
            }
        }, 1500);
    }
}
