// Stand-in server endpoints (not project code): news, menus, timeline, push and tracking. Worked
// out from the app's own request and parsing code:
// - legacy XML API at base_url (ApiRequestLoader / ContentNavigationService, POST with HTTP Basic):
//   news_request (ShopNewsDataParser: <root> items with id, title, content, image_id..image_id4,
//   favorite_shops_id, reserve_date, created, created_year/_month/_date, target, target_url),
//   news_read_request (users_id, news_id: marks news read for the user), menu_request
//   (FavoriteStore: <root> categories with name, image_id and <menus> items: menu_id, title,
//   content, detail, allergy, topping, tel, tel_name, image_id,
//   detail_flag), timeline_request (TimelineList: <root> entries id, content, author, reserve_date
//   yyyy-MM-dd, image1_id..image4_id) and timeline_add_request (TimelineEditFragment's
//   buildSubmitQuery: id, year, month, date, content, image1_id..image4_id; its delete,
//   buildDefaultQuery, sends a blank content and image1_id -1, which the entry keeps), image_regist and
//   image_regist_v2023 (PalletXmlLoader / MultipartUploader: multipart form with a "type" field and
//   the picture in the "image" part; KeyValueCache reads the new id as <root><id>), kept in
//   StartEndpoints' image store, which image_request serves under that id;
// - the JSON API: PUT api/device_token (DeviceTokenRepository: app_id, user_id, device_token,
//   platform) and the tracking pings (TrackingRepository: GET api/activation/app_update,
//   api/retention/news|webview|push_notification, api/revenue/using_coupon,
//   api/push_notification/access|open), envelope {"success","code","message","data"}.
// State lives in memory: each app's news and menu, which user read which news, each user's
// timeline, the registered device tokens and every tracking ping received.
package jp.gartador.rakuen.stub;

import static jp.gartador.rakuen.stub.LegacyXml.appId;
import static jp.gartador.rakuen.stub.LegacyXml.esc;
import static jp.gartador.rakuen.stub.LegacyXml.unauthorized;
import static jp.gartador.rakuen.stub.LegacyXml.usersId;
import static jp.gartador.rakuen.stub.LegacyXml.xml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsEndpoints implements StubServer.Endpoints {

    /** One news article of an app. */
    public static final class News {
        public int id;
        public String title = "";
        public String content = "";
        public int imageId;
        /** "yyyy-MM-dd HH:mm:ss" */
        public String created = "";
        /** comma-separated shop ids; non-empty puts the article on the favourite tab */
        public String favoriteShopIds = "";
        public String targetUrl = "";
    }

    /** One menu item. */
    public static final class MenuItem {
        public int menuId;
        public String title = "";
        public String content = "";
        public String detail = "";
        public String allergy = "";
        public String topping = "";
        public String tel = "";
        public String telName = "";
        public int imageId;
        public boolean hasDetail;
    }

    /** One menu category with its items. */
    public static final class MenuCategory {
        public String name = "";
        public int imageId;
        public final List<MenuItem> items = new ArrayList<>();
    }

    /** One timeline (visit diary) entry of a user. */
    public static final class TimelineEntry {
        public int id;
        public String content = "";
        /** yyyy-MM-dd */
        public String date = "";
        public final int[] imageIds = new int[4];
    }

    /** A tracking ping: its path and parameters. */
    public static final class Ping {
        public final String path;
        public final Map<String, String> params;

        Ping(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private final Map<String, List<News>> news = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> readNews = new LinkedHashMap<>();
    private final Map<String, List<MenuCategory>> menus = new LinkedHashMap<>();
    private final Map<String, List<TimelineEntry>> timelines = new LinkedHashMap<>();
    private final Map<String, String> deviceTokens = new LinkedHashMap<>();
    private final List<Ping> pings = new ArrayList<>();
    private int nextNewsId = 1;
    private int nextTimelineId = 1;
    private final Map<String, List<String[]>> reservations = new LinkedHashMap<>();

    // ------------------------------------------------------------------ state set by tests

    public synchronized News addNews(String appId, String title, String content, String created, String favoriteShopIds) {
        News n = new News();
        n.id = nextNewsId++;
        n.title = title;
        n.content = content;
        n.created = created;
        n.favoriteShopIds = favoriteShopIds == null ? "" : favoriteShopIds;
        news.computeIfAbsent(appId, k -> new ArrayList<>()).add(n);
        return n;
    }

    /** Removes the app's news (a test's own, when it ends). */
    public synchronized void clearNews(String appId) {
        news.remove(appId);
    }

    /** The app's news (MemberEndpoints counts those a user has not read as unread). */
    public synchronized List<News> news(String appId) {
        return new ArrayList<>(news.getOrDefault(appId, new ArrayList<>()));
    }

    public synchronized MenuCategory addMenuCategory(String appId, String name) {
        MenuCategory c = new MenuCategory();
        c.name = name;
        menus.computeIfAbsent(appId, k -> new ArrayList<>()).add(c);
        return c;
    }

    public synchronized MenuItem addMenuItem(MenuCategory category, int menuId, String title, String content, String tel) {
        MenuItem m = new MenuItem();
        m.menuId = menuId;
        m.title = title;
        m.content = content;
        m.tel = tel == null ? "" : tel;
        m.hasDetail = true;
        category.items.add(m);
        return m;
    }

    public synchronized TimelineEntry addTimelineEntry(String usersId, String content, String date) {
        TimelineEntry e = new TimelineEntry();
        e.id = nextTimelineId++;
        e.content = content;
        e.date = date;
        timelines.computeIfAbsent(usersId, k -> new ArrayList<>()).add(e);
        return e;
    }

    /** A reservation of the user on the given day (yyyy-MM-dd), as reserve_request lists it. */
    public synchronized void addReservation(String usersId, String content, String date) {
        reservations.computeIfAbsent(usersId, k -> new ArrayList<>()).add(new String[] {content, date});
    }

    public synchronized List<TimelineEntry> timeline(String usersId) {
        return new ArrayList<>(timelines.getOrDefault(usersId, new ArrayList<>()));
    }

    public synchronized Set<Integer> readNews(String usersId) {
        return new HashSet<>(readNews.getOrDefault(usersId, new HashSet<>()));
    }

    public synchronized String deviceToken(String appId, String userId) {
        return deviceTokens.get(appId + ":" + userId);
    }

    public synchronized List<Ping> pings() {
        return new ArrayList<>(pings);
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/news_request/")) return LegacyXml.authorized(r) ? newsList(r) : unauthorized();
        if (p.startsWith("/news_read_request/")) return LegacyXml.authorized(r) ? newsRead(r) : unauthorized();
        if (p.startsWith("/menu_request/")) return LegacyXml.authorized(r) ? menu(r) : unauthorized();
        if (p.startsWith("/timeline_request/")) return LegacyXml.authorized(r) ? timelineList(r) : unauthorized();
        if (p.startsWith("/reserve_request/")) return LegacyXml.authorized(r) ? reserveList(r) : unauthorized();
        if (p.startsWith("/timeline_add_request/")) return LegacyXml.authorized(r) ? timelineAdd(r) : unauthorized();
        if (p.startsWith("/image_regist")) return LegacyXml.authorized(r) ? imageRegist(r) : unauthorized();
        if (p.equals("/api/device_token") && r.method.equals("PUT")) return deviceToken(r);
        if (p.startsWith("/api/activation/") || p.startsWith("/api/retention/") || p.startsWith("/api/revenue/")
                || p.startsWith("/api/push_notification/")) {
            Map<String, String> params = new LinkedHashMap<>(r.query);
            pings.add(new Ping(p, params));
            return envelope(200, "", "null");
        }
        return null;
    }

    // ------------------------------------------------------------------ legacy XML API

    private StubServer.Response newsList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder();
        for (News n : news.getOrDefault(appId(r), new ArrayList<>())) {
            sb.append("<root><id>").append(n.id).append("</id><title>").append(esc(n.title))
                    .append("</title><content>").append(esc(n.content)).append("</content><image_id>")
                    .append(n.imageId).append("</image_id><created>").append(esc(n.created)).append("</created>");
            if (n.created.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                // the list row's date (NEWS_DATE) is read from these parts
                sb.append("<created_year>").append(n.created, 0, 4).append("</created_year><created_month>").append(n.created, 5, 7)
                        .append("</created_month><created_date>").append(n.created, 8, 10).append("</created_date>");
            }
            if (!n.favoriteShopIds.isEmpty()) {
                sb.append("<favorite_shops_id>").append(esc(n.favoriteShopIds)).append("</favorite_shops_id>");
            }
            if (!n.targetUrl.isEmpty()) {
                sb.append("<target>url</target><target_url>").append(esc(n.targetUrl)).append("</target_url>");
            }
            sb.append("</root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    /** Marks the news named by news_id (comma-separated), or every news of the app, read. */
    private StubServer.Response newsRead(StubServer.Request r) {
        Set<Integer> read = readNews.computeIfAbsent(usersId(r), k -> new HashSet<>());
        String ids = r.param("news_id");
        int count = 0;
        for (News n : news.getOrDefault(appId(r), new ArrayList<>())) {
            boolean named = ids == null || ids.isEmpty() || ("," + ids + ",").contains("," + n.id + ",");
            if (named && read.add(n.id)) count++;
        }
        return StubServer.Response.xml(xml("<result>ok</result><count>" + count + "</count>"));
    }

    private StubServer.Response menu(StubServer.Request r) {
        StringBuilder sb = new StringBuilder();
        for (MenuCategory c : menus.getOrDefault(appId(r), new ArrayList<>())) {
            sb.append("<root><name>").append(esc(c.name)).append("</name><image_id>").append(c.imageId).append("</image_id>");
            for (MenuItem m : c.items) {
                sb.append("<menus><menu_id>").append(m.menuId).append("</menu_id><title>").append(esc(m.title))
                        .append("</title><content>").append(esc(m.content)).append("</content><detail>").append(esc(m.detail))
                        .append("</detail><allergy>").append(esc(m.allergy)).append("</allergy><topping>").append(esc(m.topping))
                        .append("</topping><tel>").append(esc(m.tel)).append("</tel><tel_name>").append(esc(m.telName))
                        .append("</tel_name><image_id>").append(m.imageId).append("</image_id><detail_flag>")
                        .append(m.hasDetail ? 1 : 0).append("</detail_flag></menus>");
            }
            sb.append("</root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private StubServer.Response reserveList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder();
        int id = 1;
        for (String[] e : reservations.getOrDefault(usersId(r), new ArrayList<>())) {
            sb.append("<root><id>").append(id++).append("</id><content>").append(esc(e[0]))
                    .append("</content><author>user</author><reserve_date>").append(e[1]).append("</reserve_date></root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private StubServer.Response timelineList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder();
        for (TimelineEntry e : timelines.getOrDefault(usersId(r), new ArrayList<>())) {
            sb.append("<root><id>").append(e.id).append("</id><content>").append(esc(e.content))
                    .append("</content><author>user</author><reserve_date>").append(e.date).append("</reserve_date>");
            for (int i = 0; i < 4; i++) {
                sb.append("<image").append(i + 1).append("_id>").append(e.imageIds[i]).append("</image").append(i + 1).append("_id>");
            }
            sb.append("</root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    /**
     * Adds an entry, or changes the user's entry named by id; content must be 1..100 characters.
     * An entry's delete (TimelineEditFragment.buildDefaultQuery) sends its id with a blank content
     * and image1_id -1: the entry keeps the -1, which marks it deleted (TimelineList.removeDeleted).
     */
    private StubServer.Response timelineAdd(StubServer.Request r) {
        String usersId = usersId(r);
        String content = r.param("content");
        String year = r.param("year"), month = r.param("month"), date = r.param("date");
        boolean delete = "-1".equals(r.param("image1_id")) && r.param("id") != null && !r.param("id").isEmpty();
        if (content == null || (content.trim().isEmpty() && !delete) || content.trim().length() > 100
                || year == null || month == null || date == null) {
            return StubServer.Response.xml(xml("<error>invalid parameter</error>"));
        }
        List<TimelineEntry> list = timelines.computeIfAbsent(usersId, k -> new ArrayList<>());
        TimelineEntry entry = null;
        String id = r.param("id");
        if (id != null && !id.isEmpty()) {
            for (TimelineEntry e : list) if (String.valueOf(e.id).equals(id)) entry = e;
            if (entry == null) return StubServer.Response.xml(xml("<error>invalid parameter</error>"));
        } else {
            entry = new TimelineEntry();
            entry.id = nextTimelineId++;
            list.add(entry);
        }
        entry.content = content.trim();
        entry.date = String.format("%04d-%02d-%02d", Integer.parseInt(year.trim()), Integer.parseInt(month.trim()), Integer.parseInt(date.trim()));
        for (int i = 0; i < 4; i++) {
            String img = r.param("image" + (i + 1) + "_id");
            entry.imageIds[i] = img != null && img.matches("-?\\d+") ? Integer.parseInt(img) : 0;
        }
        return StubServer.Response.xml(xml("<result>ok</result><id>" + entry.id + "</id>"));
    }

    /** Keeps the uploaded picture where image_request serves it and answers its id. */
    private StubServer.Response imageRegist(StubServer.Request r) {
        byte[] image = multipartFile(r, "image");
        if (image == null || image.length == 0) return LegacyXml.invalid();
        int id = StubServer.endpoints(StartEndpoints.class).storeImage(image);
        return StubServer.Response.xml(xml("<root><result>ok</result><id>" + id + "</id></root>"));
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(StubServer.Request r, String name) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged
        String body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON API

    private StubServer.Response deviceToken(StubServer.Request r) {
        String appId = jsonField(r.body, "app_id");
        String userId = jsonField(r.body, "user_id");
        String token = jsonField(r.body, "device_token");
        if (appId == null || userId == null || token == null || token.isEmpty()) {
            return envelope(400, "invalid parameter", "null");
        }
        deviceTokens.put(appId + ":" + userId, token);
        return envelope(200, "", "null");
    }

    /** A string or number field of a flat JSON object. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json == null ? "" : json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static StubServer.Response envelope(int code, String message, String data) {
        return StubServer.Response.json(code, "{\"success\":" + (code == 200) + ",\"code\":" + code
                + ",\"message\":\"" + message + "\",\"data\":" + data + "}");
    }
}
