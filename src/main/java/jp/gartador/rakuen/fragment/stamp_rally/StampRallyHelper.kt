/*
 * Fetches one event's details on an IO coroutine, then moves to the main scope to act on the
 * response code. A 200 response with non-null data passes the details to the caller's callback.
 * Any other code calls navigateTo with "move_stamp_rally_list" and then shows a full-screen error
 * dialog. Every call reuses the same dialog holder, so each display resets and re-attaches it
 * before showing. A null response, a 200 without data, a failure and an empty result all finish
 * without calling the callback.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.content.Context
import android.view.View
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.binding.ErrorStampRallyBinding as FragmentErrorStampRallyBinding
import app.dialog.DialogHolder
import app.dialog.Overlay
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.data.model.EventDetails
import kotlinx.coroutines.launch
import repository.EventRepository

object StampRallyHelper {
    /**
     * Created once for the object's lifetime and reused by every showErrorDialog call, whichever
     * activity is passed in.
     */
    private val errorDialog: Overlay = DialogHolder()

    // イベント詳細の取得エラー時のダイアログ表示
    private fun showErrorDialog(context: Context) {
        // Runs before attach on every display because the holder is shared, so the previous
        // attachment is not carried into this one.
        errorDialog.reset()
        errorDialog.attach(
            context,
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            { inflater: android.view.LayoutInflater -> FragmentErrorStampRallyBinding.inflate(inflater) },
            { b: FragmentErrorStampRallyBinding ->
                b.closePointPopupImage.setOnClickListener { errorDialog.hide() }
                b.gotText.text = "入力内容をご確認ください"
                b.errorKeywordText.visibility = View.VISIBLE
                b.errorKeywordText.text = "このイベントは、ただいま休止しています"
                b.closeErrorText.setOnClickListener { errorDialog.hide() }
            },
            { d -> d.setCancelable(false) }
        )
        errorDialog.show()
    }

    // イベント詳細APIの情報を取得
    fun loadEventDetails(activity: RootActivityImpl, eventId: Int, callback: (EventDetails?) -> Unit) {
        // The network fetch runs on the IO scope. Anything that touches the activity or the dialog
        // is sent to the main scope below.
        AppDispatchers.ioScope().launch {
            val result = EventRepository.fetchEventDetails(eventId)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    val apiResponse = result.data
                    if (apiResponse != null) {
                        when (apiResponse.code) {
                            // Only this branch can invoke the callback. A caller waiting on it
                            // gets no call for any other outcome, including a 200 whose data is
                            // null.
                            200 -> {
                                val data = apiResponse.data
                                if (data != null) callback(data.eventDetails)
                            }

                            else -> {
                                // Navigation happens first and the dialog is shown second, both on
                                // the same activity, for any code other than 200 (for example
                                // 404).
                                activity.navigateTo("", "move_stamp_rally_list", null)
                                showErrorDialog(activity)
                            }
                        }
                    }
                }
            }
            // 失敗時・結果なしの場合は何もしない
            if (result is FetchResultFailure) {
            }
            if (result is FetchResultEmpty) {
            }
        }
    }
}
