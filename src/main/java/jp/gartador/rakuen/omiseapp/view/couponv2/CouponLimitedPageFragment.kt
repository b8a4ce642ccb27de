/*
 * Shows the LIMITED coupon list in a RecyclerView whose data lives in the activity-scoped
 * CouponViewModel. onCreateView builds the adapter, layout manager, pull-to-refresh and
 * shared-element exit mapping, and holds the enter transition until the list's first pre-draw.
 * onViewCreated collects five view-model flows while the view is at least STARTED. Each success
 * result re-reads getCouponsOf(couponPageType) into the adapter and hides progress. Scrolling to
 * the last fully visible row appends a null loading row, calls addFavorite and loadNextPage, and
 * the allFlow result later removes that row and calls removeFavorite. Tapping a row opens
 * CouponDetailFragment with shared elements and waits for its time-up result.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.graphics.Rect
import android.os.Bundle
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.SharedElementCallback
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.clearFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.FragmentCouponv2PageBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.AnalyticsLogger
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.ListResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Because the view model is obtained with activityViewModels, it is shared with every fragment of
 * the same activity, so the list and flags read here can also be changed outside this page.
 */
class CouponLimitedPageFragment : AbstractCommonFragment() {

    /**
     * Non-null only from onCreateView until onDestroyView; the !! uses are valid only inside that
     * window.
     */
    private var binding: FragmentCouponv2PageBinding? = null

    private val viewModel: CouponViewModel by activityViewModels()
    /**
     * Assigned in onCreate with an unchecked as cast, so a host that is not a RootActivityImpl
     * throws ClassCastException; here it is used only for analytics, while other calls go through
     * viewModel.rootActivity.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var recyclerViewAdapter: CouponListAdapter

    /**
     * Every view-model list call from this class passes this key, so this page reads and changes
     * only the LIMITED list.
     */
    private val couponPageType = CouponFilter.LIMITED.type

    companion object Factory {
        fun newInstance(): CouponLimitedPageFragment {
            return CouponLimitedPageFragment()
        }
    }

    /**
     * Only adapter position 0 gets the top inset, so the gap between rows comes from bottomSpacing
     * alone; left and right reuse topSpacing. With top 16 and bottom 24, row 0 gets 16 above, and
     * every row gets 24 below and 16 on each side.
     */
    class ItemSpacingDecoration(private val topSpacing: Int, private val bottomSpacing: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed, so such a
            // view never gets the top inset.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = topSpacing
            }
            outRect.left = topSpacing
            outRect.right = topSpacing
            outRect.bottom = bottomSpacing
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tag = CouponLimitedPageFragment::class.simpleName
        rootActivity = activity as RootActivityImpl
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentCouponv2PageBinding.inflate(inflater, container, false)

        // setupRecyclerView must run first: the collectors and scroll listeners started in
        // onViewCreated use the lateinit recyclerViewAdapter. The click handler casts the
        // exitTransition that setupSharedElementCallback sets.
        setupRecyclerView()
        setupRefresh()
        setupSharedElementCallback()
        // The enter transition waits until the RecyclerView's first pre-draw, so the rows the
        // shared elements map to are laid out before it runs.
        postponeEnterTransition()

        binding?.recyclerView?.doOnPreDraw { startPostponedEnterTransition() }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter before dropping the binding lets the RecyclerView release its view
        // holders; the adapter itself was built with a reference to this fragment.
        binding?.recyclerView?.adapter = null
        binding = null
    }

    override fun onPause() {
        super.onPause()

        // Each time the page leaves the foreground all view-model state is reset, the same reset a
        // pull-to-refresh does before reloading.
        viewModel.resetAllState()
    }

    override fun onResume() {
        super.onResume()

        if (viewModel.rootActivity.contentFragment != null) {
            viewModel.rootActivity.setContentFragmentVisible(true)
            viewModel.rootActivity.setContentFragmentVisible(true)
        }

        // Google Analytics
        AnalyticsLogger.logItemView(rootActivity, getString(R.string.ga_couponV2_tab_limited),
            getString(R.string.ga_couponV2_tab_limited_id))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // スクロール処理
        setupScrollListeners()

        // repeatOnLifecycle cancels the child collectors when the view drops below STARTED and
        // starts them again on return, so each flow is re-collected after the page comes back.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                /** LimitedList受信処理 */
                launch {
                    // On Loading, progress is shown only when viewModel.hasFavorites() returns
                    // false.
                    viewModel.allFlow.collect { listResult ->
                        if (listResult is ListResult.Loading) {
                            if (!viewModel.hasFavorites()) {
                                viewModel.setProgressVisible(isVisible = true)
                            }
                        } else if (listResult is ListResult.SuccessLimitedList) {
                            // If this page's mark from showLoadingItem is set, the row at
                            // getCouponPosition is removed from the adapter and the mark is
                            // cleared before the new list is handed over.
                            if (viewModel.isFavorite(couponPageType)) {
                                val position = viewModel.getCouponPosition(couponPageType)
                                if (position != null) {
                                    // launch(Dispatchers.Main) queues a new main-thread dispatch,
                                    // so this notify runs after the current collect step instead
                                    // of inside it.
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        recyclerViewAdapter.notifyItemRemoved(position)
                                    }
                                }

                                viewModel.removeFavorite(couponPageType)
                            }

                            // A null or empty result leaves the adapter's previous data untouched;
                            // only the progress indicator is hidden.
                            val list = viewModel.getCouponsOf(couponPageType)
                            if (!list.isNullOrEmpty()) {
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(couponPageType))

                                lifecycleScope.launch(Dispatchers.Main) {
                                    recyclerViewAdapter.notifyDataSetChanged()
                                }
                            }

                            viewModel.setProgressVisible(false)
                        } else if (listResult is ListResult.ErrorLimitedList) {
                            // The loading row added by showLoadingItem is taken out and the flag
                            // cleared, so scrolling to the end can request the page again.
                            if (viewModel.isFavorite(couponPageType)) {
                                val pending = viewModel.getCouponsOf(couponPageType)
                                // The null check matches the trailing loading row from
                                // showLoadingItem. After removeAt, size equals the removed index:
                                // 11 entries with null at 10 shrink to 10, and row 10 is notified.
                                if (!pending.isNullOrEmpty() && pending.last() == null) {
                                    pending.removeAt(pending.size - 1)
                                    recyclerViewAdapter.notifyItemRemoved(pending.size)
                                }
                                viewModel.removeFavorite(couponPageType)
                            }
                            viewModel.setProgressVisible(false)

                            val error = listResult.error
                            // The message carried by ErrorLimitedList is shown in a centered
                            // dialog over viewModel.rootActivity.
                            CommonMethod.showCenteredAlert(viewModel.rootActivity,
                                getString(R.string.dialog_error_title), error,
                                getString(R.string.dialog_button_ok))
                        }
                    }
                }

                /** NewFavorite受信処理 */
                launch {
                    // Only a CouponFavorite payload re-reads the list; an error only hides
                    // progress, and LoadingChangeFavorite is ignored.
                    viewModel.favoritesFlow.collect { listResult ->
                        if (listResult is ListResult.LoadingChangeFavorite) {
                        } else if (listResult is ListResult.SuccessChangeFavorite) {
                            if (listResult.data is CouponFavorite) {
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(couponPageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                            }
                            viewModel.setProgressVisible(false)
                        } else if (listResult is ListResult.ErrorChangeFavorite) {
                            viewModel.setProgressVisible(false)
                        }
                    }
                }

                /** UsedReq受信処理 */
                launch {
                    // Same pattern as the favorite collector, but keyed on a CouponUse payload
                    // from SuccessUsed.
                    viewModel.listFlow.collect { listResult ->
                        if (listResult is ListResult.Loading) {
                        } else if (listResult is ListResult.SuccessUsed) {
                            if (listResult.data is CouponUse) {
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(couponPageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                            }
                            viewModel.setProgressVisible(false)
                        } else if (listResult is ListResult.ErrorUsed) {
                            viewModel.setProgressVisible(false)
                        }
                    }
                }

                /** TimeUp受信処理 */
                launch {
                    // Loading always shows progress. SuccessTimeUp reloads the list and hides
                    // progress, and other results are ignored.
                    viewModel.detailFlow.collect { listResult ->
                        if (listResult is ListResult.Loading) {
                            viewModel.setProgressVisible(isVisible = true)
                        } else if (listResult is ListResult.SuccessTimeUp) {
                            recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(couponPageType))
                            recyclerViewAdapter.notifyDataSetChanged()

                            viewModel.setProgressVisible(isVisible = false)
                        }
                    }
                }

                /** PageSelected受信処理 */
                launch {
                    // Page selections are only logged.
                    viewModel.pageFlow.collect { position ->
                        Timber.tag(tag).d("### PagerSelected = %d", position)
                    }
                }
            }
        }
    }

    /** 最終行スクロール処理 */
    private fun setupScrollListeners() {
        // One-shot listener that removes itself on the first layout change. It posts a scroll to
        // viewModel.pageCount when findViewByPosition gives null or
        // isViewPartiallyVisible(lastItem, false, true) is true. The post delays the scroll until
        // the current layout pass has finished.
        binding?.recyclerView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                binding?.recyclerView?.removeOnLayoutChangeListener(this)

                val lastIndex = viewModel.pageCount
                // Not null here because setupRecyclerView assigns the layout manager in
                // onCreateView, before onViewCreated adds this listener.
                val layoutManager = binding?.recyclerView?.layoutManager!!
                val lastItem = layoutManager.findViewByPosition(lastIndex)

                if (lastItem == null || layoutManager.isViewPartiallyVisible(lastItem, false, true)) {
                    binding?.recyclerView?.post {
                        layoutManager.scrollToPosition(viewModel.pageCount)
                    }
                }
            }
        })

        binding?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Loads the next page only when the list is non-empty, no load is marked, and the last
            // completely visible row is the last entry. The page must also not be cached, and
            // isCouponExpired must be false. For example, with 20 coupons, reaching row 19
            // triggers showLoadingItem. Afterwards the mark and the extra null entry (size 21)
            // keep later scroll events from triggering it again.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (viewModel.getCouponsOf(couponPageType) != null) {
                    if (viewModel.getCouponsOf(couponPageType)!!.isNotEmpty() && !viewModel.isFavorite(couponPageType)) {
                        if (layoutManager != null &&
                            layoutManager.findLastCompletelyVisibleItemPosition() == viewModel.getCouponsOf(couponPageType)!!.size - 1 &&
                            !viewModel.isPageCached(couponPageType) && !viewModel.isCouponExpired(couponPageType)) {
                            showLoadingItem()
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    /** リストローディング項目追加処理 */
    private fun showLoadingItem() {
        // The mark is set before the null row is added, so scroll events during the load fail the
        // isFavorite check. The null entry is what the adapter shows as the loading row.
        viewModel.addFavorite(couponPageType)
        viewModel.getCouponsOf(couponPageType)!!.add(null)

        // RecyclerView rejects adapter structural notifications inside a scroll callback, so the
        // insert notification is posted to run after onScrolled returns.
        binding?.recyclerView?.post { notifyLoadingInserted() }
        viewModel.loadNextPage(couponPageType)
    }

    /** ローディング項目表示処理 */
    private fun notifyLoadingInserted() {
        val list = viewModel.getCouponsOf(couponPageType)
        // size - 1 is the index of the null row just appended: 20 coupons plus the row give index
        // 20.
        recyclerViewAdapter.notifyItemInserted(list!!.size - 1)
    }

    /** Shared Element処理 */
    private fun setupSharedElementCallback() {
        // The click handler casts this to TransitionSet, so the resource must inflate to a
        // transition set.
        exitTransition = TransitionInflater.from(context)
            .inflateTransition(R.transition.grid_exit_transition)

        // Maps the first five transition names, in the same order the click handler adds shared
        // elements, to views in the row at viewModel.pageCount. If that row has no view holder,
        // the mapping is left unchanged. Fewer than five names would throw
        // IndexOutOfBoundsException.
        setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
                Timber.tag(tag).d("!!! onMapSharedElements")

                val position = viewModel.pageCount
                val selectedViewHolder = binding?.recyclerView?.findViewHolderForAdapterPosition(position) ?: return

                sharedElements[names[0]] = selectedViewHolder.itemView.findViewById(R.id.coupon_image_container)!!
                sharedElements[names[1]] = selectedViewHolder.itemView.findViewById(R.id.expiration_text)!!
                sharedElements[names[2]] = selectedViewHolder.itemView.findViewById(R.id.title_text)!!
                sharedElements[names[3]] = selectedViewHolder.itemView.findViewById(R.id.favorite_button)!!
                sharedElements[names[4]] = selectedViewHolder.itemView.findViewById(R.id.use_button)!!

                /** デバッグ */
                for (elm in names) { Timber.tag(tag).d("!!! sharedElements = %s", elm) }
            }
        })
    }

    /** クーポンリスト設定 */
    private fun setupRecyclerView() {
        binding!!.recyclerView.setRecycledViewPool(binding!!.recyclerView.recycledViewPool)

        // The adapter receives the view model's list directly; later updates go through setCoupons
        // plus a notify. On a tap, the handler resets view-model state and stores the position. It
        // then excludes the tapped row from the exit transition and builds the detail arguments.
        // It registers a fresh listener for the time-up result, then replaces R.id.container
        // through couponFragment's parentFragmentManager with five shared elements and a
        // back-stack entry. If couponFragment is null, no transaction is made.
        recyclerViewAdapter = CouponListAdapter(
            this,
            viewModel,
            couponPageType,
            viewModel.getCouponsOf(couponPageType),
            onClickListener = { view, position, couponData ->
                viewModel.resetAllStates()
                viewModel.setPageIndex(position)

                // Shared Element
                val transitionSet = exitTransition as TransitionSet
                transitionSet.excludeTarget(view, true)

                // CouponDetailFragmentに渡すView
                val cardView: CardView = view.findViewById(R.id.card_view)!!
                val imageContainer: LinearLayout = view.findViewById(R.id.coupon_image_container)!!
                val expiration: TextView = view.findViewById(R.id.expiration_text)!!
                val title: TextView = view.findViewById(R.id.title_text)!!
                val favorite: ImageButton = view.findViewById(R.id.favorite_button)!!
                val use: Button = view.findViewById(R.id.use_button)!!

                // CouponDetailFragmentに渡すArguments
                val arguments = bundleOf(
                    Pair("coupon_v2_data_key", couponData),
                    Pair("coupon_page_type", couponPageType)
                )

                val detailFragment = CouponDetailFragment(this)
                detailFragment.arguments = arguments

                // TimeUp受信
                clearFragmentResult("coupon_detail_time_up")
                setFragmentResultListener("coupon_detail_time_up") { _, _ ->
                    Timber.tag(tag).d("LLLLL setFragmentResultListener")
                    clearFragmentResult("coupon_detail_time_up")
                    // The time-up is forwarded to the parent coupon fragment; with couponFragment
                    // null it is dropped.
                    viewModel.couponFragment?.onCouponDetailTimeUp()
                }

                viewModel.couponFragment?.parentFragmentManager
                    ?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.addSharedElement(imageContainer, imageContainer.transitionName)
                    ?.addSharedElement(expiration, expiration.transitionName)
                    ?.addSharedElement(title, title.transitionName)
                    ?.addSharedElement(favorite, favorite.transitionName)
                    ?.addSharedElement(use, use.transitionName)
                    ?.replace(R.id.container, detailFragment, CouponDetailFragment::class.simpleName)
                    ?.addToBackStack(null)
                    ?.commit()
            }
        )

        // Saving state before detach and restoring it afterwards keeps the scroll position when
        // the RecyclerView leaves the window, while setRecycleChildrenOnDetach hands its rows to
        // the recycled pool.
        val layoutManager = object : LinearLayoutManager(viewModel.rootActivity) {
            override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
                val state = onSaveInstanceState()
                super.onDetachedFromWindow(view, recycler)
                onRestoreInstanceState(state)
            }
        }
        layoutManager.setRecycleChildrenOnDetach(true)
        binding!!.recyclerView.layoutManager = layoutManager
        binding!!.recyclerView.adapter = recyclerViewAdapter
        // Only bottom padding is set, taken from viewModel.scrollOffset.
        binding!!.recyclerView.setPadding(0, 0, 0, viewModel.scrollOffset)

        // getDimensionPixelSize converts the dimension resources to whole pixels; the top value
        // also supplies the left and right insets.
        val top = binding!!.recyclerView.resources.getDimensionPixelSize(R.dimen.coupon_item_margin)
        val bottom = binding!!.recyclerView.resources.getDimensionPixelSize(R.dimen.coupon_item_margin_bottom)
        binding!!.recyclerView.addItemDecoration(ItemSpacingDecoration(top, bottom))
    }

    /** プルダウン更新設定 */
    private fun setupRefresh() {
        binding?.apply {
            // Inside apply, this is the binding, which is passed on so the handler can stop the
            // spinner.
            swipeRefreshLayout.setOnRefreshListener { onRefreshRequested(this) }
        }
    }

    /** 更新処理 */
    private fun onRefreshRequested(binding: FragmentCouponv2PageBinding) {
        // The swipe spinner is stopped at once rather than when data arrives; the reload's
        // progress comes from the flows' Loading handling instead.
        viewModel.resetAllState()
        viewModel.refreshPage(CouponFilter.LIMITED.type)
        binding.swipeRefreshLayout.isRefreshing = false
    }
}
