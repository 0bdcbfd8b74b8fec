/*
 * Holds the app, device and user ids for the host app, together with fixed SDK details, behind
 * getters and setters. The SDK name and OS name are constants, and the Android release is read
 * from the build info on each call.
 */
package so.plotline.insights.Models;

/**
 * SdkInfo represents the info of the SDK/Host
 */
public class SdkInfo {

    public String appId;
    public String deviceId;
    public String userIdentifier;
    public String sdkVersion = "3.3.4";
    public String platform = "Android";
    public String appVersion = "";
    public static final String SDK_NAME = "ANDROID";

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /** The id the server knows this user by: the user identifier given at init. */
    public String getRefId() {
        return userIdentifier;
    }

    /**
     * Returns the same userIdentifier as getUserIdentifier and getRefId.
     */
    public String getUserId() {
        return userIdentifier;
    }

    public String getSdk() {
        return SDK_NAME;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOs() {
        return "Android";
    }

    /**
     * Read from the device build on every call, not stored.
     */
    public String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
    public String getPlatform() {
        return platform;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserIdentifier(String userId) {
        this.userIdentifier = userId;
    }
}
