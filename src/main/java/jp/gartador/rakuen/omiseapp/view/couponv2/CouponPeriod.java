/*
 * Coupon period states, each holding a fixed int code from 0 to 4 in declaration order.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2;

/**
 * クーポンの期間の状態
 */
public enum CouponPeriod {
    NONE(0),
    BEFORE(1),
    BETWEEN(2),
    AFTER(3),
    USED(4);

    private final int type;

    CouponPeriod(int type) {
        this.type = type;
    }
}
