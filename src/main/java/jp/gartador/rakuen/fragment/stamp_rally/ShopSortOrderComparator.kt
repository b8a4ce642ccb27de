package jp.gartador.rakuen.fragment.stamp_rally

import java.util.Comparator
import jp.gartador.rakuen.data.model.Spot

/** スポットを並び順で比較するコンパレータ */
class ShopSortOrderComparator : Comparator<Spot> {
    /**
     * compareValues puts a null sort_order before any number and orders numbers ascending, so 1
     * comes before 3.
     */
    override fun compare(spot1: Spot, spot2: Spot): Int = compareValues(spot1.sort_order, spot2.sort_order)
}
