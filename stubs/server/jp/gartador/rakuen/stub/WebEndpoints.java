// Stand-in server endpoints (not project code): the web pages that the in-app browser
// (fragment/WebFragment) loads - the shop's homepage and other MOVE_URL pages under /web/, the
// TeltaLor pages under /teltalor/ (R.string.teltalor_web_base_url) - and HTTP basic
// authentication for the paths a test protects. Worked out from WebFragment: it sends the store
// token (X-BizPalletStore-Token), the UNIVA token (Univa-Token), the client id and secret
// (X-Pallet-Client-Id / X-Pallet-Client-Secret) and "members=<7 digits>"; the page talks to the
// app through the "android" JavaScript interface (WebBridge) and receives the answers through
// window.omise.* (JsBridge). State is kept in memory: every visit with the tokens it carried,
// the protected paths with their accounts, the password-reset tokens that were issued.
package jp.gartador.rakuen.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebEndpoints implements StubServer.Endpoints {

    /** One page request as the server saw it. */
    public static final class Visit {
        public final String path;
        public final Map<String, String> query;
        public final String storeToken;
        public final String univaToken;
        public final String clientId;
        public final String account;

        Visit(String path, Map<String, String> query, String storeToken, String univaToken, String clientId, String account) {
            this.path = path;
            this.query = query;
            this.storeToken = storeToken;
            this.univaToken = univaToken;
            this.clientId = clientId;
            this.account = account;
        }
    }

    private final List<Visit> visits = Collections.synchronizedList(new ArrayList<>());
    /** path prefix -> {account, password} */
    private final Map<String, String[]> protectedPaths = Collections.synchronizedMap(new LinkedHashMap<>());
    /** TeltaLor reset token -> mail address it was issued for */
    private final Map<String, String> resetTokens = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Requires HTTP basic authentication with this account for every path under the prefix. */
    public void protect(String pathPrefix, String account, String password) {
        protectedPaths.put(pathPrefix, new String[]{account, password});
    }

    /** Issues a TeltaLor password-reset token for a mail address (what the forgot page mails). */
    public String issueResetToken(String mail) {
        String token = UUID.randomUUID().toString().replace("-", "");
        resetTokens.put(token, mail);
        return token;
    }

    public List<Visit> visits() {
        synchronized (visits) {
            return new ArrayList<>(visits);
        }
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) {
        String path = request.path;
        // the TeltaLor SMS API under /teltalor/api/ is PartnerEndpoints'
        if (!path.startsWith("/web/") && (!path.startsWith("/teltalor/") || path.startsWith("/teltalor/api/"))) {
            return null;
        }
        String account = null;
        String[] required = requiredAccount(path);
        if (required != null) {
            account = basicAccount(request.header("Authorization"), required);
            if (account == null) {
                StubServer.Response denied = html(401, page("401", "<p id=\"result\">認証が必要です</p>"));
                request.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                return denied;
            }
        }
        String storeToken = request.header("X-BizPalletStore-Token");
        String univaToken = request.header("Univa-Token");
        String clientId = request.header("X-Pallet-Client-Id");
        visits.add(new Visit(path, new LinkedHashMap<>(request.query), storeToken, univaToken, clientId, account));

        if (path.startsWith("/teltalor/")) {
            return teltalor(path.substring("/teltalor/".length()), request);
        }
        StringBuilder body = new StringBuilder();
        String members = request.query.get("members");
        if (members != null && !members.isEmpty()) {
            body.append("<p id=\"member\">会員番号 ").append(escape(members)).append("</p>");
        }
        if (storeToken != null) {
            body.append("<p id=\"store\">").append(storeToken.isEmpty() ? "ストアにログインしていません" : "ストアにログイン中").append("</p>");
        }
        if (univaToken != null) {
            body.append("<p id=\"univa\">").append(univaToken.isEmpty() ? "UNIVA未連携" : "UNIVA連携済み").append("</p>");
        }
        if (clientId != null) {
            body.append("<p id=\"client\">").append(escape(clientId)).append("</p>");
        }
        if (account != null) {
            body.append("<p id=\"account\">").append(escape(account)).append(" さん</p>");
        }
        body.append(BRIDGE_BUTTONS);
        return html(200, page(path.substring("/web/".length()), body.toString()));
    }

    private StubServer.Response teltalor(String page, StubServer.Request request) {
        if (page.equals("password/reset") || page.equals("mail/reset")) {
            String token = request.query.get("token");
            String mail = token == null ? null : resetTokens.remove(token);
            if (mail == null) {
                return html(404, page(page, "<p id=\"result\">このURLは無効です</p>"));
            }
            return html(200, page(page, "<p id=\"result\">" + escape(mail) + " の再設定</p>"));
        }
        return html(200, page(page, BRIDGE_BUTTONS));
    }

    private String[] requiredAccount(String path) {
        synchronized (protectedPaths) {
            for (Map.Entry<String, String[]> e : protectedPaths.entrySet()) {
                if (path.startsWith(e.getKey())) return e.getValue();
            }
        }
        return null;
    }

    private static String basicAccount(String header, String[] required) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String account = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        return account.equals(required[0]) && password.equals(required[1]) ? account : null;
    }

    /** Buttons that call the app (WebBridge) and the callbacks the app answers through (JsBridge). */
    private static final String BRIDGE_BUTTONS =
            "<button onclick=\"android.launchQRcodeScanner()\">QR</button>"
            + "<button onclick=\"android.launchBarcodeScanner()\">バーコード</button>"
            + "<button onclick=\"android.launchBiometricsAuth()\">生体認証</button>"
            + "<button onclick=\"android.movePointMember()\">会員証</button>"
            + "<button onclick=\"android.moveHome()\">ホーム</button>"
            + "<p id=\"answer\"></p>"
            + "<script>window.omise={"
            + "qrcodeScanCompleted:function(v){document.getElementById('answer').textContent=v;},"
            + "qrcodeScanFailed:function(){document.getElementById('answer').textContent='QR失敗';},"
            + "barcodeScanCompleted:function(v){document.getElementById('answer').textContent=v;},"
            + "barcodeScanFailed:function(){document.getElementById('answer').textContent='バーコード失敗';},"
            + "biometricsAuthCompleted:function(c){document.getElementById('answer').textContent='biometrics '+c;}"
            + "};</script>";

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + "<h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static StubServer.Response html(int status, String html) {
        return new StubServer.Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
