/*
 * Collects stateless static helpers for the flow views: view rectangles and layout params, dp and
 * pixel conversion by the system display density, screen and window sizes, fixed cache file paths,
 * host-name splitting, an inset visibility check, Glide image loading, an H.264 decoder size probe
 * and user-template placeholders. No helper keeps state between calls. Several catch any exception
 * and fall back to a default, an empty result or null instead of throwing, so callers see failures
 * only through those return values.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.ActivityContextHelper;

public final class ViewUtils {
    // getWindowRect gets the window co-ordinates for the element
    public static RectF getWindowRect(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // Uses measured sizes, so before the first measure pass the rectangle has zero width and
        // height at the view's window position.
        return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    /**
     * Same as getWindowRect but in screen coordinates, which add the window's own offset on
     * screen.
     */
    public static RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    /**
     * When the view already has margin params the same object is returned, so edits change the
     * view's own params; otherwise a new detached object is built from the existing params or, if
     * there are none, from the current width and height.
     */
    public static ViewGroup.MarginLayoutParams getMarginParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params instanceof ViewGroup.MarginLayoutParams) {
                return (ViewGroup.MarginLayoutParams) params;
            } else {
                return new ViewGroup.MarginLayoutParams(params);
            }
        } else {
            return new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
        }
    }

    /**
     * Uses the system display density, not a context's; at density 2.75, 44 px is 16 dp.
     */
    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * At density 2.75, 16 dp becomes 44.0 px; callers that cast to int truncate the fraction.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The width is truncated to int; a view with no params gets new ones whose height is its
     * current height, which is 0 before layout.
     */
    public static void setViewWidth(View view, float widthPx) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams((int) widthPx, view.getHeight());
        } else {
            layoutParams.width = (int) widthPx;
        }
        view.setLayoutParams(layoutParams);
    }

    public static void setViewX(View view, int pxValue) {
        view.setX(pxValue);
    }

    public static void setViewY(View view, int pxValue) {
        view.setY(pxValue);
    }

    /**
     * System display metrics in pixels, independent of any window or context.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Maps exactly five gravity constants to an index: END 0, CENTER and BOTTOM 1, START 2, TOP 3.
     * Combined values such as START | CENTER_VERTICAL, and LEFT or RIGHT, whose values differ from
     * START and END, throw.
     */
    public static int getGravityIndex(int gravity) {
        switch (gravity) {
            case Gravity.CENTER:
                return 1;
            case Gravity.TOP:
                return 3;
            case Gravity.BOTTOM:
                return 1;
            case Gravity.START:
                return 2;
            case Gravity.END:
                return 0;
            default:
                throw new IllegalArgumentException("Gravity must have be CENTER, START, END, TOP or BOTTOM.");
        }
    }

    public static void removeLayoutListener(View rootView, ViewTreeObserver.OnGlobalLayoutListener layoutChangeListener) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutChangeListener);
    }

    /**
     * Takes the text after the last dot of the whole URL as the extension and returns a fixed file
     * name with it in the app's files directory, so every URL with the same extension maps to the
     * same file. Example: a URL ending in '/banner.png' gives 'png', and '/banner.png?v=2' gives
     * 'png?v=2'. Null input or input with no dot returns null.
     */
    public static String getCacheFilePath(Context context, String fileUrl) {
        if (fileUrl == null) {
            return null;
        }
        String[] fileNameParts = fileUrl.split("\\.");
        if (fileNameParts.length < 2) {
            return null;
        }
        String extension = fileNameParts[fileNameParts.length-1];

        return context.getFilesDir() + "/DBC6AF5D1." + extension;
    }

    /**
     * Same rule as getCacheFilePath with a different fixed name, so one primary and one secondary
     * file can exist per extension.
     */
    public static String getSecondaryCacheFilePath(Context context, String fileUrl) {
        if (fileUrl == null) {
            return null;
        }
        String[] fileNameParts = fileUrl.split("\\.");
        if (fileNameParts.length < 2) {
            return null;
        }
        String extension = fileNameParts[fileNameParts.length-1];

        return context.getFilesDir() + "/FCD9AHG11." + extension;
    }

    public static int getColorValue(Context context, int colorId) {
        return context.getColor(colorId);
    }


    /**
     * Reads the root view's width through the activity behind the context, and any exception falls
     * back to the screen width. Before layout the root width is 0, and that 0 is returned.
     */
    public static int getWindowWidth(Context context) {
        try {
            return (context instanceof Activity ? (Activity) context : ActivityContextHelper.getActivity(context)).getWindow().getDecorView().findViewById(android.R.id.content).getRootView().getWidth();
        } catch (Exception e) {
            return getScreenWidth();
        }
    }

    /**
     * Same as getWindowWidth for height, falling back to the screen height.
     */
    public static int getWindowHeight(Context context) {
        try {
            return (context instanceof Activity ? (Activity) context : ActivityContextHelper.getActivity(context)).getWindow().getDecorView().findViewById(android.R.id.content).getRootView().getHeight();
        } catch (Exception e) {
            return getScreenHeight();
        }
    }

    /**
     * parseHostParts handles parts of the URL Hostname to return the URL formatted host name and domain
     * Returns Pair<DomainName, Scheme/TLD>
     */
    public static Pair<String, String> parseHostParts(String url) {
        // Splits the whole input on dots, so only the last two labels count: 'shop.example.co.uk'
        // gives ('co', 'uk') and 'my-site.com' gives ('mysite', 'com'). A null input throws.
        String[] hostParts = url.split("\\.");
        if (hostParts.length < 2) {
            return null;
        }
        // the second-to-last element
        String domainName = hostParts[hostParts.length-2];
        // keeping the last 64 chars
        domainName = domainName.length() > 64 ? domainName.substring(domainName.length()-64) : domainName;
        // Trimming and character removal happen after the 64-character cut, so the result can be
        // shorter than 64.
        domainName = domainName.trim();
        // remove '/', '-' and ':'
        domainName = domainName.replaceAll("[/\\-:]", "");
        // extracting and returning the last element
        String scheme = hostParts[hostParts.length-1];

        return Pair.create(domainName, scheme);
    }

    // insets hold [top, right, bottom, left] in dp; a failed read leaves the remaining ones at 0
    public static boolean isInsideWindow(Activity activity, RectF rect, JSONArray insets) {
        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;
        // Insets of any other length are ignored, leaving all four at 0.
        if (insets != null && insets.length() == 4) {
            try {
                top = (int) dpToPx(insets.getInt(0));
                right = (int) dpToPx(insets.getInt(1));
                bottom = (int) dpToPx(insets.getInt(2));
                left = (int) dpToPx(insets.getInt(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The rect counts as inside unless it lies wholly beyond one inset edge, so partial
        // overlap and touching edges pass. Example at density 2 with a 16 dp left inset: left is
        // 32, so a rect whose right edge is 20 returns false.
        if (rect.right < left) {
            return false;
        }
        if (rect.bottom < top) {
            return false;
        }
        if (rect.left > getWindowWidth(activity) - right) {
            return false;
        }
        return !(rect.top > getWindowHeight(activity) - bottom);
    }

    /**
     * loadImageWithCallback runs both methods on the main thread.
     */
    public interface ImageLoadCallback {
        void onFailed();

        void onLoaded();
    }

    /**
     * Loads the image at its original size without a display target, only to report success or
     * failure; the callback is posted to the main looper so it runs there whatever thread Glide
     * reports on. If the request cannot be built, the exception is printed and the callback is
     * never called.
     */
    public static void loadImageWithCallback(String url, Context context, ImageLoadCallback callback) {
        try {
            RequestOptions requestOptions = new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).fitCenter();
            Glide.with(context).load(url)
                    .apply(requestOptions).priority(Priority.HIGH)
                    .addListener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // post the callback to the main thread
                                    if(callback != null) {
                                        new Handler(Looper.getMainLooper()).post(()->callback.onFailed());
                                    }
                                    // Returning false lets Glide go on with its normal handling of
                                    // the failure, and likewise of the loaded resource below.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // post the callback to the main thread
                                    if(callback != null) {
                                        new Handler(Looper.getMainLooper()).post(()->callback.onLoaded());
                                    }
                                    return false;
                                }
                            }
                    ).submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads into the given view at original size, fitted to centre; if building the request
     * throws, the error is printed and the view is left unchanged.
     */
    public static void loadImage(String url, Context context, ImageView image) {
        try {
            RequestOptions requestOptions = new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).fitCenter();
            Glide.with(context).load(url)
                    .apply(requestOptions)
                    .into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty url; otherwise a square view of size pixels with the given
     * gravity that starts its image load at once. The margins are passed to setMargins in left,
     * top, right, bottom order.
     */
    public static ImageView createImageView(Context context, String url, int size, int gravity, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        if(url == null || url.isEmpty()) {
            return null;
        }
        ImageView icon = new ImageView(context);
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(size, size);
        imageViewParams.gravity = gravity;
        imageViewParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        icon.setLayoutParams(imageViewParams);
        ViewUtils.loadImage(url, context, icon);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        return icon;
    }

    /**
     * The view must already hold FrameLayout params, since they are cast and changed in place.
     */
    public static void setSquareLayout(View layout, int size, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) layout.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        layout.setLayoutParams(params);
    }

    /**
     * Starts from 1280 x 720 and raises each dimension to the largest upper limit any H.264
     * decoder reports. Width and height are maximized separately, so the pair can mix limits from
     * two decoders; an exception keeps whatever was found before it.
     */
    public static Pair<Integer, Integer> getMaxVideoSize() {
        int level_width = 1280, level_height = 720;

        try {
            MediaCodecList allCodecsList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo allCodecs[] = allCodecsList.getCodecInfos();

            for (MediaCodecInfo mediaCodecInfo : allCodecs) {
                if (!mediaCodecInfo.isEncoder()) {
                    // Check if the decoder supports H.264

                    String[] supportedTypes = mediaCodecInfo.getSupportedTypes();

                    for (String type : supportedTypes) {
                        if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(type);
                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

                            if (videoCapabilities.getSupportedWidths().getUpper() > level_width) {
                                level_width = videoCapabilities.getSupportedWidths().getUpper();
                            }
                            if (videoCapabilities.getSupportedHeights().getUpper() > level_height) {
                                level_height = videoCapabilities.getSupportedHeights().getUpper();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(level_width, level_height);
    }

    /**
     * Returns the key of each user placeholder in order, duplicates included; null input or an
     * error gives an empty list. Example: 'Hi {{ user.name | default: "there" }}' gives [name].
     */
    public static List<String> extractUserKeys(String content) {
        List<String> keys = new ArrayList<>();

        try {
            // Group 1 is the key and group 3 the optional default: a double-quoted string or a
            // number such as -2.5.
            Pattern pattern = Pattern.compile("\\{\\{\\s*user\\.(.*?)\\s*(\\|\\s*default\\s*:\\s*((?:\".*?\")|[-]?\\d+(\\.\\d+)?))?\\s*\\}\\}");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String key = matcher.group(1).trim();
                keys.add(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keys;
    }

    /**
     * Replaces each user placeholder with its value from params or its default. Returns null if
     * any placeholder has neither a default nor a non-null value in params, or on any error such
     * as null content or params. Examples: 'Hi {{user.name}}' with name=Ana gives 'Hi Ana'; '{{
     * user.age | default: 18 }}' with no age gives '18'.
     */
    public static String fillUserTemplate(String content, Map<String, String> params) {
        try {
            Pattern pattern = Pattern.compile("\\{\\{\\s*user\\.(.*?)\\s*(\\|\\s*default\\s*:\\s*((?:\".*?\")|[-]?\\d+(\\.\\d+)?))?\\s*\\}\\}");
            Matcher matcher = pattern.matcher(content);
            StringBuffer result = new StringBuffer();

            while (matcher.find()) {
                String key = matcher.group(1).trim();
                String defaultValue = matcher.group(3);
                // Quoted defaults lose their quotes; numeric defaults stay as written.
                if(defaultValue != null) {
                    // This means this is string type, remove quotes
                    if(defaultValue.startsWith("\"") && defaultValue.endsWith("\"")) {
                        defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
                    }
                }
                if(defaultValue == null && !(params.containsKey(key) && params.get(key) != null)) {
                    // no placeholder content to show, return content as null and hide the UI element
                    return null;
                }

                // A key mapped to null gives a null replacement here, so the default branch below
                // supplies the text.
                String replacement = params.containsKey(key) ? params.get(key) : defaultValue;
                if (replacement != null) {
                    // quoteReplacement keeps '$' and backslashes in values literal instead of
                    // reading them as group references.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                } else if((params.containsKey(key) && params.get(key) != null)) {
                    // replace with empty
                    matcher.appendReplacement(result, "");
                } else if(defaultValue != null) {
                    // keep the default value as is
                    matcher.appendReplacement(result, Matcher.quoteReplacement(defaultValue));
                }
            }

            // Copies the text after the last placeholder; content with no placeholders comes back
            // unchanged.
            matcher.appendTail(result);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
