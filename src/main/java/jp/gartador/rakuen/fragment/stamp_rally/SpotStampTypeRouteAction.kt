/*
 * Runs when a spot is chosen: outside the open window it shows the closed dialog, and inside it
 * picks a stamp flow from the spot's published-type flags. Any combination with GPS goes to
 * onSpotSelected, and so does GPS alone. Keyword alone opens the keyword dialog. QR without GPS
 * navigates to the QR screen with the spot id, position and event id.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import jp.gartador.rakuen.R
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.Spot
import kotlin.jvm.internal.Ref

internal class SpotStampTypeRouteAction(
    private val timeLocal: String,
    private val open: String,
    private val close: String,
    private val fragment: UsedStampRallyFragment,
    private val sortOrder: Ref.ObjectRef<Spot>,
    private val response: EventDetailsResponse
) : () -> Unit {
    override fun invoke() {
        // 開催中の場合
        if (timeLocal >= open && timeLocal <= close) {
            val spot = sortOrder.element
            // Branches are tried top to bottom and the first true one wins; a spot with no flag
            // equal to 1 matches nothing and the tap does nothing.
            when {
                // GPS&KW
                spot.is_stamp_published_type_gps == 1 && spot.is_stamp_published_type_keyword == 1 -> {
                    fragment.onSpotSelected(response)
                }
                // GPS&QR
                spot.is_stamp_published_type_gps == 1 && spot.is_stamp_published_type_qr == 1 -> {
                    fragment.onSpotSelected(response)
                }
                // 3種
                spot.is_stamp_published_type_gps == 1 && spot.is_stamp_published_type_keyword == 1 && spot.is_stamp_published_type_qr == 1 -> {
                    fragment.onSpotSelected(response)
                }
                // KW&QR
                spot.is_stamp_published_type_keyword == 1 && spot.is_stamp_published_type_qr == 1 -> {
                    val bundle = Bundle().apply {
                        putString("SPOT_ID", fragment.spotId)
                        putInt("POSITION_SPOT", fragment.spotPosition)
                        putInt("EVENT_ID", fragment.eventId)
                        // QR is true only on this keyword-and-QR path; the QR-only branch below
                        // passes false to the same destination.
                        putBoolean("QR", true)
                    }
                    fragment.findNavController().navigate(R.id.moveUsedtoQr, bundle)
                }
                // QR
                spot.is_stamp_published_type_qr == 1 -> {
                    val bundle = Bundle().apply {
                        putString("SPOT_ID", fragment.spotId)
                        putInt("POSITION_SPOT", fragment.spotPosition)
                        putInt("EVENT_ID", fragment.eventId)
                        putBoolean("QR", false)
                    }
                    fragment.findNavController().navigate(R.id.moveUsedtoQr, bundle)
                }
                // KW
                spot.is_stamp_published_type_keyword == 1 -> {
                    fragment.showKeywordDialog(response)
                }
                // GPS
                spot.is_stamp_published_type_gps == 1 -> {
                    fragment.onSpotSelected(response)
                }
            }
        } else {
            fragment.showClosedDialog()
        }
    }
}
