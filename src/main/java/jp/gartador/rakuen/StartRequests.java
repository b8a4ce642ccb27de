/*
 * Runs RootActivityImpl's start-up steps and handles some of their answers. settingsLoaded fills
 * appConfig2 and then asks for GET_VERSION_UPDATE. onResult stores the versions from that answer
 * and runs AppVersionChecker; a result of 1 opens a dialog that only its store button closes. A
 * TokenNew answer saves the new access token and sends again the request packed in extra. handle
 * and onResult return false for anything they do not take, so the caller can pass it on.
 */
package jp.gartador.rakuen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.storage.AppSettings;
import jp.gartador.rakuen.network.accessor.AppVersionChecker;

/**
 * 起動まわりの要求 (RootActivityImpl から呼ぶ)。アプリ設定を読んだ後の設定の第二部 (appConfig2) と
 * バージョンの確認 (GET_VERSION_UPDATE → AppVersionChecker)、アクセストークンの取り直し (TokenNew:
 * 新しいトークンを保存し、失敗した要求を送り直す)、必須項目の入力漏れ (ATTR_ALERT) の警告。
 */
final class StartRequests {

    private static final String TAG = "StartRequests";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private StartRequests() {
    }

    /** アプリ設定 (APP_SETING_OMISE) を読んだ: 設定の第二部を埋め、バージョンの確認を始める */
    static void settingsLoaded(RootActivityImpl activity) {
        // appConfig2 is loaded before the version request goes out, so setVersions in onResult
        // works on a filled config.
        RootActivityImpl.appConfig2.loadSettings(RootActivityImpl.appInfo);
        activity.networkAccessor.startRequest("GET_VERSION_UPDATE", activity, null, null);
    }

    /** 画面からの通知を処理したら true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        // Only the action is checked here; tag and params are not read.
        if ("ATTR_ALERT".equals(action)) {
            // 必須項目が入力されていない
            activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                    activity.getString(R.string.dialog_required_input), activity.getString(R.string.dialog_button_close));
            return true;
        }
        return false;
    }

    /** 応答を処理したら true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "TokenNew":
                // The token is saved under activity.appId before resend runs.
                AppSettings.getInstance(activity).setAccessToken(activity.appId, RootActivityImpl.xmlValue(response, "access_token"));
                resend(activity, extra);
                return true;
            case "GET_VERSION_UPDATE":
                // エラーの応答は "error" (確認の結果は「問題なし」)
                boolean error = response.contains("<error>");
                // Both versions are read only when the response has no "<error>" anywhere in it;
                // otherwise the min version becomes an empty string.
                RootActivityImpl.appConfig2.setVersions(error ? "error" : RootActivityImpl.xmlValue(response, "latest_version"),
                        error ? "" : RootActivityImpl.xmlValue(response, "min_version"));
                AppVersionChecker checker = new AppVersionChecker(activity);
                // Only result 1 opens the prompt; any other result leaves the screen as it is. The
                // listener is attached before checkVersion runs.
                checker.setListener(result -> {
                    if (result == 1) {
                        showUpdatePrompt(activity);
                    }
                });
                checker.checkVersion(activity);
                checker.release();
                return true;
            default:
                return false;
        }
    }

    /** トークンエラーで止まった要求 ("種類:extra:パラメーター") を送り直す */
    private static void resend(RootActivityImpl activity, String packed) {
        if (packed == null) {
            return;
        }
        // Only the first two colons split the string. For "A:null:x=1:y" the type is "A", extra is
        // "null" and the parameters are "x=1:y". With fewer than two colons nothing is sent.
        int first = packed.indexOf(':');
        int second = first < 0 ? -1 : packed.indexOf(':', first + 1);
        if (second < 0) {
            return;
        }
        String extra = packed.substring(first + 1, second);
        // A literal "null" in the middle part means no extra and is passed as null.
        activity.networkAccessor.startRequest(packed.substring(0, first), activity, packed.substring(second + 1),
                extra.equals("null") ? null : extra);
    }

    /** アップデートが必要: ストアのアプリのページへ案内する */
    private static void showUpdatePrompt(RootActivityImpl activity) {
        // No dialog is built for an activity that is finishing.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.version_update_title)
                .setMessage(R.string.version_update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.version_update_button, (dialog, which) -> {
                    try {
                        // If no app handles the market URI, the error is only logged and the
                        // dialog closes without leaving the app.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "no store app", e);
                    }
                })
                .show();
    }
}
