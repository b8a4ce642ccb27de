/*
 * Checks coupon rules at the repository level, with no screens involved. A coupon loaded by id is
 * valid once and used after that, the reward from loadBirthdayCoupon is granted once, and a
 * favourite is the only entry of the favourites list. Each flow is drained with toList, and lists
 * are read from the CouponPage the repository fills, not from the events.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import app.coupon.CouponEvent
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.stub.AppHost
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the coupon screens rest on, through the app's repository and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CouponRulesTest {

    private lateinit var activity: RootActivityImpl
    private lateinit var repository: CouponRepository
    /**
     * These are getters, so the ids are read after start has launched the activity, not when the
     * test object is built.
     */
    private val appId get() = activity.container_app_id
    private val userId get() = RootActivityImpl.memberInfo.memberId

    @Before
    fun start() {
        // Runs before each test, so each one gets a fresh activity and repository; nothing here
        // resets what the server holds.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000)
        repository = CouponRepository(CouponListManager(activity))
    }

    /**
     * Takes the data of the flow's final event. If that event is an ErrorEvent, the cast throws
     * ClassCastException; a wrong T fails only where the result is used.
     */
    private fun <T> last(events: List<CouponEvent>): T {
        @Suppress("UNCHECKED_CAST")
        return (events.last() as CouponEvent.DataEvent<*>).data as T
    }

    @Test
    fun aUsedCouponStaysUsed() = runBlocking {
        val page = CouponPage(CouponFilter.ALL.type)
        repository.loadCouponsFiltered(activity, appId, userId, "all", 1, page).toList()
        val id = page.couponList!!.first()!!.id!!
        // Loading a coupon by id is what uses it. The first load reports it valid, and the same
        // load repeated reports it no longer valid.
        val first: CouponUse = last(repository.loadCouponById(activity, appId, userId, id).toList())
        val second: CouponUse = last(repository.loadCouponById(activity, appId, userId, id).toList())
        assertEquals(true, first.isValid)
        assertEquals(false, second.isValid)
        val used = CouponPage(CouponFilter.USED.type)
        repository.loadCouponsFiltered(activity, appId, userId, "used", 1, used).toList()
        assertEquals(listOf(id), used.couponList!!.map { it!!.id })
    }

    @Test
    fun theInstallRewardIsGrantedOnce() = runBlocking {
        // The first call ends with data and the repeat ends with an ErrorEvent. The granted coupon
        // must then appear in the all list under the title asserted below.
        val first = repository.loadBirthdayCoupon(activity, appId, userId).toList()
        val second = repository.loadBirthdayCoupon(activity, appId, userId).toList()
        assertTrue(first.last() is CouponEvent.DataEvent<*>)
        assertTrue(second.last() is CouponEvent.ErrorEvent)
        val page = CouponPage(CouponFilter.ALL.type)
        repository.loadCouponsFiltered(activity, appId, userId, "all", 1, page).toList()
        assertTrue(page.couponList!!.any { it!!.title == "アプリインストール特典" })
    }

    @Test
    fun aFavouriteIsListedOnlyUnderFavourites() = runBlocking {
        val all = CouponPage(CouponFilter.ALL.type)
        repository.loadCouponsFiltered(activity, appId, userId, "all", 1, all).toList()
        val second: CouponData = all.couponList!![1]!!
        // The true argument is what marks the second coupon a favourite. It is the second rather
        // than the first, so the check is not just about list order.
        repository.loadCouponPage(activity, appId, userId, second.id!!, true, 1).toList()
        val favorites = CouponPage(CouponFilter.FAVORITE.type)
        repository.loadCouponsFiltered(activity, appId, userId, "favorites", 1, favorites).toList()
        assertEquals(listOf(second.id), favorites.couponList!!.map { it!!.id })
    }
}
