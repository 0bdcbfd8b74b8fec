package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView that plays a video through a MediaPlayer. Handles the MediaPlayer lifecycle
 * methods, as well as video size (height / width) computation.
 */

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public MediaPlayer.OnInfoListener infoListener;
    public Boolean keepAspect = false;
    public MediaPlayer mediaPlayer;
    private Surface playerSurface;
    public Uri videoUri;
    /**
     * -1 marks the size as unknown, so onMeasure skips the aspect-ratio math until a positive
     * width and height are set.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;
    public int measuredHeight;
    public int defaultWidth;
    public Boolean fixedSize;

    public VideoTextureView(Context context, AttributeSet attrs, Boolean fixedSize, Boolean keepAspect) {
        super(context, attrs);
        this.fixedSize = fixedSize;

        // Starts at the screen size, so a fixed-size view fills the screen until the video size is
        // known.
        measuredHeight = ViewUtils.getScreenHeight();
        defaultWidth = ViewUtils.getScreenWidth();
        this.setPadding(0, 0, 0, 0);

        this.setSurfaceTextureListener(this);
        this.keepAspect = keepAspect;
    }

    private void setVolume(int volume) {
        // Maps the 0-100 volume onto a logarithmic scale.
        int max = 100;
        // At volume 100 the log would be log(0), so numerator stays 0 and the level is exactly 1.
        double numerator = 0;
        if (max - volume > 0)
            numerator = Math.log(max - volume);
        double denominator = Math.log(max);

        // 1 - log(100 - v) / log(100). Volume 0 gives 0, volume 90 gives 1 - 1/2 = 0.5, volume 99
        // gives 1.
        float level = (float) (1 - numerator / denominator);
        // Without a live player (before the surface is available or after it is destroyed) there
        // is nothing to set.
        if (mediaPlayer != null)
            mediaPlayer.setVolume(level, level);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void mute() {
        setVolume(0);
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    public void unmute() {
        setVolume(100);
    }

    /**
     * Overriding the onMeasure gives us the ability to measure the size of the TextureView, using
     * the MeasuredHeight or the MeasuredWidth. These ensure that we are not compressing the video
     * file's true aspect ratio.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // To handle the auto-size cases the dimensions are passed differently
        if (fixedSize && videoWidth > 0 && keepAspect) {
            // Keeps the video ratio at full default width, e.g. 1920x1080 video on a 1080 px wide
            // screen gives 1080 * 1080 / 1920 = 607 px.
            measuredHeight = videoHeight * defaultWidth / videoWidth;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (fixedSize) {
            // The stored size applies only when the parent offers exactly the default width; any
            // other width falls through to the ratio-based measure.
            if (width == defaultWidth) {
                this.setMeasuredDimension(defaultWidth, measuredHeight);
                return;
            }
        }
        if (videoWidth > 0 && videoHeight > 0 && width > 0) {
            // Integer division rounds down. Multiplying first keeps precision but can overflow for
            // very large sizes.
            int height = width * videoHeight / videoWidth;//calculate height for width
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));//view should be created with mentioned height and width
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Whenever the surface for the view is ready, the onSurfaceTextureAvailable gives the surface.
     * We can also pass in that surface to the MediaPlayer.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        playerSurface = new Surface(surface);
        try {
            // A new player is created each time the surface appears, because the previous one is
            // released when the surface is destroyed.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), videoUri);

            mediaPlayer.setSurface(playerSurface);
            // Preparation runs in the background, and playback starts only in onPrepared.
            mediaPlayer.prepareAsync();

            // The listener must be set before the surface becomes available, or it is never
            // attached.
            if (infoListener != null)
                mediaPlayer.setOnInfoListener(infoListener);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });

        } catch (Exception e) {
            // Failures such as a null or unreadable URI are only logged, and mediaPlayer may stay
            // unprepared.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        if (playerSurface != null)
            playerSurface.release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Setters for the videoWidth, videoHeight, video uri, and on info listener.
     * The video height and width are used by the onMeasure override method above.
     */
    public void setHeightVideo(int height) {
        this.videoHeight = height;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.videoUri = uri;
    }

    public void setWidthVideo(int width) {
        this.videoWidth = width;
    }
}
