/*
 * Lists the coupon kinds, each carrying a fixed Japanese display label that getLabel returns.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon;

/**
 * クーポンの種別
 */
public enum CouponKind {
    NORMAL("通常クーポン"),
    BIRTHDAY("誕生日クーポン"),
    INSTALL("インストールクーポン"),
    STAMP_COMPLETE("スタンプ満了クーポン"),
    CAMPAIGN("キャンペーンクーポン"),
    INVITE("紹介クーポン");

    private final String rawValue;

    CouponKind(String rawValue) {
        this.rawValue = rawValue;
    }

    public final String getLabel() {
        return rawValue;
    }
}
