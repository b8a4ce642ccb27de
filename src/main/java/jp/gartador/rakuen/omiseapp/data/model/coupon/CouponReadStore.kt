package jp.gartador.rakuen.omiseapp.data.model.coupon

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * 既読クーポンIDと総数を DataStore "CouponDataStore" に保存する。
 */
class CouponReadStore(private val context: Context) {

    private val readIdsKey = stringSetPreferencesKey("read_coupon_ids")
    private val totalKey = intPreferencesKey("coupon_total")

    suspend fun markRead(id: String) {
        context.couponDataStore.edit { it[readIdsKey] = (it[readIdsKey] ?: emptySet()) + id }
    }

    suspend fun isRead(id: String): Boolean =
        context.couponDataStore.data.first()[readIdsKey]?.contains(id) == true

    suspend fun setTotal(total: Int) {
        context.couponDataStore.edit { it[totalKey] = total }
    }

    suspend fun clearAll() {
        context.couponDataStore.edit { it.remove(readIdsKey) }
    }

    /**
     * 渡されたIDのうち未読の件数
     */
    suspend fun getAllNewCouponsCount(ids: MutableList<*>?): Int {
        val read = context.couponDataStore.data.first()[readIdsKey] ?: emptySet()
        return ids?.count { it != null && !read.contains(it.toString()) } ?: 0
    }
}
