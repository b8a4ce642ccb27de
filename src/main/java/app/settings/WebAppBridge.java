package app.settings;

import android.webkit.JavascriptInterface;

public final class WebAppBridge extends WebBridge {
    @JavascriptInterface
    public final void syncAppOnSiteChange(String sessionCode){
        WebBridgeRegistry.BridgeListener listener = WebBridgeRegistry.shared.getListener();
        if(listener != null){
            listener.onSiteChange(sessionCode);
        }
    }
}
