// Stand-in server endpoints (not project code): shop info and favourite shops of the legacy XML
// API at base_url (ApiRequestLoader, POST with HTTP Basic), in the shape the app's parsers read:
// - shop_info_request (SHOP_INFO_REQUEST / GET_SHOP; app.settings.ShopInfoStore): under the root,
//   category elements (category_id, category_name), shop elements (id, shop_id, category_id, name,
//   subtitle, description, address, postal_code, tel, email, holiday, office_hours, homepage_url,
//   blog_url, facebook_url, twitter_url, line_url, reserve_url, reserve_flag, image_id, latitude,
//   longitude, extension1, extension2, and one branch element per branch with the branch's
//   fields) and info elements (the shop information pages, type 0; the first is the app's own
//   shop);
// - favorite_request (app.settings.AdCache): one root element with a shop_id per favourite of the
//   user, oldest first;
// - favorite_regist_request / favorite_delete_request (shop_id, users_id; sent by
//   jp.gartador.rakuen.ShopRequests): add or remove a favourite; an unknown shop, a shop already
//   there (add) or not there (delete) answers "invalid parameter".
// State lives in memory: each app's categories and shops (added by tests) and each user's
// favourites.
package jp.gartador.rakuen.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static jp.gartador.rakuen.stub.LegacyXml.appId;
import static jp.gartador.rakuen.stub.LegacyXml.esc;
import static jp.gartador.rakuen.stub.LegacyXml.invalid;
import static jp.gartador.rakuen.stub.LegacyXml.unauthorized;
import static jp.gartador.rakuen.stub.LegacyXml.usersId;
import static jp.gartador.rakuen.stub.LegacyXml.xml;

public class ShopEndpoints implements StubServer.Endpoints {

    /** One shop (or branch) of an app. */
    public static final class Shop {
        public int id;
        public int categoryId;
        public String name = "";
        public String subtitle = "";
        public String description = "";
        public String address = "";
        public String postalCode = "";
        public String tel = "";
        public String email = "";
        public String holiday = "";
        public String officeHours = "";
        public String homepageUrl = "";
        public String blogUrl = "";
        public String facebookUrl = "";
        public String twitterUrl = "";
        public String lineUrl = "";
        public String reserveUrl = "";
        public boolean reserved;
        public int imageId;
        public double latitude;
        public double longitude;
        public String extension1 = "";
        public String extension2 = "";
        /** ids of this shop's branches (other shops of the same app) */
        public final List<Integer> branches = new ArrayList<>();
    }

    private static final class App {
        final Map<Integer, String> categories = new LinkedHashMap<>();
        final Map<Integer, Shop> shops = new LinkedHashMap<>();
    }

    private final Map<String, App> apps = new LinkedHashMap<>();
    /** "appId:usersId" → favourite shop ids, oldest first */
    private final Map<String, List<Integer>> favorites = new LinkedHashMap<>();
    private int nextShopId = 1;

    // ------------------------------------------------------------------ state set by tests

    public synchronized void addCategory(String appId, int categoryId, String name) {
        app(appId).categories.put(categoryId, name);
    }

    /** Adds a shop; the first shop of an app is the app's own shop. */
    public synchronized Shop addShop(String appId, int categoryId, String name, double latitude, double longitude) {
        Shop s = new Shop();
        s.id = nextShopId++;
        s.categoryId = categoryId;
        s.name = name;
        s.latitude = latitude;
        s.longitude = longitude;
        app(appId).shops.put(s.id, s);
        return s;
    }

    /** Forgets the app's categories, shops and its users' favourites. */
    public synchronized void clear(String appId) {
        apps.remove(appId);
        favorites.keySet().removeIf(k -> k.startsWith(appId + ":"));
    }

    public synchronized List<Integer> favorites(String appId, String usersId) {
        return new ArrayList<>(favorites.getOrDefault(appId + ":" + usersId, new ArrayList<>()));
    }

    private App app(String appId) {
        return apps.computeIfAbsent(appId, k -> new App());
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) {
        String p = r.path;
        if (p.startsWith("/shop_info_request/")) return LegacyXml.authorized(r) ? shopInfo(r) : unauthorized();
        if (p.startsWith("/favorite_request/")) return LegacyXml.authorized(r) ? favoriteList(r) : unauthorized();
        if (p.startsWith("/favorite_regist_request/")) return LegacyXml.authorized(r) ? favoriteChange(r, true) : unauthorized();
        if (p.startsWith("/favorite_delete_request/")) return LegacyXml.authorized(r) ? favoriteChange(r, false) : unauthorized();
        return null;
    }

    private StubServer.Response shopInfo(StubServer.Request r) {
        App app = app(appId(r));
        StringBuilder sb = new StringBuilder("<result>ok</result>");
        for (Map.Entry<Integer, String> c : app.categories.entrySet()) {
            sb.append("<category><category_id>").append(c.getKey()).append("</category_id><category_name>")
                    .append(esc(c.getValue())).append("</category_name></category>");
        }
        for (Shop s : app.shops.values()) {
            sb.append("<shop>").append(fields(s));
            sb.append("<extension1>").append(esc(s.extension1)).append("</extension1><extension2>")
                    .append(esc(s.extension2)).append("</extension2>");
            for (int b : s.branches) {
                Shop branch = app.shops.get(b);
                if (branch != null) sb.append("<branch>").append(fields(branch)).append("</branch>");
            }
            sb.append("</shop>");
        }
        for (Shop s : app.shops.values()) {
            sb.append("<info><info_id>").append(s.id).append("</info_id><type>0</type>").append(fields(s)).append("</info>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private static String fields(Shop s) {
        return "<id>" + s.id + "</id><shop_id>" + s.id + "</shop_id><category_id>" + s.categoryId + "</category_id>"
                + el("name", s.name) + el("subtitle", s.subtitle) + el("description", s.description)
                + el("address", s.address) + el("postal_code", s.postalCode) + el("tel", s.tel) + el("email", s.email)
                + el("holiday", s.holiday) + el("office_hours", s.officeHours) + el("homepage_url", s.homepageUrl)
                + el("blog_url", s.blogUrl) + el("facebook_url", s.facebookUrl) + el("twitter_url", s.twitterUrl)
                + el("line_url", s.lineUrl) + el("reserve_url", s.reserveUrl)
                + "<reserve_flag>" + (s.reserved ? 1 : 0) + "</reserve_flag>"
                + "<image_id>" + s.imageId + "</image_id>"
                + "<latitude>" + s.latitude + "</latitude><longitude>" + s.longitude + "</longitude>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private StubServer.Response favoriteList(StubServer.Request r) {
        StringBuilder sb = new StringBuilder("<result>ok</result>");
        for (int id : favorites.getOrDefault(appId(r) + ":" + usersId(r), new ArrayList<>())) {
            sb.append("<root><shop_id>").append(id).append("</shop_id></root>");
        }
        return StubServer.Response.xml(xml(sb.toString()));
    }

    private StubServer.Response favoriteChange(StubServer.Request r, boolean add) {
        String appId = appId(r);
        String shopId = r.param("shop_id");
        if (shopId == null || !shopId.matches("\\d+") || !app(appId).shops.containsKey(Integer.parseInt(shopId))) {
            return invalid();
        }
        int id = Integer.parseInt(shopId);
        List<Integer> list = favorites.computeIfAbsent(appId + ":" + usersId(r), k -> new ArrayList<>());
        if (add == list.contains(id)) {
            return invalid();
        }
        if (add) {
            list.add(id);
        } else {
            list.remove(Integer.valueOf(id));
        }
        return StubServer.Response.xml(xml("<result>ok</result>"));
    }
}
