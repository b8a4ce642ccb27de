package app.settings;

import android.webkit.JavascriptInterface;

public final class WebAppBridge extends WebBridge {
    @JavascriptInterface
    public final void syncAppOnSiteChange(String sessionCode){
        JsBridge.BridgeListener listener = JsBridge.Companion.getListener();
        if(listener != null){
            listener.onSiteChange(sessionCode);
        }
    }
}
