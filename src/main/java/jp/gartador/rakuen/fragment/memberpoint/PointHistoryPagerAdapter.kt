/*
 * Feeds a three-page ViewPager2 and pushes each new point history response to every page it has
 * made. submitHistory first notifies all pages already created and then keeps the response.
 * createFragment hands that kept response to each later page through filterHistory, with the
 * page's position and the history's last_page, so pages made early and late both see the latest
 * data. The position is also written to the page's arguments under "PAGER_POINT", after
 * filterHistory has run.
 */
package jp.gartador.rakuen.fragment.memberpoint

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import jp.gartador.rakuen.data.model.PointHistoryResponse

class PointHistoryPagerAdapter(fragment: Fragment): FragmentStateAdapter(fragment) {

    /**
     * Holds every fragment this adapter has created so submitHistory can reach each one.
     */
    private val fragments = ArrayList<PointHistoryCallback>()
    private var pointHistory: PointHistoryResponse? = null

    companion object {
        const val TAB_COUNT = 3
    }

    override fun getItemCount(): Int = TAB_COUNT

    override fun createFragment(position: Int): Fragment {
        val fragment = PointHistoryPageFragment()
        // Fragments made after a history arrives get it right away through filterHistory.
        fragments.add(fragment)
        pointHistory?.also {
            fragment.filterHistory(position, it.history.last_page, it)
        }
        val args = Bundle()
        args.putInt("PAGER_POINT", position)
        fragment.arguments = args
        return fragment
    }

    fun submitHistory(pointHistoryResponse: PointHistoryResponse) {
        for (fragment in fragments) {
            fragment.onPointHistory(pointHistoryResponse, pointHistoryResponse.history.last_page )
        }
        // Stored after notifying, so fragments created later start with this latest history.
        this.pointHistory = pointHistoryResponse
    }
}
