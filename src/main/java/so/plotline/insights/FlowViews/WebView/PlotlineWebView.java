/*
 * Shows a layout element's value in a WebView, either as inline HTML or as a URL to load, with
 * JavaScript and DOM storage turned on. It registers a bridge object under the name "Plotline" so
 * page scripts can report clicks. Each click is passed to the ActionListener with the current
 * study id that FlowPresenter reports.
 */
package so.plotline.insights.FlowViews.WebView;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import so.plotline.insights.FlowPresenter;
import so.plotline.insights.Models.LayoutElement;

public class PlotlineWebView extends WebView {
    public class JsBridge {
        public Context context;
        public ActionListener listener;

        public JsBridge(Context context, ActionListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Page script calls this as Plotline.onClick(...). Android runs bridge methods on a
         * WebView background thread, not the UI thread. Any exception from the listener is printed
         * and kept out of the page.
         */
        @JavascriptInterface
        public void onClick(String elementId,
                            String type,
                            String destination,
                            String taskKey,
                            boolean shouldDismiss,
                            boolean confirmed) {
            try {
                if (listener != null) {
                    // The stepId argument is not taken from the page; it comes from FlowPresenter
                    // at click time. The two booleans are boxed to Boolean here.
                    listener.onAction(FlowPresenter.getCurrentStudyId(), elementId, type, destination, taskKey, shouldDismiss, confirmed);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public PlotlineWebView(Context context, LayoutElement model, ActionListener listener) {
        super(context);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The bridge is added before anything loads, so the first page can already call it.
        addJavascriptInterface(new JsBridge(context, listener), "Plotline");

        // The value is treated as markup only when it contains both "<html>" and "</html>"
        // exactly, in lower case. "<HTML>" or "<html lang=...>" goes to loadUrl instead.
        if (model.value.contains("<html>") && model.value.contains("</html>")) {
            loadDataWithBaseURL(null, model.value, "text/html", "UTF-8", null);
        } else {
            loadUrl(model.value);
        }
    }

    public interface ActionListener {
        void onAction(String stepId, String elementId,
                                      String type,
                                      String destination,
                                      String taskKey,
                                      Boolean shouldDismiss,
                                      Boolean confirmed);
    }
}
