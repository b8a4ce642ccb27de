/*
 * Shows the favourite coupon list in a RecyclerView backed by the activity-scoped CouponViewModel.
 * onCreateView builds the binding, the list, swipe-to-refresh and the exit shared-element mapping,
 * then holds the enter transition until the list's first pre-draw. onViewCreated adds the scroll
 * listeners and collects five view-model flows while the view is at least STARTED; results reload
 * the adapter's coupons and redraw them. Tapping an item stores its position, registers a one-shot
 * result listener and replaces the container with a CouponDetailFragment using five shared
 * elements. viewModel.pageCount is the position read both when restoring scroll and when mapping
 * shared elements on return.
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
import androidx.fragment.app.clearFragmentResultListener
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

class CouponFavoritePageFragment
    : AbstractCommonFragment()
{
    // activityViewModels gives every fragment of the host activity the same instance, so the
    // coupon lists and flags outlive this fragment's view.
    private val viewModel: CouponViewModel by activityViewModels()
    private val pageType = CouponFilter.FAVORITE.type

    // Set in onCreateView and cleared in onDestroyView; code reached after the view is gone goes
    // through bindingOrNull and does nothing.
    private var binding : FragmentCouponv2PageBinding? = null
    private val bindingOrNull get() = binding

    private lateinit var rootActivity: RootActivityImpl
    private lateinit var recyclerViewAdapter: CouponListAdapter

    // Needs a live binding, so it is called from onViewCreated, after onCreateView has inflated
    // the view.
    private fun setupScrollListeners() {
        // 選択中の位置が完全に見えていなければ、その位置までリストをスクロール
        bindingOrNull?.recyclerView?.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removing the listener first makes the visibility check run only on the first
                // layout change after registration.
                bindingOrNull?.recyclerView?.removeOnLayoutChangeListener(this)
                val layoutManager = bindingOrNull?.recyclerView?.layoutManager!!
                // findViewByPosition returns null when that position is not laid out. Both a null
                // view and a partly visible one lead to a scroll.
                val currentView = layoutManager.findViewByPosition(viewModel.pageCount)
                if (currentView == null ||
                    layoutManager.isViewPartiallyVisible(currentView, false, true)) {
                    // Posting defers the scroll until the current layout pass has finished.
                    bindingOrNull?.recyclerView?.post {
                        layoutManager.scrollToPosition(viewModel.pageCount)
                    }
                }
            }
        })
        bindingOrNull?.recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A next page is requested only if all of these hold: the list is non-empty,
                // isFavorite(pageType) is false, the page is not cached, the coupons are not
                // expired, and the last fully visible position is the last index. With 20 coupons,
                // end must be 19.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (viewModel.getCouponsOf(pageType) != null) {
                    val coupons = viewModel.getCouponsOf(pageType)!!
                    if (coupons.isEmpty() == false) {
                        if (viewModel.isFavorite(pageType) == false) {
                            if (layoutManager != null) {
                                val end = layoutManager.findLastCompletelyVisibleItemPosition()
                                if (end == viewModel.getCouponsOf(pageType)!!.size - 1 && viewModel.isPageCached(pageType) == false && viewModel.isCouponExpired(pageType) == false) {
                                    // もっと読み込むをリストに仮追加
                                    requestNextPage()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    // Order matters. addFavorite(pageType) runs before the null placeholder is appended, and the
    // onScrolled guard requires isFavorite(pageType) to be false. With 20 coupons, the null lands
    // at index 20, which is then passed to notifyItemInserted.
    private fun requestNextPage() {
        viewModel.addFavorite(pageType)
        val coupons = viewModel.getCouponsOf(pageType)!!
        coupons.add(null)
        // Posting moves the adapter notification out of the onScrolled callback that called this
        // method.
        bindingOrNull?.recyclerView?.post {
            val currentCoupons = viewModel.getCouponsOf(pageType)!!
            recyclerViewAdapter.notifyItemInserted(currentCoupons.size - 1)
        }
        viewModel.loadNextPage(pageType)
    }

    private fun setupSharedElementCallback() {
        // 戻って来る際のトランジション定義
        val transitionSet = TransitionInflater.from(context).inflateTransition(R.transition.grid_exit_transition)
        this.exitTransition = transitionSet

        // 戻ってくるViewの共有要素マッピング
        setExitSharedElementCallback(object : SharedElementCallback() {
            // The names list must follow the same order as the five views added in the click
            // transaction. Index 4 requires at least five names. If no holder is bound at
            // pageCount, the map is left unchanged.
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                Timber.tag(tag).d("!!! onMapSharedElements")

                val selectedViewHolder = bindingOrNull?.recyclerView?.findViewHolderForAdapterPosition(viewModel.pageCount)
                selectedViewHolder ?: return

                sharedElements[names[0]] = selectedViewHolder.itemView.findViewById(R.id.coupon_image_container)!!
                sharedElements[names[1]] = selectedViewHolder.itemView.findViewById(R.id.expiration_text)!!
                sharedElements[names[2]] = selectedViewHolder.itemView.findViewById(R.id.title_text)!!
                sharedElements[names[3]] = selectedViewHolder.itemView.findViewById(R.id.favorite_button)!!
                sharedElements[names[4]] = selectedViewHolder.itemView.findViewById(R.id.use_button)!!

                for (name in names) Timber.tag(tag).d("!!! sharedElements = %s", name)
            }
        })
    }

    // Must run before setupSharedElementCallback. The click lambda only reads exitTransition
    // later, at tap time, when it is already set.
    private fun setupRecyclerView() {
        val binding = bindingOrNull!!

        val recyclerView = binding.recyclerView
        val recycledViewPool = recyclerView.recycledViewPool
        recyclerView.setRecycledViewPool(recycledViewPool)
        recyclerViewAdapter = CouponListAdapter(this, viewModel, pageType, viewModel.getCouponsOf(pageType)) { view, position, item ->
            viewModel.resetAllStates()
            // The tapped view is excluded from the exit transition, so it moves only as shared
            // elements and does not fade out with the rest of the grid.
            viewModel.setPageIndex(position)
            // このitemViewを除外
            val exitTransitionSet = exitTransition as TransitionSet?
            exitTransitionSet!!.excludeTarget(view, true)

            // 共有要素の設定（※アイテムをコントロール）
            val cardView = view.findViewById<CardView>(R.id.card_view)!!
            val couponImageContainer = view.findViewById<LinearLayout>(R.id.coupon_image_container)!!
            val expirationText = view.findViewById<TextView>(R.id.expiration_text)!!
            val titleText = view.findViewById<TextView>(R.id.title_text)!!
            val favoriteButton = view.findViewById<ImageButton>(R.id.favorite_button)!!
            val useButton = view.findViewById<Button>(R.id.use_button)!!

            // The detail screen receives the tapped coupon and this page's type in its arguments.
            val detailFragment = CouponDetailFragment(this)
            detailFragment.arguments = bundleOf(
                "coupon_v2_data_key" to item,
                "coupon_page_type" to pageType
            )

            // コールバック設定
            clearFragmentResultListener("coupon_detail_time_up")
            // Clearing before setting keeps a single listener for the key. The listener also
            // clears itself after its first result, then forwards the result to couponFragment.
            setFragmentResultListener("coupon_detail_time_up") { requestKey, bundle ->
                Timber.tag(tag).d("FFFFF setFragmentResultListener")
                clearFragmentResultListener("coupon_detail_time_up")
                viewModel.couponFragment?.onCouponDetailTimeUp()
            }

            // トランザクション設定
            viewModel.couponFragment?.parentFragmentManager?.beginTransaction()
                ?.setReorderingAllowed(true)
                ?.addSharedElement(
                    couponImageContainer, couponImageContainer.transitionName
                )
                ?.addSharedElement(
                    expirationText, expirationText.transitionName
                )
                ?.addSharedElement(
                    titleText, titleText.transitionName
                )
                ?.addSharedElement(
                    favoriteButton, favoriteButton.transitionName
                )
                ?.addSharedElement(
                    useButton, useButton.transitionName
                )
                ?.replace(R.id.container, detailFragment, CouponDetailFragment::class.simpleName)
                ?.addToBackStack(null)
                ?.commit()
        }
        // Saving state before detaching and restoring it afterwards keeps the scroll position,
        // even though recycleChildrenOnDetach recycles every child view on detach.
        recyclerView.layoutManager = object : LinearLayoutManager(viewModel.rootActivity) {
            override fun onDetachedFromWindow(
                view: RecyclerView?,
                recycler: RecyclerView.Recycler?
            ) {
                // デタッチ前の状態を保存し、デタッチ後に復元する
                val state = onSaveInstanceState()
                super.onDetachedFromWindow(view, recycler)
                onRestoreInstanceState(state)
            }
        }.apply {
            recycleChildrenOnDetach = true
        }
        recyclerView.adapter = recyclerViewAdapter
        // The bottom padding is taken from scrollOffset and applied once here.
        recyclerView.setPadding(0, 0, 0, viewModel.scrollOffset)

        val spacingItemDecoration =
            SpacingItemDecoration(
                recyclerView.resources.getDimensionPixelSize(R.dimen.coupon_item_margin),
                recyclerView.resources.getDimensionPixelSize(R.dimen.coupon_item_margin_bottom)
            )
        recyclerView.addItemDecoration(spacingItemDecoration)
    }

    private fun setupSwipeRefresh() {
        bindingOrNull?.let { binding ->

            binding.swipeRefreshLayout.setOnRefreshListener {
                // The spinner is cleared at once instead of waiting for the flow. Loading feedback
                // comes from setProgressVisible in the collectors.
                viewModel.resetAllState()
                viewModel.refreshPage(CouponFilter.FAVORITE.type)

                binding.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ライフサイクル
    ///////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This tag labels every Timber log line written by this fragment.
        tag = CouponFavoritePageFragment::class.simpleName

        // The cast throws if the host activity is not a RootActivityImpl, and !! throws if the
        // fragment is not attached.
        rootActivity = (activity as RootActivityImpl?)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCouponv2PageBinding.inflate(inflater, container, false)
        setupRecyclerView()
        setupSwipeRefresh()
        setupSharedElementCallback()

        // 描画直前まで画面遷移アニメーションを延期
        postponeEnterTransition()
        bindingOrNull?.recyclerView?.doOnPreDraw {
            startPostponedEnterTransition()
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The adapter is detached while the binding is still reachable, because the next line
        // drops the only reference to the RecyclerView.
        bindingOrNull?.recyclerView?.adapter = null
        binding = null
    }

    override fun onPause() {
        super.onPause()

        viewModel.resetAllState()
    }

    override fun onResume() {
        super.onResume()

        viewModel.let {
            // The content fragment is made visible only when the root activity holds one.
            if(it.rootActivity.contentFragment != null){
                it.rootActivity.setContentFragmentVisible(true)
                it.rootActivity.setContentFragmentVisible(true)
            }
        }

        // 画面遷移ログ
        rootActivity.let {
            // A screen-view event for the favourite tab is logged on every resume, including
            // returns from the detail screen.
            AnalyticsLogger.logItemView(
                it,
                getString(R.string.ga_couponV2_tab_favorite),
                getString(R.string.ga_couponV2_tab_favorite_id)
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupScrollListeners()

        // repeatOnLifecycle cancels the collectors when the view drops below STARTED and restarts
        // them on the next start. Each inner launch collects one flow concurrently.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.allFlow.collect {
                        when (it) {
                            is ListResult.Loading -> {
                                // The progress indicator is shown only when there are no
                                // favourites yet, so an existing list is not covered during
                                // reloads.
                                if (viewModel.hasFavorites() == false) {
                                    viewModel.setProgressVisible(true)
                                }
                            }
                            is ListResult.SuccessFavoriteList -> {
                                // When the isFavorite flag is set, the row at getCouponPosition is
                                // removed and the flag is cleared, whether or not a position was
                                // found.
                                if (viewModel.isFavorite(pageType)) {
                                    viewModel.getCouponPosition(pageType)?.let {
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            recyclerViewAdapter.notifyItemRemoved(it)
                                        }
                                    }
                                    viewModel.removeFavorite(pageType)
                                }

                                // 一覧を最新の内容で更新
                                if(!viewModel.getCouponsOf(pageType).isNullOrEmpty()) {
                                    recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        recyclerViewAdapter.notifyDataSetChanged()
                                    }
                                }

                                viewModel.setProgressVisible(false)
                            }
                            is ListResult.ErrorFavoriteList -> {
                                viewModel.setProgressVisible(false)

                                // Progress is hidden first, then the error text from the result is
                                // shown in a centred dialog.
                                CommonMethod.showCenteredAlert(
                                    viewModel.rootActivity,
                                    getString(R.string.dialog_error_title),
                                    it.error,
                                    getString(R.string.dialog_button_ok)
                                )
                            }
                            else -> {}
                        }
                    }
                }
                launch {
                    viewModel.favoritesFlow.collect {
                        when (it) {
                            is ListResult.Completed -> { /* 何もしない */ }
                            is ListResult.SuccessChangeFavorite -> {
                                val coupon = it.data
                                // Only a CouponFavorite payload reloads the list. Progress is
                                // hidden for any success.
                                if(coupon is CouponFavorite) {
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
                    viewModel.listFlow.collect {
                        when (it) {
                            is ListResult.Loading -> { /* 何もしない */ }
                            is ListResult.SuccessUsed -> {
                                val coupon = it.data
                                // Only a CouponUse payload reloads the list, so a used coupon's
                                // new state is drawn.
                                if(coupon is CouponUse) {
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
                    viewModel.detailFlow.collect {
                        when (it) {
                            is ListResult.Loading -> {
                                viewModel.setProgressVisible(true)
                            }
                            is ListResult.SuccessTimeUp -> {
                                // When the detail screen reports a time-up, the whole list is
                                // reloaded from the view model.
                                recyclerViewAdapter.setCoupons(viewModel.getCouponsOf(pageType))
                                recyclerViewAdapter.notifyDataSetChanged()
                                viewModel.setProgressVisible(false)
                            }

                            else -> {}
                        }
                    }
                }
                launch {
                    viewModel.pageFlow.collect {
                        Timber.tag(tag).d("### PagerSelected = %d", it)
                    }
                }
            }
        }
    }

    // Only the first item gets a top margin. Every item gets topMargin on its left and right and
    // bottomMargin below. A view with no adapter position, where getChildAdapterPosition returns
    // -1, gets no top margin.
    class SpacingItemDecoration(private val topMargin: Int, private val bottomMargin: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // アイテムが最初のものかどうかをチェック
            if (parent.getChildAdapterPosition(view) == 0) {
                // 最初のアイテムに対してのみマージンを設定
                outRect.top = topMargin
            }
            // 左右と下のマージンは全アイテムに設定
            outRect.right = topMargin
            outRect.left = topMargin
            outRect.bottom = bottomMargin
        }
    }

    companion object {
        /**
         * Takes no arguments. All of its data comes from the shared view model.
         */
        fun newInstance(): CouponFavoritePageFragment {
            return CouponFavoritePageFragment()
        }
    }
}
