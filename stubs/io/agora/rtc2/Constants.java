package io.agora.rtc2;

/** Plain stand-in for the Agora RTC engine (a media engine, not rebuilt); see RtcEngine. */
public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int AUDIO_EFFECT_OFF = 0;
    public static final int VOICE_BEAUTIFIER_OFF = 0;
    public static final int VOICE_CONVERSION_OFF = 0;
}
