/*
 * Backs the coupon screens: it loads coupon lists, details and favourite changes through
 * CouponRepository and publishes each outcome as a ListResult on one of four StateFlows, while
 * CouponListManager holds the loaded pages, selection ids and read state shared with the rest of
 * the app. Each loader first sets its flow to Loading, then collects the repository's CouponEvent
 * stream on Dispatchers.IO and maps DataEvent, ErrorEvent and LoadingEvent to a success, error or
 * Loading value. fetchCouponsIfNeeded is the entry point for a tab: a pending selected or
 * highlighted id clears every cached tab and reloads all pages before requesting the page that
 * holds that coupon, and otherwise the tab's page is skipped when already loaded or fetched by its
 * type. The rest turns a CouponData into view state, deciding labels, colours, icons and button
 * states from its used time, its validity period and a delay in minutes taken from the coupon
 * setting.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.coupon.CouponEvent
import app.storage.ButtonTint
import app.storage.DensityUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.fragment.ui.components.CenteredImageSpan
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponKind
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.view.couponv2.CouponFilter
import jp.gartador.rakuen.omiseapp.view.couponv2.CouponFragment
import jp.gartador.rakuen.omiseapp.view.couponv2.CouponPeriod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * rootActivity is used for strings, resources, the window, navigation refresh, the app id and the
 * member id sent with every repository request.
 */
class CouponViewModel(
    var rootActivity: RootActivityImpl,
    private val couponRepository: CouponRepository,
    private val couponUserData: CouponListManager
) : ViewModel() {

    var couponFragment: CouponFragment? = null

    /**
     * Carries list results for every tab: fetchCouponPage, fetchCouponsByTab and useCoupon all
     * write here, so whichever request finishes last decides the value observers see, whatever tab
     * it was for.
     */
    private val couponsState = MutableStateFlow<ListResult>(ListResult.Idle)
    val allFlow: StateFlow<ListResult> = couponsState.asStateFlow()

    /**
     * Written only by toggleFavorite and resetFavoriteState.
     */
    private val favoriteState = MutableStateFlow<ListResult>(ListResult.Idle)
    val favoritesFlow: StateFlow<ListResult> = favoriteState.asStateFlow()

    /**
     * detailFlow exposes couponListState, which showCouponDetail and resetDetailState write.
     */
    private val couponListState = MutableStateFlow<ListResult>(ListResult.Idle)
    val detailFlow: StateFlow<ListResult> = couponListState.asStateFlow()

    /**
     * listFlow exposes detailState, which fetchCouponDetail and resetListState write.
     */
    private val detailState = MutableStateFlow<ListResult>(ListResult.Idle)
    val listFlow: StateFlow<ListResult> = detailState.asStateFlow()

    /**
     * A favourite set kept apart from couponUserData; isFavorite and hasFavorites read only this
     * set, so it reflects addFavorite and removeFavorite calls and not the repository's favourite
     * results.
     */
    private val favoriteCouponIds = mutableSetOf<Int>()
    private val couponPositions = mutableMapOf<Int, Int>()

    /**
     * Starts on the ALL tab's type and changes only through updatePageSelected; pageFlow is the
     * same object typed read-only.
     */
    private val pageState = MutableStateFlow(CouponFilter.ALL.getType())
    val pageFlow: StateFlow<Int> = pageState

    init {
        couponsState.value = ListResult.Idle
        favoriteState.value = ListResult.Idle
        detailState.value = ListResult.Idle
    }

    /**
     * Takes two thirds of the window width after removing 34 dp; with a 1080 px window where 34 dp
     * is 102 px, this gives (1080 - 102) * 0.6666667, about 652 px.
     */
    private val itemWidth: Float =
        (DensityUtil.getWindowSize(rootActivity).first - DensityUtil.dpToPx(rootActivity, 34f)) * 0.6666667f
    private val itemHeight: Float =
        (DensityUtil.getWindowSize(rootActivity).first.toFloat() * 0.6666667f)

    val pageTypes = listOf(
        CouponFilter.ALL,
        CouponFilter.FAVORITE,
        CouponFilter.LIMITED,
        CouponFilter.USED
    )


    /**
     * Marks the coupon read through saveCouponRead; no list entry is removed here.
     */
    fun removeCoupon(id: Int) = saveCouponRead(id)
    /**
     * Sets selectedId, which the next fetchCouponsIfNeeded call checks first: any value other than
     * -1 makes it clear all tabs and reload.
     */
    fun markCouponRead(id: Int) { couponUserData.selectedId = id }
    fun isCouponExpired(id: Int): Boolean = couponUserData.isTabComplete(id)

    /**
     * Called only from useCoupon after a full reload, with the page number that reload produced
     * and a single id parameter. Loading is set before the coroutine starts, so observers see it
     * even before the request goes out.
     */
    private fun fetchCouponPage(pageNumber: Int, params: Map<String, Any>) {
        couponsState.value = ListResult.Loading
        viewModelScope.launch(Dispatchers.IO) {
            couponRepository.sendCouponRequest(
                rootActivity,
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId,
                params
            ).collect { event ->
                when (event) {
                    is CouponEvent.DataEvent<*> -> {
                        // Each DataEvent is cast to CouponData and added before the state
                        // changes. Any other payload type throws here.
                        couponUserData.addCoupon(couponV2Data = event.data as CouponData)
                        // SuccessAllList here carries pageNumber rather than event.data.
                        couponsState.value = ListResult.SuccessAllList(pageNumber)
                    }
                    is CouponEvent.ErrorEvent -> {
                        // A null error message becomes an empty string here and in every other
                        // error branch, so error results always carry a non-null text.
                        couponsState.value = ListResult.ErrorAllList(event.message ?: "")
                    }
                    is CouponEvent.LoadingEvent -> {
                        couponsState.value = ListResult.Loading
                    }
                }
            }
        }
    }

    /**
     * Applies the returned CouponUse to the stored lists before publishing it on listFlow, so a
     * receiver reading couponUserData after SuccessUsed sees the update.
     */
    fun fetchCouponDetail(couponId: Int) {
        detailState.value = ListResult.Loading
        viewModelScope.launch(Dispatchers.IO) {
            couponRepository.loadCouponById(
                rootActivity,
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId,
                couponId
            ).collect {
                when (it) {
                    is CouponEvent.DataEvent<*> -> {
                        // The payload must be a CouponUse, or the cast throws inside the
                        // collecting coroutine.
                        updateUsedCoupon(it.data as CouponUse)
                        detailState.value = ListResult.SuccessUsed(it.data)
                    }
                    is CouponEvent.ErrorEvent -> {
                        detailState.value = ListResult.ErrorUsed(it.message ?: "")
                    }
                    is CouponEvent.LoadingEvent -> {
                        detailState.value = ListResult.Loading
                    }
                }
            }
        }
    }

    /**
     * The type string picks the ListResult subtype: "limited", "used" and "favorites" have their
     * own success and error values, and any other string, "all" included, maps to the All
     * variants. couponPage is the tab's store handed to the repository, and event.data is passed
     * on untyped.
     */
    private fun fetchCouponsByTab(type: String, pageNumber: Int, couponPage: CouponPage) {
        couponsState.value = ListResult.Loading
        viewModelScope.launch(Dispatchers.IO) {
            couponRepository.loadCouponsFiltered(
                rootActivity,
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId,
                type,
                pageNumber,
                couponPage
            ).collect { event ->
                when (event) {
                    is CouponEvent.DataEvent<*> -> {
                        when (type) {
                            "limited" -> couponsState.value = ListResult.SuccessLimitedList(event.data)
                            "used" -> {
                                // The used tab's stored list is reordered before SuccessUsedList
                                // is emitted, so observers reading it after the event see the
                                // sorted order.
                                sortUsedCouponsByDate()
                                couponsState.value = ListResult.SuccessUsedList(event.data)
                            }
                            "favorites" -> couponsState.value = ListResult.SuccessFavoriteList(event.data)
                            else -> couponsState.value = ListResult.SuccessAllList(event.data)
                        }
                    }
                    is CouponEvent.ErrorEvent -> {
                        when (type) {
                            "limited" -> couponsState.value = ListResult.ErrorLimitedList(event.message ?: "")
                            "used" -> couponsState.value = ListResult.ErrorUsedList(event.message ?: "")
                            "favorites" -> couponsState.value = ListResult.ErrorFavoriteList(event.message ?: "")
                            else -> couponsState.value = ListResult.ErrorAllList(event.message ?: "")
                        }
                    }
                    is CouponEvent.LoadingEvent -> {
                        couponsState.value = ListResult.Loading
                    }
                }
            }
        }
    }

    /**
     * The order of the branches matters because tryRefreshSecond and tryRefreshFirst clear all
     * cached tabs as a side effect when they return true: a pending selectedId wins over a pending
     * highlightedId, and the other branches run only when both are -1.
     */
    fun fetchCouponsIfNeeded(tab: Int, index: Int) {
        when {
            tryRefreshSecond() -> useCoupon(couponUserData.allList, true)
            tryRefreshFirst() -> useCoupon(couponUserData.allList, false)
            // For example tab ALL with index 1 whose first page is already loaded only logs; no
            // request is sent and couponsState keeps its value.
            index == 1 && isFirstPageFetched(tab) ->
                Timber.tag("CouponViewModel").d("### isFetchedFirstPageCoupon = %d", tab)
            // A tab value matching none of the four filters falls through every branch and does
            // nothing.
            tab == CouponFilter.ALL.getType() ->
                fetchCouponsByTab("all", index, couponUserData.allList)
            tab == CouponFilter.FAVORITE.getType() ->
                fetchCouponsByTab("favorites", index, couponUserData.favoriteList)
            tab == CouponFilter.LIMITED.getType() ->
                fetchCouponsByTab("limited", index, couponUserData.limitedList)
            tab == CouponFilter.USED.getType() ->
                fetchCouponsByTab("used", index, couponUserData.usedList)
        }
    }

    /**
     * Reloads all pages into couponPage, then decides from the stored ids whether the wanted
     * coupon is already present. push selects selectedId and hasSelected; otherwise highlightedId
     * and hasHighlighted are used.
     */
    private fun useCoupon(couponPage: CouponPage, push: Boolean) {
        couponsState.value = ListResult.Loading
        viewModelScope.launch(Dispatchers.IO) {
            couponRepository.loadAllCouponPages(
                rootActivity,
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId,
                couponPage
            ).collect { event ->
                when (event) {
                    is CouponEvent.DataEvent<*> -> {
                        if (push) {
                            // When the selected coupon is found after the reload, the result is
                            // published directly; otherwise event.data must be an Int page number,
                            // which fetchCouponPage uses together with selectedId sent as
                            // user_v2coupon_id.
                            if (hasNextUsedPage())
                                couponsState.value = ListResult.SuccessAllList(event.data)
                            else {
                                fetchCouponPage(
                                    event.data as Int,
                                    mapOf("user_v2coupon_id" to couponUserData.selectedId.toString())
                                )
                            }
                        } else if (hasNextPage()) {
                            couponsState.value = ListResult.SuccessAllList(event.data)
                        } else {
                            fetchCouponPage(
                                event.data as Int,
                                mapOf("v2coupon_id" to couponUserData.highlightedId.toString())
                            )
                        }
                    }
                    is CouponEvent.ErrorEvent -> {
                        couponsState.value = ListResult.ErrorAllList(event.message ?: "")
                    }
                    is CouponEvent.LoadingEvent -> {
                        couponsState.value = ListResult.Loading
                    }
                }
            }
        }
    }

    /**
     * Clears the repository's loading value, then mirrors every loadingFlow value onto the window
     * brightness. It runs on viewModelScope's main dispatcher, which the window calls in
     * setBrightness need, and each call starts its own collector that lasts at most until the
     * ViewModel is cleared.
     */
    fun refreshUsedCouponsState() {
        viewModelScope.launch {
            couponRepository.clearLoading()
            couponRepository.loadingFlow.collect {
                setBrightness(it)
            }
        }
    }

    /**
     * Same as refreshUsedCouponsState, but toggles the loading value instead of clearing it before
     * collecting.
     */
    fun reloadUsedCoupons() {
        viewModelScope.launch {
            couponRepository.toggleLoading()
            couponRepository.loadingFlow.collect {
                setBrightness(it)
            }
        }
    }

    fun showCouponDetail(couponV2Data: CouponData) {
        couponListState.value = ListResult.Loading
        viewModelScope.launch(Dispatchers.IO) {
            // couponId must be non-null, or the !! throws on the IO thread. The selection is
            // stored before SuccessTimeUp is emitted, so the receiver can read it.
            setSelectedCoupon(couponV2Data.id!!)
            couponListState.value = ListResult.SuccessTimeUp(null)
        }
    }

    /**
     * clearTab runs first so the fetched page 1 replaces the tab's cached content instead of
     * adding to it.
     */
    fun refreshPage(pageIndex: Int) {
        couponUserData.clearTab(pageIndex)
        when (pageIndex) {
            CouponFilter.ALL.getType() ->
                fetchCouponsByTab("all", 1, couponUserData.allList)
            CouponFilter.FAVORITE.getType() ->
                fetchCouponsByTab("favorites", 1, couponUserData.favoriteList)
            CouponFilter.LIMITED.getType() ->
                fetchCouponsByTab("limited", 1, couponUserData.limitedList)
            CouponFilter.USED.getType() ->
                fetchCouponsByTab("used", 1, couponUserData.usedList)
        }
    }

    /**
     * Requests the page after the tab's currentPage; for example a limited tab at currentPage 2
     * asks for page 3 and passes limitedList so the repository can extend it.
     */
    fun loadNextPage(pageIndex: Int) {
        when (pageIndex) {
            CouponFilter.ALL.getType() ->
                fetchCouponsByTab("all", couponUserData.allList.currentPage + 1, couponUserData.allList)
            CouponFilter.FAVORITE.getType() ->
                fetchCouponsByTab("favorites", couponUserData.favoriteList.currentPage + 1, couponUserData.favoriteList)
            CouponFilter.LIMITED.getType() ->
                fetchCouponsByTab("limited", couponUserData.limitedList.currentPage + 1, couponUserData.limitedList)
            CouponFilter.USED.getType() ->
                fetchCouponsByTab("used", couponUserData.usedList.currentPage + 1, couponUserData.usedList)
        }
    }

    /**
     * Adds the id to the local favourite set read by isFavorite and hasFavorites.
     */
    fun addFavorite(campId: Int) {
        favoriteCouponIds.add(campId)
        getCouponValue(campId)?.let {
            val position = couponPositions[campId]
        }
    }

    /**
     * Also drops any stored position for the id; removing an id that is absent changes nothing.
     */
    fun removeFavorite(campId: Int) {
        favoriteCouponIds.remove(campId)
        couponPositions.remove(campId)
    }

    fun isFavorite(campId: Int) = favoriteCouponIds.contains(campId)
    fun hasFavorites() = favoriteCouponIds.isNotEmpty()

    /**
     * This flow never receives Loading: Completed is set before the request and again on every
     * LoadingEvent, and the result replaces it once the repository answers.
     */
    fun toggleFavorite(couponId: Int, isFavorite: Boolean, itemPosition: Int) {
        favoriteState.value = ListResult.Completed
        viewModelScope.launch(Dispatchers.IO) {
            couponRepository.loadCouponPage(
                rootActivity,
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId,
                couponId,
                isFavorite,
                itemPosition
            ).collect {
                when (it) {
                    is CouponEvent.DataEvent<*> -> {
                        // The payload must be a CouponFavorite; it is applied to the stored lists
                        // before SuccessChangeFavorite is published.
                        updateCouponStatus(it.data as CouponFavorite)
                        favoriteState.value = ListResult.SuccessChangeFavorite(it.data)
                    }
                    is CouponEvent.ErrorEvent -> {
                        favoriteState.value = ListResult.ErrorChangeFavorite(it.message ?: "")
                    }
                    is CouponEvent.LoadingEvent -> {
                        favoriteState.value = ListResult.Completed
                    }
                }
            }
        }
    }

    fun getCouponById(id: Int) = couponUserData.getCouponAt(id)

    fun getCouponsOf(tab: Int) = couponUserData.getListForTab(tab)

    // Stores the coupon as read, then recounts the unread coupons and refreshes the badge.
    fun saveCouponRead(couponId: Int) {
        viewModelScope.launch {
            couponUserData.couponStore.markRead(couponId.toString())
            val count = couponUserData.couponStore.getAllNewCouponsCount(couponUserData.selection.allCouponIdList)
            couponUserData.selection.allCouponUnReadCount = count
            rootActivity.updateNavigation()
        }
    }

    fun setProgressVisible(isVisible: Boolean) {
        rootActivity.setLoadingDialog(isVisible)
    }

    /**
     * true forces full screen brightness and sets keep-screen-on and dim-behind; false hands
     * brightness back to the system with BRIGHTNESS_OVERRIDE_NONE and clears both flags. A missing
     * window makes both branches do nothing.
     */
    private fun setBrightness(enable: Boolean) {
        if (enable) {
            val lp = rootActivity.window?.attributes
            lp?.screenBrightness = 1f
            rootActivity.window?.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
            )
        } else {
            val lp = rootActivity.window?.attributes
            lp?.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            rootActivity.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
            )
        }
    }

    /**
     * Reorders the used tab's list in place; an absent or empty list is left alone.
     */
    private fun sortUsedCouponsByDate() {
        couponUserData.usedList.couponList?.let {
            if (it.isEmpty()) return
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // Puts coupons that are not usable before usable ones: compareValues(false, true)
                // is negative, so an unusable o1 sorts ahead of a usable o2. A null entry counts
                // as usable.
                val cmp = Comparator<CouponData?> { o1, o2 ->
                    val o2Unusable = o2 != null && !o2.isUsable
                    val o1Unusable = o1 != null && !o1.isUsable
                    compareValues(o2Unusable, o1Unusable)
                }
                it.sortedWith(Comparator<CouponData?> { o1, o2 ->
                    var result = cmp.compare(o1, o2)
                    // Within the same usability group, entries are ordered by date.
                    if (result == 0) {
                        // The date is usedAt when present, otherwise expirationEndAt; the literal
                        // string "null" counts as absent, and an entry with neither gets a null
                        // date.
                        val o1Date = o1?.usedAt?.takeUnless { d -> d == "null" }?.let { a -> sdf.parse(a) }
                            ?: o1?.expirationEndAt?.takeUnless { d -> d == "null" }?.let { a -> sdf.parse(a) }
                        val o2Date = o2?.usedAt?.takeUnless { d -> d == "null" }?.let { a -> sdf.parse(a) }
                            ?: o2?.expirationEndAt?.takeUnless { d -> d == "null" }?.let { a -> sdf.parse(a) }
                        // Arguments are swapped for newest first; compareValues ranks null lowest,
                        // so entries without a date move to the end.
                        result = compareValues(o2Date, o1Date)
                    }
                    // The sorted copy is built first and written back only afterwards, so a parse
                    // failure during sorting leaves the stored list in its old order.
                    result
                }).let { c -> it.clear(); it.addAll(c) }
            } catch (e: Exception) {
                // Any exception, including a ParseException from a date that does not match the
                // pattern, is only logged.
                Timber.tag("CouponViewModel").e("### sortUsedCouponListByDesc: %s", e.toString())
            }
        }
    }


    /**
     * Falls back to 0 when there is no content fragment or it reports no footer height.
     */
    val scrollOffset: Int get() = rootActivity.contentFragment?.getFooterHeight()?.toInt() ?: 0

    fun updatePageSelected(position: Int) {
        Timber.tag("CouponViewModel").d("### updatePageSelected = %d", position)
        pageState.value = position
    }

    /**
     * Any position that is not one of the four filter types gets the ALL title.
     */
    fun getTabTitle(position: Int): String = when (position) {
        CouponFilter.ALL.getType()      -> rootActivity.getString(R.string.coupon_page_all_text)
        CouponFilter.FAVORITE.getType() -> rootActivity.getString(R.string.coupon_page_favorite_text)
        CouponFilter.LIMITED.getType()  -> rootActivity.getString(R.string.coupon_page_period_text)
        CouponFilter.USED.getType()     -> rootActivity.getString(R.string.coupon_page_redeemed_text)
        else                   -> rootActivity.getString(R.string.coupon_page_all_text)
    }

    val pageCount: Int get() = couponUserData.restoreScrollPosition()
    fun getStockPosition() = couponUserData.selectedId
    fun getTotalPosition() = couponUserData.highlightedId
    fun setPageIndex(coupIndex: Int) = couponUserData.saveScrollPosition(coupIndex)
    private fun isFirstPageFetched(tabPosition: Int) = couponUserData.isTabLoaded(tabPosition)
    fun isPageCached(pageIndex: Int) = couponUserData.isTabAtCapacity(pageIndex)
    fun setPageCached(id: Int) { couponUserData.highlightedId = id }
    fun getCouponTotal() = couponUserData.findHighlightedIndex()
    fun getCouponPosition(couponId: Int): Int? = couponPositions[couponId]
    private fun hasNextPage() = couponUserData.hasHighlighted()
    private fun hasNextUsedPage() = couponUserData.hasSelected()
    fun getCouponStockCount() = couponUserData.findSelectedIndex()
    private fun getCouponValue(hashCode: Int) = couponUserData.getCountForTab(hashCode)
    private fun updateCouponStatus(couponFavorite: CouponFavorite) = couponUserData.updateFavorite(couponFavorite)
    private fun setSelectedCoupon(couponId: Int) { couponUserData.selectedId = couponId }
    private fun updateUsedCoupon(couponUse: CouponUse) = couponUserData.applyStatusUpdate(couponUse)
    /**
     * The names are crossed: resetListState clears detailState, the flow behind listFlow, and
     * resetDetailState clears couponListState, behind detailFlow. Because StateFlow only notifies
     * on a change, returning to Idle lets a later result reach observers again even if it equals
     * the one already handled.
     */
    fun resetAllState() { couponsState.value = ListResult.Idle }
    fun resetFavoriteState() { favoriteState.value = ListResult.Idle }
    fun resetListState() { detailState.value = ListResult.Idle }
    fun resetDetailState() { couponListState.value = ListResult.Idle }

    /**
     * Returns all four flows to Idle.
     */
    fun resetAllStates() {
        resetAllState()
        resetFavoriteState()
        resetDetailState()
        resetListState()
    }

    /**
     * Returns true and clears every cached tab when highlightedId is set; -1 means no highlighted
     * coupon and leaves the caches untouched. fetchCouponsIfNeeded checks this only after
     * tryRefreshSecond returns false.
     */
    private fun tryRefreshFirst(): Boolean {
        return if (couponUserData.highlightedId == -1) {
            false
        } else {
            couponUserData.clearAll()
            true
        }
    }

    private fun tryRefreshSecond(): Boolean {
        return if (couponUserData.selectedId == -1) {
            false
        } else {
            couponUserData.clearAll()
            true
        }
    }

    /**
     * A non-empty usedAt other than "null" gives USED before any date is read, and a missing start
     * date gives NONE. When a start date exists, expirationEndAt must be non-null or the !!
     * throws.
     */
    private fun getCouponState(coupon: CouponData): CouponPeriod {
        if (!coupon.usedAt.isNullOrEmpty() && coupon.usedAt != "null") return CouponPeriod.USED
        if (coupon.expirationStartAt.isNullOrEmpty() || coupon.expirationStartAt == "null") return CouponPeriod.NONE

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val today = Date()
        val start = dateFormat.parse(coupon.expirationStartAt!!)
        val end = dateFormat.parse(coupon.expirationEndAt!!)

        val isBefore = today.before(start)
        // Both comparisons are strict, so a moment equal to the start or the end is neither before
        // nor between and ends in AFTER; for a coupon from 10:00:00 to 12:00:00, 10:00:00 exactly
        // gives AFTER, 11:00:00 gives BETWEEN.
        val isBetween = today.after(start) && today.before(end)
        val isAfter = today.after(end)

        return when {
            isBefore -> CouponPeriod.BEFORE
            isBetween -> CouponPeriod.BETWEEN
            isAfter -> CouponPeriod.AFTER
            else -> CouponPeriod.AFTER
        }
    }

    /**
     * True only for a coupon that has been used and whose used time plus getExpiryMinutes lies in
     * the future; with usedAt at 12:00:00 and 10 minutes it stays true until 12:10:00. An unused
     * coupon always gives false.
     */
    fun isCouponAvailable(couponV2Data: CouponData): Boolean {
        if (couponV2Data.usedAt.isNullOrEmpty() || couponV2Data.usedAt == "null") return false
        val den = getExpiryMinutes()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val today = Date()
        val date = dateFormat.parse(couponV2Data.usedAt!!)
        if (date != null) {
            // The offset is Int arithmetic, exact for delays up to 35,791 minutes.
            val millis = den * 60 * 1000
            val expire = Date(date.time + millis)
            return expire.after(today)
        }
        return false
    }

    /**
     * Read coupons show the text as is; unread ones get two spaces appended, and the last of them
     * is covered by the new-coupon icon.
     */
    fun setCouponTitle(textView: TextView, text: CharSequence, couponV2Data: CouponData) {
        if (couponV2Data.read) {
            textView.text = text
        } else {
            val ss = SpannableStringBuilder(text)
            ss.append("  ")

            var span: CenteredImageSpan? = null
            val drawable = ContextCompat.getDrawable(rootActivity, R.drawable.ic_new_small)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                span = CenteredImageSpan(drawable)
            }
            // The span covers only the final character, the second appended space, so the icon
            // follows the title with one visible space before it.
            ss.setSpan(span, ss.length - 1, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = ss
        }
    }

    /**
     * Compares category with each CouponKind label in turn; a null or unknown category gets
     * "COUPON", the same as NORMAL.
     */
    fun getCouponTypeName(couponV2Data: CouponData): String {
        val type = couponV2Data.category
        return when (type) {
            CouponKind.NORMAL.getLabel()                 -> "COUPON"
            CouponKind.BIRTHDAY.getLabel()               -> "BIRTHDAY"
            CouponKind.INSTALL.getLabel()                -> "INSTALL"
            CouponKind.INVITE.getLabel()                 -> "FRIENDS"
            CouponKind.STAMP_COMPLETE.getLabel()         -> "COMPLETED"
            CouponKind.CAMPAIGN.getLabel()               -> "CAMPAIGN"
            else                            -> "COUPON"
        }
    }

    /**
     * Uses the same category matching as getCouponTypeName, with the normal coupon icon as
     * fallback.
     */
    fun getCouponIconRes(couponV2Data: CouponData): Int {
        val type = couponV2Data.category
        return when (type) {
            CouponKind.NORMAL.getLabel()                 -> R.drawable.ic_coupon_coupon
            CouponKind.BIRTHDAY.getLabel()               -> R.drawable.ic_coupon_birthday
            CouponKind.INSTALL.getLabel()                -> R.drawable.ic_coupon_install
            CouponKind.INVITE.getLabel()                 -> R.drawable.ic_coupon_friends
            CouponKind.STAMP_COMPLETE.getLabel()         -> R.drawable.ic_coupon_complete
            CouponKind.CAMPAIGN.getLabel()               -> R.drawable.ic_coupon_campaign
            else                            -> R.drawable.ic_coupon_coupon
        }
    }

    /**
     * A missing start or end, including the literal "null", returns the fixed no-period text.
     * Otherwise both dates are reformatted from dashes to slashes and joined with " - " and a
     * suffix.
     */
    fun getCouponPeriodText(couponV2Data: CouponData): String {
        return if (couponV2Data.expirationStartAt.isNullOrEmpty() || couponV2Data.expirationStartAt == "null") {
            "期限なし"
        } else {
            if (couponV2Data.expirationEndAt.isNullOrEmpty() || couponV2Data.expirationEndAt == "null") {
                "期限なし"
            } else {
                try {
                    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    val sdf2 = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                    // The parse pattern stops at minutes; DateFormat.parse ignores trailing text,
                    // so a stored value with seconds still parses and the seconds are dropped,
                    // while text that does not match the pattern gives the error text.
                    val date1 = sdf1.parse(couponV2Data.expirationStartAt!!)
                    val date2 = sdf1.parse(couponV2Data.expirationEndAt!!)
                    "${sdf2.format(date1!!)} - ${sdf2.format(date2!!)}" + "まで"
                } catch (e: ParseException) {
                    Timber.tag("CouponViewModel").e("ParseException: %s", e.printStackTrace())
                    "期限エラー"
                }
            }
        }
    }

    /**
     * usedAt must be non-null or the !! throws; a value that parses is shown as yyyy/MM/dd HH:mm,
     * otherwise the view is hidden.
     */
    fun setCouponDate(couponV2Data: CouponData, textView: TextView) {
        val format1 = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val format2 = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val data = format1.parse(couponV2Data.usedAt!!)?.let { format2.format(it) }
        if (data.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = data
        }
    }

    /**
     * The colour is stored without the leading #, which is added here; the value must be six or
     * eight hex digits, or Color.parseColor throws IllegalArgumentException. Missing values use
     * the default grey.
     */
    fun setCouponBackgroundColor(couponV2Data: CouponData, view: LinearLayout) {
        val color = if (couponV2Data.couponBackgroundColor.isNullOrEmpty() || couponV2Data.couponBackgroundColor == "null") {
            "#DBDBDB"
        } else {
            "#${couponV2Data.couponBackgroundColor!!}"
        }
        view.setBackgroundColor(Color.parseColor(color))
    }

    /**
     * Same rules as the background, with black as default.
     */
    fun setCouponTextColor(couponV2Data: CouponData, textView: TextView) {
        val color = if (couponV2Data.couponTextColor.isNullOrEmpty() || couponV2Data.couponTextColor == "null") {
            "#000000"
        } else {
            "#${couponV2Data.couponTextColor!!}"
        }
        textView.setTextColor(Color.parseColor(color))
    }

    /**
     * Returns milliseconds left until the end time plus getExpiryMinutes, or 0 when the input is
     * missing, "null", unparseable to a date or already past. With end 12:00:00, 10 minutes and
     * now 12:05:00, the result is 300000.
     */
    fun getRemainingMillis(endDateStr: String?): Long {
        if (endDateStr.isNullOrEmpty()) return 0
        if (endDateStr == "null") return 0

        val den = getExpiryMinutes()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val today = Date()
        val endDate = dateFormat.parse(endDateStr)
        if (endDate != null) {
            val millis = den * 60 * 1000
            val newEndDate = Date(endDate.time + millis)
            if (newEndDate.after(today)) {
                return (newEndDate.time - today.time)
            }
        }
        return 0L
    }

    /**
     * Picks one of two rotated coupon bitmaps from isFavorite and decodes it on every call.
     */
    fun setCouponIcon(couponV2Data: CouponData, button: ImageButton) {
        if (couponV2Data.isFavorite) {
            val icon = BitmapFactory.decodeResource(rootActivity.resources, R.drawable.ic_rotated_coupon_up)
            val drawable = BitmapDrawable(rootActivity.resources, icon)
            button.setImageDrawable(drawable)
        } else {
            val icon =
                BitmapFactory.decodeResource(rootActivity.resources, R.drawable.ic_rotated_coupon_down)
            val drawable = BitmapDrawable(rootActivity.resources, icon)
            button.setImageDrawable(drawable)
        }
    }

    /**
     * A coupon counts as redeemable when it is usable, within its delay window after use, or in
     * period NONE, BEFORE or BETWEEN; otherwise, or without a stored colour, the text is white.
     */
    fun setUseButtonTextColor(couponV2Data: CouponData, button: Button) {
        val isInPeriod = getCouponState(couponV2Data).let {
            it != CouponPeriod.USED && it != CouponPeriod.AFTER
        }
        val isRedeemable = couponV2Data.isUsable || isCouponAvailable(couponV2Data) || isInPeriod
        val color = if (!isRedeemable || couponV2Data.buttonTextColor.isNullOrEmpty() || couponV2Data.buttonTextColor == "null") {
            "#FFFFFF"
        } else {
            "#${couponV2Data.buttonTextColor!!}"
        }
        button.setTextColor(Color.parseColor(color))
    }

    /**
     * Uses the stored button colour when redeemable by the same rule as setUseButtonTextColor, the
     * red default when none is stored, and light grey when not redeemable; the # is added just
     * before tinting.
     */
    fun setUseButtonStyle(couponV2Data: CouponData, button: Button, isTest: Boolean = false) {
        val isInPeriod = getCouponState(couponV2Data).let {
            it != CouponPeriod.USED && it != CouponPeriod.AFTER
        }
        val color = if (couponV2Data.isUsable || isCouponAvailable(couponV2Data) || isInPeriod) {
            if (couponV2Data.buttonBackgroundColor.isNullOrEmpty() || couponV2Data.buttonBackgroundColor == "null") {
                "E60909"
            } else {
                couponV2Data.buttonBackgroundColor!!
            }
        } else {
            "DDDDDD"
        }
        ButtonTint.tintBackground(button, "#$color")
    }

    /**
     * The checks run in order: usable, then expired by period, then still in the delay window
     * after use, with already-used as the remaining case. Only the usable and delay-window cases
     * leave the button enabled.
     */
    fun setUseButtonState(couponV2Data: CouponData, button: Button) {
        if (couponV2Data.isUsable) {
            button.text = rootActivity.getString(R.string.coupon_check_detail_text)
            button.isEnabled = true
        } else {
            if (getCouponState(couponV2Data) == CouponPeriod.AFTER) {
                button.text = rootActivity.getString(R.string.coupon_expiry_limit_text)
                button.isEnabled = false
            } else if (isCouponAvailable(couponV2Data)) {
                button.text = rootActivity.getString(R.string.coupon_check_detail_text)
                button.isEnabled = true
            } else {
                button.text = rootActivity.getString(R.string.coupon_already_used_text)
                button.isEnabled = false
            }
        }
    }

    /**
     * Text is chosen from usability, then period, then the delay window, but isEnabled follows
     * isUsable alone, so the show-to-staff text appears on a disabled button.
     */
    fun setUseButtonText(couponV2Data: CouponData, button: Button) {
        if (couponV2Data.isUsable) {
            button.text = rootActivity.getString(R.string.coupon_use_text)
        } else {
            val period = getCouponState(couponV2Data)
            if (period == CouponPeriod.BEFORE) {
                button.text = rootActivity.getString(R.string.coupon_before_start_use_text)
            } else if (period == CouponPeriod.AFTER) {
                button.text = rootActivity.getString(R.string.coupon_expiry_limit_text)
            } else {
                if (isCouponAvailable(couponV2Data)) {
                    button.text = rootActivity.getString(R.string.coupon_show_to_staff_text)
                } else {
                    button.text = rootActivity.getString(R.string.coupon_already_used_text)
                }
            }
        }
        button.isEnabled = couponV2Data.isUsable
    }

    /**
     * Defaults to 10 minutes when there is no coupon setting or it has no delay value.
     */
    fun getExpiryMinutes(): Int = rootActivity.omiseViewModel.couponSetting?.is_used_delay_minute ?: 10

    /**
     * A null code does nothing; otherwise the code goes to the clipboard with an empty label and a
     * short confirmation dialog is shown.
     */
    fun copyCouponCode(view: View, couponNumber: String?) {
        if (couponNumber != null) {
            val clipBoard = rootActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", couponNumber)
            clipBoard.setPrimaryClip(clip)

            val couponCodeCopiedDialog = CouponCodeCopiedDialog()
            couponCodeCopiedDialog.show(rootActivity.supportFragmentManager, "CouponCodeCopiedDialog")

        }
    }

    companion object

    /**
     * Builds a CouponViewModel from the three shared dependencies whatever modelClass is
     * requested.
     */
    class CouponViewModelFactory(
        private val rootActivity: RootActivityImpl,
        private val couponRepository: CouponRepository,
        private val couponUserData: CouponListManager
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>
        ): T = CouponViewModel(
            rootActivity,
            couponRepository,
            couponUserData
        ) as T
    }

    /**
     * Confirmation that closes itself about one second after it resumes; the timer is cancelled on
     * pause and on dismiss so onFinish cannot act on a dialog that is no longer shown.
     */
    class CouponCodeCopiedDialog: DialogFragment() {

        private lateinit var timer: CountDownTimer

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // A transparent window background and zero dim amount leave only the inflated layout
            // visible over the screen.
            val dialog = Dialog(requireActivity(), R.style.MyAlertDialogTranslucent)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setDimAmount(0.0F)
            return dialog
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            return inflater.inflate(R.layout.coupon_code_copied_dialog, container)
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            timer.cancel()
        }

        override fun onPause() {
            super.onPause()
            timer.cancel()
        }

        override fun onResume() {
            super.onResume()
            // A new timer starts on every resume, so returning from the background gives the
            // dialog another full second; onFinish dismisses only while the dialog is still
            // showing.
            timer = object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) { }
                override fun onFinish() {
                    if (dialog?.isShowing == true) {
                        dismiss()
                    }
                }
            }.start()
        }
    }
}
