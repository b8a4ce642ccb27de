/*
 * Fetches the same event details, but on success only opens the fragment's route dialog with the
 * payload inside a coroutine launched from AppDispatchers.mainScope(). Failure and empty results
 * show the same delayed error alert as the details loader.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Handler
import android.os.Looper
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import repository.EventRepository
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import kotlinx.coroutines.launch

internal class LoadSpotsCoroutine(private val eventId: Int, private val fragment: UsedStampRallyFragment) {
    suspend fun runCoroutine() {
        when (val result = EventRepository.fetchEventDetails(eventId)) {
            is ApiResult.FetchResultSuccess -> {
                // result.data and its data field may each be null; showRouteDialog then receives
                // null.
                AppDispatchers.mainScope().launch { fragment.showRouteDialog(result.data?.data) }
            }

            is FetchResultFailure -> {
                // Delays the alert by 1000 ms and skips it if the fragment is no longer added by
                // then.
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
