/*
 * Supplies a fixed three-page ViewPager2. The pages are an overview, a container and a map
 * fragment, and each receives its arguments through a Bundle. The overview and map pages get the
 * adapter's constructor position and the event id. The container page gets only the event id. Only
 * the map page receives the marker listener.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.fragment.BaseBindingFragment

class StampRallyPagerAdapter(
    fragment: Fragment,
    private var position: Int,
    private val eventId: Int,
    private val callback: MapStampRallyFragment.OnMarkerSelectedListener
) : FragmentStateAdapter(fragment) {

    // ページ数
    override fun getItemCount(): Int = 3

    // 各ページを表すフラグメント
    override fun createFragment(position: Int): Fragment {
        // The page index chooses the fragment, and any index of 2 or more falls through to the map
        // page.
        val fragment: BaseBindingFragment<*> = when (position) {
            0 -> StampRallyOverviewFragment().apply {
                this.arguments = Bundle().apply {
                    // The qualifier is required because createFragment's own position parameter
                    // hides the property. For page 0, the bundle therefore holds the constructor
                    // value, not 0.
                    putInt("POSITION", this@StampRallyPagerAdapter.position)
                    putInt("EVENT_ID", this@StampRallyPagerAdapter.eventId)
                }
            }
            1 -> StampRallyContainerFragment().apply {
                this.arguments = Bundle().apply {
                    putInt("EVENT_ID", eventId)
                }
            }
            else -> MapStampRallyFragment().apply {
                // The listener is set directly on the instance, not passed through the Bundle like
                // the other values.
                setOnMarkerSelectedListener(callback)
                this.arguments = Bundle().apply {
                    putInt("POSITION", this@StampRallyPagerAdapter.position)
                    putInt("EVENT_ID", eventId)
                }
            }
        }
        return fragment
    }
}
