/*
 * Wraps the point endpoints of PointRepository in fire-and-forget calls that return results
 * through callbacks. Each public method starts its request on the IO scope, then chains onSuccess,
 * onFailure and processIfEmpty on the returned result. A success moves to the main scope before it
 * reads the payload, so callbacks and alerts run there. The QR and use-point calls check the
 * response code and show alerts through the activity, while the birthday and startup fetches drop
 * every failure silently.
 */
package jp.gartador.rakuen.fragment.memberpoint

import android.app.Activity
import api2.AppDispatchers
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.DataPointBirthday
import jp.gartador.rakuen.data.model.DataPointQr
import jp.gartador.rakuen.data.model.DataPointStartup
import jp.gartador.rakuen.data.model.DataStartupPoint
import kotlinx.coroutines.launch
import repository.PointRepository

object MemberPointApi {

    /**
     * Calls back with the birthday payload only when both the response and its inner data are
     * non-null; the response code is not checked, unlike in fetchQrPoint.
     */
    fun fetchBirthdayPoint(callback: (DataPointBirthday) -> Unit) {

        AppDispatchers.ioScope().launch {
            PointRepository.birthdayPoint()
                .onSuccess {
                    // The callback is posted to the main scope because the repository call
                    // finishes inside the IO coroutine.
                    AppDispatchers.mainScope().launch {
                        data?.data?.let {
                            callback(it)
                        }
                    }
                }
                // failed and empty results are ignored
                .onFailure { }
                .processIfEmpty { }
        }

    }

    /**
     * The id is passed to the repository unchanged; the activity supplies strings and hosts the
     * error alert, shown for a refusal, a server error or no answer.
     */
    fun fetchQrPoint(activity: Activity, id: String, callback: (DataPointQr) -> Unit) {

        AppDispatchers.ioScope().launch {
            PointRepository.qrPoint(id)
                .onSuccess {
                    AppDispatchers.mainScope().launch {
                        // A code of 200 with null inner data invokes neither the callback nor an
                        // alert; any other code, such as 400, shows the QR error alert.
                        data?.let { res ->
                            if( res.code == 200 ) {
                                res.data?.let { data ->
                                    callback(data)
                                }
                            }
                            else {
                                val title = activity.getString(R.string.dialog_error_title)

                                CommonMethod.showAlert(
                                    activity,
                                    title,
                                    activity.getString(R.string.dialog_qrcode_exist_error),
                                    activity.getString(R.string.dialog_button_close)
                                )
                            }
                        }
                    }
                }
                // a server error or no answer shows the communication error
                .onFailure { showCommunicationError(activity) }
                .processIfEmpty { showCommunicationError(activity) }
        }

    }

    /**
     * Uses [point] points on [amount] yen at the shop whose QR code [id] was read; a refusal shows
     * the same alert as fetchQrPoint, and a server error or no answer the communication error.
     */
    fun usePoint(activity: Activity, id: String, point: Int, amount: Int, callback: (DataPointQr) -> Unit) {

        AppDispatchers.ioScope().launch {
            // The point and amount values are sent to the repository as given, with no range
            // checks here.
            PointRepository.usePoint(id, point, amount)
                .onSuccess {
                    AppDispatchers.mainScope().launch {
                        data?.let { res ->
                            if( res.code == 200 ) {
                                // Same check as in fetchQrPoint: only a 200 response that carries
                                // a payload reaches the callback.
                                res.data?.let { data ->
                                    callback(data)
                                }
                            }
                            else {
                                CommonMethod.showAlert(
                                    activity,
                                    activity.getString(R.string.dialog_error_title),
                                    activity.getString(R.string.dialog_qrcode_exist_error),
                                    activity.getString(R.string.dialog_button_close)
                                )
                            }
                        }
                    }
                }
                // a server error or no answer shows the communication error
                .onFailure { showCommunicationError(activity) }
                .processIfEmpty { showCommunicationError(activity) }
        }

    }

    /**
     * Shared by the failure and empty branches of fetchQrPoint and usePoint; it launches on the
     * main scope itself because those branches run in the IO coroutine.
     */
    private fun showCommunicationError(activity: Activity) {
        AppDispatchers.mainScope().launch {
            CommonMethod.showAlert(
                activity,
                activity.getString(R.string.dialog_error_title),
                activity.getString(R.string.dialog_error_mes),
                activity.getString(R.string.dialog_button_close)
            )
        }
    }

    /**
     * Like fetchBirthdayPoint, the callback receives the inner startup payload on the main scope
     * only when the response and its data are both present.
     */
    fun fetchStartupPoint(callback: (DataStartupPoint) -> Unit) {

        AppDispatchers.ioScope().launch {
            PointRepository.startupPoint()
                .onSuccess {
                    AppDispatchers.mainScope().launch {
                        data?.data?.let {
                            callback(it)
                        }
                    }
                }
                // failed and empty results are ignored
                .onFailure { }
                .processIfEmpty { }
        }

    }

    /**
     * Calls the repository's pointStartup rather than startupPoint and hands back a
     * DataPointStartup; otherwise it behaves exactly as fetchStartupPoint.
     */
    fun fetchPointStartup(callback: (DataPointStartup) -> Unit) {

        AppDispatchers.ioScope().launch {
            PointRepository.pointStartup()
                .onSuccess {
                    AppDispatchers.mainScope().launch {
                        data?.data?.let {
                            callback(it)
                        }
                    }
                }
                // failed and empty results are ignored
                .onFailure { }
                .processIfEmpty { }
        }

    }
}
