package io.agora.rtc2.internal;

/** Plain stand-in for the Agora RTC engine (a media engine, not rebuilt). */
public class LastmileProbeConfig {
    public boolean probeUplink;
    public boolean probeDownlink;
    public int expectedUplinkBitrate;
    public int expectedDownlinkBitrate;
}
