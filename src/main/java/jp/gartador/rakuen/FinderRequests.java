/*
 * Turns search actions into paged shop-list requests and loads each answer into the list behind
 * its result screen. navigate picks a search type and value, or for the shop-search brands
 * delegates to searchShops, which also records each search per screen in lastSearch for later page
 * requests. Every request carries an extra string, "screen\ntype\nvalue" for a first page or just
 * the screen for more pages. onResult uses it to choose the list via listOf and, for a first page,
 * to open the screen. parse reads the XML answer.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.settings.ShopInfo;
import app.storage.AppSettings;

/**
 * お店アプリ検索 (お店アプリ: app.myshop、わがまち: app.alert) とお店検索 (app.fensanor、アップルカー:
 * app.rennenia) の要求 (RootActivityImpl から呼ぶ)。
 * 検索のアクションを search_app_omise の要求 (LIST_SHOP_CODE、次のページは LOAD_MORE_APP) にして送り、
 * 応答の店舗を結果の画面の一覧 (animationHelper、firstCacheHelper、firstPrefHelper、地図は
 * navigationController) に読んで結果の画面を開く。
 */
final class FinderRequests {

    static final String OMISE_LIST = "app.myshop.ShopListFragment";
    static final String WAGAMACHI_LIST = "app.alert.AppSearchOmiseListFragment";

    static final String SEARCH_LIST = "app.fensanor.ShopSearchListFragment";
    static final String APPLE_CAR_LIST = "app.rennenia.RenneNiaListShopFragment";

    /** お店検索の結果の画面ごとの、最後の検索 (次のページの要求に使う): 画面 -> {種類, 値, 緯度, 経度} */
    private static final java.util.Map<String, String[]> lastSearch = new java.util.HashMap<>();

    private FinderRequests() {
    }

    /** 検索のアクションなら要求を送って true */
    static boolean navigate(RootActivityImpl activity, String action, Bundle bundle) {
        // Only the first three groups leave the switch with type set; every other case returns
        // inside it.
        String type;
        String value = "";
        switch (action) {
            case "search_app_omise":
                type = "search_word";
                value = bundle == null ? "" : bundle.getString("SEARCH_WORD", "");
                break;
            case "search_app_shop":
                type = "industry_category";
                value = bundle == null ? "" : bundle.getString("INDUSTRY_CATEGORY", "");
                break;
            case "search_all_app_omise":
            case "search_all_app_wagamachi":
                type = "gps";
                break;
            case "search_app_omise_search":
            case "search_app_apple_car":
                return searchShops(activity, action, "search_word", bundle == null ? "" : bundle.getString("SEARCH_WORD", ""), bundle);
            case "search_app_shop_omise_search":
            case "search_app_shop_apple_car":
                return searchShops(activity, action, "industry_category", bundle == null ? "" : bundle.getString("INDUSTRY_CATEGORY", ""), bundle);
            case "search_all_app_omise_search":
            case "search_all_app_apple_car":
            case "search_all_app_omise_search_map":
            case "search_all_app_apple_car_map":
                return searchShops(activity, action, "gps", "", bundle);
            case "load_more_app_shop_omise_search":
            case "load_more_app_shop_apple_car": {
                // Actions ending in "_apple_car" page the rennenia list; all others page the
                // fensanor one.
                String screen = action.endsWith("_apple_car") ? APPLE_CAR_LIST : SEARCH_LIST;
                String[] last = lastSearch.get(screen);
                // Without an earlier search for that screen, or without a bundle giving the page,
                // nothing is sent, but the action still counts as handled.
                if (last != null && bundle != null) {
                    // The extra is only the screen name, so onResult adds the page to that
                    // screen's list without opening anything.
                    activity.networkAccessor.startRequest("LOAD_MORE_APP", activity,
                            query(activity, last[0], last[1], bundle.getInt("PAGE"), last[2], last[3]), screen);
                }
                return true;
            }
            case "move_my_list_shop":
                activity.openScreen(isWagamachi(activity) ? "app.alert.MyListShopFragment" : "app.myshop.MyListShopFragment", bundle, true);
                return true;
            case "move_edit_shop":
                activity.openScreen(isWagamachi(activity) ? "app.alert.EditShopFragment" : "app.myshop.EditShopFragment", bundle, true);
                return true;
            case "back_omise_app":
            case "back_wagamachi_app":
            case "back_omise_search_app":
            case "back_apple_car_app":
                // 結果の画面から検索の画面へ戻る
                activity.navigateTo(null, "page_back", null);
                return true;
            case "load_more_app_shop":
                if (bundle == null) {
                    return true;
                }
                // Page arrives as a string holding the current page, so "2" asks for page 3; the
                // extra is null, so onResult adds the page to animationHelper.
                int page = Integer.parseInt(bundle.getString("Page", "0")) + 1;
                activity.networkAccessor.startRequest("LOAD_MORE_APP", activity,
                        query(activity, bundle.getString("TYPE", ""), bundle.getString("TYPE_VALUE", ""), page), null);
                return true;
            default:
                return false;
        }
        // わがまちの画面からの検索は、わがまちの結果の画面に出す
        String screen = action.equals("search_all_app_wagamachi") || isWagamachi(activity) ? WAGAMACHI_LIST : OMISE_LIST;
        // 結果の行はどの検索でも現在地からの距離を出す: 位置はいつも送る
        activity.updateLocation();
        activity.setLoadingDialog(true);
        // For a gps search the value is empty, so the extra ends in a trailing empty field, e.g.
        // "app.myshop.ShopListFragment\ngps\n".
        activity.networkAccessor.startRequest("LIST_SHOP_CODE", activity, query(activity, type, value, 1),
                screen + "\n" + type + "\n" + value);
        return true;
    }

    /**
     * お店検索 (fensanor / rennenia) の検索を送る。位置は端末の位置、位置情報の許可がないときは画面が
     * 渡す既定の位置 (GMO_Latitude / GMO_Longitude)。
     */
    private static boolean searchShops(RootActivityImpl activity, String action, String type, String value, Bundle bundle) {
        String screen = ScreenRoutes.ACTIONS.get(action);
        activity.updateLocation();
        // The device position is the default; coordinates given by the screen in the bundle
        // override both the request and the position stored on the activity.
        String lat = String.valueOf(activity.lastLatitude);
        String lng = String.valueOf(activity.lastLongitude);
        if (bundle != null && bundle.containsKey("GMO_Latitude")) {
            // 地図 (FensaNorMapFragment) はこの位置 (lastLatitude / lastLongitude) を中心に開く
            activity.lastLatitude = bundle.getDouble("GMO_Latitude");
            activity.lastLongitude = bundle.getDouble("GMO_Longitude");
            lat = String.valueOf(activity.lastLatitude);
            lng = String.valueOf(activity.lastLongitude);
        }
        // Coordinates are kept as strings, so later pages send exactly the location the first page
        // used.
        lastSearch.put(screen, new String[]{type, value, lat, lng});
        activity.setLoadingDialog(true);
        activity.networkAccessor.startRequest("LIST_SHOP_CODE", activity, query(activity, type, value, 1, lat, lng),
                screen + "\n" + type + "\n" + value);
        return true;
    }

    /** 結果の画面の店舗の一覧 */
    private static ShopPageList listOf(RootActivityImpl activity, String screen) {
        // Each result screen owns its own shop list; a null or any other screen name falls back to
        // animationHelper.
        if (SEARCH_LIST.equals(screen)) {
            return RootActivityImpl.firstCacheHelper;
        }
        if (APPLE_CAR_LIST.equals(screen)) {
            return RootActivityImpl.firstPrefHelper;
        }
        if (screen != null && screen.endsWith("MapFragment")) {
            return activity.navigationController;
        }
        return RootActivityImpl.animationHelper;
    }

    /** 表示中の画面がお店アプリ検索のものなら、そのブランドのブラウザー画面のクラス名 (ほかは null) */
    static String webScreen(RootActivityImpl activity) {
        // Checks the fragment actually in R.id.container, not currentFragment, and matches it by
        // the package prefix of its class.
        androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        String name = shown == null ? "" : shown.getClass().getName();
        if (name.startsWith("app.alert.")) {
            return "app.alert.WebFragment";
        }
        if (name.startsWith("app.myshop.")) {
            return "app.myshop.WebFragment";
        }
        if (name.startsWith("app.fensanor.")) {
            return "app.fensanor.WebFragment";
        }
        if (name.startsWith("app.rennenia.")) {
            return "app.rennenia.WebSearchFragment";
        }
        return null;
    }

    private static boolean isWagamachi(RootActivityImpl activity) {
        // Wagamachi is judged only from the current fragment's package, so a null current fragment
        // counts as the myshop screens.
        return activity.currentFragment != null && activity.currentFragment.getClass().getName().startsWith("app.alert.");
    }

    private static String query(RootActivityImpl activity, String type, String value, int page) {
        return query(activity, type, value, page, String.valueOf(activity.lastLatitude), String.valueOf(activity.lastLongitude));
    }

    /**
     * Only value is URL-encoded; type, IDs and coordinates are appended as they are. Example: a
     * gps search for page 1 gives
     * "apps_id=…&users_id=…&type=gps&value=&latitude=35.0&longitude=139.0&page=1".
     */
    private static String query(RootActivityImpl activity, String type, String value, int page, String lat, String lng) {
        StringBuilder q = new StringBuilder();
        q.append("apps_id=").append(activity.appId);
        q.append("&users_id=").append(AppSettings.getInstance(activity).getUserId(activity.appId));
        q.append("&type=").append(type);
        try {
            q.append("&value=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
        q.append("&latitude=").append(lat).append("&longitude=").append(lng);
        q.append("&page=").append(page);
        return q.toString();
    }

    /** 検索の応答なら店舗を読んで true。最初のページなら結果の画面を開く */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        if (!requestType.equals("LIST_SHOP_CODE") && !requestType.equals("LOAD_MORE_APP")) {
            return false;
        }
        // pages defaults to page 1 of 1 when the answer has no page or max_page elements.
        List<ShopInfo> shops = new ArrayList<>();
        int[] pages = {1, 1};
        parse(response, shops, pages);
        // The limit -1 keeps trailing empty fields: "…\ngps\n" splits into three parts with an
        // empty value, where the default split would drop it and parts[2] would throw. A load-more
        // extra with no newline yields just the screen name.
        listOf(activity, extra == null ? null : extra.split("\n", -1)[0]).addPage(pages[0], pages[1], shops);
        // Only a first page opens the result screen, passing type and value so that screen can ask
        // for later pages.
        if (requestType.equals("LIST_SHOP_CODE") && extra != null) {
            activity.setLoadingDialog(false);
            String[] parts = extra.split("\n", -1);
            Bundle bundle = new Bundle();
            bundle.putString("TYPE", parts[1]);
            bundle.putString("TYPE_VALUE", parts[2]);
            activity.openScreen(parts[0], bundle, true);
        }
        return true;
    }

    /** マイリスト (AppSettings のお気に入りのお店の JSON) から、そのアプリのお店を外す */
    static void removeFromMyList(RootActivityImpl activity, String appId) {
        AppSettings settings = AppSettings.getInstance(activity);
        String json = settings.getFavoriteShopsJson();
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            // Rebuilds the array, keeping every entry whose appId read as text differs; a numeric
            // 12 becomes "12", and a missing appId becomes "null", so such entries stay.
            org.json.JSONArray list = new org.json.JSONArray(json);
            org.json.JSONArray kept = new org.json.JSONArray();
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject shop = list.getJSONObject(i);
                if (!String.valueOf(shop.opt("appId")).equals(appId)) {
                    kept.put(shop);
                }
            }
            settings.setFavoriteShopsJson(kept.toString());
        } catch (org.json.JSONException e) {
            // On malformed JSON the stored list is left unchanged.
            android.util.Log.e("FinderRequests", "bad my-list", e);
        }
    }

    /** shop 要素を ShopInfo に、page / max_page を pages[0] / pages[1] に読む */
    static void parse(String xml, List<ShopInfo> shops, int[] pages) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            // shop is the element being filled and name is the innermost open element; each piece
            // of text is assigned by that name.
            ShopInfo shop = null;
            String name = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    name = p.getName();
                    if (name.equals("shop")) {
                        shop = new ShopInfo();
                    }
                } else if (e == XmlPullParser.END_TAG) {
                    if (p.getName().equals("shop") && shop != null) {
                        shops.add(shop);
                        shop = null;
                    }
                    // Clearing the name on every end tag stops whitespace between elements from
                    // being read as a value.
                    name = null;
                } else if (e == XmlPullParser.TEXT && name != null) {
                    String t = p.getText().trim();
                    // Text outside a shop only feeds page and max_page; other top-level elements
                    // are ignored.
                    if (shop == null) {
                        if (name.equals("page")) pages[0] = Integer.parseInt(t);
                        if (name.equals("max_page")) pages[1] = Integer.parseInt(t);
                        continue;
                    }
                    switch (name) {
                        case "id": shop.setId(Integer.parseInt(t)); break;
                        case "shop_id": shop.setShopId(Integer.parseInt(t)); break;
                        case "apps_id": shop.setAppId(Integer.parseInt(t)); break;
                        case "name": shop.setName(t); break;
                        case "app_name": shop.setAppName(t); break;
                        case "category": shop.setCategory(t); break;
                        case "detail": shop.setDetail(t); break;
                        case "distance": shop.setDistance(t); break;
                        case "image_id": shop.setImageId(Integer.parseInt(t)); break;
                        case "node_id": shop.setNodeId(t); break;
                        case "shop_code": shop.setShopCode(t); break;
                        case "url": shop.setUrl(t); break;
                        case "company": shop.setCompany(t); break;
                        case "address": shop.setAddress(t); break;
                        case "phone": shop.setPhone(t); break;
                        case "category_ids": shop.setCategoryIds(t); break;
                        case "latitude": shop.setLatitude(Double.parseDouble(t)); break;
                        case "longitude": shop.setLongitude(Double.parseDouble(t)); break;
                        default: break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric id, stops parsing; shops completed so far stay in
            // the list, the one in progress is dropped, and pages keep whatever was read.
            android.util.Log.e("FinderRequests", "bad shop list", e);
        }
    }
}
