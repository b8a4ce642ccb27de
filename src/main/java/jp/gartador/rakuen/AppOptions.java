/*
 * Collects per-screen display options. Some are plain public fields set and read directly, others
 * are private fields behind getters, and the map, brightness and web settings are JSON arrays or a
 * map. Every value starts at a default, so an option never filled still reads as false, true, an
 * empty string or an empty array, never as null.
 */
package jp.gartador.rakuen;

/**
 * 画面ごとの表示の設定。RootActivityImpl.appConfig3。
 */
public class AppOptions {

    public boolean nicknameEnabled = false;
    public boolean multiCardMode = false;
    public String privacyPolicyUrl = "";
    public String howToUrl = "";
    public String faqUrl = "";
    /**
     * Public switches that start true are the timeline, the name section, the footer, delete and
     * the delete button; the others start false.
     */
    public boolean timelineEnabled = true;
    public boolean smallFooterEnabled = false;
    public boolean showNameSection = true;
    public boolean memberInfoButtonEnabled = false;
    public boolean isWebFullScreen = false;
    public boolean isWebFooterRaised = false;
    public boolean footerEnabled = true;
    public boolean deleteEnabled = true;
    public boolean allowDuplicates = false;
    public boolean showDeleteButton = true;
    /** 画面の明るさ: 常に上書きするか、authClient の先頭の URL で自動に変えるか、目標の明るさ */
    public boolean isOverrideEnabled = false;
    public boolean isAutoEnabled = false;
    public float targetBrightness = 1.0f;
    /**
     * Starts empty, so code that takes the first URL must check length() first, because get(0)
     * throws JSONException on an empty array.
     */
    public org.json.JSONArray authClient = new org.json.JSONArray();
    /** Doggy's Navi の地図: 表示範囲（南西・北東の [緯度, 経度]）、ピン、カテゴリ名、フッターのリンク */
    public org.json.JSONArray boundsSouthwest = new org.json.JSONArray();
    /**
     * Both bounds start empty, so a reader must check length() before taking a coordinate pair.
     */
    public org.json.JSONArray boundsNortheast = new org.json.JSONArray();
    public org.json.JSONArray pinItems = new org.json.JSONArray();
    public org.json.JSONArray categoryNames = new org.json.JSONArray();
    public org.json.JSONArray footerUrls = new org.json.JSONArray();
    /** Web 画面: 読み込む前に付けるクッキー (名前 → 値) と、トークンの見出しを付けるコンテンツの URL */
    public java.util.Map<String, String> cookieParams = new java.util.HashMap<>();
    public org.json.JSONArray contentUrls = new org.json.JSONArray();

    /**
     * Private switches that start true are stampCount, qrReader, registerButton, naviBack and
     * menu; all the others start false.
     */
    private boolean enabled = false;
    private boolean memberPositionEnabled = false;
    private boolean webFooterEnabled = false;
    private boolean membershipBarcodeEnabled = false;
    private boolean urlFilterEnabled = false;
    private boolean stampCountEnabled = true;
    private boolean smallScreen = false;
    private boolean qrReaderEnabled = true;
    private boolean orixSolvaRenOn = false;
    private boolean barcodeInputEnabled = false;
    private boolean registerButtonEnabled = true;
    private boolean nfcStampEnabled = false;
    private boolean naviSettingEnabled = false;
    private boolean naviBackEnabled = true;
    private boolean menuEnabled = true;
    private boolean externalBrowserEnabled = false;
    private boolean biometricEnabled = false;
    private String termsUrl = "";
    private String nicknameLabel = "";
    private String moveUrl = "";
    private String memberInfoUrl = "";
    private String contactMail = "";
    private String tileUrlTemplate = "";
    private String urlPattern1 = "";
    private String urlPattern2 = "";
    private String urlPattern3 = "";
    /** クーポンのバーコードの有効時間 (「時:分」) */
    private String couponValidTime = "0:10";

    public boolean isEnabled() {
        return enabled;
    }

    /** ドロワーメニューの「会員」の位置を設定 (MenuLayoutConfig.memberPosition) で決める */
    public boolean isMemberPositionEnabled() {
        return memberPositionEnabled;
    }

    public boolean isWebFooterEnabled() {
        return webFooterEnabled;
    }

    public boolean isMembershipBarcodeEnabled() {
        return membershipBarcodeEnabled;
    }

    public boolean isUrlFilterEnabled() {
        return urlFilterEnabled;
    }

    public boolean isStampCountEnabled() {
        return stampCountEnabled;
    }

    public boolean isSmallScreen() {
        return smallScreen;
    }

    public boolean isQrReaderEnabled() {
        return qrReaderEnabled;
    }

    public boolean isOrixSolvaRenOn() {
        return orixSolvaRenOn;
    }

    public boolean isBarcodeInputEnabled() {
        return barcodeInputEnabled;
    }

    public boolean isRegisterButtonEnabled() {
        return registerButtonEnabled;
    }

    public boolean isNfcStampEnabled() {
        return nfcStampEnabled;
    }

    public boolean isNaviSettingEnabled() {
        return naviSettingEnabled;
    }

    public boolean isNaviBackEnabled() {
        return naviBackEnabled;
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    public boolean isExternalBrowserEnabled() {
        return externalBrowserEnabled;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * Unlike its neighbours this getter returns a public field, so it reports whatever was
     * assigned to privacyPolicyUrl directly, null included.
     */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getNicknameLabel() {
        return nicknameLabel;
    }

    public String getMoveUrl() {
        return moveUrl;
    }

    public String getMemberInfoUrl() {
        return memberInfoUrl;
    }

    public String getContactMail() {
        return contactMail;
    }

    public String getTileUrlTemplate() {
        return tileUrlTemplate;
    }

    /**
     * The only setter here; it stores the template as given, null included, so getTileUrlTemplate
     * can return null afterwards.
     */
    public void setTileUrlTemplate(String template) {
        tileUrlTemplate = template;
    }

    /**
     * These getters return the stored instances themselves, so changing an array through them
     * changes the options.
     */
    public org.json.JSONArray getBoundsSouthwest() {
        return boundsSouthwest;
    }

    public org.json.JSONArray getBoundsNortheast() {
        return boundsNortheast;
    }

    public org.json.JSONArray getPinItems() {
        return pinItems;
    }

    public org.json.JSONArray getCategoryNames() {
        return categoryNames;
    }

    public org.json.JSONArray getFooterUrls() {
        return footerUrls;
    }

    public String getUrlPattern1() {
        return urlPattern1;
    }

    public String getUrlPattern2() {
        return urlPattern2;
    }

    public String getUrlPattern3() {
        return urlPattern3;
    }

    /**
     * Returns the hours:minutes text as stored; the default "0:10" means zero hours and ten
     * minutes.
     */
    public String getCouponValidTime() {
        return couponValidTime;
    }
}
