/*
 * A no-argument action that, when invoked, shows the fragment's reward dialog for the response
 * fixed at construction.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import jp.gartador.rakuen.data.model.EventDetailsResponse

internal class ApplyEventDetailsAction(
    private val fragment: UsedStampRallyFragment,
    private val response: EventDetailsResponse
) : () -> Unit {
    override fun invoke() {
        fragment.showRewardDialog(response)
    }
}
