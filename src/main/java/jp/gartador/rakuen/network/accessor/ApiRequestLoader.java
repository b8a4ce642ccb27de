/*
 * Sends the app's API requests through the support LoaderManager and routes each reply to one
 * ResponseCallback. startRequest maps a request type string to a URL, packs the URL and query into
 * a Bundle, and starts a loader under a fresh id. onCreateLoader turns that Bundle into an XML
 * loader carrying the user id and password from AppCommonData. When a loader finishes,
 * handleResponse looks up the type, extra and query stored under its id, then either hands the
 * body to the callback, clears the activity's loading state, or requests a new token that carries
 * the failed request along. startRequest must run before any response arrives, because it sets the
 * activity and LoaderManager that the response path uses.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

import androidx.loader.content.Loader;

import org.xmlpull.v1.XmlPullParserException;

import app.settings.AppCommonData;
import app.settings.KeyValueCache;
import app.storage.AppSettings;
import app.xml.PalletXmlLoader;

/**
 * Acts as the callbacks object passed to initLoader, so the same instance gets onCreateLoader and
 * onLoadFinished for every request it starts.
 */
public class ApiRequestLoader implements LoaderManager.LoaderCallbacks {
    /**
     * Set by each startRequest call; buildAuthParams and the invalid-parameter branch of
     * handleResponse read it, so they throw NullPointerException if no request has been started
     * yet.
     */
    private RootActivityImpl activity;
    private ResponseCallback callback;
    private Context context;
    private LoaderManager loaderManager;
    private String TAG = "NetworkClient";
    /**
     * Loader id for the next request; it starts at 10000 and grows by one per startRequest, so the
     * first three requests use 10000, 10001 and 10002.
     */
    private int nextRequestId = 10000;
    /**
     * These three maps are keyed by loader id (an autoboxed Integer) and hold the request type,
     * the caller's extra string and the final query; handleResponse reads them back through
     * loader.getId(), and only release removes entries.
     */
    private HashMap requestTypes = new HashMap();
    private HashMap requestExtras = new HashMap();
    private HashMap requestParams = new HashMap();
    /**
     * Counts token-error replies; it goes back to zero only when a null response arrives, and once
     * it is above 10 the callback gets "TokenNewError" instead of another token request.
     */
    private int tokenRetryCount = 0;

    /**
     * Outcome of parseResponse; only the two error results it recognises map away from SUCCESS.
     */
    public enum ResponseStatus {
        SUCCESS,
        TOKEN_ERROR,
        INVALID_PARAM
    }

    /**
     * Single receiver for every finished request: requestType is the type given to startRequest,
     * and extra is the caller's string, or the chained retry string when the request is a token
     * request.
     */
    public interface ResponseCallback {
        void onResult(String requestType, String responseString, String extra);
    }

    public ApiRequestLoader(Context context) {
        this.context = context;
    }

    /**
     * Loads the body into a KeyValueCache and checks its result only when hasError() is true. An
     * error whose result is "token error" or "invalid parameter" maps to that status; any other
     * error, a body that fails to parse with IOException or XmlPullParserException, and a normal
     * body all yield SUCCESS, so handleResponse passes them to the callback unchanged.
     */
    private ResponseStatus parseResponse(String responseString) {
        try {
            KeyValueCache keyValueCache = new KeyValueCache();
            keyValueCache.load(responseString);
            if (keyValueCache.hasError()) {
                if (keyValueCache.getResult().equals("token error")) {
                    return ResponseStatus.TOKEN_ERROR;
                }
                if (keyValueCache.getResult().equals("invalid parameter")) {
                    return ResponseStatus.INVALID_PARAM;
                }
            }
        } catch (IOException e) {
            SentryLogcatAdapter.e(this.TAG, "IOException occurred:", e);
        } catch (XmlPullParserException e2) {
            SentryLogcatAdapter.e(this.TAG, "XmlPullParserException occurred:", e2);
        }
        return ResponseStatus.SUCCESS;
    }

    /**
     * Returns the lower-case hex SHA-256 of str's bytes in the platform default charset, 64
     * characters on success; on any exception it logs and returns an empty string.
     */
    private String sha256Hex(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255 so that %02x prints exactly
                // two digits: byte -1 becomes 255 and prints "ff", and byte 10 prints "0a".
                sb.append(String.format("%02x", Integer.valueOf(b & 255)));
            }
            return sb.toString();
        } catch (Exception e) {
            SentryLogcatAdapter.e(this.TAG, "Exception occurred:", e);
            return "";
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Returning null for a missing bundle means no loader is created for that id.
        if (bundle == null) {
            return null;
        }
        try {
            String url = bundle.getString("url");
            String userId = AppCommonData.getInstance().getUserId();
            String userPass = AppCommonData.getInstance().getUserPass();
            // startRequest stores the query under "uri" only for IMAGE_REGIST, so this branch
            // builds this package's PalletXmlLoader with the query parsed as a Uri and a trailing
            // argument "1". Every other request uses the app.xml PalletXmlLoader with the query
            // passed as a params string.
            if (bundle.containsKey("uri")) {
                return new jp.gartador.rakuen.network.accessor.PalletXmlLoader(this.context, url, Uri.parse(bundle.getString("uri", "")), userId, userPass, "1");
            }
            // The null-params branch runs only for a bundle that has neither key, which
            // startRequest never builds, since it always sets one of the two.
            return bundle.containsKey("params") ? new PalletXmlLoader(this.context, url, bundle.getString("params"), userId, userPass) : new PalletXmlLoader(this.context, url, null, userId, userPass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object responseString) {
        // The loader's result is cast to the raw response body String; a null result goes to
        // handleResponse's null branch.
        handleResponse(loader, (String) responseString);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /** Builds the query used to request a new token: app id, user id and two SHA-256 signatures. */
    public String buildAuthParams() {
        // Needs this.activity from an earlier startRequest; both values are read from AppSettings
        // under the activity's appId.
        String storedUserId = AppSettings.getInstance(this.context).getUserId(this.activity.appId);
        String storedPassword = AppSettings.getInstance(this.context).getStoredPassword(this.activity.appId);
        // Round-trips the stored id through Integer.parseInt to normalise it, so "0042" becomes
        // "42"; a stored id that is not numeric throws NumberFormatException.
        String userId = String.valueOf(Integer.parseInt(storedUserId));
        // With appId A, user 42 and password p the result is apps_id=A&users_id=42&H1=H2, where H1
        // is sha256Hex("A:42:p") and H2 is sha256Hex("p:42:A"); the first digest is the parameter
        // name and the second is its value.
        return "apps_id="+this.activity.appId+"&users_id=" + userId + "&" + sha256Hex(this.activity.appId + ":" + userId + ":" + storedPassword) + "=" + sha256Hex(storedPassword + ":" + userId + ":" + this.activity.appId);
    }

    public void handleResponse(Loader loader, String responseString) {
        // The loader is destroyed first, so its id is freed and the LoaderManager sends no further
        // callbacks for it.
        this.loaderManager.destroyLoader(loader.getId());
        if (responseString != null) {
            ResponseStatus status = parseResponse(responseString);
            String requestType = (String) this.requestTypes.get(loader.getId());
            String extra = (String) this.requestExtras.get(loader.getId());
            String params = (String) this.requestParams.get(loader.getId());
            // INVALID_PARAM produces no callback at all; that branch only turns off the activity's
            // loading flag and loading dialog.
            if (status != ResponseStatus.INVALID_PARAM) {
                if (status == ResponseStatus.SUCCESS) {
                    this.callback.onResult(requestType, responseString, extra);
                } else {
                    // Token error: request a new token, carrying the failed request along
                    String authParams = buildAuthParams();
                    // The counter is checked before it is incremented, so token errors seen at
                    // counts 0 through 10 each start a new token request (eleven in a row), and
                    // the twelfth reports TokenNewError together with the failing body.
                    if (this.tokenRetryCount > 10) {
                        this.callback.onResult("TokenNewError", responseString, null);
                    } else if (requestType.equals("TokenNew")) {
                        startRequest("TokenNew", this.activity, authParams, extra);
                    } else {
                        startRequest("TokenNew", this.activity, authParams, requestType + ":" + extra + ":" + params);
                    }
                    this.tokenRetryCount++;
                }
            } else {
                RootActivityImpl rootActivityImpl = this.activity;
                rootActivityImpl.isLoading2 = false;
                rootActivityImpl.setLoadingDialog(false);
            }
        } else {
            // A null body resets the retry counter and is reported under the type "NetworkClient"
            // (the TAG), with a null body and a null extra, not under the request's own type.
            this.tokenRetryCount = 0;
            this.callback.onResult(this.TAG, responseString, null);
        }
    }

    /**
     * Drops the activity, context, callback and the three maps; afterwards startRequest and
     * handleResponse would reach null fields, so the instance is not meant to be used again.
     */
    public void release() {
        this.context = null;
        this.activity = null;
        this.callback = null;
        if (this.requestTypes != null) {
            this.requestTypes.clear();
            this.requestTypes = null;
        }
        if (this.requestExtras != null) {
            this.requestExtras.clear();
            this.requestExtras = null;
        }
        if (this.requestParams != null) {
            this.requestParams.clear();
            this.requestParams = null;
        }
    }

    public void startRequest(String requestType, FragmentActivity fragmentActivity, String query, String extra) {
        // The cast requires the caller's activity to be a RootActivityImpl; the activity and
        // LoaderManager saved here are the ones handleResponse and buildAuthParams use later.
        this.activity = (RootActivityImpl) fragmentActivity;
        this.loaderManager = fragmentActivity.getSupportLoaderManager();
        Resources resources = this.context.getResources();
        String appId = this.activity.appId;
        // Most branches append a path from AppCommonData to this base URL and then add the app id
        // in one of three ways: as an "apps_id/<id>" path segment, as a "?apps_id=<id>" query, or
        // bare. With base B, path P and app 12 these give BPapps_id/12, BP?apps_id=12 and BP12. A
        // type that matches no branch is sent to the bare base URL.
        String url = AppCommonData.getInstance().getBaseUrl();
        boolean isUserRegist = requestType.equals("USER_REGIST");
        boolean isUpload = false;
        if (isUserRegist) {
            url = url + AppCommonData.getInstance().getUserRegistUrl() + "apps_id/" + appId;
        } else if (requestType.equals("BASE_REQUEST")) {
            url = url + AppCommonData.getInstance().getBasisRequest();
        } else if (requestType.equals("APPS_REQUEST")) {
            url = url + AppCommonData.getInstance().getAppsRequest() + "?apps_id=" + appId;
        } else if (requestType.equals("APPS_REQUEST_COUPON")) {
            url = url + AppCommonData.getInstance().getCouponBaseRequest() + "?apps_id=" + appId;
        } else if (requestType.equals("USER_REQUEST")) {
            url = url + AppCommonData.getInstance().getUserRequest();
        } else if (requestType.equals("USER_UNREAD")) {
            url = url + AppCommonData.getInstance().getUserUnread();
        } else if (requestType.equals("USER_CHECK_REQUEST")) {
            url = url + AppCommonData.getInstance().getUserCheckRequest() + "apps_id/" + appId;
        } else if (requestType.equals("LIST_SHOP_CODE")) {
            url = url + AppCommonData.getInstance().getSearchAppOmise();
        } else if (requestType.equals("LOAD_MORE_APP")) {
            url = url + AppCommonData.getInstance().getSearchAppOmise();
        } else if (requestType.equals("USER_UPDATE_REQUEST")) {
            url = url + AppCommonData.getInstance().getUserUpdateRequest();
        } else if (requestType.equals("IMAGE_REGIST")) {
            url = url + AppCommonData.getInstance().getImageRegist();
            // Marks an upload: the query is later stored under "uri" instead of "params", which
            // makes onCreateLoader build the Uri-based loader.
            isUpload = true;
        } else if (requestType.equals("IMAGE_REQUEST")) {
            url = url + AppCommonData.getInstance().getImageRequest();
        } else if (requestType.equals("STAMP_REQUEST")) {
            url = url + AppCommonData.getInstance().getStampRequest();
        } else if (requestType.equals("STAMP_ADD_REQUEST")) {
            url = url + AppCommonData.getInstance().getStampAddRequest();
        } else if (requestType.equals("STAMP_COUPON_REQUEST")) {
            url = url + AppCommonData.getInstance().getStampCouponRequest() + "apps_id/" + appId;
        } else if (requestType.equals("RESERVE_REQUEST")) {
            url = url + AppCommonData.getInstance().getReserveRequest();
        } else if (requestType.equals("RESERVE_ADD_REQUEST")) {
            url = url + AppCommonData.getInstance().getReserveAddRequest() + "apps_id/" + appId;
        } else if (requestType.equals("TIMELINE_REQUEST")) {
            url = url + AppCommonData.getInstance().getTimelineRequest();
        } else if (requestType.equals("TIMELINE_ADD_REQUEST")) {
            url = url + AppCommonData.getInstance().getTimelineAddRequest() + "apps_id/" + appId;
        } else if (requestType.equals("NEWS_REQUEST")) {
            url = url + AppCommonData.getInstance().getNewsRequest();
        } else if (requestType.equals("NEWS_READ_REQUEST")) {
            url = url + AppCommonData.getInstance().getNewsReadRequest() + "apps_id/" + appId;
        } else if (requestType.equals("MENU_REQUEST")) {
            url = url + AppCommonData.getInstance().getMenuRequest();
            // The menu request ignores the caller's query and sends only the app id.
            query = "apps_id=" + appId;
        } else if (requestType.equals("COUPON_REQUEST")) {
            url = url + AppCommonData.getInstance().getCouponRequest();
        } else if (requestType.equals("COUPON_ADD_REQUEST")) {
            url = url + AppCommonData.getInstance().getCouponAddRequest();
        } else if (requestType.equals("COUPON_USE_REQUEST")) {
            url = url + AppCommonData.getInstance().getCouponUseRequest();
        } else if (requestType.equals("COUPON_SCRATCH_REQUEST")) {
            url = url + AppCommonData.getInstance().getCouponScratchRequest();
        } else if (requestType.equals("SHOP_INFO_REQUEST")) {
            url = url + AppCommonData.getInstance().getShopInfoRequest() + "?apps_id=" + appId;
        } else if (requestType.equals("FAVORITE_REQUEST")) {
            url = url + AppCommonData.getInstance().getFavoriteRequest();
        } else if (requestType.equals("FAVORITE_REGIST_REQUEST")) {
            url = url + AppCommonData.getInstance().getFavoriteRegistRequest();
        } else if (requestType.equals("FAVORITE_DELETE_REQUEST")) {
            url = url + AppCommonData.getInstance().getFavoriteDeleteRequest();
        } else if (requestType.equals("BEACON_REQUEST")) {
            url = url + AppCommonData.getInstance().getBeaconRequest() + "apps_id/" + appId;
        } else if (requestType.equals("BEACON_AD_REQUEST")) {
            url = url + AppCommonData.getInstance().getBeaconAdRequest() + "apps_id/" + appId;
        } else if (requestType.equals("BEACON_NOTICE_REQUEST")) {
            url = url + AppCommonData.getInstance().getBeaconNoticeRequest() + "apps_id/" + appId;
        } else if (requestType.equals("UPDATE_LANGUAGE")) {
            url = url + AppCommonData.getInstance().getUpdateLanguage();
        } else if (requestType.equals("GET_TEMPLATE_ID")) {
            url = url + AppCommonData.getInstance().getThemeId() + appId;
        } else if (requestType.equals("GET_TEMPLATE_ID_NO_CONTAINER")) {
            url = url + AppCommonData.getInstance().getThemeId() + appId;
        } else if (requestType.equals("RETRY_DOWNLOAD")) {
            url = url + AppCommonData.getInstance().getRetryDownload() + appId;
        } else if (requestType.equals("GET_VERSION_UPDATE")) {
            url = url + AppCommonData.getInstance().getVersionUpdate();
        } else if (requestType.equals("QRCODE_STAMP_REQUEST")) {
            url = url + AppCommonData.getInstance().getQrcodeCheck();
        } else if (requestType.equals("GET_LANGUAGE")) {
            url = url + AppCommonData.getInstance().getLanguage() + appId;
        } else if (requestType.equals("GET_POINT")) {
            url = url + AppCommonData.getInstance().getPoint() + "apps_id/" + appId;
        } else if (requestType.equals("GET_POINT_UNIVA") || requestType.equals("GET_CART_PLUS")) {
            // UNIVA と Cart-Plus のポイント照会: 設定にある JSON の照会 (URL_GET_POINT_UNIVA) の URL そのもの
            url = AppCommonData.getInstance().getUrlGetPoint();
        } else if (requestType.equals("TICKET_REQUEST")) {
            url = url + AppCommonData.getInstance().getTicketRequest() + "apps_id/" + appId;
        } else if (requestType.equals("TICKET_USE_REQUEST")) {
            url = url + resources.getString(R.string.ticket_use) + "apps_id/" + appId;
        } else if (requestType.equals("QRCODE_TICKET_REQUEST")) {
            url = url + resources.getString(R.string.ticket_qrcode) + "apps_id/" + appId;
        } else if (requestType.equals("TICKET_READ_REQUEST")) {
            url = url + AppCommonData.getInstance().getTicketReadRequest() + "apps_id/" + appId;
        } else if (requestType.equals("SOLVAREN_REGIST")) {
            url = url + AppCommonData.getInstance().getSolvarenApiRegist() + "apps_id/" + appId;
        } else if (requestType.equals("APP_SETING_OMISE")) {
            url = url + AppCommonData.getInstance().getConfigBase();
        } else if (requestType.equals("SEND_MAIL_ZUTTORIDE")) {
            url = url + resources.getString(R.string.send_mail_zuttoride) + "apps_id/" + appId;
        } else if (requestType.equals("SEND_MAIL_LOAD_SERVICE")) {
            url = url + RootActivityImpl.appConfig2.getSendMailLoadServicePath() + "apps_id/" + appId;
        } else if (requestType.equals("ZUTTORIDE_LOGIN")) {
            // These login and member-info types take a full URL from string resources and do not
            // start from the base URL.
            url = resources.getString(R.string.member_login_zuttoride);
        } else if (requestType.equals("ZUTTORIDE_MEMBER_INFO")) {
            url = resources.getString(R.string.get_info_member_zuttoride);
        } else if (requestType.equals("UMEDIA_LOGIN")) {
            url = resources.getString(R.string.member_login_umedia);
        } else if (requestType.equals("UMEDIA_MEMBER_INFO")) {
            url = resources.getString(R.string.get_info_member_umedia);
        } else if (requestType.equals("SUZUKI_WORLD_LOGIN")) {
            url = resources.getString(R.string.member_login_suzuki_world);
        } else if (requestType.equals("SUZUKI_WORLD_MEMBER_INFO")) {
            url = resources.getString(R.string.get_info_member_suzuki_world);
        } else if (requestType.equals("STAMP_QUANTITY")) {
            url = url + AppCommonData.getInstance().getStampQuantity();
        } else if (requestType.equals("GET_SHOP")) {
            url = url + AppCommonData.getInstance().getShopInfoRequest() + "?apps_id=" + appId;
        } else if (requestType.equals("TokenNew")) {
            url = url + AppCommonData.getInstance().getTokenNew();
        }
        // A null query becomes the empty string, so the bundle and requestParams always carry a
        // non-null value.
        if (query == null || query.isEmpty()) {
            query = "";
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        if (!isUpload) {
            bundle.putString("params", query);
        } else {
            bundle.putString("uri", query);
        }
        // initLoader is given this instance as its callbacks, so onCreateLoader receives the
        // bundle built here. The three maps then record type, extra and query under the same id
        // for handleResponse.
        fragmentActivity.getSupportLoaderManager().initLoader(this.nextRequestId, bundle, this);
        this.requestTypes.put(this.nextRequestId, requestType);
        this.requestExtras.put(this.nextRequestId, extra);
        this.requestParams.put(this.nextRequestId, query);
        this.nextRequestId++;
    }

    /**
     * Must be set before any response arrives, because handleResponse calls the callback without a
     * null check.
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }
}
