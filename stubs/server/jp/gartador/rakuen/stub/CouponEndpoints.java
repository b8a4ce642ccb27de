// Stand-in server endpoints (not project code): the coupon v2 JSON API (my coupon list, favourite,
// use, birthday coupon, install reward) and the legacy XML coupon API (coupon definitions, the
// user's coupons, use, scratch, the stamp card's reward). Worked out from CouponRepository and
// BirthdayCouponViewModel. State is kept in memory per user: a used coupon stays used, a favourite
// stays set, the install reward is granted once.
package jp.gartador.rakuen.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponEndpoints implements StubServer.Endpoints {

    /** A coupon that the shop issues (v2coupon). */
    public static final class Coupon {
        public final int id;
        public final String title;
        public final String category;
        public final String content;
        public final String requirement;
        public final String attention;
        public final String start;
        public final String end;
        public final String couponCode;
        public final String barcode;

        public Coupon(int id, String title, String category, String content, String requirement, String attention,
                      String start, String end, String couponCode, String barcode) {
            this.id = id;
            this.title = title;
            this.category = category;
            this.content = content;
            this.requirement = requirement;
            this.attention = attention;
            this.start = start;
            this.end = end;
            this.couponCode = couponCode;
            this.barcode = barcode;
        }
    }

    /** A coupon that a user holds (user_v2coupon). */
    public static final class Held {
        public final int id;
        public final Coupon coupon;
        public final String createdAt;
        public boolean favorite;
        public String usedAt;

        Held(int id, Coupon coupon, String createdAt) {
            this.id = id;
            this.coupon = coupon;
            this.createdAt = createdAt;
        }
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final Map<String, List<Held>> held = new LinkedHashMap<>();
    private final Map<String, Boolean> installRewarded = new LinkedHashMap<>();
    private final List<Coupon> issued = new ArrayList<>();
    private Coupon installCoupon;
    private int nextHeldId = 1;
    private String lastUser = "";

    public CouponEndpoints() {
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        issued.add(new Coupon(101, "ドリンク1杯無料", "通常クーポン", "お好きなドリンクを1杯無料でご提供します。",
                "1回のご来店につき1枚", "他の割引との併用はできません。", null, null, "DRINK101", "4901234567894"));
        issued.add(new Coupon(102, "全品10%OFF", "キャンペーンクーポン", "お会計から10%割引いたします。",
                "お一人様1回限り", "一部対象外の商品があります。", text(now - day), text(now + 7 * day), "SALE102", "4912345678904"));
        issued.add(new Coupon(103, "お誕生日プレゼント", "誕生日クーポン", "お誕生日月にデザートをプレゼント。",
                "お誕生日月のみ", "ご本人様に限ります。", text(now - day), text(now + 30 * day), null, null));
        installCoupon = new Coupon(104, "アプリインストール特典", "インストールクーポン", "アプリのインストールありがとうございます。",
                "お一人様1回限り", "", null, null, "INSTALL104", "4923456789013");
    }

    static String text(long millis) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
    }

    /** The coupons the given user holds; a new user receives the shop's issued coupons. */
    public synchronized List<Held> heldBy(String user) {
        List<Held> list = held.get(user);
        if (list == null) {
            list = new ArrayList<>();
            for (Coupon c : issued) list.add(new Held(nextHeldId++, c, text(System.currentTimeMillis())));
            held.put(user, list);
        }
        return list;
    }

    /** The coupon at the given place among those of the user the last request named. */
    public synchronized Held lastUserHeld(int index) {
        return heldBy(lastUser).get(index);
    }

    static String user(StubServer.Request r) {
        String u = r.header("x-omise-app-users-id");
        if (u == null) u = r.header("x-omise-app-user-id");
        return u == null ? "" : u;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) {
        String path = r.path;
        if (path.contains("/api/v2coupon/") || path.endsWith("/api/install/reward")) lastUser = user(r);
        if (path.endsWith("/api/v2coupon/my_coupon/list") && r.method.equals("GET")) return list(r);
        if (path.endsWith("/api/v2coupon/my_coupon/favorite") && r.method.equals("PUT")) return favorite(r);
        if (path.endsWith("/api/v2coupon/my_coupon/use") && r.method.equals("PUT")) return use(r);
        if (path.endsWith("/api/v2coupon/birthday_coupon") && r.method.equals("GET")) return birthday(r);
        if (path.endsWith("/api/install/reward") && r.method.equals("POST")) return installReward(r);
        if (path.startsWith("/coupon_base_request/")) return legacyAuth(r) ? legacyCoupons() : unauthorized();
        if (path.startsWith("/coupon_request/")) return legacyAuth(r) ? legacyRecords(r) : unauthorized();
        if (path.startsWith("/coupon_use_request/")) return legacyAuth(r) ? legacyUse(r) : unauthorized();
        if (path.startsWith("/coupon_scratch_request/")) return legacyAuth(r) ? legacyScratch(r) : unauthorized();
        return null;
    }

    /** The legacy XML API takes the client's basic-auth pair. */
    private static boolean legacyAuth(StubServer.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String pair = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), java.nio.charset.StandardCharsets.UTF_8);
        return pair.equals(StartEndpoints.CLIENT_ID + ":" + StartEndpoints.CLIENT_PASS);
    }

    private static StubServer.Response unauthorized() {
        return new StubServer.Response(401, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error>authentication failed</error></response>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean usable(Held h, long now) {
        if (h.usedAt != null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat(FORMAT, Locale.US);
            if (h.coupon.start != null && f.parse(h.coupon.start).getTime() > now) return false;
            if (h.coupon.end != null && f.parse(h.coupon.end).getTime() < now) return false;
        } catch (java.text.ParseException e) {
            return false;
        }
        return true;
    }

    /** Unused, or used less than the usable window (10 minutes) ago: still shown with its countdown. */
    private static boolean showing(Held h) {
        if (h.usedAt == null) return true;
        try {
            long used = new SimpleDateFormat(FORMAT, Locale.US).parse(h.usedAt).getTime();
            return System.currentTimeMillis() - used < 10L * 60 * 1000;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private StubServer.Response list(StubServer.Request r) {
        List<Held> all = heldBy(user(r));
        String tab = r.param("tab");
        String userCouponId = r.param("user_v2coupon_id");
        String couponId = r.param("v2coupon_id");
        List<Held> selected = new ArrayList<>();
        for (Held h : all) {
            if (userCouponId != null) {
                if (String.valueOf(h.id).equals(userCouponId)) selected.add(h);
            } else if (couponId != null) {
                if (String.valueOf(h.coupon.id).equals(couponId)) selected.add(h);
            } else if (tab == null || tab.equals("all")) {
                if (showing(h)) selected.add(h);
            } else if (tab.equals("favorites")) {
                if (h.favorite && showing(h)) selected.add(h);
            } else if (tab.equals("limited")) {
                if (h.coupon.end != null && showing(h)) selected.add(h);
            } else if (tab.equals("used")) {
                if (h.usedAt != null) selected.add(h);
            }
        }
        int page = parseInt(r.param("page"), 1);
        int perPage = parseInt(r.param("per_page"), 10);
        int total = selected.size();
        int lastPage = perPage <= 0 ? 1 : Math.max(1, (total + perPage - 1) / perPage);
        int from = perPage <= 0 ? 0 : Math.min(total, (page - 1) * perPage);
        int to = perPage <= 0 ? 0 : Math.min(total, from + perPage);
        long now = System.currentTimeMillis();
        StringBuilder data = new StringBuilder("[");
        for (int i = from; i < to; i++) {
            if (i > from) data.append(',');
            data.append(json(selected.get(i), now));
        }
        data.append(']');
        return ok("{\"current_page\":" + page + ",\"last_page\":" + lastPage + ",\"per_page\":" + perPage
                + ",\"total\":" + total + ",\"data\":" + data + "}");
    }

    private StubServer.Response favorite(StubServer.Request r) {
        Held h = find(user(r), field(r.body, "user_v2coupon_id"));
        if (h == null) return fail("クーポンが見つかりません");
        h.favorite = "1".equals(field(r.body, "is_favorite"));
        return ok("{\"user_v2coupon_id\":" + h.id + ",\"is_favorite\":" + h.favorite + "}");
    }

    private StubServer.Response use(StubServer.Request r) {
        Held h = find(user(r), field(r.body, "user_v2coupon_id"));
        if (h == null) return fail("クーポンが見つかりません");
        long now = System.currentTimeMillis();
        boolean valid = usable(h, now);
        if (valid) h.usedAt = text(now);
        return ok("{\"is_valid\":" + valid + "}");
    }

    /** The member's birthday coupon: a request that names no member is refused. */
    private StubServer.Response birthday(StubServer.Request r) {
        if (user(r).isEmpty()) return fail("会員が指定されていません");
        Coupon c = issued.get(2);
        return ok("{\"title\":" + q(c.title) + ",\"category\":" + q(c.category) + ",\"content\":" + q(c.content)
                + ",\"requirement\":" + q(c.requirement) + ",\"attention\":" + q(c.attention)
                + ",\"is_default_image\":1,\"coupon_image_id\":null,\"birthday_coupon_image_id\":null"
                + ",\"coupon_text_color\":\"FFFFFF\",\"coupon_background_color\":\"F06292\""
                + ",\"button_text_color\":\"FFFFFF\",\"button_background_color\":\"E60909\"}");
    }

    private StubServer.Response installReward(StubServer.Request r) {
        String user = user(r);
        List<Held> list = heldBy(user);
        if (Boolean.TRUE.equals(installRewarded.get(user))) return fail("インストール特典は受け取り済みです");
        installRewarded.put(user, true);
        list.add(new Held(nextHeldId++, installCoupon, text(System.currentTimeMillis())));
        return ok("{}");
    }

    // ---- legacy XML API (coupon definitions, the user's coupons, use, scratch) ----

    /** A coupon the user holds in the legacy API (one record of coupon_request). */
    public static final class Record {
        public final int id;
        public final Coupon coupon;
        public final String category;
        public final String created;
        public boolean used;
        public boolean scratched;

        Record(int id, Coupon coupon, String category, String created) {
            this.id = id;
            this.coupon = coupon;
            this.category = category;
            this.created = created;
        }
    }

    private final Map<String, List<Record>> records = new LinkedHashMap<>();
    private int nextRecordId = 1001;

    /** The legacy categories of the issued coupons, in the same order. */
    private static final String[] LEGACY_CATEGORY = {"normal", "campaign", "birthday"};

    /** Scratch coupons ("sales") of the legacy API only, handed to users who appear after they are added. */
    private final List<Coupon> scratchCoupons = new ArrayList<>();

    /** The reward of a full stamp card (legacy category "expiry", the stamp coupon); StampEndpoints hands it on. */
    private final Coupon stampCoupon = new Coupon(106, "スタンプ満了特典", "スタンプ満了クーポン", "スタンプカードの満了特典です。",
            "1枚のカードにつき1回", "", null, null, null, null);

    /** A member's stamp card is full: the member gets the stamp coupon. */
    public synchronized void grantStampCoupon(String user) {
        recordsOf(user == null ? "" : user).add(new Record(nextRecordId++, stampCoupon, "expiry", text(System.currentTimeMillis())));
    }

    /** The shop issues a scratch coupon (legacy category "sales"); its detail opens under a seal. */
    public synchronized void addScratchCoupon(Coupon coupon) {
        scratchCoupons.add(coupon);
    }

    /** Back to the issued coupons alone. */
    public synchronized void resetLegacy() {
        scratchCoupons.clear();
    }

    public synchronized List<Record> recordsOf(String user) {
        List<Record> list = records.get(user);
        if (list == null) {
            list = new ArrayList<>();
            String created = text(System.currentTimeMillis() - 60_000L);
            for (int i = 0; i < issued.size(); i++) list.add(new Record(nextRecordId++, issued.get(i), LEGACY_CATEGORY[i], created));
            for (Coupon c : scratchCoupons) list.add(new Record(nextRecordId++, c, "sales", created));
            records.put(user, list);
        }
        return list;
    }

    static String legacyUser(StubServer.Request r) {
        String u = r.param("users_id");
        if (u == null) u = r.header("x-omise-app-users-id");
        return u == null ? "" : u;
    }

    static String x(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * coupon_base_request: the shop's coupon definitions, each in a resource element: the coupon list reads
     * the coupons elements, the birthday page (BirthdayCouponViewModel, no v2 coupons) the texts of the
     * first resource of category birthday.
     */
    StubServer.Response legacyCoupons() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        List<Coupon> all = new ArrayList<>(issued);
        all.addAll(scratchCoupons);
        all.add(stampCoupon);
        for (int i = 0; i < all.size(); i++) {
            Coupon c = all.get(i);
            String category = i < issued.size() ? LEGACY_CATEGORY[i] : c == stampCoupon ? "expiry" : "sales";
            b.append("<resource><coupons><id>").append(c.id).append("</id><category>").append(category)
                    .append("</category><title>").append(x(c.title)).append("</title><content>").append(x(c.content))
                    .append("</content><requirement>").append(x(c.requirement)).append("</requirement><attention>")
                    .append(x(c.attention)).append("</attention>");
            if (c.start != null) b.append("<expiration_date_start>").append(c.start).append("</expiration_date_start>");
            if (c.end != null) b.append("<expiration_date_end>").append(c.end).append("</expiration_date_end>");
            if (category.equals("birthday")) b.append("<expiration_term>1</expiration_term>");
            b.append("<created>").append(text(System.currentTimeMillis() - 86_400_000L)).append("</created></coupons></resource>");
        }
        return StubServer.Response.xml(b.append("</response>").toString());
    }

    /** coupon_request: the user's coupons, unused ones and used ones (flagged). */
    StubServer.Response legacyRecords(StubServer.Request r) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        String now = text(System.currentTimeMillis());
        for (Record rec : recordsOf(legacyUser(r))) {
            b.append("<root><id>").append(rec.id).append("</id><coupons_id>").append(rec.coupon.id)
                    .append("</coupons_id><created>").append(rec.created).append("</created>");
            if (rec.coupon.barcode != null) b.append("<coupon_barcode1>").append(rec.coupon.barcode).append("</coupon_barcode1>");
            b.append("<coupon_barcode1_color_flag>0</coupon_barcode1_color_flag><scratched_flag>").append(rec.scratched ? 1 : 0)
                    .append("</scratched_flag><used_flag>").append(rec.used ? 1 : 0).append("</used_flag><current_time>")
                    .append(now).append("</current_time></root>");
        }
        return StubServer.Response.xml(b.append("</response>").toString());
    }

    /** The record a use or scratch request names, by any of its id parameters. */
    Record legacyRecord(StubServer.Request r) {
        for (String name : new String[] {"users_coupons_id", "coupons_users_id", "user_coupons_id", "id", "coupon_id", "coupons_id"}) {
            String v = r.param(name);
            if (v == null) continue;
            for (Record rec : recordsOf(legacyUser(r))) {
                if (String.valueOf(rec.id).equals(v) || (name.equals("coupons_id") && String.valueOf(rec.coupon.id).equals(v))) return rec;
            }
        }
        return null;
    }

    /** coupon_use_request: marks the record used; a used record answers an error. */
    StubServer.Response legacyUse(StubServer.Request r) {
        Record rec = legacyRecord(r);
        if (rec == null || rec.used) return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><error>invalid parameter</error></root></response>");
        rec.used = true;
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><id>" + rec.id + "</id><result>ok</result></root></response>");
    }

    /** coupon_scratch_request: marks the record scratched. */
    StubServer.Response legacyScratch(StubServer.Request r) {
        Record rec = legacyRecord(r);
        if (rec == null) return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><error>invalid parameter</error></root></response>");
        rec.scratched = true;
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><id>" + rec.id + "</id><result>ok</result></root></response>");
    }

    private Held find(String user, String id) {
        if (id == null) return null;
        for (Held h : heldBy(user)) if (String.valueOf(h.id).equals(id)) return h;
        return null;
    }

    private static String json(Held h, long now) {
        Coupon c = h.coupon;
        return "{\"user_v2coupon_id\":" + h.id + ",\"v2coupon_id\":" + c.id + ",\"title\":" + q(c.title)
                + ",\"category\":" + q(c.category) + ",\"content\":" + q(c.content)
                + ",\"requirement\":" + q(c.requirement) + ",\"attention\":" + q(c.attention)
                + ",\"is_default_image\":1,\"coupon_text_color\":\"FFFFFF\",\"coupon_background_color\":\"E60909\""
                + ",\"coupon_image_id\":null,\"button_text_color\":\"FFFFFF\",\"button_background_color\":\"E60909\""
                + ",\"birthday_coupon_image_id\":null,\"expiration_start_at\":" + q(c.start)
                + ",\"expiration_end_at\":" + q(c.end) + ",\"is_favorite\":" + h.favorite
                + ",\"used_at\":" + q(h.usedAt) + ",\"created_at\":" + q(h.createdAt)
                + ",\"is_usable\":" + usable(h, now) + ",\"coupon_code\":" + q(c.couponCode)
                + ",\"barcode\":" + q(c.barcode) + "}";
    }

    /** A string or number field of a flat JSON object, as text. */
    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.a-z]+)").matcher(body == null ? "" : body);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String q(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static StubServer.Response ok(String data) {
        return StubServer.Response.json(200, "{\"success\":1,\"code\":200,\"message\":\"\",\"data\":" + data + "}");
    }

    static StubServer.Response fail(String message) {
        return StubServer.Response.json(200, "{\"success\":0,\"code\":400,\"message\":" + q(message) + "}");
    }
}
