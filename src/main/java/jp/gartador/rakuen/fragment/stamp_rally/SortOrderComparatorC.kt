/*
 * Orders spots by ascending sort_order, and compareValues puts a null sort_order before any
 * non-null one.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import java.util.Comparator

import jp.gartador.rakuen.data.model.Spot

class SortOrderComparatorC : Comparator<Spot> {
    override fun compare(lhs: Spot, rhs: Spot): Int {
        return compareValues(lhs.sort_order, rhs.sort_order)
    }
}
