/*
 * Asks the user to confirm using a coupon, then starts the use request and reports its outcome
 * after the dialog itself is gone. onCreate reads the coupon from the fragment arguments.
 * onCreateDialog inflates the layout and wires the buttons through setupViews, and onCreateView
 * hands back that same view. The use button sets useRequested, dismisses the dialog and calls
 * fetchCouponDetail on the activity-scoped CouponViewModel, whose listFlow is collected on the
 * owner given to createInstance. That collector drives the progress indicator, then dismisses or
 * shows an error alert and cancels its own job; onDestroy cancels the job only when no use was
 * requested.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.storage.ButtonTint
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.AnalyticsLogger
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.ListResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CouponUseConfirmDialog : DialogFragment() {
    companion object {
        /**
         * The coupon rides in the arguments; the owner cannot be saved, so a dialog made anew from
         * saved state collects on its own lifecycle.
         */
        fun createInstance(lifecycleOwner: LifecycleOwner, couponV2Data: CouponData): CouponUseConfirmDialog {
            val dialog = CouponUseConfirmDialog()
            dialog.lifecycleOwner = lifecycleOwner
            // onCreate reads the coupon back under this same key, so the two strings must stay
            // equal.
            dialog.arguments = Bundle().apply { putParcelable("coupon_v2_data_key", couponV2Data) }
            return dialog
        }
    }

    private val viewModel: CouponViewModel by activityViewModels {
        // Made here only for a dialog restored after the process ended, as the coupon screen makes it
        val rootActivity = requireActivity() as RootActivityImpl
        val store = CouponListManager(rootActivity.applicationContext)
        CouponViewModel.CouponViewModelFactory(rootActivity, CouponRepository(store), store)
    }
    /**
     * This starts as the dialog itself and only createInstance replaces it, so a restored dialog
     * collects on its own lifecycle.
     */
    private var lifecycleOwner: LifecycleOwner = this
    private lateinit var couponV2Data: CouponData
    private lateinit var dialogView: View
    private lateinit var closeButton: ImageButton
    private lateinit var attention1TextView: TextView
    private lateinit var couponCancelButton: Button
    private lateinit var couponUseButton: Button
    /**
     * This holds the collector launched in onViewCreated; the collector cancels it after one use
     * result, and onDestroy may cancel it.
     */
    private var collectJob: Job? = null
    /**
     * This is set just before dismiss() in onUseClicked so that onDestroy leaves the collector
     * running for the fetch that follows.
     */
    private var useRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed getParcelable overload is used, and older versions use the
        // deprecated untyped one; in both cases !! throws if the argument is missing.
        couponV2Data = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getParcelable("coupon_v2_data_key", CouponData::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable("coupon_v2_data_key")!!
        }
        // The list state is reset before onViewCreated starts collecting listFlow.
        viewModel.resetListState()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.coupon_use_confirm_dialog, null, false)

        // Viewの取得
        closeButton         =  dialogView.findViewById(R.id.close_button)!!
        attention1TextView  =  dialogView.findViewById(R.id.attention_text1)!!
        couponCancelButton  =  dialogView.findViewById(R.id.cancel_button)!!
        couponUseButton     =  dialogView.findViewById(R.id.use_button)!!

        val builder = AlertDialog.Builder(activity, R.style.MyDialog)
        builder.setView(dialogView)

        // setupViews reads the views bound above and couponV2Data from onCreate, so it must run
        // after both.
        setupViews()

        val dialog = builder.create()
        // 背景の暗さを調整
        dialog.window?.setDimAmount(0.5f)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs on the passed-in owner's lifecycle, not this dialog's (but on this dialog's
        // when made anew from saved state), so it keeps going after dismiss() until a use result is
        // handled, or stops at destroy if no use was requested.
        collectJob = lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.listFlow.collect { result ->
                    when (result) {
                        is ListResult.Loading -> {
                            // ローディング表示開始
                            viewModel.setProgressVisible(true)
                        }
                        is ListResult.SuccessUsed -> {
                            val item = result.data
                            // Data that is not a CouponUse skips both branches, but the progress
                            // indicator is still hidden and the job is still cancelled.
                            if(item is CouponUse) {
                                when(item.isValid) {
                                    true -> {
                                        dismiss()
                                    }
                                    else -> {
                                        // クーポン利用不可エラーダイアログ表示
                                        showErrorDialog()
                                    }
                                }
                            }
                            viewModel.setProgressVisible(false)
                            // Cancelling here ends the whole launched job from inside its own
                            // collector, so each requested use is handled once.
                            collectJob?.cancel()
                        }
                        is ListResult.ErrorUsed -> {
                            // ローディング表示終了
                            viewModel.setProgressVisible(false)
                            // The alert is shown on the root activity with the error text from the
                            // result, since the dialog has already been dismissed.
                            CommonMethod.showCenteredAlert(
                                viewModel.rootActivity,
                                viewModel.rootActivity.getString(R.string.dialog_error_title),
                                result.error,
                                viewModel.rootActivity.getString(R.string.dialog_button_ok)
                            )
                            collectJob?.cancel()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    // ダイアログ表示
    override fun onStart() {
        super.onStart()
        // set width and height
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        // ダイアログの高さを調整
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This runs after super.onStart(). It stretches the window to full width while the height
        // follows the content.
        dialog?.window?.setLayout(width, height)
    }

    // ダイアログ表示 レイアウト構築
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // the view that onCreateDialog wired; the dialog shows this view
        return dialogView
    }

    override fun onPause() {
        super.onPause()

        // The list state is reset again whenever the dialog pauses, which includes the pause that
        // comes with dismissal.
        viewModel.resetListState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing through onUseClicked sets useRequested first, so the destroy it causes leaves
        // the collector alive for the fetch result.
        if (!useRequested) collectJob?.cancel()
    }

    // ダイアログのレイアウトを構築
    private fun setupViews() {
        // The expiry minutes from the view model are formatted into the attention text.
        attention1TextView.text = getString(R.string.coupon_confirm_dialog_limit_time_text, viewModel.getExpiryMinutes())
        closeButton.setOnClickListener { view -> onCloseClicked(view) }
        couponCancelButton.setTextColor(Color.parseColor("#000000"))    // 黒
        ButtonTint.tintBackground(couponCancelButton, "#E0E0E0")
        couponCancelButton.setOnClickListener { view -> onCancelClicked(view) }
        // The use button's text colour and style are both chosen by the view model from this
        // coupon's data.
        viewModel.setUseButtonTextColor(couponV2Data, couponUseButton)
        viewModel.setUseButtonStyle(couponV2Data, couponUseButton)
        couponUseButton.setOnClickListener { view -> onUseClicked(view) }
    }

    // 閉じるボタンがタッチされた場合の処理
    private fun onCloseClicked(view: View) {
        // The close button and the cancel button act alike: each dismisses the dialog and logs the
        // same cancel event.
        dismiss()

        // GoogleAnalytics送信
        logAnalyticsEvent(getString(R.string.ga_couponV2_detail_use_cancel), getString(R.string.ga_couponV2_cancel_act_id))
    }

    // キャンセルボタンがタッチされた場合の処理
    private fun onCancelClicked(view: View) {
        dismiss()

        // GoogleAnalytics送信
        logAnalyticsEvent(getString(R.string.ga_couponV2_detail_use_cancel), getString(R.string.ga_couponV2_cancel_act_id))
    }

    // 利用ボタンがタッチされた場合の処理
    private fun onUseClicked(view: View) {
        // The flag must be set before dismiss(), because dismissal leads to onDestroy, which
        // checks it.
        useRequested = true
        dismiss()

        // 詳細データ取得
        viewModel.fetchCouponDetail(couponV2Data.id!!)

        // GoogleAnalytics送信
        logAnalyticsEvent(getString(R.string.ga_couponV2_detail_use_ok), getString(R.string.ga_couponV2_use_act_id))
    }

    // GoogleAnalytics送信
    private fun logAnalyticsEvent(ga: String, actId: String) {
        // The label is actId, an underscore and the v2 coupon id: with "act" and 42 it is
        // "act_42", and with a null id it is "act_(null)".
        AnalyticsLogger.logItemView(viewModel.rootActivity,
            ga, actId + "_" + (couponV2Data.v2CouponId ?: "(null)"))
    }

    // 利用不可エラーダイアログ表示
    private fun showErrorDialog() {
        // This alert is built on the root activity, because by now this dialog was dismissed when
        // use was tapped.
        val dialog = AlertDialog.Builder(viewModel.rootActivity)
        dialog.setTitle(R.string.dialog_error_title)
        dialog.setMessage(viewModel.rootActivity.getString(R.string.coupon_not_use_text))
        dialog.setPositiveButton(viewModel.rootActivity.getString(R.string.dialog_button_ok)) { di, i -> onErrorDialogOk(di, i) }
        // The alert cannot be cancelled, so only its OK button closes it.
        dialog.setCancelable(false)
        dialog.create()
        dialog.show()
    }

    // エラーダイアログ OKボタンがタッチされた場合の処理
    private fun onErrorDialogOk(di: DialogInterface, i: Int) {
        // OK ends by calling dismiss() on this dialog fragment.
        dismiss()
    }

}
