/*
 * Maps each member-service action to a path on the configured server, sends the screen's bundle as
 * a form on a new thread, and handles the answer back on the main thread in onAnswer. The loading
 * dialog is shown before sending and is always cleared first thing in onAnswer. Results pass to
 * later screens through static RootActivityImpl fields (pointParser, clipboardHelper) and through
 * the stored member ID, which the point request reads back.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.history.LoginHakujuFragment;
import app.settings.AppCommonData;
import app.settings.HakujuHistoryParser;
import app.settings.HakujuPointParser;
import app.storage.AppSettings;

/**
 * 白寿の会員サービスの要求 (RootActivityImpl から呼ぶ)。ログイン (request_login_hakuju)、会員登録
 * (request_regist_user_hakuju)、郵便番号の住所 (get_location_hakuju)、ポイント履歴 (request_hakuju_get_point)
 * を白寿の会員サーバー (設定の hakuju_url) へ画面の値のままフォームで送り、応答 (root の XML、result が OK か NG)
 * で画面を進める。ログインと会員登録の応答の会員 ID は設定 hakuju_id_&lt;appId&gt; に残す。
 */
final class HakujuRequests {

    private static final String TAG = "HakujuRequests";

    private HakujuRequests() {
    }

    /** 白寿の要求なら送って true */
    static boolean handle(RootActivityImpl activity, String action, Object params) {
        Bundle bundle = params instanceof Bundle ? (Bundle) params : new Bundle();
        String path;
        switch (action) {
            case "request_login_hakuju":
                path = "login/";
                break;
            case "request_regist_user_hakuju":
                path = "regist_user/";
                break;
            case "get_location_hakuju":
                path = "get_location/";
                break;
            case "request_hakuju_get_point":
                // ポイントカードの画面はログインした会員の ID を持たない: 設定に残した ID で送る
                bundle.putString("hakuju_id", AppSettings.getInstance(activity).getString(idKey(activity)));
                path = "point/";
                break;
            default:
                return false;
        }
        activity.setLoadingDialog(true);
        final String url = AppCommonData.getInstance().getHakujuUrl() + path;
        final String form = form(bundle);
        // The POST runs off the main thread; the answer is posted to the main looper because
        // onAnswer updates screens and the dialog.
        new Thread(() -> {
            String answer = PartnerRequests.post(url, form);
            new Handler(Looper.getMainLooper()).post(() -> onAnswer(activity, action, answer));
        }).start();
        return true;
    }

    private static String idKey(RootActivityImpl activity) {
        return "hakuju_id_" + activity.appId;
    }

    private static String form(Bundle bundle) {
        StringBuilder form = new StringBuilder();
        // Every key in the bundle is sent in keySet order, which is not fixed, percent-encoded by
        // PartnerRequests.enc; null or non-string values are sent empty, e.g. id "a" and pw null
        // give "id=a&pw=".
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(PartnerRequests.enc(key)).append('=').append(PartnerRequests.enc(value == null ? "" : value));
        }
        return form.toString();
    }

    /** 応答の root 直下の要素の文字列。なければ "" */
    private static String value(String xml, String name) {
        // Takes the first matching element anywhere in the text, and only one holding no nested
        // tags; e.g. "<result>OK</result>" gives "OK".
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static void onAnswer(RootActivityImpl activity, String action, String answer) {
        activity.setLoadingDialog(false);
        // Anything other than exactly "OK", including a missing result element, is treated as
        // failure.
        boolean ok = value(answer, "result").equals("OK");
        switch (action) {
            case "request_login_hakuju":
                // The login screen may have been left while the request ran, so it is updated only
                // if it is still current.
                LoginHakujuFragment login = activity.currentFragment instanceof LoginHakujuFragment
                        ? (LoginHakujuFragment) activity.currentFragment : null;
                if (login != null) {
                    // Cleared on success and failure alike, so the screen accepts another attempt.
                    login.loginInProgress = false;
                }
                if (ok) {
                    // 会員 ID を残し、応答のカードの種類とポイントでポイントカードを開く
                    AppSettings.getInstance(activity).putString(idKey(activity), value(answer, "hakuju_id"));
                    HakujuPointParser card = new HakujuPointParser();
                    card.parseXml(answer);
                    // The parsed card goes into a static field for the point-card screen opened
                    // next.
                    RootActivityImpl.pointParser = card;
                    activity.openScreen("app.history.PointCardHakujuFragment", null, true);
                } else if (login != null) {
                    login.showLoginError(activity.getString(R.string.hakuju_login_error));
                }
                break;
            case "request_regist_user_hakuju":
                if (ok) {
                    // 登録の完了の画面は、発行された会員 ID を設定から読んで出す
                    AppSettings.getInstance(activity).putString(idKey(activity), value(answer, "hakuju_id"));
                    activity.openScreen("app.history.RegisterCompleteHakujuFragment", null, true);
                } else {
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(R.string.hakuju_regist_error), activity.getString(R.string.dialog_button_close));
                }
                break;
            case "get_location_hakuju":
                // The address is filled only on success and only while an address form is
                // registered.
                if (ok && activity.addressFormView != null) {
                    activity.addressFormView.setAddress(value(answer, "address"));
                }
                break;
            default:
                // request_hakuju_get_point (type_hakuju GET_HISTORY): 履歴を読み、履歴の画面を開く
                if (ok) {
                    HakujuHistoryParser history = new HakujuHistoryParser();
                    history.parseXml(answer);
                    // The history reaches the history screen through this static field, which is
                    // set before the screen opens.
                    RootActivityImpl.clipboardHelper = history;
                    activity.openScreen("app.history.HistoryHakujuFragment", null, true);
                } else {
                    activity.showAlertDialog(activity.getString(R.string.dialog_server_error_title),
                            activity.getString(R.string.hakuju_point_error), activity.getString(R.string.dialog_button_close));
                }
                break;
        }
    }
}
