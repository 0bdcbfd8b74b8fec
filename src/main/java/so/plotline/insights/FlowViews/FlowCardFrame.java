/*
 * Builds a frame around one video card: a VideoTextureView playing a locally cached file, optional
 * play/pause and mute/unmute image buttons, and an optional companion view layered above it.
 * setupViews runs once from the constructor and creates the buttons before the video, so their
 * click lambdas read the video field only after it has been assigned. The video's rendering-start
 * callback applies looping and the default mute state, and shows the companion view for background
 * cards. For PIPVIDEO steps, PipDialog calls setState to switch between compact and expanded,
 * which resizes the mute icons and shows or hides the companion view.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;

public class FlowCardFrame extends FrameLayout {

    public View companionView;
    /**
     * Holds the last value passed to setState.
     */
    public Boolean expanded = false;
    /**
     * Vertical gap in pixels between the screen top and a full-width, aspect-scaled copy of the
     * video. setState may raise it to the companion view's height and adds it to the expanded mute
     * icons' margin.
     */
    public int offsetY = 0;

    public LayoutElement card;
    public Context context;
    public VideoTextureView video;
    public ImageView playButton;
    public ImageView pauseButton;
    public ImageView muteButton;
    public ImageView unmuteButton;
    public FlowStep story;

    public FlowCardFrame(Context context, LayoutElement card, View companionView, FlowStep aStory) {
        super(context);
        this.context = context;
        this.card = card;
        this.companionView = companionView;
        this.story = aStory;

        this.setupViews();
    }

    public void setupViews() {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
        params.gravity = Gravity.CENTER;
        int actionButtonDimen = (int) ViewUtils.dpToPx(40);

        // Only videoHeight is checked, so a zero videoWidth with non-zero videoHeight divides by
        // zero.
        if (card.videoSettings.videoHeight != 0) {
            // Example: screen width 1080 and video 1920x1080 give scaledHeight 1080*1080/1920 =
            // 607 with integer division. On a 2340 px tall screen, offsetY is (2340-607)/2 = 866.
            int scaledHeight = (ViewUtils.getScreenWidth() * card.videoSettings.videoHeight) / card.videoSettings.videoWidth;
            offsetY = (ViewUtils.getScreenHeight() - scaledHeight) / 2;
        }

        playButton = ViewUtils.createImageView(
                context, card.videoSettings.playButtonUrl, actionButtonDimen,
                Gravity.CENTER, 0, 0, 0, 0
        );
        // A null result from createImageView leaves that control without a listener, and the
        // addView checks below leave it out of the frame.
        if (playButton != null) {
            playButton.setOnClickListener((view) -> {
                // Tapping play during playback does nothing. Starting playback hides both controls
                // so the video is unobstructed.
                if (video.isPlaying()) return;
                video.play();
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            });
        }

        pauseButton = ViewUtils.createImageView(
                context, card.videoSettings.pauseButtonUrl, actionButtonDimen,
                Gravity.CENTER, 0, 0, 0, 0
        );
        if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
            pauseButton.setOnClickListener((view) -> {
                if (!video.isPlaying()) return;
                video.pause();
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            });
        }

        // actionButtonDimen is already in pixels.
        int iconInset = actionButtonDimen;
        // PIP steps start with the smaller minPipIconSize. setState swaps it for maxPipIconSize
        // while expanded.
        if (story.stepType.equals("PIPVIDEO")) {
            iconInset = (int) ViewUtils.dpToPx(card.videoSettings.minPipIconSize);
        }

        // muteButton mutes when clicked and is the icon shown while sound is on. It loads the
        // unmuteUrl image, and unmuteButton loads the muteUrl image.
        muteButton = ViewUtils.createImageView(
                context, card.videoSettings.unmuteUrl, iconInset,
                Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
        );
        if (muteButton != null) {
            // Both mute icons start INVISIBLE, keeping their layout space, until the
            // rendering-start callback picks which one to show.
            muteButton.setVisibility(View.INVISIBLE);
            muteButton.setOnClickListener((view) -> {
                video.mute();
                muteButton.setVisibility(View.INVISIBLE);
                unmuteButton.setVisibility(View.VISIBLE);
            });
        }

        unmuteButton = ViewUtils.createImageView(
                context, card.videoSettings.muteUrl, iconInset,
                Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
        );
        if (unmuteButton != null) {
            unmuteButton.setVisibility(View.INVISIBLE);
            unmuteButton.setOnClickListener((view) -> {
                video.unmute();
                muteButton.setVisibility(View.VISIBLE);
                unmuteButton.setVisibility(View.GONE);
            });
        }

        // The third argument is true only when the card's width and height are both -1. The fourth
        // marks the PIP step type.
        video = new VideoTextureView(
                context, null,
                card.width == -1 && card.height == -1,
                story.stepType.equals("PIPVIDEO")
        );
        video.setHeightVideo(card.videoSettings.videoHeight);
        video.setWidthVideo(card.videoSettings.videoWidth);

        // Playback uses a local cache path derived from card.value rather than a remote URI. With
        // a null value, no source is set on the video.
        String localPath = ViewUtils.getCacheFilePath(context, card.value);
        video.setLayoutParams(params);
        if (card.value != null) video.setVideoURI(
                Uri.fromFile(new File(localPath))
        );
        video.setClipToOutline(true);

        // Autoplay starts at once and keeps the play button hidden. Otherwise the play button
        // waits for a tap.
        if (card.videoSettings.autoplay) {
            video.play();
            if (playButton != null) playButton.setVisibility(View.GONE);
        } else if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }

        addView(video);
        // Children added later draw on top, so the companion view covers the video. Background
        // cards never add play/pause, and they add the mute icons only for PIPVIDEO steps.
        if (card.videoSettings.isBackground) {
            // overlay the companion view, hidden until the video starts rendering

            if (companionView != null) addView(companionView);
            if (companionView != null) companionView.setVisibility(View.INVISIBLE);
            if (muteButton != null && unmuteButton != null && story.stepType.equals("PIPVIDEO")) {
                addView(muteButton);
                addView(unmuteButton);
            }
        } else {
            // Controls are added in pairs only; a button whose partner is null is not attached.
            if (playButton != null && pauseButton != null) {
                addView(playButton);
                addView(pauseButton);
            }
            if (muteButton != null && unmuteButton != null) {
                addView(muteButton);
                addView(unmuteButton);
            }

            // Tapping the frame reveals the control matching the current state and is ignored
            // while either control is already visible. The pause control hides itself after 2000
            // ms, while the play control stays until tapped.
            setOnClickListener((view) -> {
                if (playButton == null || pauseButton == null) return;
                if (playButton.getVisibility() == View.VISIBLE || pauseButton.getVisibility() == View.VISIBLE) return;

                if (!video.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    playButton.bringToFront();
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    pauseButton.bringToFront();

                    postDelayed(() -> {
                        pauseButton.setVisibility(View.GONE);
                    }, 2000);
                }
            });
        }

        // Returning true marks the rendering-start info event as handled; every other info code is
        // passed on with false.
        video.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // video started rendering; hide the play button.
                try {
                    if (companionView != null) {
                        // For PIPVIDEO steps the companion stays hidden here, because setState
                        // controls it instead.
                        if (card.videoSettings.isBackground && !story.stepType.equals("PIPVIDEO")) {
                            companionView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }

                    if (card.videoSettings.repeat) {
                        // Looping is set on the player delivered with the event, once the first
                        // frame has rendered.
                        player.setLooping(true);
                    }

                    if (muteButton != null && unmuteButton != null) {
                        // defaultMute is reapplied every time rendering starts, overriding any
                        // earlier mute choice.
                        if (card.videoSettings.defaultMute) {
                            video.mute();
                            muteButton.setVisibility(View.GONE);
                            unmuteButton.setVisibility(View.VISIBLE);
                        } else {
                            video.unmute();
                            muteButton.setVisibility(View.VISIBLE);
                            unmuteButton.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Failures are printed and swallowed so the listener still reports the event
                    // as handled.
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Records the state on every call, but only PIPVIDEO steps that have a companion view change
     * anything visible.
     */
    public void setState(boolean expanded) {
        this.expanded = expanded;

        if (companionView == null || !story.stepType.equals("PIPVIDEO")) return;

        if (expanded) {
            companionView.setVisibility(View.VISIBLE);
            // Math.max means offsetY can only grow across calls. Example: a 400 px companion with
            // offsetY 866 leaves it at 866. A companion as tall as the screen is ignored.
            if (companionView.getHeight() != ViewUtils.getScreenHeight()) {
                offsetY = Math.max(offsetY, companionView.getHeight());
            }

            if (muteButton != null && unmuteButton != null) {
                // post defers the resize to the UI queue, after pending layout work, so the icons
                // are sized against the updated state.
                muteButton.post(() -> {
                    int iconInset = (int) ViewUtils.dpToPx(card.videoSettings.maxPipIconSize);

                    // Expanded icons use maxPipIconSize and add offsetY to the third margin value,
                    // moving them relative to the compact placement below.
                    ViewUtils.setSquareLayout(muteButton, iconInset, 0,
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                            offsetY + (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
                    );

                    ViewUtils.setSquareLayout(unmuteButton, iconInset, 0,
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                            offsetY + (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
                    );
                });
            }
        } else {
            companionView.setVisibility(View.INVISIBLE);
            if (muteButton != null && unmuteButton != null) {
                muteButton.post(() -> {
                    int iconInset = (int) ViewUtils.dpToPx(card.videoSettings.minPipIconSize);

                    ViewUtils.setSquareLayout(muteButton, iconInset, 0,
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
                    );

                    ViewUtils.setSquareLayout(unmuteButton, iconInset, 0,
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin),
                            (int) ViewUtils.dpToPx(card.videoSettings.pipIconMargin), 0
                    );
                });
            }
        }

        // Redraw and re-measure so the visibility and size changes take effect.
        invalidate();
        requestLayout();
    }
}
