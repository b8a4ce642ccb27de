// Stand-in server endpoints (not project code): the member's points, as repository.PointRepository
// asks for them through api.PointApi (JSON API at new_db_url):
//   GET  api/point/home                 balance, rank and card numbers (HomePointResponse)
//   GET  api/point/usage_info?point=&amount=   the points a use of `point` on `amount` yen earns
//   POST api/point/usage?id=&point=&amount=    the payment: lowers the balance by `point`, adds
//                                        the points earned on the rest; refuses more than the balance
//   GET  api/point/history[?page=]      the transactions, newest first, PER_PAGE a page
//   GET  api/point/balance              {point}
//   POST get_point/apps_id/<id>[?mail_address=&name_kana=]  the legacy point-card lookup (XML root:
//        result_code 100 / 111 unknown mail / 131 wrong kana / 112 no parameters, points,
//        limit_date, rankup_stage: regular, silver from 1000 points, auth_token); without parameters
//        it answers for the holder that this user (x-omise-app-users-id) last looked up
//   POST univa/url_get_point/  (mail_address=&name_kana=[&client_id=])  the JSON point lookup of the
//        UNIVA and Cart-Plus logins (URL_GET_POINT_UNIVA.url_get_point in the shipped settings): the
//        login (card number or mail address) and password of a card that a test added; answers
//        {code: 200, result: {current_point, limit_date, expire_point, class_id,
//        first_mobile_number, member_text}}, or {code: 401, result: null} for an unknown login or a
//        wrong password (app.settings.PointInfo and CartPlusData read it)
// Every answer is the app's ApiResponse envelope {success, code, message, data, additional}; a
// refusal is HTTP 200 with a non-200 code. The balance and the history are kept in memory;
// HomeEndpoints books the points it gives (start-up, birthday, QR) here too.
package jp.gartador.rakuen.stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PointEndpoints implements StubServer.Endpoints {

    static final int PER_PAGE = 10;

    /** One booking: points given (positive) or used (negative). */
    private static final class Entry {
        final int point;
        final int amount;
        final String shopName;
        final String type;
        final String createdAt;

        Entry(int point, int amount, String shopName, String type) {
            this.point = point;
            this.amount = amount;
            this.shopName = shopName;
            this.type = type;
            this.createdAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    private int balance;
    /** Points earned per 100 yen paid in money. */
    private int ratePer100 = 1;
    private String rankName = "レギュラー";
    private final List<String[]> cards = new ArrayList<>();
    private final List<String[]> shops = new ArrayList<>();
    private final List<Entry> history = new ArrayList<>();
    /** Point-card holders of the legacy lookup: mail address to name kana. */
    private final Map<String, String> holders = new HashMap<>();
    /** The holder each user last looked up (users id to mail address). */
    private final Map<String, String> lookedUp = new HashMap<>();
    /** Cards of the JSON point lookup (UNIVA, Cart-Plus) by login. */
    private final Map<String, LookupCard> lookupCards = new HashMap<>();

    /** A card of the JSON point lookup. */
    private static final class LookupCard {
        final String password;
        final int points;
        final int expiring;
        final String limitDate;
        final String classId;
        final String mobileNumber;
        final String memberText;

        LookupCard(String password, int points, int expiring, String limitDate, String classId,
                String mobileNumber, String memberText) {
            this.password = password;
            this.points = points;
            this.expiring = expiring;
            this.limitDate = limitDate;
            this.classId = classId;
            this.mobileNumber = mobileNumber;
            this.memberText = memberText;
        }
    }

    /**
     * A card that the JSON point lookup finds by its login (UNIVA card number or Cart-Plus mail
     * address) and password; limitDate yyyy-MM-dd or null, classId null for none.
     */
    public synchronized void addLookupCard(String login, String password, int points, int expiring, String limitDate,
            String classId, String mobileNumber, String memberText) {
        lookupCards.put(login, new LookupCard(password, points, expiring, limitDate, classId, mobileNumber, memberText));
    }

    /** A point-card holder whom the lookup (mail address and name kana) finds. */
    public synchronized void addCardHolder(String mail, String nameKana) {
        holders.put(mail, nameKana);
    }

    /** Books points given to the member (negative: used). */
    public synchronized void earn(int point, String shopName, String type) {
        balance += point;
        history.add(0, new Entry(point, 0, shopName, type));
    }

    public synchronized int balance() {
        return balance;
    }

    public synchronized void setRate(int pointsPer100Yen) {
        ratePer100 = pointsPer100Yen;
    }

    /** A point card (membership number) the member holds. */
    public synchronized void addCard(String membershipName, String shopName) {
        cards.add(new String[]{membershipName, shopName});
    }

    /** A shop whose payment QR code has this id. */
    public synchronized void addShop(String qrId, String shopName) {
        shops.add(new String[]{qrId, shopName});
    }

    public synchronized void reset() {
        balance = 0;
        ratePer100 = 1;
        cards.clear();
        shops.clear();
        history.clear();
        holders.clear();
        lookedUp.clear();
        lookupCards.clear();
    }

    private int earned(int point, int amount) {
        return Math.max(0, amount - point) / 100 * ratePer100;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        String path = request.path;
        if (path.contains("/get_point/")) {
            return lookup(request);
        }
        if (path.endsWith("/univa/url_get_point/")) {
            LookupCard card = lookupCards.get(String.valueOf(request.param("mail_address")));
            if (card == null || !card.password.equals(request.param("name_kana"))) {
                return StubServer.Response.json(200, "{\"code\":401,\"result\":null}");
            }
            return StubServer.Response.json(200, "{\"code\":200,\"result\":{\"current_point\":\"" + card.points
                    + "\",\"limit_date\":" + quote(card.limitDate) + ",\"expire_point\":\"" + card.expiring
                    + "\",\"class_id\":" + quote(card.classId) + ",\"first_mobile_number\":" + quote(card.mobileNumber)
                    + ",\"member_text\":" + quote(card.memberText) + "}}");
        }
        if (path.endsWith("/api/point/home") && request.method.equals("GET")) {
            StringBuilder numbers = new StringBuilder();
            for (String[] c : cards) {
                if (numbers.length() > 0) numbers.append(',');
                numbers.append("{\"membership_name\":").append(quote(c[0])).append(",\"shop_name\":")
                        .append(quote(c[1])).append(",\"user_id\":1}");
            }
            return ok("{\"rank_name\":" + quote(rankName) + ",\"membership_image_file_id\":null,"
                    + "\"next_rank_name\":null,\"paid_required_for_next_rank\":null,"
                    + "\"points_due_by_end_of_month\":0,\"current_points_balance\":\"" + balance + "\","
                    + "\"membership_numbers\":[" + numbers + "]}", "null");
        }
        if (path.endsWith("/api/point/usage_info") && request.method.equals("GET")) {
            int point = intParam(request, "point");
            int amount = intParam(request, "amount");
            if (amount <= 0 || point < 0) {
                return refused(400, "invalid amount");
            }
            if (point > balance) {
                return refused(400, "not enough points");
            }
            return ok("{\"point\":" + earned(point, amount) + "}", "null");
        }
        if (path.endsWith("/api/point/usage") && request.method.equals("POST")) {
            int point = intParam(request, "point");
            int amount = intParam(request, "amount");
            String id = request.param("id");
            String shop = null;
            for (String[] s : shops) if (s[0].equals(id)) shop = s[1];
            if (shop == null) {
                return refused(404, "unknown shop QR code");
            }
            if (amount <= 0 || point < 0 || point > amount) {
                return refused(400, "invalid amount");
            }
            if (point > balance) {
                return refused(400, "not enough points");
            }
            int earn = earned(point, amount);
            balance -= point;
            history.add(0, new Entry(-point, amount, shop, "利用"));
            if (earn > 0) earn(earn, shop, "獲得");
            return ok("{\"is_valid\":true,\"point\":" + earn + ",\"shop_name\":" + quote(shop)
                    + ",\"timestamp\":" + quote(history.get(0).createdAt) + "}", "null");
        }
        if (path.endsWith("/api/point/balance") && request.method.equals("GET")) {
            return ok("{\"point\":\"" + balance + "\"}", "null");
        }
        if (path.endsWith("/api/point/history") && request.method.equals("GET")) {
            String p = request.param("page");
            int page = p == null ? 1 : Math.max(1, Integer.parseInt(p));
            int lastPage = Math.max(1, (history.size() + PER_PAGE - 1) / PER_PAGE);
            int from = (page - 1) * PER_PAGE;
            StringBuilder rows = new StringBuilder();
            for (int i = from; i < Math.min(history.size(), from + PER_PAGE); i++) {
                Entry e = history.get(i);
                if (rows.length() > 0) rows.append(',');
                rows.append("{\"amount\":").append(e.amount).append(",\"created_at\":").append(quote(e.createdAt))
                        .append(",\"expiration_date\":null,\"point\":").append(e.point)
                        .append(",\"point_transaction_type_id\":").append(e.point < 0 ? 2 : 1)
                        .append(",\"qr_label_name\":null,\"shop_name\":").append(quote(e.shopName))
                        .append(",\"transaction_type\":").append(quote(e.type)).append('}');
            }
            String url = "http://127.0.0.1:" + StubServer.PORT + "/api/point/history";
            String pages = "\"first_page_url\":" + quote(url + "?page=1") + ",\"from\":" + (from + 1)
                    + ",\"last_page\":" + lastPage + ",\"last_page_url\":" + quote(url + "?page=" + lastPage)
                    + ",\"links\":[],\"next_page_url\":" + (page < lastPage ? quote(url + "?page=" + (page + 1)) : "null")
                    + ",\"path\":" + quote(url) + ",\"per_page\":" + PER_PAGE
                    + ",\"prev_page_url\":" + (page > 1 ? quote(url + "?page=" + (page - 1)) : "null")
                    + ",\"to\":" + Math.min(history.size(), from + PER_PAGE) + ",\"total\":" + history.size();
            return ok("{\"history\":{\"current_page\":" + page + ",\"data\":[" + rows + "]," + pages + "}}",
                    "{" + pages + "}");
        }
        return null;
    }

    private StubServer.Response lookup(StubServer.Request request) {
        String user = String.valueOf(request.header("x-omise-app-users-id"));
        String mail = request.param("mail_address");
        String kana = request.param("name_kana");
        if (mail == null && kana == null) {
            mail = lookedUp.get(user);
            kana = mail == null ? null : holders.get(mail);
        }
        String code;
        if (mail == null || mail.isEmpty() || kana == null || kana.isEmpty()) {
            code = "112";
        } else if (!holders.containsKey(mail)) {
            code = "111";
        } else if (!holders.get(mail).equals(kana)) {
            code = "131";
        } else {
            code = "100";
            lookedUp.put(user, mail);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result_code>")
                .append(code).append("</result_code>");
        if (code.equals("100")) {
            xml.append("<points>").append(balance).append("</points><limit_date>")
                    .append(LocalDate.now().plusYears(1)).append("</limit_date><rankup_stage>")
                    .append(balance >= 1000 ? "silver" : "regular").append("</rankup_stage><auth_token>")
                    .append(UUID.randomUUID()).append("</auth_token>");
        }
        return StubServer.Response.xml(xml.append("</root>").toString());
    }

    private static int intParam(StubServer.Request request, String name) {
        String v = request.param(name);
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static StubServer.Response ok(String data, String additional) {
        return StubServer.Response.json(200, "{\"success\":1,\"code\":200,\"message\":\"OK\",\"data\":" + data
                + ",\"additional\":" + additional + "}");
    }

    private static StubServer.Response refused(int code, String message) {
        return StubServer.Response.json(200, "{\"success\":0,\"code\":" + code + ",\"message\":" + quote(message)
                + ",\"data\":null,\"additional\":null}");
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
