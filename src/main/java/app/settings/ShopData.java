/*
 * Answers home-screen questions from two sources. The top images and payment-page settings come
 * from the static app config, which is read anew on every call. The home type, URL and payment
 * status are kept here and replaced together by setHomePage. When no config is loaded, the
 * config-based getters return an empty list, "" or false instead of failing.
 */
package app.settings;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.RootActivityImpl;

/**
 * ホーム画面の表示内容 (RootActivityImpl.shopData)。
 * トップ画像とプラットフォーム (決済) ページの項目は、サーバーのアプリ設定 (AppConfig、RootActivityImpl.appInfo)
 * から読む。ホームの種類・ホームの URL・支払い状態は、読み込んだ側が setHomePage で入れる (既定は未設定・未払い)。
 */
public class ShopData {

    private String homeType = "0";
    private boolean customHome = false;
    private String homeUrl = "";
    private String paymentStatus = "";

    /** トップ画像一件 (画像 ID) */
    public static class TopImage {
        private final int imageId;

        public TopImage(int imageId) {
            this.imageId = imageId;
        }

        public int getImageId() {
            return imageId;
        }
    }

    /**
     * Reads the static field each time, so a config loaded later is seen without rebuilding this
     * object.
     */
    private static AppConfig config() {
        return RootActivityImpl.appInfo;
    }

    /** アプリ設定のトップ画像 (並び順どおり) */
    public List getTopImages() {
        // A new list is built on every call, so callers may change it freely; each config image is
        // copied into this class's TopImage, which keeps only the image id.
        List<TopImage> images = new ArrayList<>();
        if (config() == null || config().getTopImages() == null) {
            return images;
        }
        for (Object item : config().getTopImages()) {
            images.add(new TopImage(((AppConfig.TopImage) item).getImageId()));
        }
        return images;
    }

    /** プラットフォーム (決済) ページの URL */
    public String getPlatformUrl() {
        return config() == null ? "" : config().getPaymentUrl();
    }

    public String getClientId() {
        return config() == null ? "" : config().getPaymentClientId();
    }

    public String getClientSecret() {
        return config() == null ? "" : config().getPaymentClientSecret();
    }

    /** ストアのトークン (X-BizPalletStore-Token) を付けて開くか */
    public boolean isStoreTokenRequired() {
        // Only the exact string "1" turns this on; "true" or " 1" give false.
        return config() != null && "1".equals(config().getBizPaletteStoreOn());
    }

    /** ホームにプラットフォーム (決済) ページを出すか */
    public boolean isPlatformHome() {
        return config() != null && config().isPaymentOn();
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getHomeType() {
        return homeType;
    }

    public boolean isCustomHome() {
        return customHome;
    }

    public boolean hasHomeUrl() {
        return !homeUrl.isEmpty();
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomePage(String homeType, boolean customHome, String homeUrl, String paymentStatus) {
        // Null arguments fall back to the field defaults ("0", "" and ""), so these getters keep
        // returning non-null values after the call.
        this.homeType = homeType == null ? "0" : homeType;
        this.customHome = customHome;
        this.homeUrl = homeUrl == null ? "" : homeUrl;
        this.paymentStatus = paymentStatus == null ? "" : paymentStatus;
    }
}
