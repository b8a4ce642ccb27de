/*
 * Supplies the coupon pager with one page fragment per position. The page count comes from the
 * view model's pageTypes list, and each position is compared with the CouponFilter type values to
 * choose which page fragment class to create.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel

class CouponPagerAdapter(private val rootFragment: CouponFragment, private val viewModel: CouponViewModel) : FragmentStateAdapter(rootFragment) {

    override fun getItemCount() = viewModel.pageTypes.size

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            CouponFilter.ALL.type -> {
                CouponAllPageFragment.newInstance()
            }
            CouponFilter.FAVORITE.type -> {
                CouponFavoritePageFragment.newInstance()
            }
            CouponFilter.LIMITED.type -> {
                CouponLimitedPageFragment.newInstance()
            }
            CouponFilter.USED.type -> {
                CouponUsedPageFragment.newInstance()
            }
            else -> {
                // Any position that matches none of the four filter types also gets a
                // CouponAllPageFragment.
                CouponAllPageFragment.newInstance()
            }
        }
    }
}
