/*
 * Handles the point actions for the root activity. handle spends points, or collects them, from a
 * scanned point QR code through MemberPointApi. start builds the form query for the
 * GET_POINT_UNIVA or GET_CART_PLUS lookup and sends it through the activity's networkAccessor.
 * onResult parses the answer to that lookup into the shared static store and then opens the card
 * screen. Every method returns false for anything it does not own, so RootActivityImpl can go on
 * to the next helper. The request names that start sends are the same types that come back to
 * onResult.
 */
package jp.gartador.rakuen;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppCommonData;
import app.settings.CartPlusData;
import app.settings.PointInfo;
import jp.gartador.rakuen.fragment.memberpoint.MemberPointApi;
import kotlin.Unit;

/**
 * ポイントの要求 (RootActivityImpl から呼ぶ)。
 * 読み取り画面がポイントの QR コードを読んだ (qrcode_point): 支払いの確認 (AmountConfirmationFragment) から
 * 来たときは api/point/usage でポイントを使って AmountSuccessFragment を開き、ポイントカード
 * (MemberPointFragment2, IS_SCAN_POINT_QRCODE) から来たときは api/point/QR でポイントを受け取ってカードへ戻る
 * (戻ると残高を読み直す)。
 * UNIVA と Cart-Plus のログイン (GET_POINT_UNIVA_REQUEST_START, GET_CART_PLUS_REQUEST_START) は、設定に
 * ある JSON のポイント照会 (URL_GET_POINT_UNIVA の url_get_point) に送り、答えを PointInfo (dataStore2) /
 * CartPlusData (cartPlusDetails) に読んでカードを開く。
 */
final class PointRequests {

    /**
     * Passed as the caller tag when the scan branch asks the activity to go back one screen.
     */
    private static final String TAG = "PointRequests";

    /**
     * These are full class names, because openScreen creates screens by reflection from the name.
     * A name that does not resolve to a class makes openScreen log the name and open nothing.
     */
    static final String AMOUNT_SUCCESS = "jp.gartador.rakuen.fragment.memberpoint.AmountSuccessFragment";
    static final String UNIVA_DETAIL = "app.point.univa.PointUnivaDetailFragment";
    static final String CART_PLUS_CARD = "app.point.PointCardFragment";

    private PointRequests() {
    }

    /** 読み取ったポイントの QR コードなら送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        if (!"qrcode_point".equals(action)) {
            return false;
        }
        // If params is missing or is not a Bundle, an empty Bundle is used instead. The QR id is
        // then "" and the point and amount inputs fall back to 0, so the call still goes out
        // rather than failing here.
        Bundle bundle = params instanceof Bundle ? (Bundle) params : new Bundle();
        String id = bundle.getString("QRCODE_ID", "");
        if (bundle.getBoolean("IS_SCAN_POINT_QRCODE", false)) {
            // Both callbacks return Unit.INSTANCE because MemberPointApi takes Kotlin function
            // types. The scan branch does not read the answer data; it only asks the activity to
            // go back.
            MemberPointApi.INSTANCE.fetchQrPoint(activity, id, data -> {
                activity.navigateTo(TAG, "page_back", null);
                return Unit.INSTANCE;
            });
        } else {
            MemberPointApi.INSTANCE.usePoint(activity, id, bundle.getInt("POINT_INPUT", 0), bundle.getInt("AMOUNT_INPUT", 0), data -> {
                // The point, time stamp and shop name from the usage answer become the arguments
                // of the success screen. That screen is opened with a back-stack entry.
                Bundle result = new Bundle();
                result.putInt("POINT_USE", data.getPoint());
                result.putString("POINT_USE_TIME_STAMP", data.getTimestamp());
                result.putString("POINT_USE_SHOP_NAME", data.getShop_name());
                activity.openScreen(AMOUNT_SUCCESS, result, true);
                return Unit.INSTANCE;
            });
        }
        return true;
    }

    /** UNIVA / Cart-Plus のログインなら照会を送って true (入力はメールアドレス・フリガナの欄と同じキー) */
    static boolean start(RootActivityImpl activity, String requestType, Bundle extra) {
        // Maps each start type to the request name that the loader sends. Any other type, or a
        // null extra, sends nothing and returns false, so the caller sends the type unchanged.
        String request = "GET_POINT_UNIVA_REQUEST_START".equals(requestType) ? "GET_POINT_UNIVA"
                : "GET_CART_PLUS_REQUEST_START".equals(requestType) ? "GET_CART_PLUS" : null;
        if (request == null || extra == null) {
            return false;
        }
        // Both fields go through Uri.encode, so a space in either one is sent as %20, and a
        // missing key sends an empty value. Only the UNIVA request puts client_id in front, which
        // gives "client_id=…&mail_address=…&name_kana=…".
        String query = "mail_address=" + Uri.encode(extra.getString("mail_address", ""))
                + "&name_kana=" + Uri.encode(extra.getString("name_kana", ""));
        if (request.equals("GET_POINT_UNIVA")) {
            query = "client_id=" + Uri.encode(AppCommonData.getInstance().getClientIdUniva()) + "&" + query;
        }
        activity.networkAccessor.startRequest(request, activity, query, requestType);
        return true;
    }

    /** 照会の答えなら読んでカードを開き true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "GET_POINT_UNIVA":
                PointInfo info = new PointInfo();
                info.parse(json(response));
                // The parsed object replaces the shared store before any screen opens, so the
                // detail screen reads this answer even when the result code is not "200".
                RootActivityImpl.dataStore2 = info;
                if ("200".equals(info.resultCode)) {
                    // カードの画面は組み立て終えてからローディングを消す
                    activity.openScreen(UNIVA_DETAIL, null, true);
                } else {
                    activity.setLoadingDialog(false);
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(R.string.dialog_error_univa), activity.getString(R.string.dialog_button_close));
                }
                return true;
            case "GET_CART_PLUS":
                CartPlusData card = new CartPlusData();
                card.parse(json(response));
                RootActivityImpl.cartPlusDetails = card;
                // code が 200 でなければカードの画面が読み込みのエラーを出す
                activity.openScreen(CART_PLUS_CARD, null, true);
                return true;
            default:
                return false;
        }
    }

    /**
     * An unparsable body becomes an empty JSONObject, so parse always gets an object and a bad
     * answer does not throw out of onResult.
     */
    private static JSONObject json(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
