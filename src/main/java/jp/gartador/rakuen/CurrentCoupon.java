/*
 * Holds the membership-card coupon icon and image URLs; nothing here assigns them, so both stay
 * empty strings.
 */
package jp.gartador.rakuen;

/**
 * 会員証に載せるクーポンの画像。RootActivityImpl.currentCoupon。設定から読み込む項目がないので空。
 */
public class CurrentCoupon {

    private String iconUrl = "";
    private String imageUrl = "";

    /** 会員証のアイコン画像 */
    public String getIconUrl() {
        return iconUrl;
    }

    /** 会員証の画像 */
    public String getImageUrl() {
        return imageUrl;
    }
}
