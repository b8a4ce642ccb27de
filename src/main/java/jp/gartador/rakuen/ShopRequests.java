/*
 * Runs the shop-info and favourite request chain. The first response's request type is carried as
 * the extra of the follow-up FAVORITE_REQUEST, so when the favourite list arrives, onResult knows
 * where the chain began. The return value tells RootActivityImpl whether the response was consumed
 * or whether it should go on to open the screen it was waiting for.
 */
package jp.gartador.rakuen;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.storage.AppSettings;

/**
 * お店情報とお気に入りのお店の要求 (RootActivityImpl から呼ぶ)。
 * SHOP_INFO_REQUEST / GET_SHOP の応答を categoryData (と dataStoreM) に読み、続けて FAVORITE_REQUEST で
 * お気に入りを adCache に読み直す。お気に入りの追加・削除 (FAVORITE_CHANGE) の後もお気に入りを読み直す。
 */
final class ShopRequests {

    private static final String F = "jp.gartador.rakuen.fragment.";

    /** お店情報を読み込んでから開く画面 */
    static final Set<String> SCREENS = new HashSet<>(Arrays.asList(
            F + "ShopAccessFragment", F + "CategoryFragment", F + "ShopCategoryFragment",
            F + "user.FavoriteShopFragment", F + "user.UserRegisterFavoriteShopFragment", "app.ctc.CtcFavoriteFragment",
            "app.history.RegisterHakujuFragment"));

    private ShopRequests() {
    }

    /**
     * Query shared by every request here. The user ID is read per app from AppSettings at call
     * time.
     */
    private static String userQuery(RootActivityImpl activity) {
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /**
     * お店の要求の応答を処理したら true。FAVORITE_REQUEST の応答で、お店情報の読み込みから続いたもの
     * (extra が SHOP_INFO_REQUEST) は false を返し、呼び出し側が待っている画面を開く。
     */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "SHOP_INFO_REQUEST":
            case "GET_SHOP":
                // Reset before parse so the new response replaces, rather than adds to, the
                // earlier shop data.
                RootActivityImpl.categoryData.reset();
                RootActivityImpl.categoryData.parseXml(response);
                // Passing requestType as the extra lets the favourite result below choose between
                // opening the shop list and handing back to the caller.
                activity.networkAccessor.startRequest("FAVORITE_REQUEST", activity, userQuery(activity), requestType);
                return true;
            case "FAVORITE_REGIST_REQUEST":
            case "FAVORITE_DELETE_REQUEST":
                // With a null extra, the favourite result below just returns true without opening
                // anything.
                activity.networkAccessor.startRequest("FAVORITE_REQUEST", activity, userQuery(activity), null);
                return true;
            case "FAVORITE_REQUEST":
                RootActivityImpl.adCache.reset();
                RootActivityImpl.adCache.parseXml(response);
                if ("GET_SHOP".equals(extra)) {
                    // 店舗検索の一覧: 全店を現在地からの距離つきで出す
                    activity.setLoadingDialog(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH", "search_map");
                    activity.openScreen(F + "ShopListFragment", bundle, true);
                    return true;
                }
                // For example, an extra of "SHOP_INFO_REQUEST" gives false, so the caller opens
                // its pending screen, while a null extra from an add or delete gives true.
                return "SHOP_INFO_REQUEST".equals(extra) ? false : true;
            default:
                return false;
        }
    }

    /** お気に入りの追加 (FAVORITE_REGIST が true) または削除を送る。FAVORITE_ID はお店の ID。 */
    static void favoriteChange(RootActivityImpl activity, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Bundle.getBoolean defaults to false, so a bundle without FAVORITE_REGIST sends a delete;
        // a missing FAVORITE_ID is sent as shop_id=0.
        String requestType = bundle.getBoolean("FAVORITE_REGIST") ? "FAVORITE_REGIST_REQUEST" : "FAVORITE_DELETE_REQUEST";
        activity.networkAccessor.startRequest(requestType, activity,
                userQuery(activity) + "&shop_id=" + bundle.getInt("FAVORITE_ID"), null);
    }
}
