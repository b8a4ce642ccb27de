/*
 * Drives the client side of a membership API: the public request methods build a JSON body or a
 * query string, bundle it with a URL path and an HTTP method, and restart a Loader whose id names
 * the operation. The nested loader runs the HTTP exchange on a background thread. It first sends a
 * probe to the same path to read a Digest challenge, then builds an Authorization header from
 * stored or bundled credentials. Results return through onLoadFinished into deliverResult, which
 * destroys the loader, stores credentials after a successful registration or login, shows a dialog
 * for "STATUS_CODE:" results and routes the string to the matching CtcCallback method. The host
 * activity must be a RootActivityImpl, since the loading indicator and member data are reached
 * through casts. Credentials, the nonce counter and the user id all share one SharedPreferences
 * file, named from the app prefix key and the container id.
 */
package app.ctc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.settings.AppCommonData;
import app.storage.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.EncryptedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LoaderCallbacks, so every loader it restarts reports back here, and loaders are
 * told apart only by their id.
 */
public class CtcManager implements LoaderManager.LoaderCallbacks {
    private CtcCallback callback;
    private Context context;
    /**
     * Static, so each new instance replaces the activity seen by every instance and by the nested
     * loader, which reads CtcManager.activity directly for asset reading and decryption.
     */
    private static FragmentActivity activity;
    private String tag = "CTCService";

    /**
     * The six codes serve both as loader ids for restartLoader and as the keys that deliverResult
     * and showErrorDialog compare against, so they have to stay distinct from each other.
     */
    private final int registerCode = 300000;
    private final int loginCode = 300001;
    private final int unregisterCode = 300002;
    private final int statusCode = 300003;
    private final int mypageCode = 300004;
    private final int cardCheckCode = 300005;

    private int timeoutMillis = 20000;

    private HashMap requestHeaders = new HashMap();
    private HashMap pendingParams = new HashMap();

    // =========================================================================
    // コールバックインターフェース
    // =========================================================================

    public interface CtcCallback {
        /**
         * Receives the raw body of a successful registration, or the "STATUS_CODE:" string of a
         * failed one once its error dialog is closed.
         */
        void onRegistered(String response);
        /**
         * Called for every non-null login result, including "STATUS_CODE:" error strings, right
         * after the error dialog appears, so implementations must check the content.
         */
        void onLoggedIn(String response);
        void onUnregistered(String response);
        void onStatusChecked(String response);
        void onCardChecked(String response);
        void onMypageLoaded(String response);
    }

    // =========================================================================
    // コンストラクタ
    // =========================================================================

    public CtcManager(FragmentActivity fragmentActivity, CtcCallback callback) {
        // The same activity is stored both in the static field and as the context, so the most
        // recently constructed manager decides which activity all loaders and dialogs use.
        activity = fragmentActivity;
        this.context = fragmentActivity;
        this.callback = callback;
    }

    // =========================================================================
    // 認証情報 SharedPreferences 操作
    // =========================================================================

    /**
     * SharedPreferences の CTC_ID / CTC_PASS をクリアする。
     */
    private void clearCredentials() {
        // Removing both keys makes hasStoredCredentials return false, and makes
        // fetchDigestAuthHeader fall back to the bundled asset credentials on the next request.
        String prefsName = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("CTC_ID");
        editor.remove("CTC_PASS");
        // apply writes to disk later but updates the in-memory preferences at once, so a digest
        // computed right afterwards already sees the keys removed.
        editor.apply();
    }

    /**
     * レスポンスJSONから CTC_ID / CTC_PASS を抽出し SharedPreferences に暗号化保存する。
     *
     * @param response APIレスポンスJSON文字列
     * @return 保存成功時 true、失敗時 false
     */
    private boolean saveCredentials(String response) throws JSONException {
        // Wraps whatever follows "user": up to ,"lastMemberLogin in quotes, e.g.
        // "user":123,"lastMemberLogin" becomes "user":"123","lastMemberLogin", so getString reads
        // it as text. A JSONException from malformed input propagates to deliverResult, which then
        // skips every callback.
        String quotedResponse = response.replace("user\":", "user\":\"").replace(",\"lastMemberLogin", "\",\"lastMemberLogin");
        JSONObject jsonObj = new JSONObject(quotedResponse);

        // Both keys must be present and non-null; otherwise nothing is written and false is
        // returned, leaving whatever credentials were stored before.
        if (!jsonObj.isNull("user") && !jsonObj.isNull("api")) {
            String user = jsonObj.getString("user");
            String api = jsonObj.getString("api");

            String prefKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
            SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Values are encrypted before they are stored, so every reader decrypts them, as
            // requestCardCheck, requestMypage and fetchDigestAuthHeader do.
            String encId = EncryptedPrefs.encrypt(activity, user);
            String encPass = EncryptedPrefs.encrypt(activity, api);

            editor.putString("CTC_ID", encId);
            editor.putString("CTC_PASS", encPass);
            editor.apply();

            return true;
        }

        return false;
    }

    // =========================================================================
    // Loader 生成
    // =========================================================================

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Only a bundle with a "params" key produces a CtcLoader; a null bundle, a missing key or
        // any exception yields null. Every request method here puts "params", even when it is
        // empty, so all of them reach the loader.
        String url;
        try {
            if (args != null) {
                url = args.getString("url");
                if (args.containsKey("params")) {
                    String requestMethod = args.getString("method");
                    String params = args.getString("params");
                    // CtcLoader treats the "url" value as a path appended to the configured base
                    // URL, and also uses it as the uri in the digest.
                    return new CtcLoader(activity, url, requestMethod, params);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e){
            return null;
        }
    }

    // =========================================================================
    // コールバック
    // =========================================================================
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader always produces a String, so the cast holds; null results are filtered in
        // deliverResult.
        deliverResult(loader, (String)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    /**
     * CTC会員登録API
     */
    public void requestRegistration() {

        ((RootActivityImpl)activity).setLoadingDialog(true);

        String url = AppCommonData.getInstance().getCtcDeviceAuth();

        String appUserNumber = ((RootActivityImpl)activity).memberInfo.getMemberId();

        String notificationId = ((RootActivityImpl)activity).memberInfo.getDeviceFcm();
        String deviceId = AppSettings.getInstance(context).getDeviceId();
        // Without a device id the request is abandoned: the indicator is hidden and a generic
        // dialog is shown with id -1. That id matches no code, so closing the dialog triggers no
        // callback.
        if (TextUtils.isEmpty(deviceId)) {
            ((RootActivityImpl)activity).setLoadingDialog(false);
            showErrorDialog(-1L, "");
            return;
        }

        String appVersion = ((RootActivityImpl)activity).memberInfo.getAppVersion();

        // Pads the numeric member id to seven digits, e.g. "123" becomes "0000123"; a non-numeric
        // id makes Integer.valueOf throw NumberFormatException out of this method.
        String appUserId = String.format("%07d", Integer.valueOf(appUserNumber));

        // Built by concatenation, so these values are inserted verbatim between the quotes.
        String params = "{ \"appUserId\":\"" + appUserId + "\",\"notificationId\":\"" + notificationId + "\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + appVersion + "\" }";

        // notificationIdが空の場合はnotificationIdなしでリクエスト
        if (notificationId == null || notificationId.length() == 0) {
            params = "{ \"appUserId\":\"" + appUserId + "\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + appVersion + "\" }";
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        bundle.putString("params", params);

        // restartLoader replaces any loader already registered under this id, so a repeated call
        // supersedes the earlier request instead of queuing behind it.
        activity.getSupportLoaderManager().restartLoader(registerCode, bundle, this);
    }

    /**
     * CTCログインAPI
     */
    public void requestLogin(String loginId, String password) {

        ((RootActivityImpl)activity).setLoadingDialog(true);

        String url = AppCommonData.getInstance().getCtcMembersAuth();

        String appUserNumber = ((RootActivityImpl)activity).memberInfo.getMemberId();

        String notificationId = ((RootActivityImpl)activity).memberInfo.getDeviceFcm();
        String deviceId = AppSettings.getInstance(context).getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            ((RootActivityImpl)activity).setLoadingDialog(false);
            showErrorDialog(-1L, "");
            return;
        }

        // 既存の認証情報をクリア
        clearCredentials();

        // Because the credentials were cleared just above, fetchDigestAuthHeader signs this login
        // with the bundled asset credentials, and a failed login leaves no credentials stored.
        String appVersion = ((RootActivityImpl)activity).memberInfo.getAppVersion();

        // Same seven-digit padding as registration, e.g. "45" becomes "0000045".
        String appUserId = String.format("%07d", Integer.valueOf(appUserNumber));

        // ログインID・パスワードはJSON文字列としてエスケープする
        String params = "{ \"appUserId\":\"" + appUserId + "\",\"notificationId\":\"" + notificationId + "\",\"loginId\":" + JSONObject.quote(loginId) + ",\"password\":" + JSONObject.quote(password) + ",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + appVersion + "\", \"os\":2 }";

        // notificationIdが空の場合はnotificationIdなしでリクエスト
        if (notificationId == null || notificationId.length() == 0) {
            params = "{ \"appUserId\":\"" + appUserId + "\",\"loginId\":" + JSONObject.quote(loginId) + ",\"password\":" + JSONObject.quote(password) + ",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + appVersion + "\", \"os\":2 }";
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        bundle.putString("params", params);

        // The result arrives in deliverResult under loginCode, where a non-error response is
        // parsed and its user and api values become the new stored credentials.
        activity.getSupportLoaderManager().restartLoader(loginCode, bundle, this);
    }

    /**
     * 認証状態を確認する
     *
     * @return true: ID/PASSが保存済み, false: 未保存
     */
    public boolean hasStoredCredentials() {
        // Checks only that both encrypted strings are non-empty and does not decrypt them, so
        // values that fail to decrypt still count as present.
        String prefKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
        SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        String id = prefs.getString("CTC_ID", "");
        String pass = prefs.getString("CTC_PASS", "");
        return id != null && id.length() > 0 && pass != null && pass.length() > 0;
    }

    // =========================================================================
    // 結果振り分け
    // =========================================================================
    public void deliverResult(Loader loader, String response) {
        // Loader ids are ints but are held here as a long; the int codes widen exactly, so the
        // equality checks below still match.
        try {
            long id = loader.getId();
            // The loader is destroyed before any branching, so the next request with the same id
            // starts fresh. The finally block hides the loading indicator on every path, including
            // the early return on null.
            activity.getSupportLoaderManager().destroyLoader(loader.getId());
            // A null result gets no dialog and no callback.
            if (response == null) {
                return;
            }

            // 登録・ログイン成功時: CTC_ID, CTC_PASS をSharedPreferencesに暗号化保存
            if (id == registerCode || id == loginCode) {
                // Only non-error results are parsed. If user or api is missing, saveCredentials
                // returns false and routing continues; if parsing throws, the catch below skips
                // every callback.
                if (!response.startsWith("STATUS_CODE:")) {
                    saveCredentials(response);
                }
            }

            // Shown before routing. For registration, the callback is deferred to the dialog's
            // close button; for the other ids, the callback below runs right after the dialog
            // appears, with the same error string.
            if (response.startsWith("STATUS_CODE:")) {
                showErrorDialog(id, response);
            }

            // Registration alone suppresses the callback on error, because showErrorDialog
            // delivers it after clearing the credentials.
            if (id == registerCode) {
                if (!response.startsWith("STATUS_CODE:")) {
                    callback.onRegistered(response);
                }
            } else if (id == loginCode) {
                // The remaining ids receive any non-null result, error or not; a GET that gets an
                // unexpected status arrives as the literal "error".
                callback.onLoggedIn(response);
            } else if (id == unregisterCode) {
                callback.onUnregistered(response);
            } else if (id == statusCode) {
                callback.onStatusChecked(response);
            } else if (id == cardCheckCode) {
                callback.onCardChecked(response);
            } else if (id == mypageCode) {
                callback.onMypageLoaded(response);
            }
        }
        catch (JSONException e) {
        }
        finally
        {
            ((RootActivityImpl)activity).setLoadingDialog(false);
        }
    }

    // =========================================================================
    // 登録解除
    // =========================================================================
    /**
     * 登録解除
     */
    public void requestUnregister() {

        ((RootActivityImpl)activity).setLoadingDialog(true);

        // A POST with an empty body: executePost writes no output, and authentication comes only
        // from the digest header built from the stored credentials.
        String url = AppCommonData.getInstance().getCtcAmount();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        bundle.putString("params", "");

        activity.getSupportLoaderManager().restartLoader(unregisterCode, bundle, this);
    }

    /**
     * ステータス確認
     */
    public void requestStatus() {

        ((RootActivityImpl)activity).setLoadingDialog(true);

        // A GET with empty params, so executeGet adds no query string.
        String url = AppCommonData.getInstance().getCtcRequestCode();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        bundle.putString("params", "");

        activity.getSupportLoaderManager().restartLoader(statusCode, bundle, this);
    }

    /**
     * CTC連携カード確認API
     * @param cardNo 確認するカード番号
     */
    public void requestCardCheck(String cardNo) {

        // An empty card number is rejected before the loading indicator is shown; the dialog's id
        // is cardCheckCode, so closing it triggers no callback.
        if (cardNo == null || cardNo.length() == 0) {
            // CARDNO_NONE selects the card-number message, and no request is sent.
            showErrorDialog(cardCheckCode, "STATUS_CODE:CARDNO_NONE");
            return;
        }

        ((RootActivityImpl)activity).setLoadingDialog(true);

        // Reads the encrypted user id; when none is stored, an empty value is sent, giving a query
        // like "userId=&cardNo=1234".
        String prefsKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
        SharedPreferences prefs = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        String encryptedId = prefs.getString("CTC_ID", "");
        String userId = encryptedId;
        if (encryptedId != null && encryptedId.length() > 0) {
            userId = EncryptedPrefs.decrypt(activity, encryptedId);
        }

        String url = AppCommonData.getInstance().getCtcLinksCard();
        // For a GET the params become the query string, so the final URL is base + path +
        // "?userId=...&cardNo=...", with both values appended as given.
        String params = "userId=" + userId + "&cardNo=" + cardNo;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        bundle.putString("params", params);
        activity.getSupportLoaderManager().restartLoader(cardCheckCode, bundle, this);
    }

    /**
     * マイページAPI
     */
    public void requestMypage() {

        ((RootActivityImpl)activity).setLoadingDialog(true);

        // CTC_ID を SharedPreferences から取得
        String prefsKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
        // Same lookup as requestCardCheck: the decrypted user id, or an empty string when nothing
        // is stored.
        SharedPreferences prefs = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        String encryptedId = prefs.getString("CTC_ID", "");
        String userId = encryptedId;
        if (encryptedId != null && encryptedId.length() > 0) {
            userId = EncryptedPrefs.decrypt(activity, encryptedId);
        }

        String url = AppCommonData.getInstance().getCtcLinksNews();
        // Sent as the query string of a GET, e.g. base + path + "?userId=abc".
        String params = "userId=" + userId;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        bundle.putString("params", params);

        activity.getSupportLoaderManager().restartLoader(mypageCode, bundle, this);
    }

    /**
     * ID/PASS が SharedPreferences に保存済みの場合に true を返す。
     *
     * @return true: ID/PASS 保存済み, false: 未保存
     */
    public boolean isAuthenticated() {
        // Delegates to hasStoredCredentials, so true means the values are stored locally, not that
        // the server has accepted them.
        return hasStoredCredentials();
    }


    // =========================================================================
    // エラー表示
    // =========================================================================
    private void showErrorDialog(long id, String statusMessage) {
        // Defaults to the generic message; only exact matches of the three strings below select
        // another one. So "STATUS_CODE:-1", "STATUS_CODE:500" and the empty string passed for a
        // missing device id all show the generic text.
        String stMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_error_others);
        // 400 and 401 both select the same resource string.
        if (statusMessage.equals("STATUS_CODE:400")) {
            stMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_error404);
        } else if (statusMessage.equals("STATUS_CODE:401")) {
            stMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_error404);
        } else if (statusMessage.equals("STATUS_CODE:CARDNO_NONE")) {
            stMessage = activity.getResources().getString(R.string.ctc_mypage_dialog_cardno_error);
        }

        // The dialog is shown first and setCancelable(false) is then applied to it, so it can only
        // be dismissed with the close button, which is the only route to the registration failure
        // callback.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage
                        (
                                stMessage
                        )
                .setPositiveButton
                        (
                                activity.getResources().getString(R.string.dialog_button_close)
                                ,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The long id is narrowed back to int for the comparison.
                                        // Only a registration failure acts on close: it clears any
                                        // stored credentials and passes the error string to
                                        // onRegistered.
                                        if ((int) id == registerCode) {
                                            clearCredentials();
                                            callback.onRegistered(statusMessage);
                                        }
                                    }
                                }
                        )
                .show()
                .setCancelable(false);
    }


    // =========================================================================
    // AsyncTaskLoader サブクラス: HTTP通信Loader（汎用）
    // =========================================================================

    private static class CtcLoader extends AsyncTaskLoader {
        /**
         * Performs one HTTP request per instance on a background thread. loadInBackground picks
         * executeGet or executePost by the method string, and each of them first calls
         * fetchDigestAuthHeader.
         */
        private final String logTag = "CTCLoader";

        private final FragmentActivity activity;
        private final Resources resources;
        private final String baseUrl;
        private final String path;
        private final String httpMethod;
        /**
         * Holds a JSON body for POST or a query string for GET; an empty value means nothing is
         * sent.
         */
        private String requestBody;

        public CtcLoader(FragmentActivity fragmentActivity, String url, String method, String body) {
            super(fragmentActivity);
            this.activity = fragmentActivity;
            this.resources = fragmentActivity.getResources();
            // The base URL is read once at construction and prefixed to the path for every
            // connection, including the digest probe.
            this.baseUrl = AppCommonData.getInstance().getCtcBase();

            this.path = url;
            this.httpMethod = method;
            this.requestBody = body;
            // The returned agent string is discarded here; each execute method builds it again
            // when it sets the header.
            buildUserAgent();
        }

        // =====================================================================
        // nonce（CTC_NC）カウンタ管理
        // CTC_NC を 16進8桁文字列としてSharedPreferencesに保存し、
        // 呼び出しのたびに値を返却してからインクリメントする。
        // =====================================================================
        private String nextNonce() {
            // Returns the stored count and saves the next one: the first call returns "00000001"
            // and stores "00000002", and "0000000f" is followed by "00000010". commit writes
            // synchronously before the count is used, so the next call reads the incremented
            // value.
            String prefsKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
            SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String nc = sharedPreferences.getString("CTC_NC", "00000001");
            String nextNc = String.format("%08x", Integer.parseInt(nc, 16) + 1);
            editor.putString("CTC_NC", nextNc);
            editor.commit();
            return nc;
        }

        /**
         * Opens a separate probe connection to the same URL, with the request's method but with no
         * body or query, and builds a Digest Authorization value from the WWW-Authenticate header
         * of the reply. An empty string means no Digest challenge was found or an exception
         * occurred, and the caller then sends its request without authorization.
         */
        private String fetchDigestAuthHeader() {
            HttpURLConnection con = null;
            try {
                String fetchUrl = baseUrl + path;
                con = (HttpURLConnection)new URL(fetchUrl).openConnection();

                con.setRequestMethod(httpMethod);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept-Type", "application/json");
                con.setDoOutput(true);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setUseCaches(true);

                con.connect();

                // getHeaderFields reads the response, so the probe's reply is received here even
                // though its body is never read.
                Map<String, List<String>> headers = con.getHeaderFields();

                String wwwAuth = "";
                // Header names are compared case-sensitively, and the null key of the status line
                // is skipped; multiple values are concatenated with no separator.
                for (String key : headers.keySet()) {
                    if (key != null && key.equals("WWW-Authenticate")) {
                        for (String val : headers.get(key)) {
                            wwwAuth += val.toString();
                        }
                        break;
                    }
                }

                // A challenge that does not contain "Digest" yields no header.
                if (!wwwAuth.contains("Digest")) {
                    return "";
                }

                String realm = "";
                String qop = "";
                String nonce = "";
                String algorithm = "MD5";

                // The offsets below strip each parameter's key, its equals sign and its quotes.
                // They take the realm to be first, right after the scheme, and every other part to
                // start with the space that follows a comma.
                String[] parts = wwwAuth.split(",");
                for (String part : parts) {
                    if (part.contains("realm")) {
                        // The 14 skipped characters are Digest realm=" and the last character
                        // dropped is the closing quote, e.g. Digest realm="api" gives api.
                        realm = part.substring(14, part.length() - 1);        // realm="XXXX"
                    } else if (part.contains("qop")) {
                        // 6 skips ' qop="', e.g. ' qop="auth"' gives auth.
                        qop = part.substring(6, part.length() - 1);           // qop="XXXX"
                    } else if (part.contains("nonce")) {
                        // 8 skips ' nonce="', e.g. ' nonce="abc123"' gives abc123.
                        nonce = part.substring(8, part.length() - 1);         // nonce="XXXX"
                    } else if (part.contains("algorithm")) {
                        // 12 skips ' algorithm="' for a quoted value; when the challenge has no
                        // algorithm, MD5 stays.
                        algorithm = part.substring(12, part.length() - 1);
                    }
                }

                String userId = "";
                String userPass = "";

                // The asset supplies a fallback user id on its first line and a password on its
                // second; these sign the request whenever no usable credentials are stored, as
                // right after clearCredentials.
                String applicationPass = EncryptedPrefs.readAssetFile(CtcManager.activity, "data/ctc.dat");
                String[] list = applicationPass.split("\n");
                userId = list[0];
                userPass = list[1];

                String prefsKey = AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId();
                SharedPreferences prefs = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
                String encId = prefs.getString("CTC_ID", "");
                String encPass = prefs.getString("CTC_PASS", "");
                // Stored values replace the asset pair only when both decrypt to non-empty
                // strings.
                if (encId != null && encId.length() > 0 && encPass != null && encPass.length() > 0) {
                    String decId = EncryptedPrefs.decrypt(CtcManager.activity, encId);
                    String decPass = EncryptedPrefs.decrypt(CtcManager.activity, encPass);
                    if (decId != null && decId.length() > 0 && decPass != null && decPass.length() > 0) {
                        userId = decId;
                        userPass = decPass;
                    }
                }

                // Each probe consumes one count, so the counter rises by one per request, whether
                // or not the main request then succeeds.
                String nc = nextNonce();
                String cnonce = generateCnonce(16);

                // MD5 Digest with qop: HA1 is taken over user:realm:password, HA2 over method:uri,
                // and the response over HA1:nonce:nc:cnonce:qop:HA2. The uri is the path alone,
                // without the GET query string.
                String a1 = userId + ":" + realm + ":" + userPass;
                String a2 = httpMethod + ":" + path;

                String ha1 = EncryptedPrefs.md5Hex(a1);
                String ha2 = EncryptedPrefs.md5Hex(a2);

                String responseInput = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
                String digestResponse = EncryptedPrefs.md5Hex(responseInput);

                // qop, nc and algorithm are written unquoted; username, realm, nonce, uri,
                // response and cnonce are quoted.
                return "Digest"
                        + " username=\"" + userId + "\""
                        + ", realm=\"" + realm + "\""
                        + ", nonce=\"" + nonce + "\""
                        + ", uri=\"" + path + "\""
                        + ", algorithm=" + algorithm
                        + ", response=\"" + digestResponse + "\""
                        + ", qop=" + qop
                        + ", nc=" + nc
                        + ", cnonce=\"" + cnonce + "\"";

            } catch (MalformedURLException e) {
                // Each of these failures yields no header, so the main request goes ahead
                // unauthenticated.
                return "";
            } catch (NoSuchAlgorithmException e) {
                return "";
            } catch (UnsupportedEncodingException e) {
                return "";
            } catch (ProtocolException e) {
                return "";
            } catch (IOException e) {
                return "";
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * Draws each character with SecureRandom from 36 lowercase letters and digits; it is
         * called with 16, giving a 16-character client nonce.
         */
        private String generateCnonce(int length) {
            StringBuffer randomStr = new StringBuffer();
            String charStr = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random random = new SecureRandom();
            for (int i = 0; i < length; i++) {
                randomStr.append(charStr.charAt(random.nextInt(charStr.length())));
            }
            return randomStr.toString();
        }

        /**
         * Returns the body on 200, the Location value on 301, 303 or 307, and the literal "error"
         * on any other status. When an exception leaves no result, it returns
         * "STATUS_CODE:<code>", with -1 when no code could be read.
         */
        private String executeGet() {
            HttpURLConnection con = null;
            StringBuilder result = null;
            InputStream responseStream = null;
            int responseCode = -1;

            try {
                String fullUrl = baseUrl + path;
                // A non-empty requestBody becomes the query string, e.g. path "/news" with
                // "userId=abc" gives base + "/news?userId=abc".
                if (requestBody != null && requestBody.length() > 0) {
                    fullUrl = fullUrl + "?" + requestBody;
                }
                con = (HttpURLConnection)new URL(fullUrl).openConnection();

                con.setRequestMethod(httpMethod);
                con.setRequestProperty("Accept-Language", "jp");
                con.setRequestProperty("Accept-Type", "application/json");
                con.setRequestProperty("User-Agent", buildUserAgent());

                // Redirects are not followed, so the Location value can be returned to the caller
                // as the result.
                con.setInstanceFollowRedirects(false);

                con.setDoOutput(false);

                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setUseCaches(true);

                // The probe runs before connect, because request headers can no longer be set once
                // the connection is open.
                String authHeader = fetchDigestAuthHeader();
                if (authHeader.length() > 0) {
                    con.setRequestProperty("Authorization", authHeader);
                }
                con.connect();

                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == 307) {

                    String locationUrl = "";
                    result = new StringBuilder();

                    // Only the header named exactly Location is used; if there is none, the result
                    // stays empty and the method returns "STATUS_CODE:-1".
                    Map<String, List<String>> headers = con.getHeaderFields();
                    for (String key : headers.keySet()) {
                        if (key != null && key.equals("Location")) {
                            for (String val : headers.get(key)) {
                                locationUrl += val.toString();
                            }
                            break;
                        }
                    }
                    result.append(locationUrl);

                } else if (status == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    // getContentLength returns -1 when the length is unknown; ensureCapacity
                    // ignores values that aren't positive, so the builder then grows as it is
                    // filled.
                    int length = con.getContentLength();

                    responseStream = inputStream;
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    InputStreamReader input = new InputStreamReader(inputStream);
                    result = new StringBuilder();
                    result.ensureCapacity(length);

                    char[] readBuffer = new char[1024];
                    while (true) {
                        int read = input.read(readBuffer);
                        if (read < 0) {
                            break;
                        } else {
                            result.append(readBuffer, 0, read);
                        }
                    }
                    // The stream is closed here and again in finally; the second close has its own
                    // catch.
                    responseStream.close();
                } else {
                    // Statuses that are neither redirects nor 200 return "error" rather than a
                    // STATUS_CODE string, so deliverResult shows no dialog for them and passes
                    // "error" to the callback.
                    result = new StringBuilder();
                    result.append("error");
                }

            } catch (SocketTimeoutException e) {
                // タイムアウト時は途中までの結果を破棄してステータスコードを返す
                result = null;
                try {
                    // Reads the status, if the server sent one, so the method can return
                    // "STATUS_CODE:<code>"; if that read fails as well, the code stays -1.
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
                // Running out of memory ends the process after an attempt to read the status.
                System.exit(-1);
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                    }
                }
                if (result != null) {
                    result.trimToSize();
                }
                if (con != null) {
                    con.disconnect();
                }
            }

            // An empty 200 body also lands here and gives "STATUS_CODE:-1", since no exception set
            // a code.
            if (result == null || result.toString().length() <= 0) {
                return "STATUS_CODE:" + responseCode;
            }
            return result.toString();
        }

        /**
         * Returns the response body, or "STATUS_CODE:<code>" when any exception occurs. That
         * includes the IOException getInputStream throws for HTTP error statuses, so a 401 reply
         * becomes "STATUS_CODE:401".
         */
        private String executePost() {
            HttpURLConnection con = null;
            StringBuilder sb = null;
            int responseCode = -1;

            try {
                String fullUrl = baseUrl + path;
                con = (HttpURLConnection)new URL(fullUrl).openConnection();

                con.setRequestMethod(httpMethod);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept-Type", "application/json");
                con.setRequestProperty("User-Agent", buildUserAgent());

                con.setDoOutput(true);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setUseCaches(true);

                String authHeader = fetchDigestAuthHeader();
                if (authHeader.length() > 0) {
                    con.setRequestProperty("Authorization", authHeader);
                }
                con.connect();

                // The body is written only when it is non-empty, so unregister sends nothing;
                // getBytes uses the platform default charset.
                if (!requestBody.isEmpty() && !requestBody.equals("")) {

                    OutputStream out = con.getOutputStream();
                    out.write(requestBody.getBytes());
                    out.flush();
                    out.close();
                }

                // For a status of 400 or above, getInputStream throws IOException, and the catch
                // below turns it into the status code.
                InputStream inputStream = con.getInputStream();
                int length = con.getContentLength();
                InputStreamReader input = new InputStreamReader(inputStream);
                sb = new StringBuilder();
                sb.ensureCapacity(length);

                char[] readBuffer = new char[1024];
                while (true) {
                    int read = input.read(readBuffer);
                    if (read < 0) {
                        break;
                    } else {
                        sb.append(readBuffer, 0, read);
                    }
                }
                inputStream.close();

                String wwwAuth = "";
                Map<String, List<String>> headers = con.getHeaderFields();
                for (String key : headers.keySet()) {
                    if (key != null && key.equals("WWW-Authenticate")) {
                        for (String val : headers.get(key)) {
                            wwwAuth += val.toString();
                        }
                        break;
                    }
                }

            } catch (SocketTimeoutException e) {
                // タイムアウト時は途中までの結果を破棄してステータスコードを返す
                sb = null;
                // Reads the status for the "STATUS_CODE:" result; if that read fails, the code
                // stays -1.
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException ex) {
                }
                System.exit(-1);
            } finally {
                if (sb != null) {
                    sb.trimToSize();
                }
                if (con != null) {
                    con.disconnect();
                }
            }

            // An empty body also yields a "STATUS_CODE:" result, with the code still -1.
            if (sb == null || sb.length() == 0) {
                return "STATUS_CODE:" + responseCode;
            }
            return sb.toString();
        }

        private String buildUserAgent() {

            // Without a device id, "" is returned, and the execute methods set it as an empty
            // User-Agent header.
            String deviceId = AppSettings.getInstance(getContext()).getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                return "";
            }

            String rootUseragent = System.getProperty("http.agent");

            // 末尾の空白と ')' を読み飛ばし、その手前までに端末IDを付加する
            int end = rootUseragent.length() - 1;
            // Set when a ')' was skipped, so that one can be appended again after the device id.
            boolean hasClosingParen = false;
            while (true) {
                // A string made only of spaces and ')' shrinks to index 0, giving just "," plus
                // the device id, plus ')' if one was seen.
                if (end <= 0) {
                    end = 0;
                    break;
                }
                char ch = rootUseragent.charAt(end);
                if (ch != ' ') {
                    if (ch != ')') {
                        break;
                    }
                    hasClosingParen = true;
                }
                end--;
            }

            // Keeps the agent up to the stop index, then appends a comma and the device id.
            String userAgent = rootUseragent.substring(0, end) + "," + deviceId;
            return hasClosingParen ? userAgent + ")" : userAgent;
        }

        /**
         * The framework passes an Object; forwarding to the String overload keeps any exception
         * from super.deliverResult contained.
         */
        @Override
        public void deliverResult(Object result) {
            deliverResult((String)result);
        }

        // ライフサイクル
        @Override
        protected void onReset() {
            super.onReset();
        }

        @Override
        protected void onStartLoading() {
            // Forcing a load on every start means each start runs a new HTTP request rather than
            // reusing an earlier result.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancels a load that is in progress when the loader is stopped.
            cancelLoad();
        }

        public void deliverResult(String result) {
            // An exception from the framework's delivery is swallowed, so a failed delivery ends
            // silently.
            try {super.deliverResult(result);}
            catch(Exception e){}
        }

        @Override
        public String loadInBackground() {
            // An exact, case-sensitive match; any other method returns "", which deliverResult
            // treats as a non-error result and passes to the callback.
            if(this.httpMethod.equals("GET")){
                return executeGet();
            }else if(this.httpMethod.equals("POST")){
                return executePost();
            }
            return "";
        }
    }
}
