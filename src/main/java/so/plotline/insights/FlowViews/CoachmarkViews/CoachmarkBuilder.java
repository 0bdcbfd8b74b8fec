/*
 * Collects the content, colors, text sizes, fonts, alpha and listener for one coachmark into
 * public fields. Callers fill them either through the chainable setters or through applyStory,
 * which copies styles out of a FlowStep. Colors and text sizes each have a direct value and a
 * resource-id field, and the getters resolve them against a Context, with a resource id other than
 * -1 taking precedence. Setters that validate their input ignore bad values and return the builder
 * unchanged, so a chain of calls keeps going.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import so.plotline.insights.FlowPresenter;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.Models.SurveyEntry;

@SuppressWarnings({"unused", "SpellCheckingInspection", "WeakerAccess"})
public class CoachmarkBuilder {
    // Story
    public FlowStep story;

    // Required
    public Rect targetRect;

    // Content
    public CharSequence title = "";
    public CharSequence description = "";

    // Layout
    public float maxWidthRatio = .96f;
    public int cornerRadius = 44;

    // Colors (resource ids, -1 when unset)
    public int backgroundColorRes = -1;
    public int borderColorRes = -1;
    public int overlayColorRes = -1;
    public int titleTextColorRes = -1;
    public int bodyTextColorRes = -1;
    // Direct color values, where null means unset; the matching getter returns null when neither
    // this nor the resource-id field above is set.
    public Integer backgroundColor = null;
    public Integer borderColor = null;
    public Integer overlayColor = null;
    public Integer titleTextColor = null;
    public Integer bodyTextColor = null;

    // Dimensions (optional overrides)
    public int titleTextSizeRes = -1;
    public int bodyTextSizeRes = -1;
    // Text sizes in dp; the getters convert them to pixels unless a size resource id is set.
    public int titleTextSize = 20;
    public int bodyTextSize = 18;
    public int cutoutPadding = -1;

    // Behavior
    public boolean dismissOnOutsideTap = false;
    public boolean showCloseButton = true;

    // Fonts
    public Typeface titleTypeface;
    public Typeface bodyTypeface;

    // alpha
    public float bodyAlpha = .54f;
    // Kept within 0..1 by the setters; applyStory derives them from the alpha byte of an
    // eight-digit hex color.
    public float titleAlpha = 1f;

    // Listener
    public FlowPresenter.ActionListener listener;

    public CoachmarkBuilder(Rect rect, CharSequence title, CharSequence description) {
        this(title, description);
        // A null rect becomes an empty zero rect, so this constructor never leaves targetRect
        // null.
        if (rect == null) this.targetRect = new Rect(0, 0, 0, 0);
        else this.targetRect = rect;
    }

    public CoachmarkBuilder(CharSequence title, CharSequence description) {
        // When title is null, both fields keep their empty defaults and the given description is
        // dropped; a non-null title with a null description stores the null. targetRect stays null
        // here and is covered by getTargetRect.
        if(title == null) this.title = "";
        else {
            this.title = title;
            this.description = description;
        }
    }

    public static CoachmarkBuilder create(Rect rect, CharSequence title, CharSequence description) {
        return new CoachmarkBuilder(rect, title, description);
    }

    // Set style using story
    public CoachmarkBuilder applyStory(FlowStep story, Activity activity) {
        this.story = story;

        // Title and description are only read when the layout has exactly two elements: index 0
        // feeds the title and index 1 the description, and each is applied only if its type is
        // TEXT.
        if (story != null && story.layout.layouts.size() == 2) {
            if (story.layout.layouts.get(0).layoutType.equals("TEXT")) {
                LayoutElement titleElement = story.layout.layouts.get(0);
                title = FlowViewBuilder.buildStyledText(titleElement.styles.textDecoration, titleElement.value);
                if (StyleUtils.isValidHexColor(titleElement.styles.fontColor)) setTitleTextColor(Color.parseColor(titleElement.styles.fontColor));
                // An #AARRGGBB color carries its alpha in characters 1-2. For example, #80FFFFFF
                // gives 0x80 = 128, and 128 / 255 ≈ 0.502 becomes the title alpha. A six-digit
                // color leaves the alpha as it was.
                if (StyleUtils.isValidHexColor(titleElement.styles.fontColor) && titleElement.styles.fontColor.length() == 9) setTitleAlpha(Integer.parseInt(titleElement.styles.fontColor.substring(1, 3), 16) * 1f / 255);
                // A font size of 0 counts as unset and keeps the default size.
                if (titleElement.styles.fontSize != 0) setTitleTextSize(titleElement.styles.fontSize);
                // Custom typeface
                SurveyEntry fontSpec = new SurveyEntry(titleElement.styles);
                if (fontSpec.hasContent()) {
                    // The callback stores the typeface only when the loader hands back a non-null
                    // one.
                    FontLoader.loadTypeface(activity, fontSpec, tf -> { if (tf != null) setTitleTypeface(tf); });
                }
            }
            if (story.layout.layouts.get(1).layoutType.equals("TEXT")) {
                LayoutElement descriptionElement = story.layout.layouts.get(1);
                description = FlowViewBuilder.buildStyledText(descriptionElement.styles.textDecoration, descriptionElement.value);
                if (StyleUtils.isValidHexColor(descriptionElement.styles.fontColor)) setBodyTextColor(Color.parseColor(descriptionElement.styles.fontColor));
                if (StyleUtils.isValidHexColor(descriptionElement.styles.fontColor) && descriptionElement.styles.fontColor.length() == 9) setBodyAlpha(Integer.parseInt(descriptionElement.styles.fontColor.substring(1, 3), 16) * 1f / 255);
                if (descriptionElement.styles.fontSize != 0) setBodyTextSize(descriptionElement.styles.fontSize);
                // Custom typeface
                SurveyEntry fontSpec = new SurveyEntry(descriptionElement.styles);
                if (fontSpec.hasContent()) {
                    FontLoader.loadTypeface(activity, fontSpec, tf -> { if (tf != null) setBodyTypeface(tf); });
                }
            }
        }

        // Background and border colors apply whenever the story is non-null, even when the layout
        // does not have two elements.
        if (story != null && StyleUtils.isValidHexColor(story.layout.styles.bgColor)) setBackgroundColor(Color.parseColor(story.layout.styles.bgColor));
        if (story != null && StyleUtils.isValidHexColor(story.layout.styles.borderColor)) setBorderColor(Color.parseColor(story.layout.styles.borderColor));

        return this;
    }

    // Setters (chainable)
    public CoachmarkBuilder setBackgroundColor(int color) { this.backgroundColor = color; return this; }
    public CoachmarkBuilder setBorderColor(int color) { this.borderColor = color; return this; }
    public CoachmarkBuilder setCornerRadius(int cornerRadius) { this.cornerRadius = cornerRadius; return this; }
    public CoachmarkBuilder setTitleTextColor(int color) { this.titleTextColor = color; return this; }
    public CoachmarkBuilder setTitleTextSize(int size) {
        // Negative sizes are ignored; zero is accepted.
        if(size < 0) return this;
        this.titleTextSize = size;
        return this;
    }
    public CoachmarkBuilder setListener(FlowPresenter.ActionListener listener) {
        this.listener = listener;
        return this;
    }

    // set body
    public CoachmarkBuilder setBodyTextColor(int color) { this.bodyTextColor = color; return this; }
    public CoachmarkBuilder setBodyTextSize(int size) {
        if(size < 0) return this;
        this.bodyTextSize = size;
        return this;
    }
    public CoachmarkBuilder setTitleTypeface(Typeface typeface) {
        if(typeface == null) return this;
        this.titleTypeface = typeface;
        return this;
    }
    public CoachmarkBuilder setBodyTypeface(Typeface typeface) {
        if(typeface == null) return this;
        this.bodyTypeface = typeface;
        return this;
    }
    public CoachmarkBuilder setBodyAlpha(float alpha) {
        // Values outside 0..1 are ignored.
        if (alpha < 0 || alpha > 1) return this;
        this.bodyAlpha = alpha;
        return this;
    }
    public CoachmarkBuilder setTitleAlpha(float alpha) {
        if (alpha < 0 || alpha > 1) return this;
        this.titleAlpha = alpha;
        return this;
    }

    // Getters
    public Rect getTargetRect() {
        // Falls back to an empty rect when targetRect is null, as after the two-argument
        // constructor.
        return targetRect == null ? new Rect(0, 0, 0, 0) : targetRect;
    }
    public Integer getBackgroundColor(Context context) { return resolveColor(context, backgroundColor, backgroundColorRes); }
    public Integer getBorderColor(Context context) { return resolveColor(context, borderColor, borderColorRes); }
    public Integer getTitleTextColor(Context context) { return resolveColor(context, titleTextColor, titleTextColorRes); }
    public Integer getBodyTextColor(Context context) { return resolveColor(context, bodyTextColor, bodyTextColorRes); }
    public int getTitleTextSize(Context context) { return resolveDimension(context, titleTextSize, titleTextSizeRes); }
    public int getBodyTextSize(Context context) { return resolveDimension(context, bodyTextSize, bodyTextSizeRes); }
    public Integer getOverlayColor(Context context) { return resolveColor(context, overlayColor, overlayColorRes); }

    // Helper methods
    public final Integer resolveColor(Context context, Integer color, int colorRes) {
        // A resource id other than -1 wins over the direct value; otherwise the direct value is
        // returned, which may be null.
        if (colorRes != -1) return ContextCompat.getColor(context, colorRes);
        return color;
    }

    public final int resolveDimension(Context context, int dimension, int dimensionRes) {
        if (dimensionRes != -1) return context.getResources().getDimensionPixelSize(dimensionRes);
        // Without a resource, the dp value is converted with ViewUtils.dpToPx and truncated to
        // int.
        return (int) ViewUtils.dpToPx(dimension);
    }

    // Runs the callback immediately
    public void runNow(final Runnable cb) { cb.run(); }
}
