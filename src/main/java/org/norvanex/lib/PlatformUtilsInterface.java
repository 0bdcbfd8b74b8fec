/*
 * Reports this process's CPU share and resident memory as floats.
 */
package org.norvanex.lib;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PlatformUtilsInterface {
    /**
     * Readings saved from the previous getCPUUsage call and shared by all callers; both are zero
     * before the first call.
     */
    private static long prevAppCpuTicks = 0;
    private static long prevSystemTicks = 0;
    public static float getCPUUsage() {
        long appCpuTime = android.os.Process.getElapsedCpuTime();
        long systemTime = SystemClock.elapsedRealtime();

        long appCpuDelta = appCpuTime - prevAppCpuTicks;
        long sysTimeDelta = systemTime - prevSystemTicks;

        prevAppCpuTicks = appCpuTime;
        prevSystemTicks = systemTime;

        if (sysTimeDelta != 0) {
            //normalize by number of cores, so 100% is max even if there are more cores
            return ((float) appCpuDelta / (float) (sysTimeDelta)) * 100f / (float)Runtime.getRuntime().availableProcessors();
        }
        return 0.0f;
    }

    public static float getTotalRAMMemoryUsage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String str;

            while ((str = reader.readLine()) != null) {
                if (str.startsWith("VmRSS:"))
                {
                    String values[] = str.split("\\s+");
                    // A line such as "VmRSS:  20480 kB" splits into the label, 20480 and kB, which
                    // gives 20480 / 1024 = 20.0.
                    return Long.parseLong(values[1]) / 1024.0f;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached when there is no VmRSS line or reading the file fails.
        return 0;
    }
}
