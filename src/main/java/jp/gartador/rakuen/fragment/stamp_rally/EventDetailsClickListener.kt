/*
 * Click handler that opens the fragment's reward dialog for the response it was built with;
 * SingleClickListener decides which clicks reach onSingleClick.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.View
import listener.SingleClickListener
import jp.gartador.rakuen.data.model.EventDetailsResponse

class EventDetailsClickListener(private val fragment: UsedStampRallyFragment, private val response: EventDetailsResponse) :
    SingleClickListener() {
    override fun onSingleClick(v: View) {
        fragment.showRewardDialog(response)
    }
}
