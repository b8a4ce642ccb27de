/*
 * Keeps one SharedPreferences-backed settings object per application context and turns every app
 * setting into a named key. Most getters and setters go through getString/putString or
 * getFlag/putFlag, and these build keys either from a fixed name or, through perApp, as name plus
 * "_" plus an app id, host, origin or code. Writes use apply, so later reads in the process see
 * them at once while the disk write finishes in the background. Numbers and times use getInt and
 * getLong directly with 0 as their default. The image directory methods read no preferences at all
 * and only build paths under the app's files directory.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's one settings store, kept in SharedPreferences.
 *
 * Two roles:
 *  - where the downloaded skin images lie: {@link #getImageDirectory()} (ends with "/"), and the
 *    path handed to RootActivityImpl.initStoragePaths for a container app;
 *  - values kept per app id (user id, access token, login flag, ...) or per explicit key, and a
 *    few global values.
 * String getters return "" when nothing is stored, never null, because the screens compare the
 * result with "" straight away.
 */
public class AppSettings {

    /** File name of the SharedPreferences. */
    public static final String PREFS_NAME = "AppSettings";
    /** Folder under getFilesDir() that holds the downloaded image pack. */
    public static final String IMAGE_FOLDER = "images";

    /**
     * Replaced, not reused, whenever getInstance resolves a different context.
     */
    private static AppSettings instance;

    /**
     * Holds the application context whenever one is available, so no Activity is kept alive by the
     * static instance.
     */
    private final Context context;
    /**
     * MODE_PRIVATE: the file is readable only by this app.
     */
    private final SharedPreferences prefs;

    /**
     * Private, so getInstance is the only way to build one.
     */
    private AppSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the process, bound to the application context of the first caller.
     */
    public static synchronized AppSettings getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares by identity, so callers passing any context of the same application share one
        // instance; a different context rebuilds it over the same preferences file.
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    // ---------------------------------------------------------------- raw access

    /** Value stored under the exact key, "" if none. */
    public String getString(String key) {
        // getString throws ClassCastException if the key holds a non-string value.
        String value = prefs.getString(key, "");
        // Guards the default so callers always get a non-null string.
        return value == null ? "" : value;
    }

    /** Stores value under the exact key; null removes it. */
    public void putString(String key, String value) {
        if (value == null) {
            // apply updates the in-memory map immediately and writes to disk asynchronously, so no
            // error is reported here.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private boolean getFlag(String key, boolean def) {
        // Missing keys return def; a key holding a non-boolean value throws ClassCastException.
        return prefs.getBoolean(key, def);
    }

    private void putFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private static String perApp(String name, String appId) {
        // Example: perApp("users_id", "42") gives "users_id_42"; a null appId gives
        // "users_id_null".
        return name + "_" + appId;
    }

    /** Wipes every stored value (account deletion). */
    public void clear() {
        // Removes device_id too, so the next getDeviceId creates a new id; image files on disk are
        // not touched.
        prefs.edit().clear().apply();
    }

    /**
     * Kept for callers that reload the store: every getter reads SharedPreferences directly, so
     * there is nothing cached to refresh.
     */
    public void load() {
    }

    // ---------------------------------------------------------------- image directories

    /**
     * Directory of the downloaded image pack, ending with "/". Callers append
     * "&lt;folder&gt;/&lt;file&gt;.png".
     */
    public String getImageDirectory() {
        // Built from getFilesDir each call, e.g. "<filesDir>/images/"; the shop list appends paths
        // such as "wagamachi/btn_add.png".
        return context.getFilesDir().getAbsolutePath() + "/" + IMAGE_FOLDER + "/";
    }

    /**
     * Image directory used for the given container app; the pack is shared by every container,
     * so this is the image directory.
     */
    public String getStoragePath(String appId) {
        // appId is not used; every container app gets the same directory.
        return getImageDirectory();
    }

    // ---------------------------------------------------------------- account (per app id)

    /** User id the server gave for this app (also shown as the mobile member number). */
    public String getUserId(String appId) {
        // Stored per app, e.g. appId "42" uses key "users_id_42".
        return getString(perApp("users_id", appId));
    }

    public void setUserId(String appId, String userId) {
        putString(perApp("users_id", appId), userId);
    }

    /** Access token for this app. Stored under "token_" + appId. */
    public String getAccessToken(String appId) {
        // "token_" + appId gives the same key as perApp("token", appId) would.
        return getString("token_" + appId);
    }

    public void setAccessToken(String appId, String token) {
        putString("token_" + appId, token);
    }

    /** Password stored at registration for this app (signs the legacy API requests). */
    public String getStoredPassword(String appId) {
        // Key "password_" + appId; "" when none is stored.
        return getString(perApp("password", appId));
    }

    public void setStoredPassword(String appId, String password) {
        putString(perApp("password", appId), password);
    }

    /** Transfer code of the member for this app. */
    public String getTransferCode(String appId) {
        // Key "transfer_code_" + appId.
        return getString(perApp("transfer_code", appId));
    }

    public void setTransferCode(String appId, String code) {
        putString(perApp("transfer_code", appId), code);
    }

    /** Membership number typed in at registration. */
    public String getMembershipNumber(String appId) {
        // Key "membership_number_" + appId.
        return getString(perApp("membership_number", appId));
    }

    public void setMembershipNumber(String appId, String number) {
        putString(perApp("membership_number", appId), number);
    }

    public boolean isLoggedIn(String appId) {
        // Defaults to false, so an app id never seen before counts as logged out.
        return getFlag(perApp("logged_in", appId), false);
    }

    public void setLoggedIn(String appId, boolean loggedIn) {
        putFlag(perApp("logged_in", appId), loggedIn);
    }

    /** A login is needed while the member is not logged in for this app. */
    public boolean isLoginRequired(String appId) {
        // True for any app id with no stored login flag.
        return !isLoggedIn(appId);
    }

    public boolean isLoginSaved() {
        // A single global flag, unlike the per-app login state.
        return getFlag("login_saved", false);
    }

    public void setLoginSaved(boolean saved) {
        putFlag("login_saved", saved);
    }

    /** Language code of the app ("ja", "en", ...). */
    public String getLanguage(String appId) {
        // "" when unset; callers choose their own fallback language.
        return getString(perApp("language", appId));
    }

    public void setLanguage(String appId, String language) {
        putString(perApp("language", appId), language);
    }

    /** App id stored when leaving for another app's screen; defaultAppId when none. */
    public String getStoredAppId(String defaultAppId) {
        // An empty stored value falls back to defaultAppId; saveAppId(null) removes the key and
        // restores that fallback.
        String stored = getString("app_id");
        return stored.isEmpty() ? defaultAppId : stored;
    }

    public void saveAppId(String appId) {
        // Global key, one app id for the whole install.
        putString("app_id", appId);
    }

    public void setAppCode(String appCode) {
        // Global key "app_code", not per app.
        putString("app_code", appCode);
    }

    public void setSyncData(String syncData) {
        // Global key "sync_data"; null removes it.
        putString("sync_data", syncData);
    }

    // ---------------------------------------------------------------- member attributes (per app id)

    public String getGenderValue(String appId) {
        // Key "gender_" + appId; the age, interest and hobby values below follow the same pattern.
        return getString(perApp("gender", appId));
    }

    public void saveGender(String appId, String value) {
        putString(perApp("gender", appId), value);
    }

    public String getAgeValue(String appId) {
        return getString(perApp("age", appId));
    }

    public void saveAgeGroup(String appId, String value) {
        putString(perApp("age", appId), value);
    }

    public String getInterestValue(String appId) {
        return getString(perApp("interest", appId));
    }

    public void saveInterest(String appId, String value) {
        putString(perApp("interest", appId), value);
    }

    public String getHobbyValue(String appId) {
        return getString(perApp("hobby", appId));
    }

    public void saveHobby(String appId, String value) {
        putString(perApp("hobby", appId), value);
    }

    public String getCardPart1(String appId) {
        // The four card parts are stored separately under "card_part1_" to "card_part4_" plus the
        // app id.
        return getString(perApp("card_part1", appId));
    }

    public void saveCardPart1(String appId, String value) {
        putString(perApp("card_part1", appId), value);
    }

    public String getCardPart2(String appId) {
        return getString(perApp("card_part2", appId));
    }

    public void saveCardPart2(String appId, String value) {
        putString(perApp("card_part2", appId), value);
    }

    public String getCardPart3(String appId) {
        return getString(perApp("card_part3", appId));
    }

    public void saveCardPart3(String appId, String value) {
        putString(perApp("card_part3", appId), value);
    }

    public String getCardPart4(String appId) {
        return getString(perApp("card_part4", appId));
    }

    public void saveCardPart4(String appId, String value) {
        putString(perApp("card_part4", appId), value);
    }

    /** Comma separated ids of the favourite categories / shops of this app. */
    public String getFavoriteString(String appId) {
        // Kept as one text value; this class does not split it.
        return getString(perApp("favorite", appId));
    }

    public void setFavoriteString(String appId, String value) {
        putString(perApp("favorite", appId), value);
    }

    /** Favourite ids kept without an app id (shop category screen). */
    public String getFavoriteShop() {
        // Global key, separate from the per-app favourite string above.
        return getString("favorite_shop");
    }

    public void setFavoriteShop(String value) {
        putString("favorite_shop", value);
    }

    public String getSelectedShop() {
        // Global key "selected_shop"; "" when no shop is selected.
        return getString("selected_shop");
    }

    public void setSelectedShop(String value) {
        putString("selected_shop", value);
    }

    // ---------------------------------------------------------------- app configuration (per app id)

    /** JSON list of the menu item ids of this app. */
    public String getMenuJson(String appId) {
        // Stored as raw JSON text; parsing is left to callers.
        return getString(perApp("menu_json", appId));
    }

    public void setMenuJson(String appId, String json) {
        putString(perApp("menu_json", appId), json);
    }

    public String getBadgeSetting(String appId) {
        return getString(perApp("badge_setting", appId));
    }

    public void setBadgeSetting(String appId, String value) {
        putString(perApp("badge_setting", appId), value);
    }

    public String getCartPlusSetting(String appId) {
        return getString(perApp("cart_plus_setting", appId));
    }

    public void setCartPlusSetting(String appId, String value) {
        putString(perApp("cart_plus_setting", appId), value);
    }

    /** Colour setting (a colour code name) of this app. */
    public String getSettingValue(String appId) {
        return getString(perApp("setting_value", appId));
    }

    public void setSettingValue(String appId, String value) {
        putString(perApp("setting_value", appId), value);
    }

    public String getTemplateType(String appId) {
        return getString(perApp("template_type", appId));
    }

    public void setTemplateType(String appId, String value) {
        putString(perApp("template_type", appId), value);
    }

    public String getSavedHistoryType(String appId) {
        return getString(perApp("history_type", appId));
    }

    public void setSavedHistoryType(String appId, String value) {
        putString(perApp("history_type", appId), value);
    }

    public String getSavedHomepageType(String appId) {
        return getString(perApp("homepage_type", appId));
    }

    public void setSavedHomepageType(String appId, String value) {
        putString(perApp("homepage_type", appId), value);
    }

    public boolean isPointCardEnabled(String appId) {
        // Feature flags default to false, so a feature is off until it is explicitly enabled for
        // that app.
        return getFlag(perApp("point_card_enabled", appId), false);
    }

    public void setPointCardEnabled(String appId, boolean value) {
        putFlag(perApp("point_card_enabled", appId), value);
    }

    public boolean isSolvaRenEnabled(String appId) {
        return getFlag(perApp("solvaren_enabled", appId), false);
    }

    public void setSolvaRenEnabled(String appId, boolean value) {
        putFlag(perApp("solvaren_enabled", appId), value);
    }

    public boolean isTicketEnabled(String appId) {
        return getFlag(perApp("ticket_enabled", appId), false);
    }

    public void setTicketEnabled(String appId, boolean value) {
        putFlag(perApp("ticket_enabled", appId), value);
    }

    public boolean isPointPending(String appId) {
        return getFlag(perApp("point_pending", appId), false);
    }

    public void setPointPending(String appId, boolean value) {
        putFlag(perApp("point_pending", appId), value);
    }

    /** Id of the downloaded header / logo image (a number as text). */
    public String getHeaderImageFilesId() {
        return getString("header_image_files_id");
    }

    /** The header image belongs to the app shown now, so one id is kept for all apps. */
    public void saveHeaderImageFilesId(String appId, String imageFilesId) {
        // appId is ignored; the id is written under one global key for all apps.
        putString("header_image_files_id", imageFilesId);
    }

    // ---------------------------------------------------------------- paging (per app id)

    public int getNewsPage(String appId) {
        // getInt with 0 as default, so paging starts at 0 for a new app id.
        return prefs.getInt(perApp("news_page", appId), 0);
    }

    public void setNewsPage(String appId, int page) {
        prefs.edit().putInt(perApp("news_page", appId), page).apply();
    }

    public int getViewListPage(String appId) {
        return prefs.getInt(perApp("view_list_page", appId), 0);
    }

    public void setViewListPage(String appId, int page) {
        prefs.edit().putInt(perApp("view_list_page", appId), page).apply();
    }

    // ---------------------------------------------------------------- coupons (per app id)

    /** JSON of the coupon session counts (coupon id to deadline millis). */
    public String getSessionCountJson(String appId) {
        // Raw JSON text; "" when nothing is stored, which callers must handle before parsing.
        return getString(perApp("session_count", appId));
    }

    public void setSessionCountJson(String appId, String json) {
        putString(perApp("session_count", appId), json);
    }

    /** JSON of the remaining times of the coupons in use. */
    public String getExtraParamsJson(String appId) {
        return getString(perApp("extra_params", appId));
    }

    public void setExtraParamsJson(String appId, String json) {
        putString(perApp("extra_params", appId), json);
    }

    /** Time (epoch millis) of the last server request for this app, 0 if none. */
    public long getSystemTime(String appId) {
        // getLong with 0L as default, meaning no request has been recorded.
        return prefs.getLong(perApp("system_time", appId), 0L);
    }

    public void setSystemTime(String appId, long millis) {
        prefs.edit().putLong(perApp("system_time", appId), millis).apply();
    }

    public void setStampShown(String appId, boolean shown) {
        putFlag(perApp("stamp_shown", appId), shown);
    }

    public boolean isStampShown(String appId) {
        // Defaults to false until setStampShown is called for that app.
        return getFlag(perApp("stamp_shown", appId), false);
    }

    // ---------------------------------------------------------------- favourite shops

    /** JSON list of the shops (shop apps) the user registered. */
    public String getFavoriteShopsJson() {
        // The shop list adapter parses this with Gson into a list of ShopInfo; the "" default
        // parses to null there.
        return getString("favorite_shops_json");
    }

    public void setFavoriteShopsJson(String json) {
        putString("favorite_shops_json", json);
    }

    /** JSON list of the registered shop ids in the user's order. */
    public String getShopOrderJson() {
        // Global key, stored next to the favourite shop list, not per app.
        return getString("shop_order_json");
    }

    public void setShopOrderJson(String json) {
        putString("shop_order_json", json);
    }

    // ---------------------------------------------------------------- push notifications

    public String getDeviceTokenFCM() {
        // "" until a token has been stored.
        return getString("device_token_fcm");
    }

    public void setDeviceTokenFCM(String token) {
        putString("device_token_fcm", token);
    }

    public String getInstallationId() {
        return getString("installation_id");
    }

    public void setInstallationId(String installationId) {
        putString("installation_id", installationId);
    }

    /** Set while a push has arrived and the app has not yet shown its content. */
    public boolean isPushPending() {
        // Global flags, so only one pending push is tracked at a time.
        return getFlag("push_pending", false);
    }

    public void setPushPending(boolean pending) {
        putFlag("push_pending", pending);
    }

    /** Set once the activity has been started for the current push. */
    public boolean isPushHandled() {
        // Paired with isPushPending; both are plain flags, each defaulting to false.
        return getFlag("push_handled", false);
    }

    public void setPushHandled(boolean handled) {
        putFlag("push_handled", handled);
    }

    public String getNotificationNewsId(String appId) {
        // Key "notification_news_id_" + appId; the coupon, ticket and history ids below use the
        // same pattern.
        return getString(perApp("notification_news_id", appId));
    }

    public void setNotificationNewsId(String appId, String id) {
        putString(perApp("notification_news_id", appId), id);
    }

    public String getNotificationCouponsId(String appId) {
        return getString(perApp("notification_coupons_id", appId));
    }

    public void setNotificationCouponsId(String appId, String id) {
        putString(perApp("notification_coupons_id", appId), id);
    }

    public String getNotificationTicketsId(String appId) {
        return getString(perApp("notification_tickets_id", appId));
    }

    public void setNotificationTicketsId(String appId, String id) {
        putString(perApp("notification_tickets_id", appId), id);
    }

    public String getNotificationHistoriesId(String appId) {
        return getString(perApp("notification_histories_id", appId));
    }

    public void setNotificationHistoriesId(String appId, String id) {
        putString(perApp("notification_histories_id", appId), id);
    }

    public String getPushNotificationId(String appId) {
        return getString(perApp("push_notification_id", appId));
    }

    public void setPushNotificationId(String appId, String id) {
        putString(perApp("push_notification_id", appId), id);
    }

    // ---------------------------------------------------------------- device and web

    /** Id of this installation, made once and kept. */
    public String getDeviceId() {
        // Created lazily: the first call stores a new id and every later call returns it until the
        // preferences are cleared.
        String id = getString("device_id");
        if (id.isEmpty()) {
            // A random version 4 UUID in its 36-character text form.
            id = UUID.randomUUID().toString();
            putString("device_id", id);
        }
        return id;
    }

    /** Basic-auth account a WebView page asked for, per host. */
    public String getAuthAccount(String host) {
        // Keyed by host, e.g. host "example.org" uses "auth_account_example.org".
        return getString(perApp("auth_account", host));
    }

    public void setAuthAccount(String host, String account) {
        putString(perApp("auth_account", host), account);
    }

    public String getAuthPassword(String host) {
        return getString(perApp("auth_password", host));
    }

    public void setAuthPassword(String host, String password) {
        putString(perApp("auth_password", host), password);
    }

    /** Geolocation answer given for a WebView origin. */
    public String getGeolocationPermission(String origin) {
        // Keyed by the full origin string passed in.
        return getString(perApp("geolocation", origin));
    }

    public void saveGeolocationPermission(String origin, String value) {
        putString(perApp("geolocation", origin), value);
    }

    /** Base64 text of an image cached under key. */
    public String getCachedImage(String key) {
        // The image is stored as Base64 text inside the preferences file itself.
        return getString(perApp("cached_image", key));
    }

    public void saveCachedImage(String key, String imageAsString) {
        putString(perApp("cached_image", key), imageAsString);
    }

    public boolean isPermissionExplained() {
        return getFlag("permission_explained", false);
    }

    public void setPermissionExplained(boolean explained) {
        putFlag("permission_explained", explained);
    }

    /** Path of the image picked for upload on the home screen. */
    public String getUploadImagePath() {
        return getString("upload_image_path");
    }

    public void setUploadImagePath(String path) {
        putString("upload_image_path", path);
    }

    public void saveCurrentPoints(String points) {
        putString("current_points", points);
    }

    public String getCurrentPoints() {
        return getString("current_points");
    }

    public void setValue(String value) {
        // Global key "value"; no getter in this class reads it.
        putString("value", value);
    }

    // ---------------------------------------------------------------- external card (per container app id)

    public void setTextColor(String appId, String color) {
        // Key "card_text_color_" + appId; the background and logo below follow the same pattern.
        putString(perApp("card_text_color", appId), color);
    }

    public String getTextColor(String appId) {
        return getString(perApp("card_text_color", appId));
    }

    public String getCardBackground(String appId) {
        return getString(perApp("card_background", appId));
    }

    public void setCardBackground(String appId, String background) {
        putString(perApp("card_background", appId), background);
    }

    /** URL of the logo image of the card. */
    public String getCardLogo(String appId) {
        return getString(perApp("card_logo", appId));
    }

    public void setCardLogo(String appId, String logo) {
        putString(perApp("card_logo", appId), logo);
    }

    // ---------------------------------------------------------------- cars, bikes, road service

    /** Date of the last maintenance stored under key (e.g. "DATE_ENGINE_OIL_MYCAR_" + car id). */
    public String getMaintenanceDate(String key) {
        // The caller's key is used as is, with no suffix added.
        return getString(key);
    }

    public void saveMaintenanceDate(String key, String date) {
        putString(key, date);
    }

    public String getCarImageUrl(String resource) {
        // Key "car_image_" + resource.
        return getString(perApp("car_image", resource));
    }

    public void setCarImageUrl(String resource, String url) {
        putString(perApp("car_image", resource), url);
    }

    public String getBikeImagePath(String bikeId) {
        // Key "bike_image_" + bikeId.
        return getString(perApp("bike_image", bikeId));
    }

    public void setBikeImagePath(String bikeId, String path) {
        putString(perApp("bike_image", bikeId), path);
    }

    public String getDeletedBikeIds() {
        // A single text value; this class does not split it.
        return getString("deleted_bike_ids");
    }

    public void setDeletedBikeIds(String ids) {
        putString("deleted_bike_ids", ids);
    }

    /** Data (JSON) kept by the MyCar login; "{}" when no user is registered. */
    public String getLoginData() {
        // Reads prefs directly, so the default here is "{}", not "".
        return prefs.getString("mycar_login_data", "{}");
    }

    public void setLoginData(String json) {
        putString("mycar_login_data", json);
    }

    /** Comma separated codes of the road-service member cards registered. */
    public String getMemberIds() {
        // A single text value; splitting on commas is left to callers.
        return getString("member_ids");
    }

    public void setMemberIds(String ids) {
        putString("member_ids", ids);
    }

    /** Data saved for one road-service member card (its member name). */
    public String getMemberData(String memberCode) {
        // Key "member_data_" + memberCode.
        return getString(perApp("member_data", memberCode));
    }

    public void setMemberData(String memberCode, String data) {
        putString(perApp("member_data", memberCode), data);
    }

    /** JSON of the road-service member cards. */
    public String getMemberListJson() {
        return getString("member_list_json");
    }

    public void setMemberListJson(String json) {
        putString("member_list_json", json);
    }

    /** Kind of road service asked for from the menu ("事故" or "故障"). */
    public String getRoadServiceType() {
        // "" until a type is stored.
        return getString("road_service_type");
    }

    public void setRoadServiceType(String type) {
        putString("road_service_type", type);
    }

    public boolean hasReminder(int days) {
        // One flag per day count, e.g. days 7 uses key "reminder_7".
        return getFlag("reminder_" + days, false);
    }

    public void setReminder(int days, boolean on) {
        putFlag("reminder_" + days, on);
    }

    /** Whether the road-service notice with this message id has been shown. */
    public void setNotified(int messageId, boolean notified) {
        // One flag per message id, e.g. 3 uses "notified_3"; unknown ids read as false.
        putFlag("notified_" + messageId, notified);
    }

    public boolean isNotified(int messageId) {
        return getFlag("notified_" + messageId, false);
    }
}
