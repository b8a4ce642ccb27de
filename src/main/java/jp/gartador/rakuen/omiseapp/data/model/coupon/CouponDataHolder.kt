/*
 * Pairs a local CouponListManager, built from the context, with the repository held by the given
 * CouponManager.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

import android.content.Context
import app.coupon.CouponManager
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository

class CouponDataHolder (private val context: Context, private val appContainer: CouponManager){

    val localDataSource: CouponListManager = CouponListManager(context)

    /**
     * Read once at construction, so this holder keeps that same repository object even if
     * settingsRepository later changes.
     */
    val repository: CouponRepository = appContainer.settingsRepository

}
