/*
 * A runnable walkthrough: the SDK inits against a local PlotlineServer, identifies a user, tracks
 * two events, and prints the bodies the server recorded on each endpoint.
 */
package so.plotline.insights;

import android.app.Application;

import org.cocos2dx.cpp.Wait;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.server.PlotlineServer;

/**
 * The README's example: a host app inits Plotline against the server stand-in, identifies a user,
 * tracks events, and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotlineExample {
    @Test
    public void run() throws Exception {
        // No flows or known events, batches of 4, and a wait time of 1.
        JSONObject config = new JSONObject("{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[],"
                + "\"metricEventsType\":\"ALL\",\"maxEventsBatch\":4,\"maxEventsWaitTime\":1}");
        // try-with-resources closes the server when the walkthrough ends.
        try (PlotlineServer server = new PlotlineServer(config)) {
            Plotline.getInstance().setEndpoint(server.url());
            Plotline.init((Application) RuntimeEnvironment.getApplication(), "demo-api-key", "player-42");
            Wait.until(() -> Plotline.getInstance().getInitialized());

            Plotline.identify(new JSONObject().put("name", "Asha").put("level", 12));
            Plotline.track("match_won", new JSONObject().put("mode", "classic"));
            Plotline.track("shop_opened");
            // Waits until the last tracked event has been uploaded before printing.
            Wait.until(() -> server.received("/sdk/event/track").toString().contains("shop_opened"));

            for (String path : new String[]{"/sdk/init", "/sdk/attribute/register", "/sdk/event/register", "/sdk/event/track"}) {
                System.out.println(path + " <- " + server.received(path));
            }
        }
    }
}
