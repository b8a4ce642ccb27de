/*
 * Handles a tap on the keyword input dialog by submitting the typed text for the current spot. The
 * fragment's last user position goes with the request when one is available. The event's
 * reward_trigger picks the path: with 2 the fragment's QR stamp launch is used, and with any other
 * value its keyword stamp launch is used. sortDialogAni.element must be a Spot, since its id is
 * read through a cast.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.View
import app.binding.KeywordValidateQrBinding
import listener.ViewClickListener
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.Spot
import kotlin.jvm.internal.Ref

class SpotClickListener(private val fragment: UsedStampRallyFragment, private val response:EventDetailsResponse, private val sortDialogAni:Ref.ObjectRef<Any?>, private val binding:KeywordValidateQrBinding):ViewClickListener() {
    override fun onViewClick(view: View) {
        val lat = fragment.userLatitude
        val lon = fragment.userLongitude
        // The coordinate pair 0.0, 0.0 is treated as no known location, so null latitude and
        // longitude are sent instead of zeros.
        if (lat == 0.0 && lon == 0.0) {
            if (response.eventDetails.reward_trigger == 2)
            {
                fragment.launchQrStampAsync(
                    (sortDialogAni.element as Spot).id, null, binding.keywordInput.text.toString(),
                    null, null
                )
            }else{
                fragment.launchKeywordStampAsync(
                    (sortDialogAni.element as Spot).id, null, binding.keywordInput.text.toString(),
                    null, null
                )
            }
        } else {
            if (response.eventDetails.reward_trigger == 2)
            {
                fragment.launchQrStampAsync(
                    (sortDialogAni.element as Spot).id, null, binding.keywordInput.text.toString(),
                    lat, lon
                )
            }else {
                fragment.launchKeywordStampAsync(
                    (sortDialogAni.element as Spot).id, null, binding.keywordInput.text.toString(),
                    lat, lon
                )
            }
        }
    }
}
