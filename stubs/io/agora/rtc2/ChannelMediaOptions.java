package io.agora.rtc2;

/** Plain stand-in for the Agora RTC engine (a media engine, not rebuilt); see RtcEngine. */
public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Integer clientRoleType;
}
