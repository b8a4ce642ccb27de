/*
 * Publishes a stamp for a spot through EventRepository.publishStamp, with the optional QR code,
 * keyword and coordinates passed on as given, and then acts on the outcome through the fragment.
 * On success it gives the response data to the fragment's publish result and then either retries
 * the stamp status or shows the acquired stamp. These steps run directly in the coroutine that
 * called invoke(). On a failure or empty result it posts the error alert to the main looper one
 * second later.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Handler
import android.os.Looper
import api2.ApiResult
import api2.FetchResultEmpty
import api2.FetchResultFailure
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import repository.EventRepository

class StampPublisher(
    private val spotId: Int,
    private val qr: String?,
    private val keyword: String?,
    private val lat: Double?,
    private val lng: Double?,
    private val fragment: QRCodeKeywordStampRallyFragment
) {
    suspend operator fun invoke() {
        val result = EventRepository.publishStamp(spotId, qr, keyword, lat, lng)

        if (result is ApiResult.FetchResultSuccess) {
            val publishResult = fragment.getPublishResult()
            publishResult.m(result.data?.data)

            // Nothing more happens when the nested data is null. Only an is_got value of 1 counts
            // as acquired; 0, 2 or any other value leads to a stamp status retry.
            result.data?.data?.let { data ->
                if (data.is_got != 1) {
                    fragment.retryStampStatus(fragment.getStampRallyRequest())
                }else{
                    fragment.showStampAcquired(fragment.getStampRallyRequest())
                }
            }
        }

        if (result is FetchResultFailure) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The check runs after the delay, so the alert is dropped if the fragment was
                // removed during that second.
                if (!fragment.isAdded) return@postDelayed
                CommonMethod.showCenteredAlert(
                    fragment.getHostActivity(),
                    fragment.getString(R.string.dialog_error_title),
                    fragment.getString(R.string.dialog_error_mes),
                    fragment.getString(R.string.dialog_button_ok)
                )
            }, 1000)
        }
        // An empty result is handled the same way as a failure.
        if (result is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!fragment.isAdded) return@postDelayed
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
