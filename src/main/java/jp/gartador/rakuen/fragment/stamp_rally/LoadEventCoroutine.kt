/*
 * Fetches an event's details by id and reacts to the result. It hands a successful payload to the
 * fragment on the main scope, and shows a generic error alert for a failed or empty fetch. The
 * caller must run invoke from a coroutine because the repository fetch suspends.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Handler
import android.os.Looper
import api2.ApiResult.FetchResultSuccess
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.EventDetailsResponse
import repository.EventRepository
import kotlinx.coroutines.launch

class LoadEventCoroutine(private val eventId: Int, private val fragment:UsedStampRallyFragment) {
    suspend operator fun invoke() {
        val result = EventRepository.fetchEventDetails(eventId)
        if (result is FetchResultSuccess) {
            // UI work is moved to the main scope because invoke may run on another dispatcher.
            AppDispatchers.mainScope().launch {
                val dataR = result.data as ApiResponse<*, *>?
                if(dataR!=null)
                    // A null outer or inner payload is silently ignored, so no dialog or alert
                    // appears.
                    when (val response = dataR.data as EventDetailsResponse?) {
                        null -> {
                        }
                        else -> {
                            fragment.showErrorDialog(response)
                        }
                    }

            }
        }
        if(result is FetchResultFailure) {//error
            // The alert is posted 1000 ms later on the main looper, and it is skipped if the
            // fragment has been detached by then.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!fragment.isAdded) return@postDelayed
                CommonMethod.showCenteredAlert(
                    fragment.rootActivity,
                    fragment.getString(R.string.dialog_error_title),
                    fragment.getString(R.string.dialog_error_mes),
                    fragment.getString(R.string.dialog_button_ok)
                )
            }, 1000)
        }
        // An empty result is treated exactly like a failure.
        if(result is FetchResultEmpty) {//error
            Handler(Looper.getMainLooper()).postDelayed({
                if (!fragment.isAdded) return@postDelayed
                CommonMethod.showCenteredAlert(
                    fragment.rootActivity,
                    fragment.getString(R.string.dialog_error_title),
                    fragment.getString(R.string.dialog_error_mes),
                    fragment.getString(R.string.dialog_button_ok)
                )
            }, 1000)
        }
    }
    }
