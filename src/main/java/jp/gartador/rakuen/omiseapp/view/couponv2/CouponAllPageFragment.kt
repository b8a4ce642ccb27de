/*
 * Shows every coupon in a RecyclerView that is fed by the activity-scoped CouponViewModel, and
 * reacts to that view model's flows by refreshing the list, showing progress and showing dialogs.
 * When the user scrolls to the last row, a null footer row is appended and the next page is
 * requested. After a list arrives, the list smooth-scrolls to a pending row, and once scrolling
 * settles, the detail screen opens with a shared-element transition. onCreate must run first to
 * set rootActivity. onCreateView then builds the binding, adapter and transitions, and
 * onViewCreated attaches listeners and collectors that depend on them.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.app.AlertDialog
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
import androidx.fragment.app.commit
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
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.ListResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class CouponAllPageFragment : AbstractCommonFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Callbacks use safe calls because they
     * can fire after the view is gone.
     */
    private var binding: FragmentCouponv2PageBinding? = null
    private lateinit var rootActivity: RootActivityImpl
    private val viewModel: CouponViewModel by activityViewModels()

    /**
     * Assigned in setupRecyclerView during onCreateView. loadNextPage and every flow collector use
     * it, so they must not run before the view exists.
     */
    private lateinit var recyclerViewAdapter: CouponListAdapter
    /**
     * Set by scrollToPendingItem just before a smooth scroll and cleared by openPendingCoupon, so
     * a detail screen opens only for a scroll this fragment started.
     */
    private var scrollPending = false

    /**
     * The ALL filter's type, used as the key for every view model list query and passed to the
     * adapter and the detail screen.
     */
    private val pageType = CouponFilter.ALL.type

    //------------------------------------------------
    // 画面遷移(カード一覧＞カード詳細)
    //------------------------------------------------
    private fun openCouponDetail(view: View, couponId: Int, coupon: CouponData) {
        viewModel.resetAllStates()
        viewModel.setPageIndex(couponId)

        (exitTransition as TransitionSet).apply{
            // Assumes exitTransition still holds the TransitionSet inflated in setupTransitions,
            // and fails otherwise. The clicked row is excluded from the exit animation because its
            // children travel as shared elements instead.
            this.excludeTarget(view, true)
        }

        // The row must contain all five of these ids; a missing one throws here before any
        // navigation happens.
        val cardView = view.findViewById<CardView>(R.id.card_view)!!
        val couponImage = view.findViewById<LinearLayout>(R.id.coupon_image_container)!!
        val expirationTextView = view.findViewById<TextView>(R.id.expiration_text)!!
        val titleTextView = view.findViewById<TextView>(R.id.title_text)!!
        val favoriteButton = view.findViewById<ImageButton>(R.id.favorite_button)!!
        val useButton = view.findViewById<Button>(R.id.use_button)!!
 
        // set fragment info to new fragment
        val fragment = CouponDetailFragment(this).apply {
            // The detail screen reads the coupon and the page type from these bundle keys.
            arguments = bundleOf(
                "coupon_v2_data_key" to coupon,
                "coupon_page_type" to this@CouponAllPageFragment.pageType,
            )
        }

        //
        // setup result listener for when the coupon detail time is up
        //
        clearFragmentResult("coupon_detail_time_up")
        // A leftover result from an earlier detail screen is cleared first, so it cannot fire as
        // soon as the new listener is registered.
        setFragmentResultListener("coupon_detail_time_up") { _, _ ->
            Timber.tag(tag).d("AAAAA setFragmentResultListener")
            clearFragmentResult("coupon_detail_time_up")
            // If the view model has no couponFragment, the time-up result is consumed but nothing
            // else happens.
            viewModel.couponFragment?.onCouponDetailTimeUp()
        }

        // The replace runs on couponFragment's parent manager, so the whole coupon screen in
        // R.id.container is swapped, not just this page. If couponFragment is null, nothing opens,
        // although the view model state was already reset and the listener registered.
        viewModel.couponFragment?.parentFragmentManager?.commit {
            // Reordering lets the fragment manager optimise the transaction, which the postponed
            // enter transition set up in onCreateView relies on.
            setReorderingAllowed(true)
            // Each view is paired by its transitionName, so the detail layout must use the same
            // names.
            addSharedElement(couponImage, couponImage.transitionName)
            addSharedElement(expirationTextView, expirationTextView.transitionName)
            addSharedElement(titleTextView, titleTextView.transitionName)
            addSharedElement(favoriteButton, favoriteButton.transitionName)
            addSharedElement(useButton, useButton.transitionName)

            replace(R.id.container, fragment, CouponDetailFragment::class.simpleName)
            // Adding to the back stack makes back return here, where the exit
            // SharedElementCallback maps the names back onto the row.
            addToBackStack(null)
        }
        Timber.tag(tag).d("AAAAA moveCouponDetailFragment")
          
    }

    //------------------------------------------------
    // recycler list scroll listener to open coupon detail
    //------------------------------------------------
    private fun setupListeners() {

        // Runs once: the listener removes itself on the first layout, then checks the row at
        // viewModel.pageCount.
        binding?.recyclerView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                binding?.recyclerView?.removeOnLayoutChangeListener(this)
                val layoutManager = binding?.recyclerView?.layoutManager!!
                val viewAtPosition = layoutManager.findViewByPosition(viewModel.pageCount)
                // Scroll to position if the view for the current position is null (not currently part  of
                // layout manager children), or it's not completely visible.
                if (viewAtPosition == null || layoutManager.isViewPartiallyVisible(
                        viewAtPosition,
                        false,
                        true
                    )
                ) {
                    // Posting defers the scroll until the layout pass that triggered this callback
                    // has finished.
                    binding?.recyclerView?.post {
                        layoutManager.scrollToPosition(
                            viewModel.pageCount
                        )
                    }
                }
            }
        })

        binding?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Scrolling has stopped, so a pending row is now laid out wherever it will end up.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    openPendingCoupon(recyclerView)
                }
            }

            // Each guard returns early when the coupon list is null or empty, because the code
            // below indexes into it.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

                if (viewModel.getCouponsOf(pageType) == null)
                    return

                if (viewModel.getCouponsOf(pageType)!!.isEmpty()) {
                    return
                }

                // RecyclerView also reports scrolls from layout passes while idle, so a pending
                // row that needed no real scrolling still gets opened here.
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    openPendingCoupon(recyclerView)
                }

                // The in-flight marker set by loadNextPage blocks further page requests until the
                // allFlow collector clears it.
                if (viewModel.isFavorite(pageType)) {
                    return
                }

                if (layoutManager != null) {

                    // Example: with 20 coupons, the request fires when position 19 becomes fully
                    // visible, the page is not cached and the coupons are not expired.
                    val pos = layoutManager.findLastCompletelyVisibleItemPosition()
                    val size = viewModel.getCouponsOf(pageType)!!.size
                    if (pos == size - 1 && !viewModel.isPageCached(pageType) && !viewModel.isCouponExpired(pageType)) {
                        loadNextPage()
                    }
                }
            }
        })
    }

    /**
     * The order matters: mark the request in flight, append the footer, then request. The allFlow
     * collector later removes the footer at getCouponPosition on success or as the last null on
     * error.
     */
    private fun loadNextPage() {
        viewModel.addFavorite(pageType)
        // The list must already exist; onScrolled checks this before calling.
        viewModel.getCouponsOf(pageType)!!.add(null) // add footer dummy
        binding?.recyclerView?.post {
            // The notify is posted because RecyclerView rejects adapter notifications made inside
            // a scroll callback. The size is read when the runnable runs.
            recyclerViewAdapter.notifyItemInserted(viewModel.getCouponsOf(pageType)!!.size - 1)
        }

        viewModel.loadNextPage(pageType)
    }

    /**
     * This only acts after scrollToPendingItem has set scrollPending, and it clears the flag
     * before opening, so the scrolling and idle callbacks that follow one smooth scroll open the
     * detail screen at most once.
     */
    private fun openPendingCoupon(recyclerView: RecyclerView) {
        if (!scrollPending)
            return

        // Prefers the stock count and falls back to the total, with -1 meaning none. Example:
        // stock -1 and total 7 looks up the holder at 7. The chosen position is also the key
        // passed to getCouponById.
        var stockPos = viewModel.getCouponStockCount()
        val totalPos = viewModel.getCouponTotal()
        var holder: RecyclerView.ViewHolder? = null
        if (stockPos != -1)
            holder = recyclerView.findViewHolderForAdapterPosition(stockPos)
        else if (totalPos != -1) {
            stockPos = totalPos
            holder = recyclerView.findViewHolderForAdapterPosition(stockPos)
        }
        // The layout pass before the smooth scroll moves also reports a scroll: wait for the row.
        if (holder == null && recyclerView.layoutManager?.isSmoothScrolling == true)
            return
        // Cleared even when no holder was found once scrolling has stopped, so a later scroll
        // cannot open the detail screen unexpectedly.
        scrollPending = false
        if (holder != null) {
            val coupon = viewModel.getCouponById(stockPos)
            if (coupon != null) {
                // Resets both markers with -1 before navigating, as the error path does.
                viewModel.markCouponRead(-1)
                viewModel.setPageCached(-1)
                openCouponDetail(holder.itemView, stockPos, coupon)
            }
        }
        // Reached on every path past the early returns, so progress is hidden whether or not the
        // detail screen opened.
        viewModel.setProgressVisible(false)
    }

    private fun scrollToPendingItem() {
        // getStockPosition and getTotalPosition only decide which count is used; the actual scroll
        // target is getCouponStockCount or getCouponTotal.
        val newPosition = viewModel.getStockPosition()
        val totalPosition = viewModel.getTotalPosition()
        var scrollToPos = -1
        if (newPosition != -1)
            scrollToPos = viewModel.getCouponStockCount()
        else if (totalPosition != -1)
            scrollToPos = viewModel.getCouponTotal()

        // With nothing pending, progress that was shown for the load is hidden and no scroll
        // starts.
        if (scrollToPos == -1) {
            viewModel.setProgressVisible(false)
            return
        }

        viewModel.setPageIndex(scrollToPos)
        // Set before the scroll starts, so the first onScrolled or idle callback already sees it.
        scrollPending = true
        binding?.recyclerView?.smoothScrollToPosition(scrollToPos)
    }

    private fun setupTransitions() {
        // openCouponDetail casts this value to TransitionSet and excludes the clicked row from it.
        exitTransition = TransitionInflater.from(context).inflateTransition(R.transition.grid_exit_transition)
        setExitSharedElementCallback(object : SharedElementCallback() {
            // Maps names by index to the row at viewModel.pageCount, so names must hold at least
            // five entries in the order image, expiration, title, favorite, use. If that row is
            // not laid out, the default mapping is left unchanged.
            override fun onMapSharedElements(names: List<String?>, sharedElements: MutableMap<String?, View?>) {
                // Locate the ViewHolder for the clicked position.
                Timber.tag(tag).d("AAAAA onMapSharedElements")
                val selectedViewHolder =
                    binding?.recyclerView?.findViewHolderForAdapterPosition(viewModel.pageCount) ?: return

                // Map the shared elements to the item's child views.
                sharedElements[names[0]] =
                    selectedViewHolder.itemView.findViewById(R.id.coupon_image_container)!!
                sharedElements[names[1]] =
                    selectedViewHolder.itemView.findViewById(R.id.expiration_text)!!
                sharedElements[names[2]] =
                    selectedViewHolder.itemView.findViewById(R.id.title_text)!!
                sharedElements[names[3]] =
                    selectedViewHolder.itemView.findViewById(R.id.favorite_button)!!
                sharedElements[names[4]] =
                    selectedViewHolder.itemView.findViewById(R.id.use_button)!!
                for (sharedElement in names) {
                    Timber.tag(tag).d("!!! sharedElements = %s",sharedElement)
                }
            }
            override fun onSharedElementEnd(
                sharedElementNames: List<String?>,
                sharedElements: List<View?>,
                sharedElementSnapshots: List<View?>
            ) {
                Timber.tag(tag).d("AAAAA onSharedElementEnd")
            }
        })
    }
    private fun setupRecyclerView() {

        with (binding!!.recyclerView) {
            setRecycledViewPool(this.recycledViewPool)
            // The adapter receives the current list and a click callback that opens the detail
            // screen for the tapped row.
            recyclerViewAdapter =
                CouponListAdapter(
                this@CouponAllPageFragment,
                viewModel,
                pageType,
                viewModel.getCouponsOf(pageType)) { view, pos, coupon ->
                openCouponDetail(view, pos, coupon)
            }
            // Saving the state before detach and restoring it afterwards keeps the scroll position
            // when the detail screen replaces this view.
            layoutManager = object : LinearLayoutManager(viewModel.rootActivity) {
                // keeps the scroll state across detach and reattach
                override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
                    val state = onSaveInstanceState()
                    super.onDetachedFromWindow(view, recycler)
                    onRestoreInstanceState(state)
                }
            }.also {
                // Detached children return to the recycled pool instead of being kept attached to
                // the layout manager.
                it.recycleChildrenOnDetach = true
            }

            adapter = recyclerViewAdapter
            // Bottom padding comes from the view model's scrollOffset and leaves that much room
            // below the last row.
            setPadding(
                0, // paddingLeft
                0, // paddingTop
                0, // paddingRight
                viewModel.scrollOffset) // paddingBottom
            addItemDecoration(
                SpacingItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.coupon_item_margin),
                    resources.getDimensionPixelSize(R.dimen.coupon_item_margin_bottom)
                )
            )
        }
    }

    private fun setupRefresh() {
        binding?.let { it ->
            it.swipeRefreshLayout.setOnRefreshListener {
                // The spinner is hidden at once rather than on the result; progress for the reload
                // is then driven by allFlow.
                viewModel.resetAllState()
                viewModel.refreshPage(CouponFilter.ALL.type)
                it.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tag is read by every Timber call in this class.
        tag = CouponAllPageFragment::class.simpleName

        // Throws if the host activity is not a RootActivityImpl.
        rootActivity = getActivity() as RootActivityImpl
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCouponv2PageBinding.inflate(inflater,container,false)

        setupRecyclerView()
        setupRefresh()
        setupTransitions()

        // The enter transition waits for the first pre-draw, so returning shared elements find
        // their rows laid out.
        postponeEnterTransition()
        binding?.recyclerView?.doOnPreDraw {
            Timber.tag(tag).d("AAAAA doOnPreDraw")
            startPostponedEnterTransition()
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter before dropping the binding lets the RecyclerView unregister from
        // it.
        binding?.recyclerView?.adapter = null

        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with onPause, so leaving this page clears the view model state.
        viewModel.resetAllState()
    }

    override fun onResume() {
        super.onResume()
        // Navigation and the content fragment are re-enabled only when a content fragment exists.
        if(viewModel.rootActivity.contentFragment != null) {
            viewModel.rootActivity.setContentFragmentVisible(true)
            viewModel.rootActivity.setNavigationEnabled(true)
        }

        // Track screen view for analytics
        AnalyticsLogger.logItemView(rootActivity, getString(R.string.ga_couponV2_tab_all), getString(R.string.ga_couponV2_tab_all_id))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners need the binding's RecyclerView, so they are attached only once the view
        // exists.
        setupListeners()

        lifecycleScope.launch {
            // Collection is tied to the view lifecycle: it stops at STOPPED and restarts at
            // STARTED, so every collector re-runs its handling on the latest values.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // Each flow is collected in its own child coroutine, so the collectors run side by
                // side.
                launch {
                    //-------------------------------------------
                    // FLOW
                    //-------------------------------------------
                    viewModel.allFlow.collect { state ->
                        if (state is ListResult.Loading) {
                            // Progress is shown for a load only when hasFavorites() is false.
                            if (!viewModel.hasFavorites())
                                viewModel.setProgressVisible(true)
                        } else if (state is ListResult.SuccessAllList) {
                            viewModel.setProgressVisible(false)

                            // The empty-list dialog appears only for the ALL type; an Int in
                            // state.data overrides that default.
                            var type = CouponFilter.ALL.type
                            if (state.data is Int)
                                type = state.data
                            // A successful page load ends the in-flight request, so the footer row
                            // is removed and the marker cleared, which re-enables loading at the
                            // end of the list.
                            if (viewModel.isFavorite(pageType)) {
                                val pos = viewModel.getCouponPosition(pageType)
                                if (pos != null) {
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        recyclerViewAdapter.notifyItemRemoved(pos)
                                    }
                                }
                                viewModel.removeFavorite(pageType)
                            }

                            val coupons = viewModel.getCouponsOf(pageType)
                            // An empty result shows a non-cancelable dialog that closes only
                            // through its button.
                            if (coupons == null || coupons.isEmpty()) {
                                viewModel.setProgressVisible(false)
                                if (type == CouponFilter.ALL.type) {
                                    AlertDialog.Builder(viewModel.rootActivity).apply {
                                        setMessage(getString(R.string.dialog_coupon_none))
                                        setNegativeButton(
                                            getString(
                                                R.string.dialog_button_close)) { _, _ -> }
                                        setCancelable(false)
                                        create()
                                        show()
                                    }
                                }
                            } else {
                                // New data is bound first, then the notify and pending scroll run
                                // together on Main, so scrollToPendingItem targets rows that
                                // already exist.
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                lifecycleScope.launch(Dispatchers.Main) {
                                    recyclerViewAdapter.notifyDataSetChanged()
                                    scrollToPendingItem()
                                }
                            }
                        } else if (state is ListResult.ErrorAllList) {
                            // The loading row added by loadNextPage is taken out and the flag
                            // cleared, so scrolling to the end can request the page again.
                            if (viewModel.isFavorite(pageType)) {
                                val pending = viewModel.getCouponsOf(pageType)
                                if (!pending.isNullOrEmpty() && pending.last() == null) {
                                    pending.removeAt(pending.size - 1)
                                    recyclerViewAdapter.notifyItemRemoved(pending.size)
                                }
                                viewModel.removeFavorite(pageType)
                            }
                            viewModel.setProgressVisible(false)
                            viewModel.markCouponRead(-1)
                            viewModel.setPageCached(-1)
                            var title = getString(R.string.dialog_error_title)
                            // The dialog title depends on the message: an error whose text
                            // contains the no-applicable-coupons string gets the confirm title
                            // instead of the error title.
                            if (state.error.contains(getString(R.string.coupon_no_applicable_coupons_text)))
                                title = getString(R.string.dialog_confirm_title)
                            CommonMethod.showCenteredAlert(
                                viewModel.rootActivity,
                                title,
                                state.error,
                                getString(R.string.dialog_button_ok)
                            )
                        }
                    }
                }
                launch {
                    viewModel.favoritesFlow.collect { state ->
                        if (state is ListResult.Completed) {
                        } else if (state is ListResult.SuccessChangeFavorite) {
                            // Only a CouponFavorite payload rebinds the whole list; any success or
                            // error hides progress.
                            if (state.data is CouponFavorite) {
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                            }
                            viewModel.setProgressVisible(false)
                        } else if (state is ListResult.ErrorChangeFavorite) {
                            viewModel.setProgressVisible(false)
                        }
                    }
                }
                launch {
                    viewModel.listFlow.collect { state ->
                        if (state is ListResult.Loading) {
                        } else if (state is ListResult.SuccessUsed) {
                            // Only a CouponUse payload rebinds the list after a coupon is used.
                            if (state.data is CouponUse) {
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                            }
                            viewModel.setProgressVisible(false)
                        } else if (state is ListResult.ErrorUsed) {
                            viewModel.setProgressVisible(false)
                        }
                    }
                }
                launch {
                    viewModel.detailFlow.collect { state ->
                        if (state is ListResult.Loading) {
                            // The detail screen's work shows progress here, and SuccessTimeUp
                            // rebinds the list and hides it.
                            viewModel.setProgressVisible(true)
                        } else if (state is ListResult.SuccessTimeUp) {
                            recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                            recyclerViewAdapter.notifyDataSetChanged()
                            viewModel.setProgressVisible(false)
                        }
                    }
                }
                launch {
                    // values are only consumed
                    viewModel.pageFlow.collect { }
                }
            }
        }
    }

    companion object {
        /**
         * Creates the page without arguments; the page reads its data from the shared view model.
         */
        fun newInstance(): CouponAllPageFragment {
            return CouponAllPageFragment()
        }
    }

    //------------------------------------------------
    // spacing around the coupon list items
    //------------------------------------------------
    class SpacingItemDecoration(
        private val margin: Int,
        private val bottomMargin: Int
    ) : RecyclerView.ItemDecoration() {

        /**
         * Only adapter position 0 gets a top offset, so the gap between rows is the bottom margin
         * alone. Example: with margin 16 and bottomMargin 8, the first row sits 16 below the top
         * and each later row sits 8 below the previous one.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = margin
            }
            outRect.left = margin
            outRect.right = margin
            outRect.bottom = bottomMargin
        }
    }
}
