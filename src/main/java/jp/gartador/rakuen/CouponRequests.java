/*
 * Sends the legacy coupon requests and handles their answers, which all read or refill the static
 * RootActivityImpl.couponData. Opening the coupon list runs APPS_REQUEST_COUPON and then
 * COUPON_REQUEST. A finished scratch runs COUPON_SCRATCH_REQUEST, then APPS_REQUEST_COUPON, then
 * COUPON_REQUEST, carrying the coupon ID as the extra string so the last step can reopen that
 * coupon's detail. Using a coupon sends COUPON_USE_REQUEST and passes success or failure to the
 * detail screen that is shown when the answer arrives.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.Date;

import app.storage.AppSettings;
import jp.gartador.rakuen.fragment.CouponDetailFragment;

/**
 * 旧 API のクーポンの要求 (RootActivityImpl から呼ぶ)。
 * クーポン一覧を開く前に APPS_REQUEST_COUPON (お店のクーポン) と COUPON_REQUEST (会員のクーポン) を
 * couponData に読む (ContentNavigationService と同じ手順)。詳細画面の COUPON_USE と scratch_clear を送り、
 * 結果を詳細画面へ返す。
 */
final class CouponRequests {

    private static final String TAG = "CouponRequests";

    /** クーポンを読み込んでから開く画面 */
    static final String LIST = "jp.gartador.rakuen.fragment.CouponListFragment";

    private CouponRequests() {
    }

    /**
     * Query prefix shared by every request here, e.g. "apps_id=7&users_id=<stored user ID for app
     * 7>"; neither value is URL-encoded.
     */
    private static String userQuery(RootActivityImpl activity) {
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** クーポンの要求なら送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        // Params that are null or not a Bundle become an empty Bundle, so getInt("COUPON_ID") then
        // yields 0 instead of throwing.
        Bundle bundle = params instanceof Bundle ? (Bundle) params : new Bundle();
        switch (action) {
            case "COUPON_USE":
                // 応答まで読み込み中 (詳細画面の「はい」が止めたヘッダー・フッターのタップも応答で戻る)
                activity.setLoadingDialog(true);
                activity.networkAccessor.startRequest("COUPON_USE_REQUEST", activity,
                        userQuery(activity) + "&id=" + bundle.getInt("COUPON_ID"), null);
                return true;
            case "scratch_clear":
                // 削り終えた: 削った印を送り、読み直した詳細を開き直す
                activity.setLoadingDialog(true);
                // The coupon ID also travels as the extra, e.g. "42", and is passed on unchanged
                // until the COUPON_REQUEST answer parses it back to reopen the detail.
                activity.networkAccessor.startRequest("COUPON_SCRATCH_REQUEST", activity,
                        userQuery(activity) + "&id=" + bundle.getInt("COUPON_ID"), String.valueOf(bundle.getInt("COUPON_ID")));
                return true;
            case "coupon_stamp_end":
                Log.i(TAG, "coupon stamp shown");
                return true;
            default:
                return false;
        }
    }

    /**
     * クーポンの応答なら処理して true。一覧を開く前の COUPON_REQUEST は false を返し、呼び出し側が
     * 待っている画面を開く。
     */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "APPS_REQUEST_COUPON":
                // Coupons are reset and reparsed before COUPON_REQUEST is sent, so the entry
                // cleanup below works on the fresh coupon set; forwarding the extra keeps a
                // scratch flow recognisable.
                RootActivityImpl.couponData.resetCoupons();
                RootActivityImpl.couponData.parseXml(response);
                RootActivityImpl.couponData.filterCoupons();
                activity.networkAccessor.startRequest("COUPON_REQUEST", activity, userQuery(activity), extra);
                // 残り日数はこの時刻を基準に数える
                AppSettings.getInstance(activity).setSystemTime(activity.appId, new Date().getTime());
                return true;
            case "COUPON_REQUEST":
                RootActivityImpl.couponData.resetEntries();
                RootActivityImpl.couponData.parseXml(response);
                RootActivityImpl.couponData.removeUsedOrExpired();
                RootActivityImpl.couponData.removeRepeatedEntries();
                RootActivityImpl.couponData.removeUnavailableEntries();
                RootActivityImpl.couponData.sortEntries();
                // A null extra means the list-opening flow rather than a scratch, so returning
                // false tells the caller to open its waiting screen.
                if (extra == null) {
                    return false;
                }
                // 削ったクーポンの詳細を開き直す
                activity.setLoadingDialog(false);
                // The old detail is left first and a new one is opened for the same ID, so it
                // shows the reloaded entries.
                activity.navigateTo(TAG, "page_back", null);
                Bundle detail = new Bundle();
                detail.putInt("COUPON_ID", Integer.parseInt(extra));
                activity.navigateTo(TAG, "move_coupon_detail", detail);
                return true;
            case "COUPON_SCRATCH_REQUEST":
                // An error answer only clears the loading dialog; the coupon data is not reloaded.
                if (response.contains("<error>")) {
                    activity.setLoadingDialog(false);
                    return true;
                }
                activity.networkAccessor.startRequest("APPS_REQUEST_COUPON", activity, userQuery(activity), extra);
                return true;
            case "COUPON_USE_REQUEST":
                activity.setLoadingDialog(false);
                // The result reaches only a detail screen still shown when the answer arrives;
                // otherwise it is dropped after the dialog closes.
                Fragment current = activity.currentFragment;
                if (current instanceof CouponDetailFragment) {
                    ((CouponDetailFragment) current).handleUseResult(!response.contains("<error>"));
                }
                return true;
            default:
                return false;
        }
    }
}
