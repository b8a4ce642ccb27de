// Stand-in server endpoints (not project code): the beacons of the legacy XML API at base_url
// (ApiRequestLoader: POST with HTTP Basic, the app named by the path's apps_id/N). Worked out from
// the app's request and parsing code (jp.gartador.rakuen.BeaconRequests, app.settings.NoticeList
// and BeaconAdList, AdDialogFragment):
//   beacon_request/apps_id/N         the app's beacons, each with its notice -> <root> per beacon:
//                                    beacons_id, uuid_prefix, uuid_suffix, stamp_image_id, image_id,
//                                    title, body, description, footer
//   beacon_ad_request/apps_id/N      uuid: the adverts of the beacon with that proximity UUID (none for
//                                    a UUID it does not know) -> <root> per advert: id, image_id, title,
//                                    body, description, footer
//   beacon_notice_request/apps_id/N  users_id, beacons_id: the member received that beacon's notice;
//                                    an unknown beacon answers <error>no such beacon</error>
// The app matches a detected UUID against prefix + suffix: the stand-in serves the first four groups
// of the UUID as the prefix and "-" with the last group as the suffix.
// State lives in memory: each app's beacons with their adverts and notices, and which member
// received which beacon's notice.
package jp.gartador.rakuen.stub;

import static jp.gartador.rakuen.stub.LegacyXml.appId;
import static jp.gartador.rakuen.stub.LegacyXml.esc;
import static jp.gartador.rakuen.stub.LegacyXml.unauthorized;
import static jp.gartador.rakuen.stub.LegacyXml.usersId;
import static jp.gartador.rakuen.stub.LegacyXml.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconEndpoints implements StubServer.Endpoints {

    /** An advert, or a beacon's notice: image, title, HTML body, description and footer. */
    public static final class Content {
        public int id;
        public int imageId;
        public String title = "";
        public String body = "";
        public String description = "";
        public String footer = "";
    }

    /** One beacon of an app: its proximity UUID, its notice (may be null) and its adverts. */
    public static final class Beacon {
        public int id;
        public String uuid;
        public Content notice;
        public int stampImageId;
        public final List<Content> adverts = new ArrayList<>();
    }

    private final Map<String, List<Beacon>> beacons = new LinkedHashMap<>();
    /** users_id -> ids of the beacons whose notice the member received */
    private final Map<String, Set<Integer>> received = new LinkedHashMap<>();
    private int nextId = 1;

    // ------------------------------------------------------------------ state set by tests

    /** A beacon of the app; its notice's image and stamp are plain placeholders of the image store. */
    public synchronized Beacon addBeacon(String appId, String uuid, String noticeTitle, String noticeBody) {
        Beacon b = new Beacon();
        b.id = nextId++;
        b.uuid = uuid.toUpperCase(java.util.Locale.US);
        if (noticeTitle != null) {
            b.notice = content(noticeTitle, noticeBody, 0x8e, 0x24, 0xaa);
            b.stampImageId = image(0xfb, 0x8c, 0x00);
        }
        beacons.computeIfAbsent(appId, k -> new ArrayList<>()).add(b);
        return b;
    }

    /** An advert of the beacon, with a placeholder image. */
    public synchronized Content addAdvert(Beacon beacon, String title, String body, String footer) {
        Content c = content(title, body, 0x00, 0x89, 0x7b);
        c.footer = footer == null ? "" : footer;
        beacon.adverts.add(c);
        return c;
    }

    public synchronized Set<Integer> received(String usersId) {
        return new LinkedHashSet<>(received.getOrDefault(usersId, new LinkedHashSet<>()));
    }

    public synchronized void reset() {
        beacons.clear();
        received.clear();
    }

    private Content content(String title, String body, int r, int g, int b) {
        Content c = new Content();
        c.id = nextId++;
        c.imageId = image(r, g, b);
        c.title = title;
        c.body = body == null ? "" : body;
        return c;
    }

    private static int image(int r, int g, int b) {
        return StubServer.endpoints(StartEndpoints.class).storeImage(StartEndpoints.png(64, 64, r, g, b));
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) {
        String p = r.path;
        if (p.startsWith("/beacon_request/")) return LegacyXml.authorized(r) ? beaconList(r) : unauthorized();
        if (p.startsWith("/beacon_ad_request/")) return LegacyXml.authorized(r) ? adverts(r) : unauthorized();
        if (p.startsWith("/beacon_notice_request/")) return LegacyXml.authorized(r) ? notice(r) : unauthorized();
        return null;
    }

    private StubServer.Response beaconList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder();
        for (Beacon b : beacons.getOrDefault(appId(r), new ArrayList<>())) {
            if (b.notice == null) continue;
            int cut = b.uuid.lastIndexOf('-');
            sb.append("<root><beacons_id>").append(b.id).append("</beacons_id><uuid_prefix>").append(b.uuid, 0, cut)
                    .append("</uuid_prefix><uuid_suffix>").append(b.uuid.substring(cut)).append("</uuid_suffix><stamp_image_id>")
                    .append(b.stampImageId).append("</stamp_image_id>");
            content(sb, b.notice, false);
            sb.append("</root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private StubServer.Response adverts(StubServer.Request r) {
        String uuid = r.param("uuid");
        StringBuilder sb = new StringBuilder();
        for (Beacon b : beacons.getOrDefault(appId(r), new ArrayList<>())) {
            if (!b.uuid.equalsIgnoreCase(uuid == null ? "" : uuid)) continue;
            for (Content c : b.adverts) {
                sb.append("<root>");
                content(sb, c, true);
                sb.append("</root>");
            }
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private StubServer.Response notice(StubServer.Request r) {
        String id = r.param("beacons_id");
        for (Beacon b : beacons.getOrDefault(appId(r), new ArrayList<>())) {
            if (b.notice != null && String.valueOf(b.id).equals(id)) {
                received.computeIfAbsent(usersId(r), k -> new LinkedHashSet<>()).add(b.id);
                return StubServer.Response.xml(xml("<result>ok</result>"));
            }
        }
        return StubServer.Response.xml(xml("<error>no such beacon</error>"));
    }

    private static void content(StringBuilder sb, Content c, boolean withId) {
        if (withId) sb.append("<id>").append(c.id).append("</id>");
        sb.append("<image_id>").append(c.imageId).append("</image_id><title>").append(esc(c.title))
                .append("</title><body>").append(esc(c.body)).append("</body><description>").append(esc(c.description))
                .append("</description><footer>").append(esc(c.footer)).append("</footer>");
    }
}
