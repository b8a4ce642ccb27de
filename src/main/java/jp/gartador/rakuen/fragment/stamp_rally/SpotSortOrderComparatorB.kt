/*
 * Orders spots by ascending sort_order; compareValues places null before any non-null value.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import jp.gartador.rakuen.data.model.Spot

class SpotSortOrderComparatorB : Comparator<Spot> {
    override fun compare(spot1: Spot, spot2: Spot): Int {
        return compareValues(spot1.sort_order, spot2.sort_order)
    }
}
