/*
 * Orders spots ascending by sort_order, with a null sort_order ahead of any number.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import java.util.Comparator
import jp.gartador.rakuen.data.model.Spot

class SpotSortOrderComparator : Comparator<Spot> {
    override fun compare(spot1: Spot, spot2: Spot): Int = compareValues(spot1.sort_order, spot2.sort_order)
}
