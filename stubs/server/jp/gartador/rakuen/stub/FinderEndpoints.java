// Stand-in server endpoints (not project code): the shop-app search of the legacy XML API at
// base_url (ApiRequestLoader LIST_SHOP_CODE / LOAD_MORE_APP, POST with HTTP Basic, sent by
// jp.gartador.rakuen.FinderRequests), in the shape FinderRequests.parse reads:
// - search_app_omise: parameters type (search_word: the shop code, or a part of the shop's or its
//   app's name; industry_category: the category name; gps: every shop, nearest first from
//   latitude/longitude), value, page (20 shops a page). Answers page, max_page and one shop
//   element per shop (id, shop_id, apps_id, name, app_name, category, detail, distance in metres
//   from the given position, as the result rows read it, image_id, node_id, shop_code, url).
// State lives in memory: the shop apps, added by tests.
package jp.gartador.rakuen.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public class FinderEndpoints implements StubServer.Endpoints {

    public static final int PAGE_SIZE = 20;

    /** One shop app of the catalogue. */
    public static final class ShopApp {
        public int id;
        public int appId;
        public String name = "";
        public String appName = "";
        public String category = "";
        public String detail = "";
        public String shopCode = "";
        public String url = "";
        public int imageId;
        public double latitude;
        public double longitude;
        /** the shop search's (fensanor / rennenia) fields: category numbers ("+"-separated), address, phone */
        public String categoryIds = "";
        public String company = "";
        public String address = "";
        public String phone = "";
    }

    private final List<ShopApp> shops = new ArrayList<>();
    private int nextId = 1;

    // ------------------------------------------------------------------ state set by tests

    public synchronized ShopApp addShop(String name, String category, String shopCode, double latitude, double longitude) {
        ShopApp s = new ShopApp();
        s.id = nextId++;
        s.appId = 9000 + s.id;
        s.name = name;
        s.appName = name + " app";
        s.category = category;
        s.shopCode = shopCode;
        s.detail = name + " / " + category;
        s.url = "http://127.0.0.1:" + StubServer.PORT + "/web/shop/" + s.id;
        s.latitude = latitude;
        s.longitude = longitude;
        shops.add(s);
        return s;
    }

    public synchronized void clear() {
        shops.clear();
    }

    // ------------------------------------------------------------------ legacy XML API

    @Override
    public StubServer.Response handle(StubServer.Request r) {
        if (!r.path.startsWith("/search_app_omise/")) return null;
        String auth = r.header("Authorization");
        String pair = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
        if (!pair.equals(StartEndpoints.CLIENT_ID + ":" + StartEndpoints.CLIENT_PASS)) {
            return new StubServer.Response(401, "text/xml; charset=utf-8",
                    xml("<error>authentication failed</error>").getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.Response.xml(search(r));
    }

    private synchronized String search(StubServer.Request r) {
        String type = orEmpty(r.param("type"));
        String value = orEmpty(r.param("value")).trim();
        double lat = number(r.param("latitude"));
        double lng = number(r.param("longitude"));
        List<ShopApp> found = new ArrayList<>();
        for (ShopApp s : shops) {
            boolean match;
            switch (type) {
                case "search_word":
                    match = !value.isEmpty() && (s.shopCode.equals(value) || s.name.contains(value) || s.appName.contains(value));
                    break;
                case "industry_category":
                    // the shop app search sends a category name, the shop search 1-based numbers joined by "-"
                    match = s.category.equals(value) || !value.isEmpty() && !java.util.Collections.disjoint(
                            java.util.Arrays.asList(value.split("-")), java.util.Arrays.asList(s.categoryIds.split("\\+")));
                    break;
                case "gps":
                    match = true;
                    break;
                default:
                    match = false;
            }
            if (match) found.add(s);
        }
        if (type.equals("gps")) {
            found.sort(Comparator.comparingDouble(s -> km(lat, lng, s.latitude, s.longitude)));
        }
        int maxPage = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, (int) number(r.param("page")));
        StringBuilder b = new StringBuilder();
        b.append("<page>").append(page).append("</page><max_page>").append(maxPage).append("</max_page>");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            ShopApp s = found.get(i);
            b.append("<shop>")
                    .append(el("id", s.id)).append(el("shop_id", s.appId)).append(el("apps_id", s.appId))
                    .append(el("name", s.name)).append(el("app_name", s.appName)).append(el("category", s.category))
                    .append(el("detail", s.detail))
                    .append(el("distance", String.format(java.util.Locale.ROOT, "%.1f", km(lat, lng, s.latitude, s.longitude) * 1000)))
                    .append(el("image_id", s.imageId)).append(el("node_id", s.url)).append(el("shop_code", s.shopCode))
                    .append(el("url", s.url))
                    .append(el("company", s.company)).append(el("address", s.address)).append(el("phone", s.phone))
                    .append(el("category_ids", s.categoryIds))
                    .append(el("latitude", s.latitude)).append(el("longitude", s.longitude))
                    .append("</shop>");
        }
        return xml(b.toString());
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>";
    }
}
