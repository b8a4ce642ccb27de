/*
 * Shows the used-coupon list page in a RecyclerView whose rows come from the activity-scoped
 * CouponViewModel, looked up by this page's filter type. onCreateView builds the adapter, layout
 * manager, swipe refresh and shared-element exit mapping, and holds the enter transition until the
 * list first draws. onViewCreated then adds the scroll listeners and, while the view is STARTED,
 * collects the view model's flows, each of which hands the adapter the current list again. Paging
 * works like this: reaching the last row appends a null entry, raises the view model's isFavorite
 * flag for this page and requests the next page; SuccessUsedList removes that entry and clears the
 * flag. Tapping a row opens CouponDetailFragment with five shared elements and listens for its
 * "coupon_detail_time_up" result.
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
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.ListResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Must be created inside a RootActivityImpl, because onCreate casts the activity with `!!`.
 */
class CouponUsedPageFragment: AbstractCommonFragment() {

    /**
     * Scoped to the activity, so the coupon lists, flags and positions it holds outlive this
     * fragment and are shared with any other fragment of the same activity.
     */
    private val viewModel : CouponViewModel by activityViewModels()
    private lateinit var rootActivity : RootActivityImpl
    /**
     * Non-null only from onCreateView until onDestroyView; callbacks that fire outside that window
     * use `?.` and do nothing.
     */
    private var binding: FragmentCouponv2PageBinding? = null
    /**
     * Assigned in setupRecyclerView, which runs in onCreateView, so it exists before onViewCreated
     * starts the flow collectors that use it.
     */
    private lateinit var recyclerViewAdapter: CouponListAdapter
    /**
     * Key for every per-page lookup in the view model (list, flags, cache, expiry).
     */
    private val pageType = CouponFilter.USED.type

    /**
     * Needs binding and a layout manager, so it is called from onViewCreated after onCreateView
     * has run setupRecyclerView.
     */
    private fun setupScrollListeners() {
        // 選択位置のアイテムが完全に表示されていなければ、その位置までスクロール
        binding?.recyclerView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            // Runs on the first layout pass only, then removes itself, so later layouts never jump
            // the list back.
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                binding?.recyclerView?.removeOnLayoutChangeListener(this) // Remove listener after first execution

                // viewModel.pageCount is used as the adapter position to bring into view; the same
                // value selects the view holder in the shared-element callback.
                val llm: RecyclerView.LayoutManager = binding?.recyclerView?.layoutManager!!
                var targetView = llm.findViewByPosition(viewModel.pageCount)
                // A null view means the row at that position is not laid out yet, so the only way
                // to show it is to scroll.
                if ((targetView == null) ||
                    llm.isViewPartiallyVisible(targetView, false, true)) {
                    // The scroll is posted so it runs after the current layout pass rather than
                    // inside it.
                    binding?.recyclerView?.post {
                        llm.scrollToPosition(viewModel.pageCount)
                    }
                }
            }
        })

        // RecyclerViewを無限スクロールさせる
        binding?.recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Drives paging: each scroll event checks whether the last row has come fully into
            // view.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 最後のアイテムが表示されたら次のページをロード
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if ((viewModel.getCouponsOf(pageType) != null) && viewModel.getCouponsOf(pageType)!!.isNotEmpty()) {
                    // The isFavorite flag for this page is raised in loadNextPage and cleared in
                    // the SuccessUsedList handler, so while a page is loading no second request is
                    // made.
                    if (!viewModel.isFavorite(pageType) && layoutManager != null) {
                        // Despite its name this is the index of the last fully visible row; with
                        // 20 coupons, index 19 matches size - 1 and starts a load.
                        val totalItemCount = layoutManager!!.findLastCompletelyVisibleItemPosition()
                        if (totalItemCount == viewModel.getCouponsOf(pageType)!!.size - 1)
                            // No request is made once the view model reports the page as cached or
                            // expired.
                            if (!viewModel.isPageCached(pageType) &&
                                !viewModel.isCouponExpired(pageType)) {
                                loadNextPage()
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Order matters: the flag is raised first so further scroll events skip paging, then the null
     * entry is appended, then the request goes out.
     */
    private fun loadNextPage() {
        viewModel.addFavorite(pageType)
        // The null entry stands for the pending page; the SuccessUsedList handler later notifies
        // its removal at getCouponPosition.
        viewModel.getCouponsOf(pageType)!!.add(null)
        // Posted because this runs inside onScrolled, and RecyclerView rejects adapter change
        // notifications made during a scroll callback.
        binding?.recyclerView?.post {
            notifyItemInsertedAt()
        }
        viewModel.loadNextPage(pageType)
    }

    /**
     * Notifies the last index, which is the entry just appended: with 21 entries after the append,
     * position 20.
     */
    private fun notifyItemInsertedAt() {
        recyclerViewAdapter.notifyItemInserted(viewModel.getCouponsOf(pageType)!!.size-1)
    }

    private fun setupSharedElementCallback() {
        // Shared Element Transition用アニメーション
        exitTransition = TransitionInflater.from(context)
            .inflateTransition(R.transition.grid_exit_transition)
        setExitSharedElementCallback(object: SharedElementCallback(){
            // Maps transition names to views by position, so names must come in the order image
            // container, expiration, title, favorite button, use button. With fewer than five
            // names the indexing throws. Nothing is mapped if the view holder at pageCount is not
            // attached.
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                Timber.tag(tag).d("!!! onMapSharedElements")
                val selectedViewHolder = binding?.recyclerView?.findViewHolderForAdapterPosition(
                    viewModel.pageCount) ?: return

                sharedElements.put(
                    names[0],
                    selectedViewHolder.itemView.findViewById(R.id.coupon_image_container)!!
                )
                sharedElements.put(
                    names[1],
                    selectedViewHolder.itemView.findViewById(R.id.expiration_text)!!
                )
                sharedElements.put(
                    names[2],
                    selectedViewHolder.itemView.findViewById(R.id.title_text)!!
                )
                sharedElements.put(
                    names[3],
                    selectedViewHolder.itemView.findViewById(R.id.favorite_button)!!)
                sharedElements.put(
                    names[4],
                    selectedViewHolder.itemView.findViewById(R.id.use_button)!!
                )
                names.forEach {
                    Timber.tag(tag).d("!!! sharedElements = %s", it)
                }
            }
        })
    }

    private fun setupRecyclerView() {
        // Resets view model state and stores the tapped position before navigating. If
        // viewModel.couponFragment is null, the state is still reset but no detail screen opens.
        val viewHolderClickListener = { view: View, position: Int, item: CouponData ->
            // ViewModelの状態を更新
            viewModel.resetAllStates()
            viewModel.setPageIndex(position)

            // Shared Element Transition用アニメーション
            (exitTransition as TransitionSet?)!!.excludeTarget(view, true)
            val cardView = view.findViewById<CardView>(R.id.card_view)!!
            val couponImageView = view.findViewById<LinearLayout>(R.id.coupon_image_container)!!
            val expirationText = view.findViewById<TextView>(R.id.expiration_text)!!
            val titleText = view.findViewById<TextView>(R.id.title_text)!!
            val favoriteButton = view.findViewById<ImageButton>(R.id.favorite_button)!!
            val useButton = view.findViewById<Button>(R.id.use_button)!!

            // 詳細画面を表示
            val fragment = CouponDetailFragment(this)
            val bundle = bundleOf(
                "coupon_v2_data_key" to item,
                "coupon_page_type" to pageType
            )
            fragment.arguments = bundle

            clearFragmentResult("coupon_detail_time_up")
            setFragmentResultListener("coupon_detail_time_up") { _, _ ->
                Timber.tag(tag).d("UUUUU setFragmentResultListener")
                // Cleared again on delivery so the result cannot be delivered a second time; the
                // clear before registering drops any stale result.
                clearFragmentResult("coupon_detail_time_up")
                // The time-up event is passed to the coupon fragment held by the view model, not
                // handled here.
                viewModel.couponFragment?.onCouponDetailTimeUp()
            }

            var couponFragment = viewModel.couponFragment
            if (couponFragment != null) {
                // The transaction runs on the coupon fragment's parent manager and replaces
                // R.id.container, so the detail screen covers that container; the back stack entry
                // lets back return to this list.
                couponFragment.parentFragmentManager
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .addSharedElement(couponImageView, couponImageView.transitionName)
                    .addSharedElement(expirationText, expirationText.transitionName)
                    .addSharedElement(titleText, titleText.transitionName)
                    .addSharedElement(favoriteButton, favoriteButton.transitionName)
                    .addSharedElement(useButton, useButton.transitionName)
                    .replace(R.id.container, fragment, CouponDetailFragment::class.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
        }
        // Throws if called before binding is inflated.
        binding!!.recyclerView.let { view ->
            view.setRecycledViewPool(view.recycledViewPool)
            recyclerViewAdapter = CouponListAdapter(
                this,
                viewModel,
                pageType,
                viewModel.getCouponsOf(pageType),
                viewHolderClickListener
            )
            // The context comes from viewModel.rootActivity rather than this fragment.
            val myLinearLayoutManager = object : LinearLayoutManager(viewModel.rootActivity) {
                override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
                    // 一時的に状態を保存し。detachを実行する
                    val state = onSaveInstanceState()
                    // recycleChildrenOnDetach makes detaching recycle every child, which would
                    // lose the scroll position; saving state before and restoring it after keeps
                    // the list where it was.
                    super.onDetachedFromWindow(view, recycler)
                    // 保存した状態を復元する
                    onRestoreInstanceState(state)
                }
            }
            myLinearLayoutManager.let {it.recycleChildrenOnDetach = true}
            view.layoutManager = myLinearLayoutManager
            view.adapter = recyclerViewAdapter
            // Bottom padding is taken from viewModel.scrollOffset.
            view.setPadding(0, 0, 0, viewModel.scrollOffset)
            val spacing = view.resources.getDimensionPixelSize(R.dimen.coupon_item_margin)
            val bottomSpacing = view.resources.getDimensionPixelSize(R.dimen.coupon_item_margin_bottom)
            view.addItemDecoration(ItemSpacingDecoration(spacing, bottomSpacing))
        }
    }

    /**
     * 下部にスペースを空けるためのクラス
     */
    class ItemSpacingDecoration(private val topSpacing: Int, private val bottomSpacing: Int) : RecyclerView.ItemDecoration() {
        /**
         * Only adapter position 0 gets a top inset; every row gets left and right insets of
         * topSpacing and a bottom inset of bottomSpacing. With spacing 8 and bottomSpacing 16, the
         * first row starts 8 pixels down and consecutive rows are 16 apart.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view)==0) {
                outRect.top = topSpacing
            }
            outRect.right = topSpacing
            outRect.left = topSpacing
            outRect.bottom = bottomSpacing
        }
    }

    /**
     * The spinner is hidden right away; progress during the reload is shown by the flow handlers
     * through setProgressVisible.
     */
    private fun setupRefreshListener() {
        binding?.let {binding ->
            binding.swipeRefreshLayout.setOnRefreshListener {
                viewModel.resetAllState()
                viewModel.refreshPage(CouponFilter.USED.type)
                binding.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the tag used by the Timber logs in this class.
        tag = CouponUsedPageFragment::class.simpleName
        // A null activity fails the `!!`; an activity of another type fails the cast.
        rootActivity = (activity as RootActivityImpl?)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Order: the adapter must exist before the shared-element callback can find view holders,
        // and the enter transition is postponed until the RecyclerView's first pre-draw.
        binding = FragmentCouponv2PageBinding.inflate(inflater, container, false)
        setupRecyclerView()
        setupRefreshListener()
        setupSharedElementCallback()
        postponeEnterTransition()

        binding?.let {
            it.recyclerView.doOnPreDraw {
                startPostponedEnterTransition()
            }
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupScrollListeners()

        // repeatOnLifecycle cancels the collectors when the view stops and restarts them on
        // STARTED, so each flow is collected again after returning to the page.
        lifecycleScope.launch {
            this@CouponUsedPageFragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 各フローの状態変化を監視
                launch {
                    viewModel.allFlow.collect { result ->
                        when (result) {
                            is ListResult.Loading -> {
                                // The progress indicator is skipped while a page load is pending,
                                // since that load is already marked by the null entry.
                                if (!viewModel.hasFavorites())
                                    viewModel.setProgressVisible(true)
                            }
                            is ListResult.SuccessUsedList -> {
                                // Shadows the property with the same value so the lines below read
                                // a local.
                                val pageType = pageType
                                if (viewModel.isFavorite(pageType)) {
                                    val pos = viewModel.getCouponPosition(pageType)
                                    if (pos != null) {
                                        // Queued on the main dispatcher, so it runs after this
                                        // handler returns, ahead of the notifyDataSetChanged
                                        // queued below.
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            recyclerViewAdapter.notifyItemRemoved(pos)
                                        }
                                    }
                                    // Clears the pending-page flag, so scrolling to the end can
                                    // request the next page again.
                                    viewModel.removeFavorite(pageType)
                                }
                                viewModel.getCouponsOf(pageType)?.let {
                                    // An empty result leaves the adapter as it was.
                                    if (it.isNotEmpty()) {
                                        recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            recyclerViewAdapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                                viewModel.setProgressVisible(false)
                            }
                            is ListResult.ErrorUsedList -> {
                                viewModel.setProgressVisible(false)
                                // The error text comes from the result; the dialog is shown on the
                                // view model's rootActivity.
                                CommonMethod.showCenteredAlert(viewModel.rootActivity, getString(R.string.dialog_error_title), result.error, getString(R.string.dialog_button_ok))
                            }
                            else -> {}
                        }
                    }
                }
                launch {
                    viewModel.favoritesFlow.collect { result ->
                        when (result) {
                            is ListResult.SuccessChangeFavorite -> {
                                // Rows are refreshed only when the payload is a CouponFavorite;
                                // the progress indicator is hidden either way.
                                if (result.data is CouponFavorite) {
                                    recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                    recyclerViewAdapter.notifyDataSetChanged()
                                }
                                viewModel.setProgressVisible(false)
                            }
                            is ListResult.ErrorChangeFavorite -> {
                                viewModel.setProgressVisible(false)
                            }
                            else -> {}
                        }
                    }
                }
                launch {
                    viewModel.listFlow.collect { result ->
                        when (result) {
                            is ListResult.Loading -> {
                            }
                            is ListResult.SuccessUsed -> {
                                // Rows are refreshed only when the payload is a CouponUse.
                                if (result.data is CouponUse) {
                                    recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                    recyclerViewAdapter.notifyDataSetChanged()
                                }
                                viewModel.setProgressVisible(false)
                            }
                            is ListResult.ErrorUsed -> {
                                viewModel.setProgressVisible(false)
                           }
                            else -> {}
                        }
                    }
                }
                launch {
                    viewModel.detailFlow.collect { result ->
                        when (result) {
                            is ListResult.Loading -> {
                                viewModel.setProgressVisible(true)
                            }
                            is ListResult.SuccessTimeUp -> {
                                // A time-up result reloads every row from the view model's list.
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                                viewModel.setProgressVisible(false)
                            }
                            else -> {}
                        }
                    }
                }
                launch {
                    // Only logs the selected page; nothing else reacts to it.
                    viewModel.pageFlow.collect { page ->
                        Timber.tag(tag).d("### PagerSelected = %d", page)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is detached before binding is dropped, so the RecyclerView releases its
        // reference to the adapter.
        binding?.recyclerView?.adapter = null
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // View model state is reset whenever the page leaves the foreground.
        viewModel.resetAllState()
    }

    override fun onResume() {
        super.onResume()
        // Visibility is changed only when the activity has a content fragment.
        viewModel.rootActivity.contentFragment?.let {
            viewModel.rootActivity.setContentFragmentVisible(true)
            viewModel.rootActivity.setContentFragmentVisible(true)
        }
        // google analyticsに画面表示を通知
        kotlin.run {
            val itemName = getString(R.string.ga_couponV2_tab_used)
            val itemId = getString(R.string.ga_couponV2_tab_used_id)
            AnalyticsLogger.logItemView(
                rootActivity,
                itemName,
                itemId
            )
        }
    }

    companion object {
        /**
         * Takes no arguments; the page type is fixed inside the class.
         */
        fun newInstance(): CouponUsedPageFragment {
            return CouponUsedPageFragment()
        }
    }

}
