/*
 * Parses a video element's playback options, control icon URLs and picture-in-picture sizing from
 * JSON, falling back to field defaults. Autoplay, repeat, the play, pause, mute and unmute URLs
 * and defaultMute are required; the rest are read only when present. Any JSONException is dropped
 * silently, so fields read before the failing key keep their values and the rest keep defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {
    /**
     * Defaults give autoplay and looping with sound on; a layout without a videoSettings key keeps
     * exactly these.
     */
    public Boolean autoplay = true;
    public Boolean repeat = true;
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public Boolean defaultMute = false;
    public Boolean isBackground = false;

    public String minimizeUrl = "";
    public String expandUrl = "";

    public String closeButtonUrl = "";

    public int pipWidth = 200;
    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public Boolean needsResize = true;
    public int videoWidth = 0;
    public int videoHeight = 0;

    public VideoSettings(){}

    public VideoSettings(JSONObject videoSettingsSpec) {
        try {
            // Required keys come first, so a missing one here skips every optional key below, even
            // those that are present.
            this.autoplay = videoSettingsSpec.getBoolean("autoplay");
            this.repeat = videoSettingsSpec.getBoolean("repeat");
            this.playButtonUrl = videoSettingsSpec.getString("playButtonUrl");
            this.pauseButtonUrl = videoSettingsSpec.getString("pauseButtonUrl");
            this.muteUrl = videoSettingsSpec.getString("muteUrl");
            this.unmuteUrl = videoSettingsSpec.getString("unmuteUrl");
            this.defaultMute = videoSettingsSpec.getBoolean("defaultMute");
            // Optional keys: if a present one has the wrong type, the exception also skips every
            // key after it.
            if(videoSettingsSpec.has("isBackground")) {
                this.isBackground = videoSettingsSpec.getBoolean("isBackground");
            }
            if(videoSettingsSpec.has("minimizeUrl")){
                this.minimizeUrl = videoSettingsSpec.getString("minimizeUrl");
            }
            if(videoSettingsSpec.has("expandUrl")){
                this.expandUrl = videoSettingsSpec.getString("expandUrl");
            }
            if(videoSettingsSpec.has("closeButtonUrl")){
                this.closeButtonUrl = videoSettingsSpec.getString("closeButtonUrl");
            }
            // PiP sizes stay at 200, 36, 40 and 10 unless given; needsResize and the video size
            // are never read from JSON.
            if(videoSettingsSpec.has("pipWidth")){
                this.pipWidth = videoSettingsSpec.getInt("pipWidth");
            }
            if(videoSettingsSpec.has("minPipIconSize")){
                this.minPipIconSize = videoSettingsSpec.getInt("minPipIconSize");
            }
            if(videoSettingsSpec.has("maxPipIconSize")){
                this.maxPipIconSize = videoSettingsSpec.getInt("maxPipIconSize");
            }
            if(videoSettingsSpec.has("pipIconMargin")){
                this.pipIconMargin = videoSettingsSpec.getInt("pipIconMargin");
            }
        } catch (JSONException e) {
        }
    }
}
