// Stand-in server endpoints (not project code): the Hakuju member server, at the shipped setting
// hakuju_url (/hakuju/). jp.gartador.rakuen.HakujuRequests posts the screens' values as a form;
// the answers are one <root> with result OK or NG, as HakujuRequests, app.settings.HakujuPointParser
// and app.settings.HakujuHistoryParser read them:
// - regist_user/: Name, NameKana, Gender (1/2), Birthday, Zipcode, Address, Address2, Address3,
//   Phone, Category (the prefecture), Shop, mail_address, Retry; a name and a phone are needed.
//   Issues the next 7-digit member id (hakuju_id); a new member holds a regular card (card_type 1)
//   and no points.
// - login/: hakuju_id, password (the phone number the member registered; only its digits count)
//   and mobile_number (the app's member number, kept as the member's app); answers hakuju_id,
//   card_type and point, or NG.
// - get_location/: zipcode (7 digits, a hyphen allowed) → address, from the zip table kept here;
//   NG for a code not in it.
// - point/: hakuju_id, type_hakuju (GET_HISTORY) → the member's history, newest first: history
//   elements with date, type (1 added, 2 used, 3 visit) and point; NG for an unknown member.
// State lives in memory: the members with their values and histories. A member's points are the
// sum of the history (used points count down); tests add history lines with addHistory.
package jp.gartador.rakuen.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static jp.gartador.rakuen.stub.LegacyXml.esc;

public class HakujuEndpoints implements StubServer.Endpoints {

    /** One line of a member's point history. */
    public static final class HistoryLine {
        public final String date;
        public final int type;
        public final int point;

        HistoryLine(String date, int type, int point) {
            this.date = date;
            this.type = type;
            this.point = point;
        }
    }

    /** A registered member: the registration's values, the card and the history (oldest first). */
    public static final class Member {
        public final String id;
        public final Map<String, String> values = new LinkedHashMap<>();
        public String cardType = "1";
        public String mobileNumber = "";
        public final List<HistoryLine> history = new ArrayList<>();

        Member(String id) {
            this.id = id;
        }

        public int points() {
            int sum = 0;
            for (HistoryLine h : history) sum += h.type == 2 ? -h.point : h.point;
            return sum;
        }
    }

    private static final String[] FIELDS = {"Name", "NameKana", "Gender", "Birthday", "Zipcode", "Address", "Address2",
            "Address3", "Phone", "Category", "Shop", "mail_address"};

    private final Map<String, String> zipTable = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private int nextId = 1000001;

    public HakujuEndpoints() {
        zipTable.put("1000001", "東京都千代田区千代田");
        zipTable.put("5300001", "大阪府大阪市北区梅田");
        zipTable.put("4600001", "愛知県名古屋市中区三の丸");
    }

    // ------------------------------------------------------------------ state read and set by tests

    public synchronized Member member(String id) {
        return members.get(id);
    }

    /** The member registered last, or null. */
    public synchronized Member lastMember() {
        Member last = null;
        for (Member m : members.values()) last = m;
        return last;
    }

    /** A member registered with a name and a phone number, as regist_user/ would. */
    public synchronized Member addMember(String name, String phone) {
        Member m = new Member(String.valueOf(nextId++));
        m.values.put("Name", name);
        m.values.put("Phone", phone);
        members.put(m.id, m);
        return m;
    }

    public synchronized void addHistory(String id, String date, int type, int point) {
        members.get(id).history.add(new HistoryLine(date, type, point));
    }

    /** Forgets every member. */
    public synchronized void clear() {
        members.clear();
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) {
        switch (r.path) {
            case "/hakuju/regist_user/":
                return regist(r);
            case "/hakuju/login/":
                return login(r);
            case "/hakuju/get_location/":
                return location(r);
            case "/hakuju/point/":
                return point(r);
            default:
                return null;
        }
    }

    private StubServer.Response regist(StubServer.Request r) {
        if (blank(r.param("Name")) || blank(r.param("Phone"))) return ng();
        Member m = new Member(String.valueOf(nextId++));
        for (String f : FIELDS) m.values.put(f, r.param(f) == null ? "" : r.param(f));
        members.put(m.id, m);
        return ok("<hakuju_id>" + m.id + "</hakuju_id>");
    }

    private StubServer.Response login(StubServer.Request r) {
        Member m = members.get(r.param("hakuju_id") == null ? "" : r.param("hakuju_id").trim());
        String password = digits(r.param("password"));
        if (m == null || password.isEmpty() || !password.equals(digits(m.values.get("Phone")))) return ng();
        m.mobileNumber = r.param("mobile_number") == null ? "" : r.param("mobile_number");
        return ok("<hakuju_id>" + m.id + "</hakuju_id><card_type>" + m.cardType + "</card_type><point>" + m.points() + "</point>");
    }

    private StubServer.Response location(StubServer.Request r) {
        String address = zipTable.get(r.param("zipcode") == null ? "" : r.param("zipcode").replace("-", "").trim());
        return address == null ? ng() : ok("<address>" + esc(address) + "</address>");
    }

    private StubServer.Response point(StubServer.Request r) {
        Member m = members.get(r.param("hakuju_id") == null ? "" : r.param("hakuju_id"));
        if (m == null || !"GET_HISTORY".equals(r.param("type_hakuju"))) return ng();
        StringBuilder b = new StringBuilder();
        for (int i = m.history.size() - 1; i >= 0; i--) {
            HistoryLine h = m.history.get(i);
            b.append("<history><date>").append(esc(h.date)).append("</date><type>").append(h.type)
                    .append("</type><point>").append(h.point).append("</point></history>");
        }
        return ok(b.toString());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static StubServer.Response ok(String body) {
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>OK</result>" + body + "</root>");
    }

    private static StubServer.Response ng() {
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>NG</result></root>");
    }
}
