/*
 * Orders spots ascending by sort_order using compareValues, which ranks null values first.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import jp.gartador.rakuen.data.model.Spot

class StampSpotSortComparator : Comparator<Spot> {
    override fun compare(left: Spot, right: Spot): Int {
        return compareValues(left.sort_order, right.sort_order)
    }

}
