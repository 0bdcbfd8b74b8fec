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

        @JavascriptInterface
        public void onClick(String action,
                            String deepLink,
                            String shareLink,
                            String service,
                            boolean willDismiss,
                            boolean openInBrowser) {
            try {
                if (listener != null) {
                    listener.onAction(FlowPresenter.getCurrentStudyId(), action, deepLink, shareLink, service, willDismiss, openInBrowser);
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
        addJavascriptInterface(new JsBridge(context, listener), "Plotline");

        if (model.value.contains("<html>") && model.value.contains("</html>")) {
            loadDataWithBaseURL(null, model.value, "text/html", "UTF-8", null);
        } else {
            loadUrl(model.value);
        }
    }

    public interface ActionListener {
        void onAction(String id, String action,
                                      String deepLink,
                                      String shareLink,
                                      String service,
                                      Boolean willDismiss,
                                      Boolean openInBrowser);
    }
}
