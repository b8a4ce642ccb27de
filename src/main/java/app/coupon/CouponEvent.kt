/*
 * The class is sealed, so a when over an event can cover all three cases; only DataEvent carries a
 * typed payload.
 */
package app.coupon

/**
 * クーポン取得・更新フローのイベント（読み込み中・エラー・データ）
 */
sealed class CouponEvent {
    class LoadingEvent : CouponEvent()
    class ErrorEvent(val message: String) : CouponEvent()
    class DataEvent<T>(val data: T) : CouponEvent()
}
