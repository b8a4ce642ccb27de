/*
 * Holds one parsed JSON document, read from an app asset at start-up, and hands out its string and
 * integer settings through named getters. initialize creates the single shared instance and calls
 * load, which stores the Context and parses the text returned by EncryptedPrefs.readAsset;
 * getInstance then returns that same instance. Each getter reads one key from one top-level
 * section (API, APP_BASE, CONTAINER_SETTING, URL_GET_POINT_UNIVA or ZUTTORIDE). On a JSONException
 * a getter logs through SentryLogcatAdapter and returns a fallback value instead of throwing.
 * initialize has to run before getInstance or any getter is used.
 */
package app.settings;

import android.content.Context;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.EncryptedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * データクラス
 */
public class AppCommonData {
    // デバッグ用
    private final String logTag = "AppCommonData";

    /**
     * Parsed root object, set only by load; it stays null if load never ran or if reading or
     * parsing failed, and the getters read it directly, so every getter relies on a successful
     * load.
     */
    private JSONObject json;
    /**
     * Context saved by load; getImageRegist and getImageRequest use it to read the
     * use_image_v2023_api string resource, so those two getters also depend on load having run.
     */
    private Context context;
    /**
     * Shared instance, created lazily by initialize and null until then.
     */
    private static AppCommonData instance;
    /**
     * Returns null until initialize has been called; it never creates the instance itself, so
     * callers that run before initialize get null.
     */
    public static AppCommonData getInstance()
    {
        return instance;
    }

    /**
     * Leaves json and context unset, so an object built here is usable only after load; it is also
     * separate from the shared instance returned by getInstance.
     */
    public AppCommonData()
    {
    }

    public String getCouponUseRequest()  {
        try {
            // getJSONObject throws JSONException when the API section is missing or is not an
            // object, and getString throws when the key is missing; Android's getString coerces a
            // stored number to its text rather than failing.
            return json.getJSONObject("API").getString("coupon_use_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            // Empty string rather than null, so callers can call String methods on the result
            // without a null check; most getters in this class follow the same pattern.
            return "";
        }
    }

    public String getDownloadCommon()  {
        try {
            return json.getJSONObject("API").getString("download_common");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getDownloadLanguage()  {
        try {
            // The key is looked up exactly as spelled here, so the data file's entry has to use
            // the same spelling for this getter to return a value instead of "".
            return json.getJSONObject("API").getString("download_laguage");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getDownloadTemplateUpdate()  {
        try {
            return json.getJSONObject("API").getString("download_template_update");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getFavoriteRequest()  {
        try {
            // The three favorite getters read three separate API keys (favorite_request,
            // favorite_delete_request, favorite_regist_request); changing one key leaves the other
            // two untouched.
            return json.getJSONObject("API").getString("favorite_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getFavoriteDeleteRequest()  {
        try {
            return json.getJSONObject("API").getString("favorite_delete_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getFavoriteRegistRequest()  {
        try {
            return json.getJSONObject("API").getString("favorite_regist_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getSolvarenApi()  {
        try {
            return json.getJSONObject("API").getString("solvaren_api");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getSolvarenApiRegist()  {
        try {
            return json.getJSONObject("API").getString("solvaren_api_regist");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    /** 白寿の会員サーバー (ログイン、会員登録、住所検索、ポイント) */
    public String getHakujuUrl()  {
        try {
            return json.getJSONObject("API").getString("hakuju_url");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getLanguage()  {
        try {
            // The API key here is get_language; the method name drops the get_ prefix, as
            // getPoint, getRetryDownload, getThemeId and getVersionUpdate also do for their keys.
            return json.getJSONObject("API").getString("get_language");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getPoint()  {
        try {
            return json.getJSONObject("API").getString("get_point");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserId()  {
        try {
            // APP_BASE getters (getUserId, getUserPass, getPrefKey, getZipPassword) read this
            // section instead of API.
            return json.getJSONObject("APP_BASE").getString("user_id");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            // Null here, unlike the "" of the API getters, so callers of the APP_BASE getters have
            // to check for null rather than for an empty string.
            return null;
        }
    }

    public String getImageRegist()  {
        try {
            // The key comes from the use_image_v2023_api resource: a value of "1" selects
            // image_regist_v2023, while any other value, for example "0", selects image_regist.
            // Because this reads this.context, load must have stored a Context first.
            return json.getJSONObject("API").getString(!this.context.getString(R.string.use_image_v2023_api).equals("1") ? "image_regist" :  "image_regist_v2023");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getImageRequest()  {
        try {
            // Uses the same resource test as getImageRegist, choosing between image_request and
            // image_request_v2023, so the register and request image keys always switch together.
            return json.getJSONObject("API").getString(!this.context.getString(R.string.use_image_v2023_api).equals("1") ? "image_request" : "image_request_v2023");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getMenuRequest()  {
        try {
            return json.getJSONObject("API").getString("menu_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getNewDbUrl()  {
        try {
            return json.getJSONObject("API").getString("new_db_url");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getNewsReadRequest()  {
        try {
            return json.getJSONObject("API").getString("news_read_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getNewsRequest()  {
        try {
            return json.getJSONObject("API").getString("news_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserPass()  {
        try {
            // Returns null on failure like the other APP_BASE getters.
            return json.getJSONObject("APP_BASE").getString("user_pass");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return null;
        }
    }

    public String getPrefKey()  {
        try {
            return json.getJSONObject("APP_BASE").getString("pref_key");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return null;
        }
    }

    public String getQrcodeCheck()  {
        try {
            return json.getJSONObject("API").getString("qrcode_check");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getReserveAddRequest()  {
        try {
            return json.getJSONObject("API").getString("reserve_add_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getReserveRequest()  {
        try {
            return json.getJSONObject("API").getString("reserve_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getRetryDownload()  {
        try {
            // Reads the get_retry_download key; the method name drops the get_ prefix.
            return json.getJSONObject("API").getString("get_retry_download");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getSearchAppOmise()  {
        try {
            return json.getJSONObject("API").getString("search_app_omise");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    /**
     * data.dat のロードし、jsonでデータにアクセスするために保持
     */
    public void load(Context context)  {
        try {
            // The Context is stored before the asset is read, so it is already set for the image
            // getters even when the read or the JSON parse below fails.
            this.context = context;
            // Its return value is discarded, and it runs before EncryptedPrefs.readAsset.
            CommonMethod.readAssetFile(
                    context,
                    "data",
                    "data.dat");

            String jsonString =  EncryptedPrefs.readAsset(context);
            // Text that is not a single JSON object raises JSONException, which the catch below
            // handles, leaving json at its previous value.
            json = new JSONObject(jsonString);
        } catch (IOException e) {
            // Both failures are only logged and load returns normally; the getters meet the unset
            // json later, not here.
            SentryLogcatAdapter.e(logTag, "IOException occurred:", e);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
        }
    }

    /**
     * data.dat のjson初期化
     */
    public static void initialize(Context context)  {
        // Only the first call does any work; later calls, even with another Context, keep the
        // first instance and do not reload. Because instance is assigned before load runs, a
        // failed load is not retried by calling initialize again.
        if (instance == null) {
            instance = new AppCommonData();
            instance.load(context);
        }
    }
    public String getShopInfoRequest()  {
        try {
            // Like the other API getters, this reads from the document parsed once by load;
            // nothing is cached per key, and each call walks from the root object again.
            return json.getJSONObject("API").getString("shop_info_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getAppsRequest()  {
        try {
            return json.getJSONObject("API").getString("apps_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getStampAddRequest()  {
        try {
            return json.getJSONObject("API").getString("stamp_add_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getBaseUrl()  {
        try {
            return json.getJSONObject("API").getString("base_url");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getStampCouponRequest()  {
        try {
            return json.getJSONObject("API").getString("stamp_coupon_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getBasisRequest()  {
        try {
            return json.getJSONObject("API").getString("basis_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getStampQuantity()  {
        try {
            return json.getJSONObject("API").getString("stamp_quantity");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getBeaconRequest()  {
        try {
            return json.getJSONObject("API").getString("beacon_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getStampRequest()  {
        try {
            return json.getJSONObject("API").getString("stamp_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getBeaconAdRequest()  {
        try {
            return json.getJSONObject("API").getString("beacon_ad_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getThemeId()  {
        try {
            // Reads the get_theme_id key; the method name drops the get_ prefix.
            return json.getJSONObject("API").getString("get_theme_id");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getBeaconNoticeRequest()  {
        try {
            return json.getJSONObject("API").getString("beacon_notice_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTicketRequest()  {
        try {
            return json.getJSONObject("API").getString("ticket_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcAmount()  {
        try {
            // The ctc_ getters (amount, base, device auth, forget password, links card, links
            // news, members auth, request code, regist) each read their own ctc_ key from the API
            // section and return "" on failure.
            return json.getJSONObject("API").getString("ctc_amount");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTicketReadRequest()  {
        try {
            return json.getJSONObject("API").getString("ticket_read_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcBase()  {
        try {
            return json.getJSONObject("API").getString("ctc_base");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTimelineAddRequest()  {
        try {
            return json.getJSONObject("API").getString("timeline_add_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcDeviceAuth()  {
        try {
            return json.getJSONObject("API").getString("ctc_device_auth");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTimelineRequest()  {
        try {
            return json.getJSONObject("API").getString("timeline_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcForgetPassword()  {
        try {
            return json.getJSONObject("API").getString("ctc_forget_password");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTokenNew()  {
        try {
            return json.getJSONObject("API").getString("token_new");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcLinksCard()  {
        try {
            return json.getJSONObject("API").getString("ctc_links_card");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getTrackingUrl()  {
        try {
            return json.getJSONObject("API").getString("tracking_url");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcLinksNews()  {
        try {
            return json.getJSONObject("API").getString("ctc_links_news");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUpdateLanguage()  {
        try {
            return json.getJSONObject("API").getString("update_language");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcMembersAuth()  {
        try {
            return json.getJSONObject("API").getString("ctc_members_auth");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUrlGetPoint()  {
        try {
            // Reads from the URL_GET_POINT_UNIVA section, as getUrlStoreUniva, getUrlUserLogin and
            // getClientIdUniva also do; all four return "" when the section or key is missing.
            return json.getJSONObject("URL_GET_POINT_UNIVA").getString("url_get_point");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcRequestCode()  {
        try {
            return json.getJSONObject("API").getString("ctc_request_code");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUrlStoreUniva()  {
        try {
            return json.getJSONObject("URL_GET_POINT_UNIVA").getString("url_store_univa");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCtcEfiendsRegist()  {
        try {
            return json.getJSONObject("API").getString("ctc_efiends_regist");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUrlUserLogin()  {
        try {
            return json.getJSONObject("URL_GET_POINT_UNIVA").getString("url_user_login");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getClientIdUniva()  {
        try {
            return json.getJSONObject("URL_GET_POINT_UNIVA").getString("client_id_univa");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserCheckRequest()  {
        try {
            return json.getJSONObject("API").getString("user_check_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getConfigBase()  {
        try {
            return json.getJSONObject("API").getString("config_base");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserRegistUrl()  {
        try {
            return json.getJSONObject("API").getString("user_regist_url");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getConfigIv()  {
        try {
            // Reads from the CONTAINER_SETTING section, which also holds config_key, container and
            // container_app_id; its string getters fall back to "".
            return json.getJSONObject("CONTAINER_SETTING").getString("config_iv");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserRequest()  {
        try {
            return json.getJSONObject("API").getString("user_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getConfigKey()  {
        try {
            return json.getJSONObject("CONTAINER_SETTING").getString("config_key");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getUserUnread()  {
        try {
            return json.getJSONObject("API").getString("user_unread");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public int getContainer()  {
        try {
            // getInt rather than getString: a missing key or a value that cannot be read as an int
            // yields 0, so a 0 result cannot be told apart from a stored 0.
            return json.getJSONObject("CONTAINER_SETTING").getInt("container");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return 0;
        }
    }

    public String getUserUpdateRequest()  {
        try {
            return json.getJSONObject("API").getString("user_update_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getContainerAppId()  {
        try {
            return json.getJSONObject("CONTAINER_SETTING").getString("container_app_id");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getVersionUpdate()  {
        try {
            // Reads the get_version_update key; the method name drops the get_ prefix.
            return json.getJSONObject("API").getString("get_version_update");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCouponAddRequest()  {
        try {
            return json.getJSONObject("API").getString("coupon_add_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getZipPassword()  {
        try {
            // APP_BASE section again, so the fallback is null as in getUserId, not "".
            return json.getJSONObject("APP_BASE").getString("zip_password");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return null;
        }
    }

    public String getCouponBaseRequest()  {
        try {
            return json.getJSONObject("API").getString("coupon_base_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getZuttorideUserId()  {
        try {
            // Reads from the ZUTTORIDE section; unlike the APP_BASE getters, both ZUTTORIDE
            // getters return "" on failure.
            return json.getJSONObject("ZUTTORIDE").getString("zuttoride_user_id");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCouponRequest()  {
        try {
            return json.getJSONObject("API").getString("coupon_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getZuttorideUserPass()  {
        try {
            return json.getJSONObject("ZUTTORIDE").getString("zuttoride_user_pass");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

    public String getCouponScratchRequest()  {
        try {
            // Last of the coupon getters; coupon_use_request, coupon_add_request,
            // coupon_base_request, coupon_request and coupon_scratch_request are five separate API
            // keys.
            return json.getJSONObject("API").getString("coupon_scratch_request");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(logTag, "JSONException occurred:", e);
            return "";
        }
    }

}
