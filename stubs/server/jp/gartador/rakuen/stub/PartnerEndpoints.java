// Stand-in server part (not project code): the partner services that the app's partner screens
// call. CTC member pages (HTTP digest auth under /ctc_base/, as CtcManager builds it: realm, qop,
// nonce and algorithm read at fixed offsets; the shipped default credentials are data/ctc.dat's),
// TeltaLor SMS verification (/teltalor/api/: a 4-digit code issued per member number, then checked)
// and tickets of the legacy XML API (ticket_request, ticket_read_request, ticket_use, and
// ticket_qrcode: qr_code_hash names a ticket code the shop handed out, and the member gets that
// ticket; an unknown code answers <error>). State is kept in memory.
package jp.gartador.rakuen.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PartnerEndpoints implements StubServer.Endpoints {
    public static final String CTC_USER = "stubctcuser";
    public static final String CTC_PASS = "stubctcpass";
    private static final String REALM = "ctc";
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- CTC

    /** A CTC member: login id and password, points, and this month's use. */
    public static final class CtcMember {
        public final String loginId;
        public final String password;
        public final String name;
        public final int point;
        public final int count;
        public final int amount;
        String user;
        String api;

        CtcMember(String loginId, String password, String name, int point, int count, int amount) {
            this.loginId = loginId;
            this.password = password;
            this.name = name;
            this.point = point;
            this.count = count;
            this.amount = amount;
        }
    }

    private final Map<String, CtcMember> ctcMembers = new LinkedHashMap<>();
    /** digest user → password (the default pair and one pair per logged-in member) */
    private final Map<String, String> digestUsers = new HashMap<>();
    private final Map<String, CtcMember> membersByUser = new HashMap<>();
    private int nextCtcUser = 500001;
    /** Requests refused for a wrong digest answer. */
    public int refusedDigest;

    public PartnerEndpoints() {
        digestUsers.put(CTC_USER, CTC_PASS);
    }

    public synchronized CtcMember addCtcMember(String loginId, String password, String name, int point, int count, int amount) {
        CtcMember m = new CtcMember(loginId, password, name, point, count, amount);
        ctcMembers.put(loginId, m);
        return m;
    }

    // ---------------------------------------------------------------- SMS

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, Boolean> verified = new HashMap<>();
    private final Map<String, Boolean> stores = new HashMap<>();

    /** The code last sent by SMS to the member number's phone (what the user reads on the phone). */
    public synchronized String smsCode(String mobileNumber) {
        return smsCodes.get(mobileNumber);
    }

    public synchronized String phone(String mobileNumber) {
        return phones.get(mobileNumber);
    }

    public synchronized boolean isVerified(String mobileNumber) {
        return Boolean.TRUE.equals(verified.get(mobileNumber));
    }

    // ---------------------------------------------------------------- tickets

    /** One ticket of a user. */
    public static final class Ticket {
        public final int id;
        public final String name;
        public int inventory;
        public int used;
        public final int onetime;
        public final Date availableAt;
        public final Date expiredAt;
        public boolean isNew = true;
        public final List<Date> histories = new ArrayList<>();
        /** The ticket code it was got with (null: handed out by the shop). */
        public String qrCodeHash;

        Ticket(int id, String name, int inventory, int onetime, Date availableAt, Date expiredAt) {
            this.id = id;
            this.name = name;
            this.inventory = inventory;
            this.onetime = onetime;
            this.availableAt = availableAt;
            this.expiredAt = expiredAt;
        }
    }

    private final Map<String, List<Ticket>> tickets = new HashMap<>();
    private int nextTicketId = 101;

    public synchronized Ticket addTicket(String usersId, String name, int inventory, Date availableAt, Date expiredAt) {
        return addTicket(usersId, name, inventory, 0, availableAt, expiredAt);
    }

    /** onetime 1: a one-time ticket, each unit used on its own. */
    public synchronized Ticket addTicket(String usersId, String name, int inventory, int onetime, Date availableAt, Date expiredAt) {
        Ticket t = new Ticket(nextTicketId++, name, inventory, onetime, availableAt, expiredAt);
        tickets.computeIfAbsent(usersId, k -> new ArrayList<>()).add(t);
        return t;
    }

    /** A ticket code: reading it gives the named ticket. */
    private static final class TicketCode {
        final String name;
        final int inventory;
        final Date availableAt;
        final Date expiredAt;

        TicketCode(String name, int inventory, Date availableAt, Date expiredAt) {
            this.name = name;
            this.inventory = inventory;
            this.availableAt = availableAt;
            this.expiredAt = expiredAt;
        }
    }

    private final Map<String, TicketCode> ticketCodes = new HashMap<>();

    /** The shop hands out a QR code (its hash) that gives the named ticket. */
    public synchronized void addTicketCode(String hash, String name, int inventory, Date availableAt, Date expiredAt) {
        ticketCodes.put(hash, new TicketCode(name, inventory, availableAt, expiredAt));
    }

    public synchronized void removeTicketCodes() {
        ticketCodes.clear();
    }

    public synchronized List<Ticket> tickets(String usersId) {
        return tickets.getOrDefault(usersId, new ArrayList<>());
    }

    // ---------------------------------------------------------------- routing

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/ctc_base/")) return ctc(r, p.substring("/ctc_base/".length()));
        if (p.equals("/teltalor/api/sms/tel")) return smsTel(r);
        if (p.equals("/teltalor/api/sms/code")) return smsCode(r);
        if (p.equals("/teltalor/api/user/status")) return userStatus(r);
        if (p.contains("/ticket_request/")) return ticketList(r);
        if (p.contains("/ticket_read_request/")) return ticketRead(r);
        if (p.contains("/ticket_use/")) return ticketUse(r);
        if (p.contains("/ticket_qrcode/")) return ticketQrCode(r);
        return null;
    }

    // ---------------------------------------------------------------- CTC answers

    @SuppressWarnings("unchecked")
    private static void exactHeader(com.sun.net.httpserver.Headers headers, String name, String value) throws Exception {
        java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
        map.setAccessible(true);
        ((java.util.Map<String, java.util.List<String>>) map.get(headers)).put(name, java.util.List.of(value));
    }

    private StubServer.Response ctc(StubServer.Request r, String uri) throws Exception {
        String user = checkDigest(r, uri);
        if (user == null) {
            // The app matches the header name exactly; Headers.add would send it as "Www-authenticate".
            exactHeader(r.exchange.getResponseHeaders(), "WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + hex(8) + "\", algorithm=\"MD5\"");
            return StubServer.Response.json(401, "{}");
        }
        org.json.JSONObject body = r.body.isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(r.body);
        if (uri.startsWith("ctc_device_auth")) {
            // registration of the device: a device is known once a member has logged in on it
            CtcMember m = membersByUser.get(user);
            if (m == null) return StubServer.Response.json(404, "{}");
            return StubServer.Response.json(200, credentials(m));
        }
        if (uri.startsWith("ctc_members_auth")) {
            CtcMember m = ctcMembers.get(body.optString("loginId"));
            if (m == null || !m.password.equals(body.optString("password"))) return StubServer.Response.json(401, "{}");
            if (m.user == null) {
                m.user = String.valueOf(nextCtcUser++);
                m.api = hex(12);
                digestUsers.put(m.user, m.api);
                membersByUser.put(m.user, m);
            }
            return StubServer.Response.json(200, credentials(m));
        }
        CtcMember m = membersByUser.get(user);
        if (uri.startsWith("ctc_amount")) {
            if (m == null) return StubServer.Response.json(404, "{}");
            return StubServer.Response.json(200, "{\"memberName\":\"" + m.name + "\",\"point\":\"" + m.point
                    + "\",\"store\":[{\"count\":\"" + m.count + "\",\"amount\":\"" + m.amount + "\"}]}");
        }
        if (uri.startsWith("ctc_links_card") || uri.startsWith("ctc_links_news")) {
            if (m == null) return StubServer.Response.json(404, "{}");
            // the link is answered as a redirect, whose Location CtcManager hands on
            String target = "http://127.0.0.1:" + StubServer.PORT + "/web/ctc/" + (uri.startsWith("ctc_links_card") ? "card" : "news") + "?user=" + m.user;
            r.exchange.getResponseHeaders().add("Location", target);
            return new StubServer.Response(303, "text/plain", new byte[0]);
        }
        return StubServer.Response.json(200, "{\"status\":\"" + (m == null ? "guest" : "member") + "\"}");
    }

    private static String credentials(CtcMember m) {
        return "{\"user\":" + m.user + ",\"lastMemberLogin\":null,\"api\":\"" + m.api + "\"}";
    }

    /** The digest user whose answer is right for this request, or null. */
    private String checkDigest(StubServer.Request r, String uri) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Digest")) return null;
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        String user = f.get("username");
        String pass = user == null ? null : digestUsers.get(user);
        if (pass == null || !uri.equals(f.get("uri"))) {
            refusedDigest++;
            return null;
        }
        String ha1 = md5(user + ":" + f.get("realm") + ":" + pass);
        String ha2 = md5(r.method + ":" + uri);
        String expected = md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
        if (!expected.equals(f.get("response")) || !REALM.equals(f.get("realm"))) {
            refusedDigest++;
            return null;
        }
        return user;
    }

    // ---------------------------------------------------------------- SMS answers

    private StubServer.Response smsTel(StubServer.Request r) {
        String mobile = r.param("mobile_number");
        String tel = r.param("telephone");
        if (mobile == null || tel == null || !tel.matches("0\\d{10}")) {
            return StubServer.Response.json(200, "{\"result\":\"NG\"}");
        }
        // Unlike a real SMS verification service, nothing is sent to the phone here: the random
        // 4-digit code is only stored under the member number, where a test reads it through
        // smsCode(String). A second request for the same number replaces the earlier code.
        String code = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
        smsCodes.put(mobile, code);
        phones.put(mobile, tel);
        return StubServer.Response.json(200, "{\"result\":\"OK\"}");
    }

    private StubServer.Response smsCode(StubServer.Request r) {
        String mobile = r.param("mobile_number");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(r.param("code"))) {
            return StubServer.Response.json(200, "{\"result\":\"NG\"}");
        }
        smsCodes.remove(mobile);
        verified.put(mobile, true);
        return StubServer.Response.json(200, "{\"result\":\"OK\",\"store\":" + Boolean.TRUE.equals(stores.get(mobile)) + "}");
    }

    private StubServer.Response userStatus(StubServer.Request r) {
        String mobile = r.param("mobile_number");
        if (!isVerified(mobile)) return StubServer.Response.json(200, "{\"result\":\"NG\"}");
        return StubServer.Response.json(200, "{\"result\":\"OK\",\"store\":" + Boolean.TRUE.equals(stores.get(mobile)) + "}");
    }

    // ---------------------------------------------------------------- ticket answers

    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private StubServer.Response ticketList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tickets>");
        for (Ticket t : tickets(r.param("users_id"))) {
            sb.append("<root><id>").append(t.id).append("</id><tickets_id>").append(t.id).append("</tickets_id>")
                    .append("<inventory_quantity>").append(t.inventory).append("</inventory_quantity>")
                    .append("<used_quantity>").append(t.used).append("</used_quantity>")
                    .append("<availabled_at>").append(DATE.format(t.availableAt)).append("</availabled_at>");
            if (t.expiredAt != null) sb.append("<expired_at>").append(DATE.format(t.expiredAt)).append("</expired_at>");
            sb.append("<keep_display_on>1</keep_display_on><name>").append(t.name).append("</name>")
                    .append("<bg_color>FFFFFF</bg_color><thumbnail_image_id>0</thumbnail_image_id><top_image_id>0</top_image_id>")
                    .append("<is_new>").append(t.isNew ? 1 : 0).append("</is_new>")
                    .append("<created>").append(DATE.format(t.availableAt)).append("</created>")
                    .append("<barcode_number>").append(1000000 + t.id).append("</barcode_number>")
                    .append("<onetime>").append(t.onetime).append("</onetime>");
            if (t.qrCodeHash != null) sb.append("<qr_code_hash>").append(t.qrCodeHash).append("</qr_code_hash>");
            for (Date d : t.histories) {
                sb.append("<histories><change_to>-1</change_to><created>").append(DATE.format(d)).append("</created></histories>");
            }
            sb.append("</root>");
        }
        return StubServer.Response.xml(sb.append("</tickets>").toString());
    }

    private Ticket find(StubServer.Request r, String idParam) {
        String id = r.param(idParam);
        for (Ticket t : tickets(r.param("users_id"))) {
            if (String.valueOf(t.id).equals(id)) return t;
        }
        return null;
    }

    private StubServer.Response ticketRead(StubServer.Request r) {
        Ticket t = find(r, "tickets_id");
        if (t == null) return StubServer.Response.xml("<root><error>not found</error></root>");
        t.isNew = false;
        return StubServer.Response.xml("<root><result>ok</result></root>");
    }

    private StubServer.Response ticketUse(StubServer.Request r) {
        Ticket t = find(r, "id");
        int number;
        try {
            number = Integer.parseInt(r.param("number"));
        } catch (RuntimeException e) {
            number = 0;
        }
        Date now = new Date();
        boolean expired = t != null && t.expiredAt != null && now.after(t.expiredAt);
        if (t == null || number <= 0 || number > t.inventory || expired) {
            return StubServer.Response.xml("<root><error>cannot use</error></root>");
        }
        t.inventory -= number;
        t.used += number;
        for (int i = 0; i < number; i++) t.histories.add(now);
        return StubServer.Response.xml("<root><result>ok</result></root>");
    }

    private StubServer.Response ticketQrCode(StubServer.Request r) {
        String hash = r.param("qr_code_hash");
        TicketCode code = hash == null ? null : ticketCodes.get(hash);
        if (code == null) return StubServer.Response.xml("<root><error>not found</error></root>");
        addTicket(r.param("users_id"), code.name, code.inventory, code.availableAt, code.expiredAt).qrCodeHash = hash;
        return StubServer.Response.xml("<root><result>ok</result></root>");
    }

    // ---------------------------------------------------------------- helpers

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
