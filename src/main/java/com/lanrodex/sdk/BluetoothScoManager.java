/*
 * Tracks the Bluetooth headset profile proxy and switches Bluetooth SCO audio on or off through
 * AudioManager, then polls to confirm the change. The constructor requests the headset proxy
 * asynchronously. Until onServiceConnected delivers it, isAnyBluetoothDeviceConnectedToSco returns
 * false, so isBluetoothSCOAudioConnected, and therefore startBluetoothSco, report no connection.
 * startBluetoothSco and stopBluetoothSco each make up to four attempts with a 300 ms sleep after
 * each, so either can block its calling thread for about 1.2 s. CallsAudioInterruptionListener
 * uses isBluetoothSCOAudioConnected to tell when a Bluetooth route has been lost.
 */
package com.lanrodex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

class BluetoothScoManager {
    private static final String TAG = "BluetoothScoManager";

    /**
     * Null until the headset proxy connects and again after it disconnects; each device query
     * checks it first.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    private BluetoothProfile.ServiceListener mProfileListener = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private Context mContext;

    enum State {
        STARTING,
        FAILED_TO_START,
        STARTED,
        STOPPED,
    };

    BluetoothScoManager(Context context) {
        mContext = context;
        initializeBluetoothServiceListener();
    }

    private void initializeBluetoothServiceListener() {
        // Initialize the bluetooth profile listener
        mProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.i(TAG, "Bluetooth service connected.");
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                    Log.i(TAG, "Bluetooth service disconnected.");
                }
            }
        };
        // getDefaultAdapter returns null on devices without Bluetooth; the proxy is then never
        // requested, and the headset stays null.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    public boolean isBluetoothSCOAudioConnected() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // True only when the AudioManager SCO flag is on and a headset device also has audio
        // connected.
        return  audio.isBluetoothScoOn() && isAnyBluetoothDeviceConnectedToSco();
    }

    public boolean isAnyBluetoothDeviceConnectedToSco() {
        if (mBluetoothHeadset != null && mContext != null) {
            try {
                // The permission checked depends on the SDK level; without it the device query is
                // skipped and the method returns false.
                if (mContext.checkCallingOrSelfPermission(getBluetoothPermissionString()) == PackageManager.PERMISSION_GRANTED) {
                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                    for (final BluetoothDevice device : devices) {
                        boolean audioConnected = mBluetoothHeadset.isAudioConnected(device);
                        if (device != null && audioConnected) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the headset calls, such as a SecurityException, is logged
                // here, and the method then falls through to return false.
                Log.e(TAG, "getConnectedDevices and isAudioConnected need BLUETOOTH_CONNECT permissions", e);
            }
        }
        return false;
    }

    private String getBluetoothPermissionString() {
        // From API level 31 (S), the runtime BLUETOOTH_CONNECT permission is needed; earlier
        // levels check the install-time BLUETOOTH permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return  android.Manifest.permission.BLUETOOTH_CONNECT;
        }
        return android.Manifest.permission.BLUETOOTH;
    }

    /**
     * Returns only STARTED or FAILED_TO_START.
     */
    public State startBluetoothSco() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Gives up before touching SCO when the platform reports that SCO cannot be used outside a
        // call.
        if (!audio.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "The platform does not support use of Bluetooth Sco");
            return State.FAILED_TO_START;
        }

        Log.i(TAG, "Starting Bluetooth SCO.");
        int numberOfRetries = 0;

        // The counter is incremented before the loop test, so attempts run with counts 1 to 4:
        // four tries, each followed by a 300 ms sleep, about 1.2 s before FAILED_TO_START is
        // returned.
        do {
            numberOfRetries++;
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the connection check below runs at once instead of
                // after the full wait.
                Log.e(TAG, "Failed to sleep the thread in handleBluetoothConnectionChange.", e);
            }

            if (isBluetoothSCOAudioConnected()) {
                Log.i(TAG, "Bluetooth SCO started.");
                return State.STARTED;
            }
        } while (numberOfRetries <= 3);

        Log.e(TAG, "Bluetooth SCO failed to start.");
        return State.FAILED_TO_START;
    }

    // Stop the Bluetooth SCO mode
    public void stopBluetoothSco() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int numberOfRetries = 0;

        do {
            numberOfRetries++;
            audio.stopBluetoothSco();
            audio.setBluetoothScoOn(false);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to sleep the thread in handleBluetoothConnectionChange.", e);
            }

            // Stopping counts as done only when both the AudioManager flag and the device check
            // report off; with no headset proxy the device check is always false, so only the flag
            // decides.
            if (!audio.isBluetoothScoOn() && !isAnyBluetoothDeviceConnectedToSco()) {
                Log.i(TAG, "Bluetooth SCO stopped.");
                return;
            }

        } while (numberOfRetries <= 3);
        // After four unconfirmed attempts the method only logs, because it returns nothing to the
        // caller.
        Log.e(TAG, "Bluetooth SCO failed to stop.");
    }
}
