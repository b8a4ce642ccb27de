// Stand-in server helper (not project code): what every handler of the legacy XML API at base_url
// shares (ApiRequestLoader / PalletXmlLoader: POST with the client's HTTP Basic pair, answers in
// one <response> root). Endpoint classes of that API call these instead of keeping copies.
package jp.gartador.rakuen.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LegacyXml {
    private static final Pattern APPS_ID = Pattern.compile("apps_id/(\\d+)");

    private LegacyXml() {
    }

    /** Whether the request carries the client's basic-auth pair. */
    public static boolean authorized(StubServer.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(StartEndpoints.CLIENT_ID + ":" + StartEndpoints.CLIENT_PASS);
    }

    public static StubServer.Response unauthorized() {
        return new StubServer.Response(401, "text/xml; charset=utf-8",
                xml("<error>authentication failed</error>").getBytes(StandardCharsets.UTF_8));
    }

    /** The error answer that ApiRequestLoader reads as INVALID_PARAM. */
    public static StubServer.Response invalid() {
        return StubServer.Response.xml(xml("<error>invalid parameter</error>"));
    }

    /** The app named by an "apps_id/N" path part or an apps_id parameter. */
    public static String appId(StubServer.Request r) {
        Matcher m = APPS_ID.matcher(r.path);
        if (m.find()) return m.group(1);
        String id = r.param("apps_id");
        return id == null ? "" : id;
    }

    /** The user named by the x-omise-app-users-id header or a users_id parameter. */
    public static String usersId(StubServer.Request r) {
        String id = r.header("x-omise-app-users-id");
        if (id == null) id = r.param("users_id");
        return id == null ? "" : id;
    }

    public static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>";
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
