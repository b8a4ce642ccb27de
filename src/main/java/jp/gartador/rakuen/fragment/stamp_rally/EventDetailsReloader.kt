/*
 * Reloads the details of one event from EventRepository and passes them to the fragment's
 * setReloadEventDetails, or shows an error alert. The class is called like a suspend function. On
 * success it launches a coroutine in AppDispatchers.scope() with the data. On a failure or empty
 * result it posts a centered error dialog to the main looper after a delay.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Handler
import android.os.Looper
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import kotlinx.coroutines.launch
import repository.EventRepository

class EventDetailsReloader(
    private val eventId: Int,
    private val fragment: QRCodeKeywordStampRallyFragment
) {
    suspend operator fun invoke() {
        val result = EventRepository.getEventDetails(eventId)

        if (result is ApiResult.FetchResultSuccess) {
            AppDispatchers.scope().launch {
                // The nested data is null when either data layer is null, and it is passed on
                // unchanged.
                fragment.setReloadEventDetails(result.data?.data)
            }
        }

        if (result is FetchResultFailure) {
            // The alert is posted to the main thread and runs 1000 ms later, whatever thread
            // invoke() resumed on.
            Handler(Looper.getMainLooper()).postDelayed({
                CommonMethod.showCenteredAlert(
                    fragment.getHostActivity(),
                    fragment.getString(R.string.dialog_error_title),
                    fragment.getString(R.string.dialog_error_mes),
                    fragment.getString(R.string.dialog_button_ok)
                )
            }, 1000)
        }
        // An empty result shows the same dialog as a failure.
        if (result is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed({
                CommonMethod.showCenteredAlert(
                    fragment.getHostActivity(),
                    fragment.getString(R.string.dialog_error_title),
                    fragment.getString(R.string.dialog_error_mes),
                    fragment.getString(R.string.dialog_button_ok)
                )
            }, 1000)
        }
    }
}
