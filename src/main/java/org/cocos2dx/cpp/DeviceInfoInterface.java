package org.cocos2dx.cpp;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device and the install, for attribution, voice chat and billing reports.
 */
public class DeviceInfoInterface {
    private static final String TAG = "DeviceInfoInterface";

    /**
     * The Android ID, or "" when there is no activity to read it with.
     */
    public static String getUniqueDeviceId() {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return "";
        }
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static Boolean isLikelyEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static String getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("fingerprint", Build.FINGERPRINT);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("release", Build.VERSION.RELEASE);
            info.put("emulator", isLikelyEmulator());
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return info.toString();
    }

    /**
     * The store that installed the package, or "" when it was side-loaded or is unknown.
     */
    public static String getPackageInstallationSource(String packageName) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return "";
        }
        PackageManager packageManager = activity.getPackageManager();
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
            return installer == null ? "" : installer;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            Log.d(TAG, "no install source for " + packageName);
            return "";
        }
    }
}
