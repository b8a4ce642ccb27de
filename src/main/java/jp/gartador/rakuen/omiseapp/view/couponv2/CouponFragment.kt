/*
 * Shows the v2 coupon list as a tab pager whose pages share one activity-scoped CouponViewModel.
 * onCreateView registers this fragment and the activity with the view model, applies a coupon id
 * from the arguments once, then ties the ViewPager2 adapter, page callback and tab titles to the
 * view model. onCouponDetailTimeUp reloads the tab in view.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import app.binding.FragmentCouponListBinding
import com.google.android.material.tabs.TabLayoutMediator
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel

/**
 * クーポン（v2）一覧のルート画面：全て・お気に入り・期間限定・使用済みの4タブ
 * 引数 "user_v2coupon_id" / "v2coupon_id" で指定されたクーポンを開く
 */
class CouponFragment : AbstractCommonFragment() {

    /**
     * Set in onCreate and read by the factory below, so the view model must not be touched before
     * onCreate.
     */
    private lateinit var rootActivity: RootActivityImpl

    /**
     * One instance serves every fragment of the activity; the same CouponListManager goes to both
     * the repository and the view model.
     */
    private val viewModel: CouponViewModel by activityViewModels {
        // 一覧と既読状態をリポジトリと共有する
        val store = CouponListManager(rootActivity.applicationContext)
        CouponViewModel.CouponViewModelFactory(rootActivity, CouponRepository(store), store)
    }

    /**
     * Held only while the view exists, for onCouponDetailTimeUp.
     */
    private var viewPager: ViewPager2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = CouponFragment::class.simpleName
        rootActivity = activity as RootActivityImpl
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCouponListBinding.inflate(inflater, container, false)
        viewModel.couponFragment = this
        // A view model kept across a recreation lets go of the destroyed activity.
        viewModel.rootActivity = rootActivity

        // プッシュ・メッセージから指定されたクーポン
        arguments?.takeIf { it.containsKey("user_v2coupon_id") }?.let { viewModel.markCouponRead(it.getInt("user_v2coupon_id")) }
        arguments?.takeIf { it.containsKey("v2coupon_id") }?.let { viewModel.setPageCached(it.getInt("v2coupon_id")) }
        // Cleared so a rebuilt view does not apply the same coupon id again.
        arguments = null

        val pager = binding.pager
        viewPager = pager
        pager.adapter = CouponPagerAdapter(this, viewModel)
        // Each page change records the page, then asks for its first page of coupons if needed.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                viewModel.updatePageSelected(position)
                viewModel.fetchCouponsIfNeeded(position, 1)
            }
        })
        // タブは飛んで切り替える (スムーズスクロールで途中のページを通ると、開いたページのリストが外されて空のまま残る)
        TabLayoutMediator(binding.tabLayout, pager, true, false) { tab, position ->
            tab.text = viewModel.getTabTitle(position)
        }.attach()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the pager gone, onCouponDetailTimeUp falls back to the ALL tab.
        viewPager = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when the view model still points here, so a newer fragment's registration
        // survives.
        if (viewModel.couponFragment === this) viewModel.couponFragment = null
    }

    /**
     * 詳細画面の利用後時間切れ：表示中のタブを読み直す
     */
    fun onCouponDetailTimeUp() {
        viewModel.refreshPage(viewPager?.currentItem ?: CouponFilter.ALL.type)
    }
}
