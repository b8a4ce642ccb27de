/*
 * Holds configuration as public fields that callers read and write directly, plus private values
 * exposed through getters. loadSettings copies three of the private flags, setVersions sets the
 * two version strings, and setReservationUrl sets the reservation URL. No other private value is
 * written anywhere in this class, so its getter always returns the default.
 */
package app.settings;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Second part of the app configuration (RootActivityImpl.appConfig2): feature switches, URLs of
 * the point and member pages, footer icons, URL keyword lists and the extra setting-menu entries.
 * RootActivityImpl fills what the loaded settings carry: the settings XML (loadSettings, when the
 * APP_SETING_OMISE answer arrives) and the version answer (setVersions, GET_VERSION_UPDATE). Nothing
 * the app loads carries the other values, so they keep the defaults below (README lists them).
 */
public class AppConfig2 {
    /**
     * Starts empty and is never filled in this class.
     */
    public List<MenuItem2> menuItems = new ArrayList<>();

    // 機能フラグ
    public boolean stampCouponEnabled = false;
    /**
     * All public switches default to false, so a feature stays off unless a caller sets its field.
     */
    public boolean pointFeatureEnabled = false;
    public boolean contactEnabled = false;
    public boolean isMycarEnabled = false;
    public boolean newsSwitchFlag = false;
    public boolean publishSwitchFlag = false;
    public boolean optionAvailable = false;
    public boolean optionEnabled = false;

    // URL の判定に使うキーワード
    public JSONArray keywordList = new JSONArray();
    public JSONArray excludedKeywordList = new JSONArray();
    public JSONArray univaUrls = new JSONArray();

    // ページ URL
    public String ownerUrl = "";
    /**
     * Page URLs default to "" rather than null.
     */
    public String useUrl = "";
    public String aboutUrl = "";
    public String lscUrl = "";
    public String maintenanceUrl = "";
    public String newUserUrl = "";
    public String pointAboutUrl = "";
    public String pointLoginUrl = "";
    public String pointUseUrl = "";

    // フッターのアイコン (NavigationButton.setup のキー; 各枠の既定のタブ)
    public String homeIcon = "HOME,";
    public String couponIcon = "COUPON,";
    public String accessIcon = "ACCESS,";
    public String menuIcon = "MENU,";
    public String settingIcon = "SETTING,";

    /**
     * The defaults below are what the getters return until the matching loader or setter runs:
     * false for switches, "" for text.
     */
    private boolean favoriteEnabled = false;
    private boolean multiShopOn = false;
    private boolean openBrowserButtonEnabled = false;
    private boolean transferEnabled = false;
    private boolean introduceEnabled = false;
    private boolean existingMemberEnabled = false;
    private boolean memberInfoEnabled = false;
    private boolean transcodeAvailable = false;
    private boolean codabarTextInput = false;
    private boolean accountDeletable = false;
    private boolean attributePageSkipped = false;
    /**
     * The default "0" is CODE128 in the table on getBarcodeType; the value is kept as text, not as
     * a number.
     */
    private String barcodeType = "0";
    private String cartPlusType = "";
    private String existingMemberButtonMain = "";
    private String existingMemberButtonSub = "";
    private String latestVersion = "";
    private String minVersion = "";
    private String reservationUrl = "";
    private String sendMailLoadServicePath = "";
    private String membersCardUrl = "";
    private String signupUrl = "";

    /** アプリ設定 (XML) が運ぶ値を写す */
    public void loadSettings(AppConfig config) {
        // Each assignment overwrites the earlier value, so calling again with new settings
        // replaces all three flags; config must not be null.
        favoriteEnabled = config.isFavoriteShopFlag();
        multiShopOn = config.isFavoriteShopCategoryFlag();
        introduceEnabled = config.isIntroduction();
    }

    /** バージョン確認の応答 (最新のバージョン、必要な最小のバージョン) */
    public void setVersions(String latest, String min) {
        // Both strings are stored as given, with no parsing or comparison; before the first call
        // they are "".
        latestVersion = latest;
        minVersion = min;
    }

    /** お気に入り店舗の機能 (アプリ設定の favorite_shop_flag) */
    public boolean isFavoriteEnabled() {
        return favoriteEnabled;
    }

    /** 複数店舗 (アプリ設定の favorite_shop_category_flag: お店をカテゴリで持つ) */
    public boolean isMultiShopOn() {
        return multiShopOn;
    }

    public boolean isOpenBrowserButtonEnabled() {
        return openBrowserButtonEnabled;
    }

    public boolean isTransferEnabled() {
        return transferEnabled;
    }

    /** 友だち紹介 (アプリ設定の introduction) */
    public boolean isIntroduceEnabled() {
        return introduceEnabled;
    }

    public boolean isExistingMemberEnabled() {
        return existingMemberEnabled;
    }

    public boolean isMemberInfoEnabled() {
        return memberInfoEnabled;
    }

    public boolean isTranscodeAvailable() {
        return transcodeAvailable;
    }

    public boolean isCodabarTextInput() {
        return codabarTextInput;
    }

    public boolean isAccountDeletable() {
        return accountDeletable;
    }

    public boolean skipsAttributePage() {
        return attributePageSkipped;
    }

    /** 0=CODE128, 1=EAN-13, 2=NW-7, 3=CODE39 */
    public String getBarcodeType() {
        return barcodeType;
    }

    public String loadCartPlusType() {
        return cartPlusType;
    }

    public String getExistingMemberButtonMain() {
        return existingMemberButtonMain;
    }

    public String getExistingMemberButtonSub() {
        return existingMemberButtonSub;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getReservationUrl() {
        return reservationUrl;
    }

    /** 予約ページ (アプリ設定の reserve_url) */
    public void setReservationUrl(String url) {
        // This is the only place reservationUrl changes; the value is stored as given, null
        // included.
        reservationUrl = url;
    }

    public String getSendMailLoadServicePath() {
        return sendMailLoadServicePath;
    }

    /**
     * membersCardUrl and signupUrl are read through methods without a get prefix; both return ""
     * because nothing in this class sets them.
     */
    public String membersCardUrl() {
        return membersCardUrl;
    }

    public String signupUrl() {
        return signupUrl;
    }

    /**
     * One extra entry of the setting menu: icon file name (under the "setting/" image folder),
     * title, URL opened on tap, whether it is shown and its position.
     */
    public static class MenuItem2 {
        /**
         * Defaults are hidden, position 0 and "" for the three texts, until filled.
         */
        public boolean visible;
        public int order;
        public String imageName = "";
        public String title = "";
        public String url = "";
    }
}
