/*
 * Describes one point transaction and exposes it through IPointHistory; every field except amount
 * is nullable.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

@Keep
data class PointHistory(
    val amount: Any,
    val created_at: String?,
    val expiration_date: String?,
    val point: Int?,
    val point_transaction_type_id: Int?,
    val qr_label_name: String?,
    val shop_name: String?,
    val transaction_type: String?
) : IPointHistory
