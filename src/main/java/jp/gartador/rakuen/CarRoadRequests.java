/*
 * Routes car and road-service actions from RootActivityImpl to background HTTP calls or to XML
 * requests, and writes their results into shared static holders. navigate dispatches on the action
 * string and returns false for anything it does not take. onResult does the same for answers to
 * requests started through networkAccessor. Each direct HTTP call runs on its own new Thread and
 * posts back with runOnUiThread, where the loading dialog is closed before any result is read. Car
 * lists live in RootActivityImpl.bannerHelper, member cards in carCache, and saved logins and
 * member ids in AppSettings.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.api.MyCarApi;
import app.network.HttpRequest;
import app.settings.AppCommonData;
import app.settings.MemberInfoList;
import app.storage.AppSettings;
import app.storage.ButtonClickHelperKt;
import app.storage.ImageValidationDialog;

/**
 * マイカーとロードサービスの要求 (RootActivityImpl から呼ぶ)。
 * MYCAR_LOGIN: 車両番号と電話番号でマイカーにログインし、車両一覧 (bannerHelper) を読んでマイカー画面を開く。
 * MYCAR_LOGIN_REFRESH: ログイン済みで車を足す (ログイン画面を開く)。MYCAR_UPDATE_LIST: 車両を外して一覧を読み直す。
 * zuttoride_login: ロードサービスの会員ログイン。応答の会員カードを carCache と保存用 JSON に読み、会員カード一覧を開く。
 * get_zuttoride_member_info: 保存した会員 (member_ids) ごとに会員情報を取り直し、carCache に入れ直す。
 * pick_car_image: 車の写真を選び、その車の画像として保存してカードを作り直す。
 */
final class CarRoadRequests {

    private static final String TAG = "CarRoadRequests";
    private static final String MYCAR_DATA = "app.mycar.MyCarDataFragment";
    private static final String MEMBER_CARDS = "app.roadservice.MemberCarListFragment";
    private static final String ORICO_SCANNER = "jp.gartador.rakuen.fragment.orico.OricoQrCodeScannerFragment";

    private CarRoadRequests() {
    }

    /** 要求を処理したら true */
    static boolean navigate(final RootActivityImpl activity, String tag, String action, final Bundle bundle) {
        switch (action) {
            case "MYCAR_LOGIN":
                if (bundle == null || !bundle.containsKey("USER_CAR_NUMBER")) {
                    return false;
                }
                // Only the car number is required by the check above; a missing phone number is
                // sent as an empty string.
                myCarLogin(activity, bundle.getString("USER_CAR_NUMBER", ""), bundle.getString("USER_PHONE_NUMBER", ""));
                return true;
            case "MYCAR_LOGIN_REFRESH":
                // ログイン済みのクルマ追加ボタン: 次の車のログイン画面へ (ログインした車は一覧に加わる)
                activity.navigateTo(TAG, "move_mycar_login", null);
                return true;
            case "MYCAR_UPDATE_LIST":
                // These cases return true even when the bundle is null and nothing is done.
                if (bundle != null) {
                    removeCar(activity, bundle.getString("car_id", ""));
                }
                return true;
            case "zuttoride_login":
                if (bundle != null) {
                    memberLogin(activity, bundle);
                }
                return true;
            case "get_zuttoride_member_info":
                requestMemberInfo(activity);
                return true;
            case "pick_car_image":
                if (bundle != null) {
                    pickCarImage(activity, bundle.getString("CAR_ID", ""));
                }
                return true;
            case "move_qrcode":
                // Orico のページ (orico_base_url の下) が読み取りを求めたら、Orico の QR 読み取り画面を開く
                if (bundle != null && bundle.containsKey("OMISE_MESSAGE") && isOricoPage(activity)) {
                    activity.openScreen(ORICO_SCANNER, bundle, true);
                    return true;
                }
                // Without OMISE_MESSAGE, or when another page is open, the action is reported as
                // not handled.
                return false;
            default:
                return false;
        }
    }

    /** 表示中の Web 画面が Orico のページなら true */
    private static boolean isOricoPage(RootActivityImpl activity) {
        // instanceof is also false for a null webFragment, so having no web screen counts as not
        // that page.
        if (!(activity.webFragment instanceof jp.gartador.rakuen.fragment.WebFragment)) {
            return false;
        }
        String url = ((jp.gartador.rakuen.fragment.WebFragment) activity.webFragment).getCurrentUrl();
        // A plain prefix test against the orico_base_url string resource; a null current URL never
        // matches.
        return url != null && url.startsWith(activity.getString(R.string.orico_base_url));
    }

    /** 旧 XML API の応答を処理したら true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "SEND_MAIL_ZUTTORIDE":
            case "SEND_MAIL_LOAD_SERVICE":
                // The mail answers are not parsed; their arrival only closes the loading dialog.
                activity.setLoadingDialog(false);
                return true;
            case "ZUTTORIDE_MEMBER_INFO":
            case "UMEDIA_MEMBER_INFO":
                readMemberInfo(response);
                return true;
            default:
                return false;
        }
    }

    /** アプリ設定 (APP_SETING_OMISE) を読んだあと: 予約ページ (reserve_url) をマイカー・マイバイクの予約ボタンへ */
    static void readReservation(RootActivityImpl activity) {
        // The same reserve URL is written both to appConfig2 and to the activity field.
        RootActivityImpl.appConfig2.setReservationUrl(RootActivityImpl.appInfo.getReserveUrl());
        activity.reservationPage = RootActivityImpl.appInfo.getReserveUrl();
    }

    /** 保存した会員 (番号と名前) ごとに会員情報を求める。答えは readMemberInfo */
    private static void requestMemberInfo(RootActivityImpl activity) {
        AppSettings settings = AppSettings.getInstance(activity);
        // An empty id list splits into one empty string, which the isEmpty check skips, so no
        // request is sent.
        for (String memberCd : settings.getMemberIds().split(",")) {
            String name = settings.getMemberData(memberCd);
            if (memberCd.isEmpty() || name.isEmpty()) {
                continue;
            }
            // Sends one request per saved member, and readMemberInfo merges each answer on its
            // own; isUmedia picks the request type.
            activity.networkAccessor.startRequest(activity.isUmedia ? "UMEDIA_MEMBER_INFO" : "ZUTTORIDE_MEMBER_INFO", activity,
                    "member_cd=" + encode(memberCd) + "&name=" + encode(name), null);
        }
    }

    /** 会員情報の答えを carCache に入れる (同じ会員番号のカードは入れ替える) */
    private static void readMemberInfo(String response) {
        MemberInfoList info = new MemberInfoList();
        info.addMember();
        info.parseXml(response);
        // Only the first parsed member is used; an answer without a member code leaves carCache
        // unchanged.
        MemberInfoList.MemberInfo card = (MemberInfoList.MemberInfo) info.members.get(0);
        if (card.getMemberCd() == null || card.getMemberCd().isEmpty()) {
            return;
        }
        // Every card with the same member code is removed before the new one is appended, so a
        // refreshed member moves to the end of the list.
        java.util.Iterator<?> it = RootActivityImpl.carCache.members.iterator();
        while (it.hasNext()) {
            if (card.getMemberCd().equals(((MemberInfoList.MemberInfo) it.next()).getMemberCd())) {
                it.remove();
            }
        }
        RootActivityImpl.carCache.members.add(card);
        // Expiration dates are computed again after every change to members.
        RootActivityImpl.carCache.computeExpirationDates();
    }

    /** 車の写真を選ぶ (GetContent)。選んだ画像 (jpg, jpeg, png) をその車の画像として保存し、カードを作り直す */
    private static void pickCarImage(final RootActivityImpl activity, final String carId) {
        activity.openFileChooser(null, uris -> {
            // A cancelled chooser gives null or no URIs and nothing is saved; only the first URI
            // is used.
            if (uris == null || uris.length == 0) {
                return;
            }
            if (!ButtonClickHelperKt.isImageFile(activity, uris[0])) {
                // 画像 (jpg, jpeg, png) でなければ保存せず知らせる
                new ImageValidationDialog(activity).showImageError(true);
                return;
            }
            // The URI is stored as text under the car id; the cards are rebuilt only if the car
            // screen is attached.
            AppSettings.getInstance(activity).setCarImageUrl(carId, uris[0].toString());
            if (activity.mycarDataFragment != null && activity.mycarDataFragment.isAdded()) {
                activity.mycarDataFragment.reloadCars();
            }
        }, null);
    }

    /** SEND_MAIL_LOAD_SERVICE の送信内容: フォームの名前・電話番号・備考 */
    static String mailQuery(RootActivityImpl activity, String query, Bundle extra) {
        // A non-empty query wins over the form fields, and without form fields the query is
        // returned as given, even when null or empty.
        if (extra == null || (query != null && !query.isEmpty())) {
            return query;
        }
        StringBuilder q = new StringBuilder("users_id=").append(encode(AppSettings.getInstance(activity).getUserId(activity.appId)));
        for (String key : new String[]{"NAME", "TEL", "NOTE"}) {
            // With NAME A B, TEL 090 and no NOTE, the result is
            // users_id=ID&NAME=A%20B&TEL=090&NOTE=, where ID is the encoded user id; a missing key
            // is sent empty.
            q.append('&').append(key).append('=').append(encode(extra.getString(key, "")));
        }
        return q.toString();
    }

    /**
     * For a b+c, URLEncoder gives a+b%2Bc and the replace turns it into a%20b%2Bc, so the space
     * and the plus stay distinct.
     */
    private static String encode(String s) {
        try {
            // 空白は %20 (送信側 PalletXmlLoader が "+" を %2B に置き換えるので、"+" のままだと文字の + になる)
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            return "";
        }
    }

    private static void myCarLogin(final RootActivityImpl activity, final String carNumber, final String phoneNumber) {
        // The dialog is opened on the calling thread and closed on the UI thread before the answer
        // is read.
        activity.setLoadingDialog(true);
        final String appId = activity.appId;
        final String userId = AppSettings.getInstance(activity).getUserId(appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("users_id", userId);
                params.put("car_number", carNumber);
                params.put("phone_number", phoneNumber);
                params.put("language", AppSettings.getInstance(activity).getLanguage(appId));
                // A blocking POST on this thread with 10000 ms read and connect timeouts; user
                // auth uses the app and user ids read before the thread started.
                final String response = new HttpRequest.HttpRequestBuilder()
                        .userAuth(activity, appId, userId)
                        .url(AppCommonData.getInstance().getBaseUrl())
                        .params(params)
                        .method("POST")
                        .readTimeOut(10000)
                        .connectTimeOut(10000)
                        .build()
                        .execute(activity.getString(R.string.mycar_login_url));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setLoadingDialog(false);
                        // Success needs result code 100 and at least one car; readCars runs first,
                        // so bannerHelper is refreshed even on failure.
                        if (readCars(response) && !RootActivityImpl.bannerHelper.getCars().isEmpty()) {
                            JSONObject login = new JSONObject();
                            try {
                                login.put("car_number", carNumber);
                                login.put("phone_number", phoneNumber);
                            } catch (JSONException e) {
                                Log.w(TAG, "login data", e);
                            }
                            // Car and phone number are saved as a small JSON object, replacing any
                            // earlier login data.
                            AppSettings.getInstance(activity).setLoginData(login.toString());
                            showCars(activity);
                        } else if (activity.currentFragment instanceof app.mycar.MycarLoginFragment) {
                            ((app.mycar.MycarLoginFragment) activity.currentFragment).showError();
                        } else {
                            // Reached only when the current screen is not the login screen, which
                            // shows its own error instead.
                            activity.showErrorDialog(activity.getString(R.string.text_mycar_login_error_1));
                        }
                    }
                });
            }
        }).start();
    }

    private static void removeCar(final RootActivityImpl activity, final String userCarId) {
        activity.setLoadingDialog(true);
        final String appId = activity.appId;
        final String userId = AppSettings.getInstance(activity).getUserId(appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The removal call and the list fetch run one after the other on this thread; only
                // the answer of the fetch is read.
                MyCarApi.Companion.getInstance().updateCarInfo(activity, appId, userId, userCarId);
                final String response = MyCarApi.Companion.getInstance().getCarInfo(activity, appId, userId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setLoadingDialog(false);
                        if (!readCars(response)) {
                            // A failed list read leaves the screens as they are; the loading
                            // dialog is already closed.
                            return;
                        }
                        if (RootActivityImpl.bannerHelper.getCars().isEmpty()) {
                            // 車両がなくなったらログイン画面へ
                            AppSettings.getInstance(activity).setLoginData("{}");
                            activity.navigateTo(TAG, "move_mycar_login", null);
                        } else if (activity.mycarDataFragment != null) {
                            activity.mycarDataFragment.reloadCars();
                        }
                    }
                });
            }
        }).start();
    }

    /** 車両一覧 (XML) を bannerHelper に読む。result_code 100 で true */
    private static boolean readCars(String response) {
        // Reset first so cars from an earlier answer never remain; parsing, resource resolution
        // and sorting by inspection date all run before the result code is checked.
        RootActivityImpl.bannerHelper.reset();
        RootActivityImpl.bannerHelper.parseXml(response);
        RootActivityImpl.bannerHelper.resolveLatestResources();
        RootActivityImpl.bannerHelper.sortByInspectionDate();
        return "100".equals(RootActivityImpl.bannerHelper.getResultCode());
    }

    private static void showCars(RootActivityImpl activity) {
        // An attached car screen is refreshed in place before the car screen is opened.
        if (activity.mycarDataFragment != null && activity.mycarDataFragment.isAdded()) {
            activity.mycarDataFragment.reloadCars();
        }
        activity.openScreen(MYCAR_DATA, new Bundle(), true);
    }

    /** ロードサービスの会員ログイン (ZuttoRide / U-media) */
    private static void memberLogin(final RootActivityImpl activity, final Bundle bundle) {
        activity.setLoadingDialog(true);
        // isUmedia picks the login URL resource; this request uses basic auth from AppCommonData
        // rather than user auth.
        final String url = activity.getString(activity.isUmedia ? R.string.member_login_umedia : R.string.member_login_zuttoride);
        final String mobile = bundle.getString("USER_MOBILE", "");
        final String name = bundle.getString("USER_NAME", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                // The mobile number is sent as member_cd and is later stored as the member id.
                params.put("member_cd", mobile);
                params.put("name", name);
                final String response = new HttpRequest.HttpRequestBuilder()
                        .basicAuth(AppCommonData.getInstance().getZuttorideUserId(), AppCommonData.getInstance().getZuttorideUserPass())
                        .url(url)
                        .params(params)
                        .method("POST")
                        .build()
                        .execute("");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setLoadingDialog(false);
                        MemberInfoList login = new MemberInfoList();
                        login.addMember();
                        login.parseXml(response);
                        MemberInfoList.MemberInfo card = login.members.isEmpty() ? null : (MemberInfoList.MemberInfo) login.members.get(0);
                        // An empty answer, or a first member without a code, ends in the error
                        // dialog and saves nothing.
                        if (card == null || card.getMemberCd() == null || card.getMemberCd().isEmpty()) {
                            activity.showErrorDialog(activity.getString(R.string.dialog_not_input_zuttoride));
                            return;
                        }
                        // 会員カードを一覧に加えて保存する
                        java.util.ArrayList<Object> cards = new java.util.ArrayList<>();
                        String saved = AppSettings.getInstance(activity).getMemberListJson();
                        // When carCache is empty but a saved list exists, the saved JSON is the
                        // base; otherwise the cached cards are.
                        if (RootActivityImpl.carCache.members.isEmpty() && !saved.isEmpty()) {
                            cards.addAll(new Gson().<java.util.List<MemberInfoList.MemberInfo>>fromJson(saved,
                                    new com.google.gson.reflect.TypeToken<java.util.List<MemberInfoList.MemberInfo>>() {
                                    }.getType()));
                        } else {
                            cards.addAll(RootActivityImpl.carCache.members);
                        }
                        // Removing by member code and then appending keeps one card per code and
                        // puts the new card last.
                        java.util.Iterator<Object> it = cards.iterator();
                        while (it.hasNext()) {
                            if (card.getMemberCd().equals(((MemberInfoList.MemberInfo) it.next()).getMemberCd())) {
                                it.remove();
                            }
                        }
                        cards.add(card);
                        RootActivityImpl.carCache.members.clear();
                        RootActivityImpl.carCache.members.addAll(cards);
                        RootActivityImpl.carCache.computeExpirationDates();
                        // carCache and the saved JSON are filled from the same list, so both hold
                        // the same cards.
                        AppSettings.getInstance(activity).setMemberListJson(new Gson().toJson(cards));
                        AppSettings.getInstance(activity).setMemberData(mobile, name);
                        // 会員番号を登録済みの一覧 (カンマ区切り) に加える: 会員情報の取り直しとカードの削除が読む
                        String ids = AppSettings.getInstance(activity).getMemberIds();
                        // The split list is checked for an exact match: ids 111 plus 222 gives
                        // 111,222, an empty list gives just 222, and adding 111 again changes
                        // nothing.
                        if (!java.util.Arrays.asList(ids.split(",")).contains(mobile)) {
                            AppSettings.getInstance(activity).setMemberIds(ids.isEmpty() ? mobile : ids + "," + mobile);
                        }
                        // The card list opens only after all the saving above is done.
                        activity.openScreen(MEMBER_CARDS, new Bundle(), true);
                    }
                });
            }
        }).start();
    }
}
