/*
 * Parses an incoming deep-link Uri into public fields and, for account-reset links, builds the web
 * URL to open. parse must run first. handleAccountResetUrl then checks the host and the path
 * segments, and on a match it sets handled and fills webUrl through appendToken.
 */
package app.settings;

import android.net.Uri;
import android.text.TextUtils;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class DeepLinkHandler {
    private final RootActivityImpl activity;
    public Uri uri;
    public String scheme;
    public String host;
    public String[] pathSegments;
    public String query;
    public String viewParam;
    public boolean handled;
    public String webUrl;
    public boolean external;

    public DeepLinkHandler(RootActivityImpl activity) {
        this.activity = activity;
        this.uri = null;
        this.scheme = "";
        this.host = "";
        this.pathSegments = null;
        this.query = "";
        this.viewParam = "";
        this.handled = false;
        this.webUrl = "";
        this.external = false;
    }

    private void parseViewParam(Uri uri) {
        // Android's getQueryParameter throws for opaque URIs such as mailto:x, so for those
        // viewParam is null rather than the constructor's "".
        this.viewParam = uri.isOpaque() ? null : uri.getQueryParameter("view");

    }
    private void appendToken(String targetWebUrl) {
        if (!this.activity.isFragmentShown){
            return;
        }
        String token = this.uri.getQueryParameter("token");
        // A missing token appends "", leaving webUrl equal to the target URL; a token "abc" gives
        // the target followed by abc.
        this.webUrl = targetWebUrl + (token == null ? "" : token);
    }

    public boolean handleAccountResetUrl() {
        // The path "/account/password" splits into "", "account", "password", so a match needs at
        // least three segments and reads indices 1 and 2.
        if (!this.activity.isFragmentShown ||
                !"teltalor".equals(this.host) ||
                pathSegments == null || this.pathSegments.length <= 2) {
            return false;
        }
        if (this.pathSegments[1].equals("account") && this.pathSegments[2].equals("password")) {
            this.handled = true;
            this.external = false;
            appendToken(CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_forgotpass_reset)));
            return true;
        }
        if (this.pathSegments[1].equals("account") && this.pathSegments[2].equals("mail")) {
            this.handled = true;
            this.external = false;
            appendToken(CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_mail_reset)));
            return true;
        }
        return false;
    }
    public void parse(Uri uri) {
        if (uri == null) {
            return;
        }
        this.uri = uri;
        this.scheme = uri.getScheme();
        this.host = uri.getHost();
        // Java's split drops trailing empty strings, so "/account/mail/" also yields three
        // segments; a Uri with no path leaves pathSegments at its earlier value.
        if (!TextUtils.isEmpty(uri.getPath())) {
            this.pathSegments = uri.getPath().split("/");
        }
        this.query = uri.getQuery();
        parseViewParam(uri);
    }
}
