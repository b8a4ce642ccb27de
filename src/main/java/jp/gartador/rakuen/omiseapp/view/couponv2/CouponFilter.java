/*
 * Coupon list filters, each mapped by getType to an int code from 0 to 3 in declaration order.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2;

/**
 * クーポン一覧の絞り込み条件
 */
public enum CouponFilter {
    ALL(0),
    FAVORITE(1),
    LIMITED(2),
    USED(3);

    private final int type;

    CouponFilter(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
