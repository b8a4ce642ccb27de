/*
 * Shows one tab of the point history as a paged list. pagerPoint, read from PAGER_POINT, selects
 * all entries (0), earned ones with point ≥ 0 (1) or used ones with point < 0 (2). onPointHistory
 * or filterHistory replace the list with a first page. Later pages come from fetchPointHistory
 * when scrolling stops on the last row, and appendHistory merges them into the shown list. page,
 * loading and totalCount together gate those fetches. On the all tab a PointItemSample row always
 * ends the list and is drawn as the membership card.
 */
package jp.gartador.rakuen.fragment.memberpoint

import binding.BindingFactory
import app.util.DateFormatter
import app.storage.DensityUtil
import app.util.TimeProvider
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.binding.PagerPointBinding
import app.binding.ItemPointBinding
import app.fragment.BaseBindingFragment
import app.fragment.BindingViewHolder
import app.storage.NumberFormatter
import app.storage.setOnDebouncedClick
import repository.PointRepository
import java.text.ParseException
import java.text.SimpleDateFormat
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.IPointHistory
import jp.gartador.rakuen.data.model.PointHistory
import jp.gartador.rakuen.data.model.PointHistoryResponse
import jp.gartador.rakuen.data.model.PointItemSample
import kotlinx.coroutines.launch

/**
 * As PointHistoryCallback, the fragment receives the first page and the total through
 * onPointHistory.
 */
class PointHistoryPageFragment : BaseBindingFragment<PagerPointBinding>(),PointHistoryCallback {

    /**
     * The adapter is created once per fragment instance, so it keeps its rows when the view is
     * rebuilt; loadContent relies on this.
     */
    private val adapter: PointHistoryAdapter = PointHistoryAdapter(
        PointHistoryDiffCallback(),
        ItemPointBinding::inflate,
        callBack = this@PointHistoryPageFragment
    )

    /**
     * page starts at 1 and is incremented before each request, so the first scroll fetch asks for
     * page 2.
     */
    var page: Int = 1
    /**
     * loading is true from the moment a fetch is started until its outcome is handled, and it
     * blocks further fetches meanwhile.
     */
    var loading: Boolean = false
    /**
     * totalCount is set only by onPointHistory and filterHistory, and appendHistory leaves it
     * unchanged.
     */
    var totalCount = 0
        private set
    /**
     * pagerPoint stays 0, the all tab, unless PAGER_POINT is given.
     */
    private var pagerPoint = 0
    /**
     * expiredDate is "" until a row with an expiration date is bound, and then holds that date as
     * yyyy/MM/dd.
     */
    var expiredDate = ""
    // 常に false を返す。

    class PointHistoryDiffCallback: DiffUtil.ItemCallback<IPointHistory>() {
        /**
         * Both checks return false, so DiffUtil treats every submitted list as all new rows. Each
         * submitList rebinds every row instead of only the ones that changed.
         */
        override fun areItemsTheSame(oldItem: IPointHistory, newItem: IPointHistory) = false
        override fun areContentsTheSame(oldItem: IPointHistory, newItem: IPointHistory) = false
    }

    /**
     * Every row inflates the same ItemPointBinding, which holds both a point card and a membership
     * card; binding shows one and hides the other by item type.
     */
    class PointHistoryAdapter(
        diffCallback: DiffUtil.ItemCallback<IPointHistory>,
        private val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ItemPointBinding,
        private val callBack: PointHistoryPageFragment
    ) : ListAdapter<IPointHistory, BindingViewHolder<ItemPointBinding>>(diffCallback) {

        /**
         * There is a single view type, so any holder may be rebound from a history row to the
         * sample row and back.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) : BindingViewHolder<ItemPointBinding> = BindingViewHolder(parent, bindingInflater)

        override fun onBindViewHolder(
            holder: BindingViewHolder<ItemPointBinding>,
            position: Int
        ) = holder.binding.bindPointHistory(holder, position)

        private fun ItemPointBinding.bindPointHistory(
            holder: BindingViewHolder<ItemPointBinding>,
            position: Int
        ) {
            // Rows are reused, so a view hidden below (havePointText, expiredDateText) is made
            // visible again for an item that shows it.
            val pointHistory            = getItem(position)
            // The item count decides the divider: with 5 rows, positions 0 to 3 show bottomDivider
            // and position 4 hides it.
            val size                    = itemCount
            // Server dates are parsed as "yyyy-MM-dd HH:mm:ss" and shown with slashes. The expiry
            // keeps the date only.
            val formatterFrom           = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val formatterTo             = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val formatterToExpiredText = SimpleDateFormat("yyyy/MM/dd")
            when (pointHistory) {
                is PointHistory -> {
                    // The first row gets 20 dp above its image and the others 10 dp.
                    val isFirst = position == 0
                    pointCard.visibility             = View.VISIBLE
                    membershipCard.visibility   = View.GONE

                    bottomDivider.visibility  = if(position < size - 1) View.VISIBLE else View.GONE

                    val params = pointImage.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin               = if(isFirst) DensityUtil.dpToPxFloat(20f).toInt() else DensityUtil.dpToPxFloat(10f).toInt()
                    pointImage.layoutParams           = params

                    val pointTextParams = numberOfPointText.layoutParams as ViewGroup.MarginLayoutParams
                    // This reads senderText's visibility from the reused view before any change, so
                    // the margin follows whatever state the row was last left in: 10dp when
                    // visible, 15dp otherwise.
                    pointTextParams.topMargin              = if(senderText.visibility == View.VISIBLE) DensityUtil.dpToPxFloat(10f).toInt() else DensityUtil.dpToPxFloat(15f).toInt()
                    numberOfPointText.layoutParams   = pointTextParams

                    numberOfPointText.text           =  NumberFormatter.format(pointHistory.point.toString())
                    // A null point counts as 0 here, as in the filters.
                    if ((pointHistory.point ?: 0) < 0) {
                        numberOfPointText.setTextColor(Color.parseColor("#F23310"))
                        alphabetPText.setTextColor(Color.parseColor("#F23310"))
                        pointImage.setImageDrawable(ResourcesCompat.getDrawable(callBack.resources, R.drawable.point_bg_lot_pay, null))
                    } else {
                        numberOfPointText.setTextColor(Color.parseColor("#1D1D1D"))
                        alphabetPText.setTextColor(Color.parseColor("#1D1D1D"))
                        pointImage.setImageDrawable(ResourcesCompat.getDrawable(callBack.resources, R.drawable.point_bg, null))
                    }

                    havePointText.visibility = View.VISIBLE
                    // The label appears only when both transaction_type and qr_label_name are
                    // non-null. It is prefixed "利用：" for a negative point and "獲得：" otherwise,
                    // with the same null-as-0 rule.
                    if (pointHistory.transaction_type != null) {
                        if ((pointHistory.point ?: 0) < 0) {
                            if (pointHistory.qr_label_name != null) {
                                havePointText.text = "利用：" + pointHistory.qr_label_name
                            } else {
                                havePointText.visibility = View.GONE
                            }
                        } else {
                            if (pointHistory.qr_label_name != null) {
                                havePointText.text = "獲得：" + pointHistory.qr_label_name
                            } else {
                                havePointText.visibility = View.GONE
                            }
                        }
                    } else {
                        havePointText.visibility = View.GONE
                    }

                    senderText.text = pointHistory.shop_name
                    // A created_at that fails to parse skips the expiry step as well, so
                    // expiredDateText keeps whatever state the reused row had.
                    try {
                        val date                     = formatterFrom.parse(pointHistory.created_at)
                        createdDateText.text         = formatterTo.format(date)

                        if (pointHistory.expiration_date != null) {
                            expiredDateText.visibility = View.VISIBLE
                            val dateText             = formatterFrom.parse(pointHistory.expiration_date)
                            // Each bound row with an expiration date overwrites the fragment's
                            // expiredDate. The value ends up being the most recently bound row,
                            // not the earliest date.
                            callBack.expiredDate     = formatterToExpiredText.format(dateText)
                            // The expiry text is 12 sp times the zoom factor; for example, zoom
                            // 1.5 gives 18 sp.
                            expiredDateText.textSize = callBack.rootActivity.getZoomScale() * 12
                            expiredDateText.text     = "有効期限：" + callBack.expiredDate
                        } else {
                            expiredDateText.visibility = View.GONE
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
                else -> {
                    // PointItemSample is the only other item type added to the list, so this
                    // branch draws the sample row.
                    membershipCard.visibility   = View.VISIBLE
                    bottomDivider.visibility  = if(position < size - 1) View.VISIBLE else View.GONE
                    // The extra non-PointHistory row shows the current time as its date, not a
                    // date from the data.
                    createdDateText.text           = DateFormatter.format(TimeProvider.now())
                    pointCard.visibility             = View.GONE
                    pointImage.setImageDrawable(ResourcesCompat.getDrawable(callBack.resources, R.drawable.point_membership_registe, null))
                }
            }
        }
    }

    /**
     * The list is replaced, not merged, so any pages appended earlier are dropped. page and
     * loading are left as they are. For points [50, -20, null], tab 1 gets [50, null], tab 2 gets
     * [-20], and tab 0 gets all three plus the sample row.
     */
    override fun onPointHistory(pointHistoryResponse: PointHistoryResponse, totalCount: Int) {

        val data         = pointHistoryResponse.history.data
        // pagerPoint 1 keeps earned entries (point ≥ 0) and 2 keeps used ones (point < 0). A null
        // point counts as 0, so it is listed as earned.
        val items        = when (pagerPoint) {
            1 -> data.filter { (it.point ?: 0) >= 0 } // 獲得ポイント
            2 -> data.filter { (it.point ?: 0) < 0 } // 利用ポイント
            else -> data // 指定された条件以外の場合は全てのデータを返す
        }
        // Only the "all" tab (pagerPoint 0) gets the extra PointItemSample row, always placed
        // last.
        val filteredList = if (pagerPoint == 0) {items + PointItemSample} else {items}
        // With the diff callback always reporting differences, every row is rebound.
        adapter.submitList(filteredList)
        this.totalCount  = totalCount

    }

    /**
     * Tells the base class which binding to inflate for this page.
     */
    override fun createBinding(): BindingFactory = PagerPointBinding::inflate

    private fun fetchPointHistory() {
        // The request runs in AppDispatchers' scope. The only UI work in the failure cases is
        // posted to the main looper.
        AppDispatchers.scope().launch {
            // The page is incremented before the request and is not rolled back on failure or
            // empty result. The next scroll asks for the page after.
            page++
            when (val it = PointRepository.getPointHistory(page)) {
                is ApiResult.FetchResultSuccess -> it.data!!.data?.let { pointHistoryResponse ->
                    appendHistory(pagerPoint, pointHistoryResponse)
                } ?: run { loading = false }

                is FetchResultFailure -> {
                    // Clearing loading lets the next idle scroll at the bottom try again, and that
                    // attempt asks for the following page.
                    loading = false
                    // The alert is posted to the main looper after 1000 ms, because this
                    // coroutine's dispatcher is not known to be the main thread.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // isAdded is checked when the delay ends, so no alert is shown if the
                        // fragment has been removed in the meantime.
                        if (isAdded) CommonMethod.showCenteredAlert(rootActivity,getString(R.string.dialog_error_title),getString(R.string.dialog_error_mes),getString(R.string.dialog_button_ok))
                    }, 1000)
                }
                is FetchResultEmpty   -> {
                    // An empty result is handled exactly like a failure: loading is cleared and
                    // the same error alert follows after 1000 ms.
                    loading = false
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isAdded) CommonMethod.showCenteredAlert(rootActivity,getString(R.string.dialog_error_title),getString(R.string.dialog_error_mes),getString(R.string.dialog_button_ok))
                    }, 1000)
                }
            }
        }
    }

    override fun loadContent() = binding.run {

        // This is read before the adapter is attached and any list is submitted. The 40dp vs 30dp
        // bottom margin below depends on whether the adapter already held items when loadContent
        // ran.
        val empty = adapter.itemCount == 0
        // pagerPoint has to be read before any scroll fetch, because each appended page is
        // filtered with it.
        readArguments()
        rvPoints.layoutManager = LinearLayoutManager(context)
        rvPoints.adapter       = adapter
        rvPoints.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With no rows, findLastVisibleItemPosition gives -1, which would equal
                    // itemCount - 1. This check keeps an empty list from starting a fetch.
                    if (adapter.itemCount  > 0){
                        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                        // A fetch starts only when scrolling stops with the last row visible, no
                        // load is running, and page < totalCount. So totalCount is compared as a
                        // page count.
                        if (lastVisibleItemPosition == (rvPoints.adapter?.itemCount ?: 0) - 1) {
                            if(!loading) {
                                // With page 1 and totalCount 3, the fetches ask for pages 2 and 3,
                                // then stop because 3 < 3 is false.
                                if (page < totalCount) {
                                    // loading is set before the coroutine starts, so a second idle
                                    // event during the request starts nothing.
                                    loading = true
                                    fetchPointHistory()
                                }
                            }
                        }
                    }
                }
            }
        })

        // The debounced click leaves this list for the member point card screen.
        btnBack.setOnDebouncedClick(activity) {
            navigateTo(fragmentName, "move_member_point_card", null)
        }
        rvPoints.layoutParams = (rvPoints.layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = if(empty) DensityUtil.dpToPxFloat(40f).toInt() else DensityUtil.dpToPxFloat(30f).toInt()
        }
    }

    private fun readArguments() {
        // Without a PAGER_POINT argument, pagerPoint keeps 0 and the list shows all entries.
        arguments?.takeIf { it.containsKey("PAGER_POINT") }?.apply {
            // When the key is present, its int value replaces the default 0.
            pagerPoint = getInt("PAGER_POINT")
        }
    }

    /**
     * This builds the same list as onPointHistory, but for the pagerPoint passed in rather than
     * the fragment's field.
     */
    fun filterHistory(pagerPoint: Int, totalCount: Int, pointHistoryResponse: PointHistoryResponse) {

        val data         = pointHistoryResponse.history.data
        val items        = when (pagerPoint) {
            1 -> data.filter { (it.point ?: 0) >= 0 } // 獲得ポイント
            2 -> data.filter { (it.point ?: 0) < 0 } // 利用ポイント
            else -> data // 指定された条件以外の場合は全てのデータを返す
        }
        val filteredList = if (pagerPoint == 0) {items + PointItemSample} else {items}
        adapter.submitList(filteredList)
        // Unlike appendHistory, this path sets totalCount and leaves loading and page as they are.
        this.totalCount = totalCount

    }

    fun appendHistory(pagerPoint: Int, pointHistoryResponse: PointHistoryResponse) {

        // The new page is merged with the current list, so a full refetch of an earlier page would
        // repeat those entries.
        val data         = adapter.currentList + pointHistoryResponse.history.data
        // With tab 0 showing [A(30), B(-5), sample] and a new page [C(10)], the result is [A, B,
        // C, sample]. With tab 1 showing [A(30)] and a new page [C(10), D(-4)], the result is [A,
        // C].
        val items        = when (pagerPoint) {
            1 -> data.filter { it is PointHistory && (it.point ?: 0) >= 0 } // 獲得ポイント
            // Appending takes the shown list plus the new page. Any trailing PointItemSample is
            // dropped because only PointHistory entries pass, then one sample is added again when
            // pagerPoint is 0, so it stays last after each page.
            2 -> data.filter { it is PointHistory && (it.point ?: 0) < 0 } // 利用ポイント
            else -> data.filter { it is PointHistory } // 指定された条件以外の場合はポイント履歴を全て返す
        }
        val filteredList = if (pagerPoint == 0) {items + PointItemSample} else {items}
        // The merged list replaces the adapter's list in one submit, and totalCount stays as it
        // was.
        adapter.submitList(filteredList)
        // The loading flag is cleared here once a successful page has been submitted.
        loading          = false
    }
}
