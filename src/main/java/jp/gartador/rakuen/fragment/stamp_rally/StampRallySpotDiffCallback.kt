/*
 * DiffUtil item callback for spot details in which both checks return false, so each new item
 * counts as different from every old one and a list update replaces every row.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import androidx.recyclerview.widget.DiffUtil
import jp.gartador.rakuen.data.model.StampRallySpotDetail

class StampRallySpotDiffCallback : DiffUtil.ItemCallback<StampRallySpotDetail>() {
    override fun areItemsTheSame(
        oldItem: StampRallySpotDetail,
        newItem: StampRallySpotDetail
    ): Boolean {
        return false
    }

    override fun areContentsTheSame(
        oldItem: StampRallySpotDetail,
        newItem: StampRallySpotDetail
    ): Boolean {
        return false
    }
}
