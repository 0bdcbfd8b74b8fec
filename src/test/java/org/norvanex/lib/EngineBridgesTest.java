/*
 * Robolectric tests for three engine bridges: LocalStorage's static setters writing into the
 * "AXPrefsFile" shared preferences, PlatformUtilsInterface's CPU and memory readings, and
 * GraphemeClusterFilter capping an EditText by grapheme clusters rather than chars. The CPU test
 * installs ShadowCpuTime, so the test sets the process CPU time while the elapsed time comes from
 * Robolectric's clock. The prefs and filter tests set up an AppActivity first; the prefs test
 * reads the written values back through that activity.
 */
package org.norvanex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.EditText;

import com.brasavex.localstorage.LocalStorage;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgesTest {

    @Test
    public void localStorageSettersWriteEnginePrefs() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        LocalStorage.SetIntegerForKey("SK:visits", 7);
        LocalStorage.SetBoolForKey("SK:sound", true);
        LocalStorage.SetStringForKey("SK:user:pid", "42");
        // The setters take no context, yet the values must appear in this activity's private
        // "AXPrefsFile" under the same keys.
        SharedPreferences prefs = activity.getSharedPreferences("AXPrefsFile", Context.MODE_PRIVATE);
        assertEquals(7, prefs.getInt("SK:visits", 0));
        assertTrue(prefs.getBoolean("SK:sound", false));
        assertEquals("42", prefs.getString("SK:user:pid", ""));
    }

    /** The process's CPU time is a device reading: the shadow gives it, the clock is Robolectric's. */
    @Implements(android.os.Process.class)
    public static class ShadowCpuTime extends ShadowProcess {
        /**
         * Static because the shadowed method is static; the test writes it before each reading.
         */
        static long cpuMillis;

        @Implementation
        protected static long getElapsedCpuTime() {
            return cpuMillis;
        }
    }

    @Test
    @Config(shadows = ShadowCpuTime.class)
    public void platformMetricsComeFromTheProcess() {
        // The first call only sets the baseline reading at 1000 ms of CPU time.
        ShadowCpuTime.cpuMillis = 1000;
        PlatformUtilsInterface.getCPUUsage();
        ShadowCpuTime.cpuMillis = 1100;
        SystemClock.sleep(200);
        // CPU time moves 100 ms while the clock moves 200 ms, so usage is 50% spread over the
        // cores, for example 12.5 with four processors.
        float expected = 50f / Runtime.getRuntime().availableProcessors();
        assertEquals(expected, PlatformUtilsInterface.getCPUUsage(), 0.01f);
        // With neither CPU time nor the clock moved since the last call, the reading must be
        // exactly 0, so each call measures from the previous one.
        assertEquals(0f, PlatformUtilsInterface.getCPUUsage(), 0f);
        // The resident set size of this JVM, in MB.
        float rss = PlatformUtilsInterface.getTotalRAMMemoryUsage();
        // Loose bounds, from above 10 MB to below 64 GB, since this reads the real JVM.
        assertTrue(rss > 10f && rss < 64 * 1024f);
    }

    @Test
    public void graphemeFilterCountsClustersNotChars() {
        EditText editText = new EditText(Robolectric.buildActivity(AppActivity.class).setup().get());
        editText.setFilters(new InputFilter[]{new GraphemeClusterFilter(3)});
        String heart = "\u2764\uFE0F";
        String face = "\uD83D\uDE00";
        // Nine chars make six clusters (heart with its variation selector, the surrogate-pair
        // face, e with a combining accent, then x, y, z); only the first three clusters, six
        // chars, are kept.
        editText.setText(heart + face + "e\u0301" + "xyz");
        assertEquals(heart + face + "e\u0301", editText.getText().toString());
        // At three clusters the text is full, so the appended char is dropped.
        editText.append("z");
        assertEquals(heart + face + "e\u0301", editText.getText().toString());
        // Replacing the selected face (two chars, one cluster) frees one cluster only.
        editText.getText().replace(2, 4, "xy");
        // Positions 2 to 4 hold the face's surrogate pair; removing it leaves two clusters, so the
        // two-cluster "xy" is cut to "x".
        assertEquals(heart + "x" + "e\u0301", editText.getText().toString());
    }
}
