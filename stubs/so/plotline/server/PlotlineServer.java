package so.plotline.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the Plotline server (a server that can't be had), on loopback. /sdk/init answers
 * with the config the run gives it, whole, or as a JSON patch on the copy the SDK sent back. Every
 * other /sdk call is kept, so it can be read back, and answered as its caller expects: an upload
 * URL on this server, the steps or survey of a triggered campaign, and a flow's next flow. Files
 * hosted through {@link #host} are served on GET.
 */
public class PlotlineServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile JSONObject config;

    public PlotlineServer(JSONObject config) throws IOException {
        this.config = config;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(400).setBody(e.getMessage());
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The endpoint the SDK is pointed at. */
    public String url() {
        return "http://" + server.getHostName() + ":" + server.getPort() + "/";
    }

    /** The config /sdk/init answers with from now on. */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The JSON bodies posted to a path, in order; a PUT upload is kept as its size in bytes. */
    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
    }

    /** A file this server hosts at the path, as a font is. */
    public void host(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getPath();
        if ("PUT".equals(request.getMethod())) {
            received(path).add(new JSONObject().put("bytes", request.getBodySize()));
            return new MockResponse();
        }
        if ("GET".equals(request.getMethod())) {
            byte[] file = files.get(path);
            return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new okio.Buffer().write(file));
        }
        String text = request.getBody().readUtf8();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        received(path).add(body);
        switch (path) {
            case "/sdk/init":
                return data(init(body.optString("oldResponseBody", null)));
            case "/sdk/page/get-upload-url": {
                String key = "pages/" + uploads.incrementAndGet() + ".png";
                return data(new JSONObject().put("url", url() + "upload/" + key).put("key", key));
            }
            case "/sdk/campaign/trigger":
                return data(trigger(body));
            case "/sdk/flow/save-action": {
                JSONObject flow = find("flows", "flowId", body.optString("flowId"));
                JSONObject next = flow == null ? null : find("flows", "flowId", flow.optString("nextFlowId"));
                return data(next == null ? new JSONObject() : new JSONObject().put("nextFlow", next));
            }
            default:
                return path.startsWith("/sdk/") ? data(new JSONObject().put("success", true)) : new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse data(JSONObject data) throws JSONException {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject().put("data", data).toString());
    }

    /** The whole config, or a patch that turns the SDK's stored copy into it. */
    private JSONObject init(String oldResponseBody) throws JSONException {
        if (oldResponseBody == null) {
            return config;
        }
        JSONObject old = new JSONObject(oldResponseBody);
        JSONArray patch = new JSONArray();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!old.has(key) || !old.get(key).toString().equals(config.get(key).toString())) {
                patch.put(new JSONObject().put("op", "add").put("path", "/" + key).put("value", config.get(key)));
            }
        }
        for (Iterator<String> keys = old.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!config.has(key)) {
                patch.put(new JSONObject().put("op", "remove").put("path", "/" + key));
            }
        }
        return new JSONObject().put("patchString", patch.toString());
    }

    /** A triggered survey is answered with its questions, else a triggered flow with its steps. */
    private JSONObject trigger(JSONObject body) throws JSONException {
        JSONArray studyIds = body.optJSONArray("studyIds");
        for (int i = 0; studyIds != null && i < studyIds.length(); i++) {
            JSONObject study = find("studies", "studyId", studyIds.getString(i));
            if (study != null) {
                return new JSONObject().put("study", study);
            }
        }
        List<String> flowIds = new ArrayList<>();
        JSONArray ids = body.optJSONArray("flowIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            flowIds.add(ids.getString(i));
        }
        JSONArray journeyFlows = body.optJSONArray("journeyFlowIds");
        for (int i = 0; journeyFlows != null && i < journeyFlows.length(); i++) {
            flowIds.add(journeyFlows.getJSONObject(i).getString("flowId"));
        }
        for (String flowId : flowIds) {
            JSONObject flow = find("flows", "flowId", flowId);
            if (flow != null && flow.has("steps")) {
                return new JSONObject().put("flowId", flowId).put("journeyId", flow.optString("journeyId")).put("steps", flow.getJSONArray("steps"));
            }
        }
        return new JSONObject();
    }

    private JSONObject find(String list, String idKey, String id) {
        JSONArray items = config.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString(idKey))) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
