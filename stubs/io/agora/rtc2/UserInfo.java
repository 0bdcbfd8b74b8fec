package io.agora.rtc2;

/** Plain stand-in for the Agora RTC engine (a media engine, not rebuilt); see RtcEngine. */
public class UserInfo {
    public int uid;
    public String userAccount;
}
