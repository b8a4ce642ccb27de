// Stand-in server endpoints (not project code): My car (G-note), road-service members and mail
// requests, HousePay and the Orico card service. Worked out from the app's request and parsing code:
// - mycar/login (CarRoadRequests, POST at base_url: car_number, phone_number, the member in header
//   x-omise-app-users-id): the cars registered with that phone whose number ends with the given
//   digits are linked to the member; the answer is the car list that app.settings.CarInfoList
//   parses (<root><result_code>100</result_code><cars><car_number>N</car_number><car_1>1<users_car_id>
//   ...</car_1>...</cars></root>), result_code 201 when no car matches;
// - mycar/get_info_car (MyCarApi.getCarInfo): the member's linked cars; mycar/update
//   (MyCarApi.updateCarInfo, users_car_id): unlinks that car (100, or 203 when it was not linked);
// - send_mail_zuttoride/apps_id/{id} (SEND_MAIL_ZUTTORIDE) and the load-service mail, which the app
//   sends to apps_id/{id} below base_url (its path setting is empty): each request is recorded
//   with its NAME/TEL/NOTE fields;
// - zuttoride|umedia/member_login/ (CarRoadRequests: member_cd, name): the member card that
//   app.settings.MemberInfoList parses (<root><result>1</result><member_cd>..</member_cd>...),
//   result 0 and no member_cd when the number and name do not match a registered member;
// - zuttoride|umedia/member_info/ (get_zuttoride_member_info, ApiRequestLoader ZUTTORIDE_MEMBER_INFO /
//   UMEDIA_MEMBER_INFO: member_cd and name of a saved card in the query): the same card as the login,
//   as the member stands now (a renewal changes plan and expiration);
// - mycar/reservation (the My car reservation button, MyCarWebFragment: members = users id, cars =
//   users_car_id): the reservation page of that member's linked car, 404 for a car not linked to them;
// - housepay api/auth/login (HousePayApi: JSON {grantType, clientId, clientSecret, salt, members},
//   header X-Api-Key): {tokenType, accessToken, refreshToken, message ""} for a registered e-mail and
//   password, else 401 with a message;
// - orico api/service (header subdomain) -> {data:{cardTemplate, logo, cardCustomStyle}}, api/user
//   and api/cards (authorization "Bearer <token>") -> the card holder and {data:[cards]}; an unknown
//   token gets 401 {}.
// Registered cars, members, HousePay accounts and Orico holders are set up by the tests' own calls
// (the real services keep them); everything else is state kept from the requests.
package jp.gartador.rakuen.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarRoadEndpoints implements StubServer.Endpoints {

    /** A car of the My car service. */
    public static final class Car {
        public final String id;
        public final String number;
        public final String phone;
        public final String maker;
        public final String name;
        public final String firstRegistration;
        public final String inspection;
        public final String rank;

        Car(String id, String number, String phone, String maker, String name, String firstRegistration,
            String inspection, String rank) {
            this.id = id;
            this.number = number;
            this.phone = phone;
            this.maker = maker;
            this.name = name;
            this.firstRegistration = firstRegistration;
            this.inspection = inspection;
            this.rank = rank;
        }
    }

    /** A recorded road-service mail request. */
    public static final class Mail {
        public final String kind;
        public final String appId;
        public final Map<String, String> fields;

        Mail(String kind, String appId, Map<String, String> fields) {
            this.kind = kind;
            this.appId = appId;
            this.fields = fields;
        }
    }

    private final List<Car> cars = new ArrayList<>();
    /** member (users id) -> linked car ids */
    private final Map<String, List<String>> linked = new LinkedHashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    /** road-service member number -> {name, plan, expiration, type, number} */
    private final Map<String, String[]> roadMembers = new LinkedHashMap<>();
    private final Map<String, String> housePayAccounts = new LinkedHashMap<>();
    private final Map<String, String> housePayTokens = new LinkedHashMap<>();
    /** Orico token -> {customerCode, email, hasPasscode, cardNo, cardName, memberId} */
    private final Map<String, String[]> oricoHolders = new LinkedHashMap<>();
    private String oricoTemplate = "card-orange";
    private int nextCarId = 1;

    public synchronized String registerCar(String number, String phone, String maker, String name,
                                           String firstRegistration, String inspection, String rank) {
        String id = "C" + (nextCarId++);
        cars.add(new Car(id, number, phone, maker, name, firstRegistration, inspection, rank));
        return id;
    }

    public synchronized List<String> linkedCars(String usersId) {
        return new ArrayList<>(linked.getOrDefault(usersId, new ArrayList<>()));
    }

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    public synchronized void registerRoadMember(String memberCd, String name, String plan, String expiration) {
        roadMembers.put(memberCd, new String[]{name, plan, expiration});
    }

    /** The last token issued to that account, or null. */
    public synchronized String housePayToken(String email) {
        String last = null;
        for (Map.Entry<String, String> e : housePayTokens.entrySet()) if (e.getValue().equals(email)) last = e.getKey();
        return last;
    }

    public synchronized void registerHousePay(String email, String password) {
        housePayAccounts.put(email, password);
    }

    public synchronized void registerOrico(String token, String customerCode, boolean hasPasscode, String cardNo,
                                           String cardName, String memberId) {
        oricoHolders.put(token, new String[]{customerCode, customerCode + "@mail.example", String.valueOf(hasPasscode),
                cardNo, cardName, memberId});
    }

    public synchronized void setOricoTemplate(String template) {
        oricoTemplate = template;
    }

    private static final Pattern LOAD_SERVICE_MAIL = Pattern.compile("/apps_id/([^/]+)/?");
    private static final Pattern ZUTTORIDE_MAIL = Pattern.compile("/send_mail_zuttoride/apps_id/([^/]+)/?");

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String p = r.path;
        switch (p) {
            case "/mycar/login":
                return myCarLogin(r);
            case "/mycar/get_info_car":
                return StubServer.Response.xml(carList(user(r), "100"));
            case "/mycar/update":
                return myCarUpdate(r);
            case "/zuttoride/member_login/":
            case "/umedia/member_login/":
            case "/zuttoride/member_info/":
            case "/umedia/member_info/":
                return memberLogin(r);
            case "/mycar/reservation":
                return reservationPage(r);
            case "/housepay/api/auth/login":
                return housePayLogin(r);
            case "/orico/api/service":
                return oricoService(r);
            case "/orico/api/user":
                return oricoUser(r);
            case "/orico/api/cards":
                return oricoCards(r);
            default:
                break;
        }
        Matcher m = ZUTTORIDE_MAIL.matcher(p);
        if (m.matches()) return mail("SEND_MAIL_ZUTTORIDE", m.group(1), r);
        m = LOAD_SERVICE_MAIL.matcher(p);
        if (m.matches()) return mail("SEND_MAIL_LOAD_SERVICE", m.group(1), r);
        return null;
    }

    private static String user(StubServer.Request r) {
        String id = r.header("x-omise-app-users-id");
        if (id == null || id.isEmpty()) id = r.param("users_id");
        return id == null ? "" : id;
    }

    private String lastMyCarRequest = "";

    /** The headers and fields of the last My car login (what the app sent). */
    public synchronized String lastMyCarRequest() {
        return lastMyCarRequest;
    }

    private StubServer.Response myCarLogin(StubServer.Request r) {
        lastMyCarRequest = r.exchange.getRequestHeaders().keySet() + " " + r.form + " " + r.query;
        String number = r.param("car_number");
        String phone = r.param("phone_number");
        String usersId = user(r);
        List<String> found = new ArrayList<>();
        if (number != null && !number.isEmpty() && phone != null && !usersId.isEmpty()) {
            String digits = phone.replace("-", "");
            for (Car c : cars) {
                if (c.number.endsWith(number) && c.phone.replace("-", "").equals(digits)) found.add(c.id);
            }
        }
        if (found.isEmpty()) return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result_code>201</result_code></root>");
        List<String> mine = linked.computeIfAbsent(usersId, k -> new ArrayList<>());
        for (String id : found) if (!mine.contains(id)) mine.add(id);
        return StubServer.Response.xml(carList(usersId, "100"));
    }

    private StubServer.Response myCarUpdate(StubServer.Request r) {
        String usersId = user(r);
        String carId = r.param("users_car_id");
        List<String> mine = linked.get(usersId);
        boolean removed = mine != null && carId != null && mine.remove(carId);
        return StubServer.Response.xml(carList(usersId, removed ? "100" : "203"));
    }

    private String carList(String usersId, String resultCode) {
        List<String> mine = linked.getOrDefault(usersId, new ArrayList<>());
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result_code>")
                .append(resultCode).append("</result_code><cars><car_number>").append(mine.size()).append("</car_number>");
        int i = 1;
        for (String id : mine) {
            for (Car c : cars) {
                if (!c.id.equals(id)) continue;
                x.append("<car_").append(i).append('>').append(i)
                        .append("<users_car_id>").append(c.id).append("</users_car_id>")
                        .append("<car_maker>").append(esc(c.maker)).append("</car_maker>")
                        .append("<car_name>").append(esc(c.name)).append("</car_name>")
                        .append("<car_number>").append(esc(c.number)).append("</car_number>")
                        .append("<car_regist_first_date>").append(esc(c.firstRegistration)).append("</car_regist_first_date>")
                        .append("<inspection_expiration_date>").append(esc(c.inspection)).append("</inspection_expiration_date>")
                        .append("<user_rank>").append(esc(c.rank)).append("</user_rank>")
                        .append("</car_").append(i).append('>');
                i++;
            }
        }
        return x.append("</cars></root>").toString();
    }

    private StubServer.Response mail(String kind, String appId, StubServer.Request r) {
        Map<String, String> fields = new LinkedHashMap<>(r.form);
        fields.putAll(r.query);
        String usersId = r.header("x-omise-app-users-id");
        if (usersId != null) fields.putIfAbsent("users_id", usersId);
        mails.add(new Mail(kind, appId, fields));
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result_code>100</result_code></root>");
    }

    private StubServer.Response reservationPage(StubServer.Request r) {
        String usersId = r.param("members");
        String carId = r.param("cars");
        List<String> mine = usersId == null ? null : linked.get(usersId);
        for (Car c : cars) {
            if (mine != null && c.id.equals(carId) && mine.contains(c.id)) {
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>点検・整備のご予約</title></head><body>"
                        + "<h1>点検・整備のご予約</h1><p id=\"car\">" + esc(c.maker) + " " + esc(c.name) + " " + esc(c.number)
                        + "</p><p id=\"inspection\">車検満了日 " + esc(c.inspection) + "</p></body></html>";
                return new StubServer.Response(200, "text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return new StubServer.Response(404, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><body><p>車両が見つかりません</p></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private StubServer.Response memberLogin(StubServer.Request r) {
        String cd = r.param("member_cd");
        String name = r.param("name");
        String[] m = cd == null ? null : roadMembers.get(cd);
        if (m == null || name == null || !m[0].equals(name)) {
            return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>0</result></root>");
        }
        String kind = r.path.startsWith("/umedia/") ? "umedia" : "zuttoride";
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>1</result>"
                + "<member_cd>" + esc(cd) + "</member_cd><member>" + esc(cd) + "</member><plan>" + esc(m[1]) + "</plan>"
                + "<name>" + esc(m[0]) + "</name><expiration>" + esc(m[2]) + "</expiration><type>" + kind + "</type>"
                + "<number>" + esc(cd) + "</number><renewal_url>http://127.0.0.1:18480/web/" + kind + "/renew</renewal_url>"
                + "<edit_url>http://127.0.0.1:18480/web/" + kind + "/edit</edit_url>"
                + "<benefit_url>http://127.0.0.1:18480/web/" + kind + "/benefit</benefit_url></root>");
    }

    private StubServer.Response housePayLogin(StubServer.Request r) throws Exception {
        if (r.header("X-Api-Key") == null || r.header("X-Api-Key").isEmpty()) {
            return StubServer.Response.json(403, "{\"message\":\"forbidden\"}");
        }
        org.json.JSONObject body = new org.json.JSONObject(r.body.isEmpty() ? "{}" : r.body);
        String email = body.optString("clientId");
        String password = body.optString("clientSecret");
        if (!"client_credentials".equals(body.optString("grantType")) || !password.equals(housePayAccounts.get(email))
                || password.isEmpty()) {
            return StubServer.Response.json(401, "{\"message\":\"メールアドレスまたはパスワードが正しくありません\"}");
        }
        String token = UUID.randomUUID().toString();
        housePayTokens.put(token, email);
        return StubServer.Response.json(200, "{\"tokenType\":\"Bearer\",\"accessToken\":\"" + token
                + "\",\"refreshToken\":\"" + UUID.randomUUID() + "\",\"message\":\"\"}");
    }

    private StubServer.Response oricoService(StubServer.Request r) {
        if (r.header("subdomain") == null || r.header("subdomain").isEmpty()) {
            return StubServer.Response.json(404, "{}");
        }
        return StubServer.Response.json(200, "{\"data\":{\"cardTemplate\":" + (oricoTemplate == null ? "null" : "\"" + oricoTemplate + "\"")
                + ",\"logo\":null,\"cardCustomStyle\":null}}");
    }

    private String[] oricoHolder(StubServer.Request r) {
        String auth = r.header("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return oricoHolders.get(auth.substring(7));
    }

    private StubServer.Response oricoUser(StubServer.Request r) {
        String[] h = oricoHolder(r);
        if (h == null) return StubServer.Response.json(401, "{}");
        return StubServer.Response.json(200, "{\"id\":1,\"customerCode\":\"" + h[0] + "\",\"email\":\"" + h[1]
                + "\",\"mobilePhone\":\"\",\"hasPasscode\":" + h[2] + ",\"affiliateId\":\"\",\"hasTopicUnread\":false,"
                + "\"receiveSms\":\"0\",\"passwordExpiredAt\":null}");
    }

    private StubServer.Response oricoCards(StubServer.Request r) {
        String[] h = oricoHolder(r);
        if (h == null) return StubServer.Response.json(401, "{}");
        if (h[3] == null) return StubServer.Response.json(200, "{\"data\":[]}");
        return StubServer.Response.json(200, "{\"data\":[{\"gmoCardNo\":\"" + h[3] + "\",\"gmoCardName\":\"" + h[4]
                + "\",\"memberId\":\"" + h[5] + "\",\"isDefault\":1}]}");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
