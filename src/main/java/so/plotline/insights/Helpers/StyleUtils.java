/*
 * Provides color and drawable helpers for survey widgets, plus a shared theme of hex color
 * strings. The theme fields are static, so applyStyleJson on any instance overwrites values every
 * caller reads. Only valid hex colors are stored, and keys it does not recognise are ignored. The
 * drawable helpers load a resource, change its copy or shared state, and set stroke, fill or tint.
 * Several of them cast the resource to GradientDrawable or LayerDrawable, so the resources they
 * are given must be of those kinds.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.R;

public class StyleUtils {
    /**
     * Each theme color stays null until applyStyleJson sets it. setProgressBackgroundTint reads
     * progressBackground.
     */
    public static String background = null;
    public static String buttonText = null;
    public static String buttonBackground = null;
    public static String title = null;
    public static String description = null;
    public static String optionText = null;
    public static String optionBackground = null;
    public static String optionBorder = null;
    public static String progressValue = null;
    public static String progressBackground = null;

    public StyleUtils() {
    }

    /**
     * Accepts "#RRGGBB" or "#AARRGGBB", in either case. "#FFF" and strings without "#" are
     * rejected.
     */
    public static boolean isValidHexColor(String colorCode) {
        if (colorCode == null) {
            return false;
        }

        // Regex to check valid hexadecimal color code
        Pattern hexColorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$");

        // Return whether the string matches the pattern
        return hexColorPattern.matcher(colorCode).matches();
    }

    /**
     * Reads the alpha from the first pair after "#". "#80FF0000" gives 128, "#FF0000" gives 255
     * (opaque), and an invalid string gives 0.
     */
    public static int parseAlpha(String colorCode) {
        if (!StyleUtils.isValidHexColor(colorCode)) {
            return 0;
        }

        if (colorCode.length() != 9) {
            return 255;
        }
        String alpha = colorCode.substring(1, 3);

        return Integer.parseInt(alpha, 16);
    }

    public static Drawable createBorderDrawable(Context context,
                                                int resource,
                                                int color,
                                                int width) {

        Drawable backgroundDrawable = AppCompatResources.getDrawable(context, resource);
        // Converts dp to whole pixels by truncation: width 2 at density 3.0 gives 6 px.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());

        if (backgroundDrawable != null) {
            // mutate() keeps the stroke change off other drawables loaded from the same resource.
            // The resource must be a shape drawable for this cast to work.
            GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable.mutate();
            gradientDrawable.setStroke(strokeWidth, color);
            return gradientDrawable;
        }

        return new GradientDrawable();
    }

    public static Drawable createRadioDrawable(Context context,
                                               int resource,
                                               int color) {
        // The resource must be a layer list with inner_circle and outer_circle layers, and the
        // outer layer must be a shape. Its stroke width of 2 is in raw pixels, not dp.
        LayerDrawable drawable = (LayerDrawable) AppCompatResources.getDrawable(context, resource);

        Drawable innerCircle = drawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircle = drawable.findDrawableByLayerId(R.id.outer_circle);

        if (innerCircle != null && outerCircle != null) {
            innerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            GradientDrawable outerDrawable = (GradientDrawable) outerCircle;
            outerDrawable.setStroke(2, color);
        }

        return drawable;
    }

    public static Drawable createRoundedBackground(Context context, int resource, int radius, int backgroundColor, int borderWidth, int borderColor) {
        Drawable backgroundDrawable = AppCompatResources.getDrawable(context, resource);
        // Copying from the constant state and then mutating gives this call its own drawable, so
        // color, radius and stroke do not leak into other uses of the resource.
        backgroundDrawable = backgroundDrawable.getConstantState().newDrawable().mutate();
        Drawable finalBackground = new GradientDrawable();
        int cornerRadius = (int) ViewUtils.dpToPx(radius);
        int strokeWidth = (int) ViewUtils.dpToPx(borderWidth);

        if (backgroundDrawable != null) {
            GradientDrawable shape = (GradientDrawable) backgroundDrawable;
            shape.setColor(backgroundColor);
            shape.setCornerRadius(cornerRadius);
            shape.setStroke(strokeWidth, borderColor);

            finalBackground = shape;
        }

        return finalBackground;
    }

    public static void setProgressTint(ProgressBar progressBar, int color) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static Drawable tintDrawable(Context context, int resource, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, resource);
        Drawable finalDrawable = new GradientDrawable();

        if (drawable != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), color);
            return drawable;
        }

        return finalDrawable;
    }

    public static Drawable createStyledBackground(Context context, int resource, int color, int width, int backgroundColor) {
        Drawable backgroundDrawable = AppCompatResources.getDrawable(context, resource);
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());

        if (backgroundDrawable != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable.mutate();
            gradientDrawable.setStroke(strokeWidth, color);
            gradientDrawable.setColor(backgroundColor);
            return gradientDrawable;
        }

        return new GradientDrawable();
    }

    public static void setProgressBackgroundTint(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
        // SRC mode is set only once a theme progressBackground exists. The track then shows the
        // tint color alone instead of blending it with the drawable.
        if (progressBackground != null) {
            progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
        }
    }

    /**
     * Both states get the same tint, so the box color does not change when it is checked.
     */
    public static void setCheckBoxTint(CheckBox checkbox, int checkboxTint) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // Unchecked state
                new int[]{android.R.attr.state_checked}  // Checked state
        };

        int[] colors = new int[]{
                checkboxTint, // Unchecked state color
                checkboxTint  // Checked state color
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(checkbox, colorStateList);
    }

    /**
     * A null swatch falls back to the color resource, written as 8-digit hex with alpha:
     * 0xFF112233 becomes "#ff112233". A non-null string that is not a valid color makes
     * Color.parseColor throw.
     */
    public static int resolveColor(Context context, String swatchColor, int defaultColor) {
        if (swatchColor == null) {
            swatchColor = String.format("#%08x", ContextCompat.getColor(context, defaultColor));
        }

        return Color.parseColor(swatchColor);
    }

    /**
     * Goes through every key. getString turns non-string values into text, which then fails the
     * hex check. A JSONException is caught per key, so one bad entry does not stop the rest.
     */
    public void applyStyleJson(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                String values = jsonObject.getString(key);
                // An invalid color is skipped, so the previous value for that key stays in effect.
                if (!StyleUtils.isValidHexColor(values)) {
                    continue;
                }
                switch (key) {
                    case "background":
                        background = values;
                        break;
                    case "buttonBackground":
                        buttonBackground = values;
                        break;
                    case "buttonText":
                        buttonText = values;
                        break;
                    case "title":
                        title = values;
                        break;
                    case "description":
                        description = values;
                        break;
                    case "optionText":
                        optionText = values;
                        break;
                    case "optionBackground":
                        optionBackground = values;
                        break;
                    case "optionBorder":
                        optionBorder = values;
                        break;
                    case "progressValue":
                        progressValue = values;
                        break;
                    case "progressBackground":
                        progressBackground = values;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
