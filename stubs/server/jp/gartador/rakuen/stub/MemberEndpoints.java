// Stand-in server endpoints (not project code): the member's own data, for the member
// registration, member card and transfer screens. Worked out from the app's request and parsing
// code:
// - user_request (ApiRequestLoader "USER_REQUEST", POST at base_url): the member info that
//   app.settings.UserInfo parses: <root><id>users id</id><membership_number>...</membership_number>
//   and <params><name>NAME</name><value>VALUE</value></params> for TRANSFER_CODE, USER_NAME,
//   USER_BIRTHDAY, gender, age, jobs, property_param1, property_param2, push_message_on_flag
//   (and mail_address, which the classic settings screen sends and UserInfo does not read back);
// - user_update_request (ApiRequestLoader "USER_UPDATE_REQUEST"): stores the form fields that
//   carry those names (the member registration's values) and answers with the member info as it
//   now stands. Transfer codes are 6 letters or digits (the app's code fields take at most 6,
//   RegistrationBox's transfer filter); a transfer-code change (TRANSFER_CODE) must be such a code
//   and not be used by another member; a transfer in (TRANSFER, the code alone, as TransferFragment and the
//   member registration send it) moves the data of the member holding that code to the calling
//   member and gives it a new code. The registration and name/birthday updates send the member's
//   values as name, birthday, gender, age, jobs, property_param1/2 and membership_number (as
//   RegistrationFragment.buildQueryString writes them); name and birthday are kept as USER_NAME and
//   USER_BIRTHDAY. Membership cards held at shops: insert_membership_number (with shops_id,
//   shops_name) adds one, delete_membership_number removes it; they are answered as the
//   membership_numbers_<n>_id / _shops_id / _shops_name / _membership_number elements UserInfo reads.
// - user_unread (ApiRequestLoader "USER_UNREAD", POST apps_id, users_id at the shipped settings'
//   path): the member's unread ids in the JSON shape that app.settings.UserResource.parse reads in
//   mode 1: {"root":{"resource":{"users_id", "stamp", "news", "coupon", "timeline", "ticket"}}},
//   each kind {"resource":[ids]} (numbers: parse keeps the quotes of string ids) or "" when none.
//   Unread are the app's news the member has not read (here or by news_read_request), the member's
//   legacy coupons, timeline entries, new tickets and card stamps (by their place on the card)
//   until read-marked: the read marks (RootActivityImpl.postFlagPayload / postArrayPayload) send
//   kind (stamp, news, coupon, timeline, ticket) alone for all of that kind, or with an id.
// The member is the one the request names (header x-omise-app-users-id, or users_id; zero-padded
// or not). State lives in memory: each member's values and transfer code, and the ids the member
// has read-marked. USER_BIRTHDAY is the user's one birthday: AccountEndpoints reads and sets it.
package jp.gartador.rakuen.stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberEndpoints implements StubServer.Endpoints {
    /** The member values UserInfo reads from <params>. */
    private static final String[] PARAMS = {"TRANSFER_CODE", "USER_NAME", "USER_BIRTHDAY", "gender", "age", "jobs",
            "property_param1", "property_param2", "push_message_on_flag", "mail_address"};
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public StubServer.Response handle(StubServer.Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/user_unread/")) return LegacyXml.authorized(r) ? unread(r) : LegacyXml.unauthorized();
        if (!p.equals("/user_request/") && !p.equals("/user_update_request/")) return null;
        String usersId = r.header("x-omise-app-users-id");
        if (usersId == null) usersId = r.param("users_id");
        if (usersId == null || usersId.isEmpty()) return StubServer.Response.xml(xml("<error>invalid parameter</error>"));
        synchronized (this) {
            Map<String, String> m = member(usersId);
            if (p.equals("/user_update_request/")) {
                String transfer = r.param("TRANSFER");
                if (transfer != null && !transfer.trim().isEmpty()) {
                    String fromId = null;
                    for (Map.Entry<String, Map<String, String>> e : members.entrySet()) {
                        if (transfer.equals(e.getValue().get("TRANSFER_CODE"))) fromId = e.getKey();
                    }
                    Map<String, String> from = fromId == null ? null : members.get(fromId);
                    if (from == null || from == m) {
                        return StubServer.Response.xml(xml("<error>transfer error</error>"));
                    }
                    m.putAll(from);
                    members.remove(fromId);
                    m.put("TRANSFER_CODE", newCode());
                }
                String code = r.param("TRANSFER_CODE");
                if (code != null && !code.equals(m.get("TRANSFER_CODE"))) {
                    if (!code.matches("[A-Za-z0-9]{6}") || codeInUse(code)) {
                        return StubServer.Response.xml(xml("<error>transfer code error</error>"));
                    }
                    m.put("TRANSFER_CODE", code);
                }
                for (String name : PARAMS) {
                    String v = r.param(name);
                    if (v != null && !name.equals("TRANSFER_CODE")) m.put(name, v);
                }
                if (r.param("name") != null) m.put("USER_NAME", r.param("name"));
                if (r.param("birthday") != null) m.put("USER_BIRTHDAY", r.param("birthday"));
                String number = r.param("membership_number");
                if (number != null) m.put("membership_number", number);
                String card = r.param("insert_membership_number");
                if (card != null) {
                    if (card.isEmpty() || m.containsKey("card." + card)) {
                        return StubServer.Response.xml(xml("<error>membership number error</error>"));
                    }
                    String shopId = r.param("shops_id");
                    m.put("card." + card, (shopId == null || shopId.equals("-1") ? "0" : shopId) + "," + nz(r.param("shops_name")));
                }
                String removed = r.param("delete_membership_number");
                if (removed != null && m.remove("card." + removed) == null) {
                    return StubServer.Response.xml(xml("<error>membership number error</error>"));
                }
            }
            return StubServer.Response.xml(xml(info(usersId, m)));
        }
    }

    private final Map<String, Set<String>> readMarks = new LinkedHashMap<>();

    private synchronized StubServer.Response unread(StubServer.Request r) {
        String usersId = LegacyXml.usersId(r);
        if (!usersId.matches("\\d+")) return LegacyXml.invalid();
        NewsEndpoints news = StubServer.endpoints(NewsEndpoints.class);
        Map<String, List<Integer>> all = new LinkedHashMap<>();
        for (String kind : new String[] {"stamp", "news", "coupon", "timeline", "ticket"}) all.put(kind, new ArrayList<>());
        int stamps = StubServer.endpoints(StampEndpoints.class).cardCount(usersId);
        for (int place = 1; place <= stamps; place++) all.get("stamp").add(place);
        Set<Integer> readNews = news.readNews(usersId);
        for (NewsEndpoints.News n : news.news(LegacyXml.appId(r))) if (!readNews.contains(n.id)) all.get("news").add(n.id);
        for (CouponEndpoints.Record c : StubServer.endpoints(CouponEndpoints.class).recordsOf(usersId)) all.get("coupon").add(c.id);
        for (NewsEndpoints.TimelineEntry e : news.timeline(usersId)) all.get("timeline").add(e.id);
        for (PartnerEndpoints.Ticket t : StubServer.endpoints(PartnerEndpoints.class).tickets(usersId)) {
            if (t.isNew) all.get("ticket").add(t.id);
        }
        Set<String> read = readMarks.computeIfAbsent(usersId, k -> new HashSet<>());
        String kind = r.param("kind");
        String id = r.param("id");
        if (kind != null && all.containsKey(kind)) {
            for (int each : all.get(kind)) if (id == null || id.equals(String.valueOf(each))) read.add(kind + ":" + each);
        }
        StringBuilder b = new StringBuilder("{\"root\":{\"resource\":{\"users_id\":\"").append(usersId).append('"');
        for (Map.Entry<String, List<Integer>> e : all.entrySet()) {
            List<Integer> ids = new ArrayList<>();
            for (int each : e.getValue()) if (!read.contains(e.getKey() + ":" + each)) ids.add(each);
            b.append(",\"").append(e.getKey()).append("\":");
            b.append(ids.isEmpty() ? "\"\"" : "{\"resource\":" + ids.toString().replace(" ", "") + "}");
        }
        return StubServer.Response.json(200, b.append("}}}").toString());
    }

    /** The user's birthday (USER_BIRTHDAY), "" when none. */
    public synchronized String birthday(String usersId) {
        return nz(member(usersId).get("USER_BIRTHDAY"));
    }

    public synchronized void setBirthday(String usersId, String birthday) {
        member(usersId).put("USER_BIRTHDAY", birthday);
    }

    private Map<String, String> member(String usersId) {
        usersId = usersId.replaceFirst("^0+(?=.)", "");   // after a login the app pads the id with zeros ("0000001")
        Map<String, String> m = members.get(usersId);
        if (m == null) {
            m = new LinkedHashMap<>();
            m.put("TRANSFER_CODE", newCode());
            members.put(usersId, m);
        }
        return m;
    }

    private boolean codeInUse(String code) {
        for (Map<String, String> m : members.values()) {
            if (code.equals(m.get("TRANSFER_CODE"))) return true;
        }
        return false;
    }

    private String newCode() {
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            code = b.toString();
        } while (codeInUse(code));
        return code;
    }

    private static String info(String usersId, Map<String, String> m) {
        StringBuilder b = new StringBuilder("<id>").append(esc(usersId)).append("</id>");
        if (m.containsKey("membership_number")) {
            b.append("<membership_number>").append(esc(m.get("membership_number"))).append("</membership_number>");
            // the single-number card reads it from <params> (UserInfo's membershipNumber)
            b.append("<params><name>membership_number</name><value>").append(esc(m.get("membership_number"))).append("</value></params>");
        }
        int n = 0;
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!e.getKey().startsWith("card.")) continue;
            n++;
            String[] shop = e.getValue().split(",", 2);
            String prefix = "membership_numbers_" + n;
            b.append("<").append(prefix).append("_id>").append(n).append("</").append(prefix).append("_id>");
            b.append("<").append(prefix).append("_shops_id>").append(shop[0]).append("</").append(prefix).append("_shops_id>");
            b.append("<").append(prefix).append("_shops_name>").append(esc(shop[1])).append("</").append(prefix).append("_shops_name>");
            b.append("<").append(prefix).append("_membership_number>").append(esc(e.getKey().substring(5)))
                    .append("</").append(prefix).append("_membership_number>");
        }
        for (String name : PARAMS) {
            String v = m.get(name);
            if (v != null) b.append("<params><name>").append(name).append("</name><value>").append(esc(v)).append("</value></params>");
        }
        return b.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String xml(String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + inner + "</root>";
    }
}
