/*
 * Holds app-wide feature switches and a few strings with their defaults. The public fields are
 * read and written directly; the private ones are read only through their getters.
 */
package jp.gartador.rakuen;

/**
 * アプリの機能の有無。RootActivityImpl.appConfig。
 */
public class AppFlags {

    /** インストール処理の状態 (0 = 完了) */
    public int installState = 0;
    /** チケットを新しい順に並べる */
    public boolean reverseTicketOrder = false;
    /**
     * Starts empty rather than null.
     */
    public String privacyPolicyUrl = "";
    public boolean webFooterEnabled = false;
    public boolean webBottomBarEnabled = false;
    public boolean isDarkMode = false;

    private boolean introduceCodeEnabled = false;
    private boolean biometricEnabled = false;
    private boolean featureOne = false;
    private boolean featureTwo = false;
    private boolean featureThree = false;
    private boolean featureFour = false;
    private boolean pendingDialog = false;
    /**
     * backKeyEnabled is the only private switch that starts true.
     */
    private boolean backKeyEnabled = true;
    private boolean anyBarcodeAccepted = false;
    /**
     * The private strings start empty, so their getters return empty text rather than null.
     */
    private String appName = "";
    private String urlKeyOne = "";
    private String urlKeyTwo = "";
    private String urlKeyThree = "";
    private int solvaRenMode = 0;

    public boolean isIntroduceCodeEnabled() {
        return introduceCodeEnabled;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public boolean isFeatureOne() {
        return featureOne;
    }

    public boolean isFeatureTwo() {
        return featureTwo;
    }

    public boolean isFeatureThree() {
        return featureThree;
    }

    public boolean isFeatureFour() {
        return featureFour;
    }

    public boolean hasPendingDialog() {
        return pendingDialog;
    }

    public boolean isBackKeyEnabled() {
        return backKeyEnabled;
    }

    public boolean isAnyBarcodeAccepted() {
        return anyBarcodeAccepted;
    }

    public String getAppName() {
        return appName;
    }

    public String getUrlKeyOne() {
        return urlKeyOne;
    }

    public String getUrlKeyTwo() {
        return urlKeyTwo;
    }

    public String getUrlKeyThree() {
        return urlKeyThree;
    }

    public int getSolvaRenMode() {
        return solvaRenMode;
    }
}
