/*
 * Plays a flow step's audio from its cached file path, looping when the step asks for repeat. The
 * constructor builds a player only when the step has an audio URL, is not shown on load and has no
 * VIDEO element anywhere in its layout tree. Otherwise player and mediaUrl stay null, so play and
 * stop do nothing. play sets the data source and prepares on every call, which is why stop must
 * reset the player.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutElement;

public class InlineMediaPlayer {
    public MediaPlayer player;
    public String mediaUrl;

    public boolean playing = false;
    public InlineMediaPlayer(Context context, FlowStep flowStep) {
        if (!flowStep.audioUrl.isEmpty() && !flowStep.showOnLoad && !hasVideo(flowStep.layout)) {
            mediaUrl = ViewUtils.getCacheFilePath(context, flowStep.audioUrl);
            player = new MediaPlayer();
            if (flowStep.audioRepeat) {
                player.setLooping(true);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Going through stop on completion resets the player and clears playing, so
                    // the same step can be played again.
                    stop();
                }
            });
        }
    }

    public void play() {
        if (mediaUrl != null && !mediaUrl.isEmpty() && !playing) {
            try {
                // Runs on each play; it is valid only because stop and the failure path return the
                // player to its reset state first.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(mediaUrl);
                player.prepare();
                player.start();
                playing = true;
            } catch (IOException e) {
                // A failed prepare leaves the data source set, so the player is reset for the
                // next play.
                player.reset();
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (playing) {
            player.stop();
            player.reset();
            playing = false;
        }
    }

    /**
     * Depth-first search of the layout tree. For example, a root of another type whose second
     * child is VIDEO returns true once that child is reached.
     */
    public final Boolean hasVideo(LayoutElement layoutElement) {
        if (layoutElement == null) return false;
        if (layoutElement.layoutType.equals("VIDEO")) {
            return true;
        }
        for(LayoutElement element: layoutElement.layouts) {
            if (hasVideo(element)) return true;
        }
        return false;
    }
}
