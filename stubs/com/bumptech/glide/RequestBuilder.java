package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Glide (served only as an Android archive): called members only. It reads the file
 * or URL on a background thread, decodes it, scales and rounds it as asked, and delivers it on the
 * main looper.
 */
public class RequestBuilder<T> {
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mSource;
    private RequestOptions mOptions = new RequestOptions();
    private RoundedCorners mCorners;
    private RequestListener<Drawable> mListener;

    RequestBuilder(Context context, String source) {
        mContext = context;
        mSource = source;
    }

    /**
     * Replaces the previous options outright, where Glide merges them into those already applied.
     */
    public RequestBuilder<T> apply(RequestOptions options) {
        mOptions = options;
        return this;
    }

    /**
     * Ignored; loads queue on two shared threads with no cache.
     */
    public RequestBuilder<T> priority(Priority priority) {
        return this;
    }

    public RequestBuilder<T> transform(RoundedCorners corners) {
        mCorners = corners;
        return this;
    }

    /**
     * Keeps only the latest listener, while Glide adds each one to a list.
     */
    public RequestBuilder<T> addListener(RequestListener<Drawable> listener) {
        mListener = listener;
        return this;
    }

    public void submit() {
        load(null);
    }

    public void into(ImageView view) {
        load(view);
    }

    private void load(ImageView view) {
        sExecutor.execute(() -> {
            Drawable drawable;
            try (InputStream in = open()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("not an image: " + mSource);
                }
                if (mOptions.width != Target.SIZE_ORIGINAL) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, mOptions.width, mOptions.height, true);
                }
                if (mCorners != null) {
                    bitmap = mCorners.transform(bitmap);
                }
                drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            } catch (IOException | RuntimeException e) {
                GlideException error = new GlideException("Failed to load " + mSource, e);
                mMainHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onLoadFailed(error, mSource, null, true);
                    }
                });
                return;
            }
            mMainHandler.post(() -> {
                if (mListener != null) {
                    // The return value is ignored: the view is set even if onResourceReady returns
                    // true, which in Glide keeps the image from the target.
                    mListener.onResourceReady(drawable, mSource, null, mSource.startsWith("http") ? DataSource.REMOTE : DataSource.LOCAL, true);
                }
                if (view != null) {
                    view.setImageDrawable(drawable);
                }
            });
        });
    }

    private InputStream open() throws IOException {
        if (mSource == null) {
            throw new IOException("no source");
        }
        if (mSource.startsWith("http://") || mSource.startsWith("https://")) {
            return new URL(mSource).openStream();
        }
        return new FileInputStream(new File(mSource.startsWith("file://") ? mSource.substring(7) : mSource));
    }
}
