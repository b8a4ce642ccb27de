package jp.gartador.rakuen.omiseapp.view.couponv2;

/**
 * クーポン一覧の項目
 */
public abstract class CouponListItem {
}
