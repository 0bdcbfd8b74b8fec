package io.agora.rtc2;

import android.content.Context;

/** Plain stand-in for the Agora RTC engine (a media engine, not rebuilt); see RtcEngine. */
public class RtcEngineConfig {
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public Context mContext;
}
