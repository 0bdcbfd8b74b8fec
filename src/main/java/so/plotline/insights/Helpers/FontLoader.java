/*
 * Resolves a Typeface for a SurveyEntry font spec. It tries, in order, an in-memory cache, fonts
 * bundled as assets or resources, a direct download of fontUrl, and then the Google Play services
 * downloadable-fonts provider. Every outcome is reported through FontCallback, with null meaning
 * no font. The cache lives on a lazily created singleton. Bundled fonts are keyed by fontFamily,
 * downloads by URL, and provider results are not stored.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.SurveyEntry;
import so.plotline.insights.R;

public class FontLoader {
    public static FontLoader instance;

    /**
     * Values can be null, because failed downloads are stored too. A null entry still counts as a
     * miss in loadTypeface, so the font is tried again later.
     */
    public Map<String, Typeface> typefaces = new HashMap<>();

    public interface FontCallback {
        void onFontLoaded(Typeface typeface);
    }

    /**
     * Downloads a font file into a new temp file in the cache directory, then builds a Typeface
     * from it. Any failure returns null.
     */
    public static class FontDownloadTask extends AsyncTask<Void, Void, Typeface> {
        public Context context;
        public String url;
        public FontCallback callback;

        public FontDownloadTask(Context context, String url, FontCallback callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public Typeface doInBackground(Void... voids) {

            try {
                URL fontUrl = new URL(url);
                InputStream is = new BufferedInputStream(FirebasePerfUrlConnection.openStream(fontUrl));
                // The host parts become the temp file's prefix and suffix. File.createTempFile
                // rejects prefixes shorter than three characters; that exception is caught below
                // and gives null.
                Pair<String, String> host = ViewUtils.parseHostParts(url);
                if (host == null) {
                    return null;
                }
                String hostPrefix = host.first;
                String hostSuffix = host.second;

                if (hostSuffix == null
                        || hostPrefix == null
                        || hostPrefix.isEmpty()) {
                    return null;
                }

                File f = File.createTempFile(
                        hostPrefix,
                        hostSuffix,
                        context.getCacheDir());

                OutputStream os = new FileOutputStream(f);

                byte data[] = new byte[1024];
                int count;
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                }
                os.flush();
                os.close();
                is.close();

                return Typeface.createFromFile(f);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);
            // Runs on the main thread and caches the result under its URL before handing it to the
            // callback.
            getTypefaces(getInstance()).put(url, typeface);
            if (callback != null) {
                callback.onFontLoaded(typeface);
            }
        }
    }

    public FontLoader() {
    }

    public static FontLoader getInstance() {
        if (instance == null) {
            instance = new FontLoader();
        }
        return instance;
    }

    public static Map<String, Typeface> getTypefaces(FontLoader loader) {
        return loader.typefaces;
    }

    /**
     * A fontFamily entry wins over a fontUrl entry when both are cached.
     */
    public static Typeface getCachedTypeface(SurveyEntry model) {
        if (model == null) {
            return null;
        }

        if (getInstance().typefaces.containsKey(model.fontFamily)) {
            return getInstance().typefaces.get(model.fontFamily);
        }
        if (getInstance().typefaces.containsKey(model.fontUrl)) {
            return getInstance().typefaces.get(model.fontUrl);
        }
        return null;
    }

    /**
     * Looks for assets fonts/<name>.ttf, then fonts/<name>.otf, then a res/font resource with that
     * name. A missing asset throws, and a missing resource gives id 0, which makes getFont throw.
     * Each failure is caught and the next source is tried.
     */
    public static Typeface loadLocalTypeface(Context context, SurveyEntry model) {

        if (model == null || context == null || model.fontFamily.equals("")) {
            return null;
        }

        String fontName = model.fontFamily;
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            if (typeface != null) return typeface;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
            if (typeface != null) return typeface;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            int fontId = context.getResources().getIdentifier(fontName, "font",
                    context.getPackageName());
            typeface = ResourcesCompat.getFont(context, fontId);

            if (typeface != null) {
                return typeface;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the bare name only when every option is null; otherwise it builds a key=value query.
     * fetchFromProvider always passes besteffort, so it always gets the query form. For example,
     * "Lato" with weight 700 and italic 1.0 gives
     * "name=Lato&weight=700&italic=1.0&besteffort=true".
     */
    public static String buildQuery(String name,
                                     Float width,
                                     Integer weight,
                                     Float italic,
                                     Boolean besteffort) {
        if (weight == null && width == null && italic == null && besteffort == null) {
            return name;
        }

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("name=").append(name);
        if (weight != null) {
            queryBuilder.append("&weight=").append(weight);
        }
        if (width != null) {
            queryBuilder.append("&width=").append(width);
        }
        if (italic != null) {
            queryBuilder.append("&italic=").append(italic);
        }
        if (besteffort != null) {
            queryBuilder.append("&besteffort=").append(besteffort);
        }
        return queryBuilder.toString();
    }

    public static void fetchFromProvider(Context context,
                                          SurveyEntry model,
                                          FontCallback callback) {
        try {
            String fontName = model.fontFamily;
            Boolean besteffort = true;
            Float italic = null;
            Integer weight = null;

            if (model.textDecoration.contains("BOLD")) {
                weight = 700;
            }

            if (model.textDecoration.contains("ITALIC")) {
                italic = 1.0f;
            }

            // A positive fontWeight overrides the 700 set for BOLD, so "BOLD" with fontWeight 300
            // asks for 300.
            if (model.fontWeight != null && model.fontWeight > 0) {
                weight = model.fontWeight;
            }

            String query = buildQuery(fontName, null, weight, italic, besteffort);

            // The Handler is bound to the calling thread's Looper and serves both as the
            // provider's callback handler and for posting the success result. A thread without a
            // Looper throws here, and the outer catch reports null.
            final Handler handler = new Handler();

            FontsContractCompat.requestFont(
                    context,
                    new FontRequest(
                            "com.google.android.gms.fonts",
                            "com.google.android.gms",
                            query,
                            R.array.com_google_android_gms_fonts_certs_plotline
                    ),
                    new FontsContractCompat.FontRequestCallback() {
                        @Override
                        public void onTypefaceRetrieved(final Typeface typeface) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // If the callback itself throws, it is called a second
                                        // time with null.
                                        callback.onFontLoaded(typeface);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        callback.onFontLoaded(null);
                                    }

                                }
                            });
                        }

                        @Override
                        public void onTypefaceRequestFailed(int reason) {
                            callback.onFontLoaded(null);
                        }
                    },
                    handler
            );
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFontLoaded(null);

        }
    }

    public static void downloadFont(Context context,
                                     SurveyEntry model,
                                     FontCallback callback) {
        try {
            String url = model.fontUrl;
            new FontDownloadTask(
                    context,
                    url,
                    callback
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFontLoaded(null);
        }
    }

    /**
     * Cache hits and bundled fonts answer at once, on the calling thread. Downloads and provider
     * requests answer later. A null callback means nothing is done. A null context, a null item or
     * an item without content gets an immediate null.
     */
    public static void loadTypeface(Context context, SurveyEntry item, FontCallback onComplete) {
        if (onComplete == null) {
            return;
        }
        if (context == null || item == null || !item.hasContent()) {
            onComplete.onFontLoaded(null);
            return;
        }

        Typeface cachedTypeface = getCachedTypeface(item);
        if (cachedTypeface != null) {
            onComplete.onFontLoaded(cachedTypeface);
            return;
        }

        Typeface localTypeface = loadLocalTypeface(context, item);
        if (localTypeface != null) {
            // Bundled fonts are cached by family, so the next call for this spec hits the cache.
            getInstance().typefaces.put(item.fontFamily, localTypeface);
            onComplete.onFontLoaded(localTypeface);
            return;
        }

        // The provider is used only when fontUrl is the empty string. A non-empty URL is always
        // downloaded, even if that download then fails.
        if (!item.fontUrl.equals("")) {
            downloadFont(context, item, onComplete);
            return;
        }

        fetchFromProvider(
                context,
                item,
                onComplete
        );
    }
}
