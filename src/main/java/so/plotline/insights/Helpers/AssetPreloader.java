/*
 * Prepares a FlowStep for display by fetching its assets in a fixed chain: images, then fonts,
 * then videos (downloaded and measured), then audio, then attribute values for text placeholders.
 * Only after that does the caller's callback run. Each list stage works from the head of its list,
 * removes the item when it finishes and recurses, so the lists passed in shrink to empty. A failed
 * font, video or audio still ends in onComplete, so the chain moves on. Background work runs on
 * AsyncTask.THREAD_POOL_EXECUTOR, and results are written to the models in onPostExecute on the
 * main thread.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Modal.FeedbackDialog;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.Models.SurveyEntry;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Tasks.AttributesFetchTask;

public class AssetPreloader {
    /**
     * Downloads one media URL into the cache path that ViewUtils chooses for it. The callback
     * fires in onPostExecute whether the download worked, failed or had no path.
     */
    public static class MediaDownloadTask extends AsyncTask<Void, Void, Void> {
        public Context context;
        public Callback callback;
        public String url;
        public FlowStep model;

        public MediaDownloadTask(Context context, String url, Callback callback, FlowStep model) {
            this.context = context;
            this.callback = callback;
            this.url = url;
            this.model = model;
        }

        @Override
        public Void doInBackground(Void... v) {
            try {
                String filepath = ViewUtils.getCacheFilePath(context, url);
                if (filepath == null) {
                    return null;
                }
                File file = new File(filepath);
                if (file.exists()) {
                    file.delete();
                }
                AssetPreloader.downloadFile(url, filepath);
                // This line is reached only if downloadFile did not throw, so showOnLoad is
                // cleared only after a complete download.
                model.showOnLoad = false;
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            callback.onComplete();
        }
    }

    /**
     * Loads images one at a time. For [a, b], it loads a, removes it, recurses with [b], loads b,
     * then recurses with [] and calls onComplete. If any image fails, onComplete runs at once and
     * the images left in the list are skipped. The caller's list is changed.
     */
    public static void downloadFileList(Context context,
                                          List<String> resources,
                                          Callback callback) {
        if (callback == null) {
            return;
        }
        if (resources == null
                || resources.size() == 0) {
            callback.onComplete();
            return;
        }

        String item = resources.get(0);
        ViewUtils.loadImageWithCallback(item, context, new ViewUtils.ImageLoadCallback() {
            @Override
            public void onLoaded() {
                // If the item was already removed from the shared list, the stage completes
                // instead of recursing again.
                if (resources.contains(item)) {
                    resources.remove(item);
                    downloadFileList(context, resources, callback);
                    return;
                }
                callback.onComplete();
            }

            @Override
            public void onFailed() {
                callback.onComplete();
            }
        });
    }

    /**
     * Downloads a video to its cache path and reads its pixel size. needsResize becomes false only
     * when both sides fit the limit. If anything throws, width and height keep whatever was
     * reached (0 by default) and needsResize stays true.
     */
    public static class VideoSizeTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public Callback callback;
        public LayoutElement element = null;
        public int width = 0;
        public int height = 0;
        public Boolean needsResize = true;

        public VideoSizeTask(Context context, LayoutElement element, Callback callback) {
            this.context = context;
            this.element = element;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... v) {
            // Downloads the video and checks whether it is larger than the story dimensions
            try {
                String resource = this.element.value;

                String filepath = ViewUtils.getCacheFilePath(context, resource);
                Pair<Integer, Integer> maxVideoSize = ViewUtils.getMaxVideoSize();

                if (filepath == null) {
                    return null;
                }

                AssetPreloader.downloadFile(resource, filepath);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filepath);

                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } finally {
                    retriever.release();
                }

                // Both sides are checked against the larger of the two limits. With limits (1080,
                // 1920) the bound is 1920, so a 1920x1080 video passes and a 2000x1000 one needs a
                // resize.
                int maxSize = Math.max(maxVideoSize.first, maxVideoSize.second);

                if (width <= maxSize && height <= maxSize) {
                    needsResize = false;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Writes the measured size into the element's videoSettings on the main thread. This
            // runs even after a failure, so the settings then hold 0 sizes and needsResize true.
            VideoSettings video = this.element.videoSettings;
            video.videoWidth = width;
            video.videoHeight = height;
            video.needsResize = needsResize;
            callback.onComplete();
        }
    }

    /**
     * Survey dialogs use the same image chain, fed with the image URLs found in their questions.
     */
    public static void downloadModalAssets(Context context,
                                            List<SurveyQuestion> questions,
                                            Callback callback) {
        List<String> resources = FeedbackDialog.extractImageUrls(questions);
        AssetPreloader.downloadFileList(context, resources, callback);
    }

    public static void downloadStoryVideos(Context context,
                                            List<LayoutElement> elements,
                                            Callback callback) {
        if (elements.size() == 0) {
            callback.onComplete();
            return;
        }

        // Each video is sized in turn; the callback runs after the last one.
        LayoutElement element = elements.get(0);
        new VideoSizeTask(
                context,
                element,
                () -> {
                    // Removing the element before recursing makes the list shrink, so the
                    // recursion stops at size 0. Because VideoSizeTask always calls back, a failed
                    // video does not stall the chain.
                    elements.remove(element);
                    downloadStoryVideos(context, elements, callback);
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same head-first pattern as the image stage. FontLoader reports failures as a null
     * typeface through onFontLoaded, so a font that fails to load still moves the chain on to the
     * next one.
     */
    public static void downloadFonts(Context context,
                                      List<SurveyEntry> fontSpecs,
                                      Callback callback) {
        if (callback == null) {
            return;
        }
        if (fontSpecs == null
                || fontSpecs.size() == 0) {
            callback.onComplete();
            return;
        }

        SurveyEntry fontSpec = fontSpecs.get(0);
        FontLoader.loadTypeface(context, fontSpec, new FontLoader.FontCallback() {
            @Override
            public void onFontLoaded(Typeface typeface) {
                if (fontSpecs.contains(fontSpec)) {
                    fontSpecs.remove(fontSpec);
                    downloadFonts(context, fontSpecs, callback);
                    return;
                }
                callback.onComplete();
            }
        });
    }

    /**
     * Fetches the stored attributes for the given keys and builds a name-to-value map. A repeated
     * name keeps the last value. Both the map and the key list are stored on the model before
     * completing.
     */
    public static void loadItemDetails(Context context,
                                        List<String> attributeKeys,
                                        FlowStep model,
                                        Callback callback) {
        if (callback == null) {
            return;
        }

        if (attributeKeys == null
                || attributeKeys.size() == 0) {
            callback.onComplete();
            return;
        }

        new AttributesFetchTask(attributeKeys, result -> {
            Map<String, String> attributeMap = new HashMap<>();
            for (Attribute attribute : result) {
                attributeMap.put(attribute.name, attribute.value);
            }
            model.stepAttributes = attributeMap;
            model.attributeKeys = attributeKeys;
            callback.onComplete();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Streams a GET response into the path in 1 KB chunks, replacing any existing file. A null
     * path is a no-op. A bad URL, HTTP failure or I/O error throws to the caller, and the tasks
     * here swallow it. The connection is wrapped with Firebase Performance monitoring.
     */
    public static void downloadFile(String url, String path) throws Exception {
        if (path == null) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        URL fileUrl = new URL(url);

        HttpURLConnection urlConnection = (HttpURLConnection)
                FirebasePerfUrlConnection.instrument(fileUrl.openConnection());
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        FileOutputStream fileOutput = new FileOutputStream(file);

        InputStream inputStream = urlConnection.getInputStream();

        byte[] buffer = new byte[1024];

        int bufferLength;
        while ((bufferLength = inputStream.read(buffer)) != -1) {
            fileOutput.write(buffer, 0, bufferLength);
        }

        fileOutput.close();
        inputStream.close();
    }

    public static void downloadAudio(Context context,
                                      String url, FlowStep model,
                                      Callback callback) {
        // A step without audio skips straight to the next stage.
        if (url == null || url.isEmpty()) {
            callback.onComplete();
            return;
        }

        new MediaDownloadTask(
                context,
                url,
                callback,
                model
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Collects every asset kind from the layout first, then nests the stages so each starts only
     * after the previous one completes. The caller's callback goes straight to loadItemDetails,
     * which returns without calling it if it is null.
     */
    public static void preloadAssets(Context context, FlowStep model, Callback callback) {
        List<String> imageUrls = FlowViewBuilder.collectImageUrls(model.layout);
        List<SurveyEntry> fontItems = FlowViewBuilder.collectFontSpecs(model.layout);
        List<LayoutElement> videoItems = FlowViewBuilder.collectVideoNodes(model.layout);
        List<String> attributeKeys = FlowViewBuilder.collectTextPlaceholders(model.layout);
        String audioUrl = model.audioUrl;

        AssetPreloader.downloadFileList(context, imageUrls, () -> {
            AssetPreloader.downloadFonts(context, fontItems, () -> {
                AssetPreloader.downloadStoryVideos(context, videoItems, () -> {
                    AssetPreloader.downloadAudio(context, audioUrl, model, () -> {
                        AssetPreloader.loadItemDetails(context, attributeKeys, model, callback);
                    });
                });
            });
        });
    }
}
