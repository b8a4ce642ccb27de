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
    public org.json.JSONArray authClient = new org.json.JSONArray();

    private boolean enabled = false;
    private boolean memberPositionEnabled = false;
    private boolean webFooterEnabled = false;
    private boolean membershipBarcodeEnabled = false;
    private boolean urlFilterEnabled = false;
    private boolean stampCountEnabled = true;
    private boolean smallScreen = false;
    private boolean qrReaderEnabled = false;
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
    private int couponValidTime = 0;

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

    public String getUrlPattern1() {
        return urlPattern1;
    }

    public String getUrlPattern2() {
        return urlPattern2;
    }

    public String getUrlPattern3() {
        return urlPattern3;
    }

    public int getCouponValidTime() {
        return couponValidTime;
    }
}
