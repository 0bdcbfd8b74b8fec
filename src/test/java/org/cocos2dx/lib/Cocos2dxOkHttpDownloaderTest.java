/*
 * Runs Cocos2dxOkHttpDownloader against a MockWebServer and a closed port, with a shadow that
 * records its finish and progress callbacks. Three tasks go to a downloader with a single slot.
 * Wait.until runs the main looper until three finishes arrive. The test then checks the order of
 * callbacks, the payloads, the written file and the request paths.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.Wait;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cocos2dxOkHttpDownloaderTest.ShadowDownloader.class)
public class Cocos2dxOkHttpDownloaderTest {

    @Implements(Cocos2dxOkHttpDownloader.class)
    public static class ShadowDownloader {
        @Implementation
        protected void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
            // Data is null for file tasks, so the record shows "null" in that case.
            Natives.record("finish " + taskId + " " + errStr + " " + (data == null ? null : new String(data, StandardCharsets.UTF_8)));
        }

        @Implementation
        protected void nativeOnProgress(int id, int taskId, long total, long current, long tmp) {
            Natives.record("progress " + taskId + " " + current + "/" + total);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsDataAndFilesOneTaskAtATime() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("in memory"));
            server.enqueue(new MockResponse().setBody("on disk"));
            server.start();
            String closedPort;
            // Port 0 asks for a free port, and closing the socket at the end of the block leaves
            // nothing listening there, so the third task's connect must fail.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = "http://127.0.0.1:" + socket.getLocalPort() + "/broken";
            }
            File target = new File(folder.getRoot(), "assets/board.json");

            // One task at a time: the second and third wait for the one before them.
            Cocos2dxOkHttpDownloader downloader = Cocos2dxOkHttpDownloader.createDownloader(1, 5, ".tmp", 1);
            // An empty path means the body comes back in memory through the finish callback.
            Cocos2dxOkHttpDownloader.createTask(downloader, 1, server.url("/data").toString(), "");
            Cocos2dxOkHttpDownloader.createTask(downloader, 2, server.url("/file").toString(), target.getPath());
            Cocos2dxOkHttpDownloader.createTask(downloader, 3, closedPort, "");
            // Only finish lines are counted, so progress lines have no effect on when the wait
            // ends.
            Wait.until(() -> Natives.calls.stream().filter(c -> c.startsWith("finish")).count() == 3);

            assertEquals("finish 1 null in memory", Natives.calls.get(0));
            // Worked: "on disk" is 7 bytes, so there is one progress report of 7/7. The in-memory
            // task reports no progress.
            assertEquals("progress 2 7/7", Natives.calls.get(1));
            assertEquals("finish 2 null null", Natives.calls.get(2));
            // The message comes from the connection failure, so only its prefix is fixed.
            assertTrue(Natives.calls.get(3), Natives.calls.get(3).startsWith("finish 3 java.net.ConnectException"));
            assertEquals("on disk", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertFalse(new File(target.getPath() + ".tmp").exists());
            // takeRequest returns requests in arrival order, which shows /data was fetched before
            // /file.
            assertEquals("/data", server.takeRequest().getPath());
            assertEquals("/file", server.takeRequest().getPath());
        }
    }
}
