/*
 * Dispatches partner actions along three routes. Ticket actions go through networkAccessor with a
 * users_id query and come back to onResult. TeltaLor actions are posted as URL-encoded forms on a
 * new thread and delivered to onTeltalor on the main thread. FuturePay card registration is sent
 * as SOLVAREN_REGIST, with the INSTALL flag carried in the extra until the reply opens the
 * activation screen. Screens are reached through activity.currentFragment, except the ticket
 * refresh, which looks in R.id.container.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.storage.AppSettings;
import app.teltalor.sms.SmsTelFragment;
import app.teltalor.sms.TeltaLorSmsCodeFragment;
import app.ticket.TicketDetailFragment;
import app.ticket.TicketListFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import solvaren.SolvaRenRegistFragment;

/**
 * 提携サービスの要求 (RootActivityImpl から呼ぶ)。チケット (update_ticket / update_read_ticket /
 * ticket_use_ticket) は旧 XML API で送り、応答のチケット一覧を ticketManager に読み直して表示中の画面を
 * 更新する。テルタローの SMS 認証 (request_teltalor_api_sms_tel / _sms_code / _user_status) は
 * teltalor_api_base_url へ送り、結果を表示中の画面へ返す。FuturePay のカードは、照会できたカード番号
 * (solvaren_regist_number) を会員情報に入れて SOLVAREN_REGIST でアプリのサーバーに登録し、有効化の画面
 * (REGISTRATION) を開く。その画面の登録ボタン (solvaren_activate) でカードを有効にする。
 */
final class PartnerRequests {

    private static final String TAG = "PartnerRequests";

    private PartnerRequests() {
    }

    /** 提携サービスの要求なら送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        // Non-Bundle params become an empty Bundle, so every lookup falls back to its default: ""
        // for strings and 0 for getInt.
        Bundle bundle = params instanceof Bundle ? (Bundle) params : new Bundle();
        switch (action) {
            case "update_ticket":
                activity.networkAccessor.startRequest("TICKET_REQUEST", activity, userQuery(activity), null);
                return true;
            case "update_read_ticket":
                activity.networkAccessor.startRequest("TICKET_READ_REQUEST", activity,
                        userQuery(activity) + "&tickets_id=" + bundle.getString("TICKET_ID", ""), null);
                return true;
            case "ticket_use_ticket":
                activity.setLoadingDialog(true);
                activity.networkAccessor.startRequest("TICKET_USE_REQUEST", activity,
                        userQuery(activity) + "&id=" + bundle.getInt("ID") + "&number=" + bundle.getInt("NUMBER"), null);
                return true;
            case "request_teltalor_api_sms_tel":
                // Each form value goes through enc, so spaces and symbols in the numbers cannot
                // break the form body.
                teltalor(activity, "sms/tel", "telephone=" + enc(bundle.getString("telephone", ""))
                        + "&mobile_number=" + enc(bundle.getString("mobile_number", "")), action, bundle);
                return true;
            case "request_teltalor_api_sms_code":
                teltalor(activity, "sms/code", "code=" + enc(bundle.getString("code", ""))
                        + "&mobile_number=" + enc(bundle.getString("mobile_number", "")), action, bundle);
                return true;
            case "request_teltalor_api_user_status":
                teltalor(activity, "user/status", "mobile_number=" + enc(bundle.getString("mobile_number", "")), action, bundle);
                return true;
            case "solvaren_regist_number":
                if (activity.currentFragment instanceof SolvaRenRegistFragment) {
                    SolvaRenRegistFragment regist = (SolvaRenRegistFragment) activity.currentFragment;
                    regist.saveCardNumber();
                    activity.setLoadingDialog(true);
                    // 有効化の画面へ INSTALL を引き継ぐ
                    activity.networkAccessor.startRequest("SOLVAREN_REGIST", activity, userQuery(activity) + regist.getCardNumberParam(),
                            String.valueOf(regist.getArguments().getBoolean("INSTALL")));
                }
                return true;
            case "solvaren_activate":
                if (activity.currentFragment instanceof SolvaRenRegistFragment) {
                    ((SolvaRenRegistFragment) activity.currentFragment).activateCard();
                }
                return true;
            default:
                return false;
        }
    }

    /** チケットの応答なら処理して true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "TICKET_REQUEST":
                // The shared ticketManager is rebuilt in place, so every screen that reads it sees
                // the new list once this reply is handled.
                RootActivityImpl.ticketManager.clearTickets();
                RootActivityImpl.ticketManager.parseXml(response);
                RootActivityImpl.ticketManager.markExpired();
                RootActivityImpl.ticketManager.filterActive();
                RootActivityImpl.ticketManager.expandSplits();
                RootActivityImpl.ticketManager.sortTickets();
                RootActivityImpl.ticketManager.countUsable();
                activity.setLoadingDialog(false);
                // 表示中の画面 (戻った画面も。currentFragment は開いた画面のまま)
                androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof TicketListFragment) {
                    ((TicketListFragment) shown).refreshList();
                } else if (shown instanceof TicketDetailFragment) {
                    ((TicketDetailFragment) shown).reload();
                }
                return true;
            case "TICKET_USE_REQUEST":
                // 使ったあとの残り枚数を読み直す
                activity.networkAccessor.startRequest("TICKET_REQUEST", activity, userQuery(activity), null);
                return true;
            case "TICKET_READ_REQUEST":
                // Read-mark replies need no follow-up, but are still claimed so no other handler
                // sees them.
                return true;
            case "SOLVAREN_REGIST":
                activity.setLoadingDialog(false);
                // An error reply stops here, so the activation screen opens only after a
                // successful registration.
                if (response.contains("<error>")) {
                    activity.showAlertDialog(activity.getString(R.string.dialog_server_error_title),
                            activity.getString(R.string.future_pay_regist_server_error), activity.getString(R.string.dialog_button_close));
                    return true;
                }
                Bundle activation = new Bundle();
                activation.putBoolean("REGISTRATION", true);
                // parseBoolean gives false for anything but "true", a null extra included.
                activation.putBoolean("INSTALL", Boolean.parseBoolean(extra));
                activity.navigateTo(TAG, "move_solvaren_regist", activation);
                return true;
            default:
                return false;
        }
    }

    private static String userQuery(RootActivityImpl activity) {
        return "users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /**
     * Form encoding turns spaces into "+", so "090 1" becomes "090+1". Java always supports UTF-8,
     * so the fallback to the raw value does not run.
     */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /** テルタロー API へ送り、応答を main スレッドで画面へ返す */
    private static void teltalor(final RootActivityImpl activity, final String path, final String form, final String action, final Bundle bundle) {
        activity.setLoadingDialog(true);
        final String url = CommonMethod.concatStrings(activity.getString(R.string.teltalor_api_base_url), path);
        // Android does not allow network calls on the main thread; the Handler brings the answer
        // back to the thread where views may be touched.
        new Thread(() -> {
            String answer = post(url, form);
            new Handler(Looper.getMainLooper()).post(() -> onTeltalor(activity, action, bundle, answer));
        }).start();
    }

    static String post(String url, String form) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null, hence the check
            // below.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(buffer);
            }
            // Any status other than 200, such as 201 or 404, and any exception give "", so callers
            // see one failure value.
            return status == 200 ? buffer.toString("UTF-8") : "";
        } catch (Exception e) {
            Log.w(TAG, url, e);
            return "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void onTeltalor(RootActivityImpl activity, String action, Bundle bundle, String answer) {
        activity.setLoadingDialog(false);
        JSONObject json;
        try {
            // An empty or non-JSON answer becomes an empty object, so result falls back to "NG".
            json = new JSONObject(answer);
        } catch (Exception e) {
            json = new JSONObject();
        }
        String result = json.optString("result", "NG");
        if (action.equals("request_teltalor_api_sms_tel")) {
            // The SMS screens get every result, "NG" included, while user/status acts only on
            // "OK".
            if (activity.currentFragment instanceof SmsTelFragment) {
                ((SmsTelFragment) activity.currentFragment).onSmsResult(result);
            }
        } else if (action.equals("request_teltalor_api_sms_code")) {
            if (activity.currentFragment instanceof TeltaLorSmsCodeFragment) {
                ((TeltaLorSmsCodeFragment) activity.currentFragment).handleSmsResult(result, json.optBoolean("store"));
            }
        } else if (result.equals("OK")) {
            // 利用者の状態: 店舗の登録がまだなら完了画面 (登録・ログインの案内)、確認だけならホームか店舗登録へ
            boolean store = json.optBoolean("store");
            // With a response_tag ending in "_set_store", a user without a store goes to the
            // completion screen. Without that tag, such a user gets the my-shop web page instead.
            if (bundle.getString("response_tag", "").endsWith("_set_store")) {
                activity.navigateTo(TAG, store ? "move_home" : "move_teltalor_sms_complete", null);
            } else if (store) {
                activity.navigateTo(TAG, "move_home", null);
            } else {
                activity.openWebPage(CommonMethod.concatStrings(activity.getString(R.string.teltalor_web_base_url),
                        activity.getString(R.string.teltalor_url_myshop)));
            }
        }
    }
}
