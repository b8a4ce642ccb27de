/*
 * Fetches one event's details and, on success, publishes them to the fragment's LiveData and
 * records the id of the spot at the fragment's current spot position. On a failure or an empty
 * result it shows an error alert one second later on the main thread.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Handler
import android.os.Looper
import api2.ApiResult
import api2.FetchResultFailure
import api2.FetchResultEmpty
import repository.EventRepository
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod

internal class LoadEventDetailsCoroutine(private val eventId: Int, private val fragment: UsedStampRallyFragment) {
    suspend fun runCoroutine() {
        when (val result = EventRepository.fetchEventDetails(eventId)) {
            is ApiResult.FetchResultSuccess -> {
                val response = result.data
                fragment.eventDetailsData.value = response?.data
                // spotPosition must index an existing spot; if any link in the chain is null,
                // toString turns that null into the text "null".
                fragment.spotId = response?.data?.eventDetails?.spots?.get(fragment.spotPosition)?.id.toString()
            }

            is FetchResultFailure -> {
                // The alert is posted 1000 ms later on the main looper; the isAdded check drops it
                // if the fragment was detached in the meantime, since getString needs an attached
                // fragment.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!fragment.isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(fragment.rootActivity, fragment.getString(R.string.dialog_error_title), fragment.getString(R.string.dialog_error_mes), fragment.getString(R.string.dialog_button_ok))
                }, 1000)
            }

            is FetchResultEmpty -> {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!fragment.isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(fragment.rootActivity, fragment.getString(R.string.dialog_error_title), fragment.getString(R.string.dialog_error_mes), fragment.getString(R.string.dialog_button_ok))
                }, 1000)
            }
        }
    }
}
