/*
 * Runnable that shows the centered error alert, using the fragment's error title, error message
 * and OK button strings.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod

class RetryErrorDelayedTask(
    private val fragment: QRCodeKeywordStampRallyFragment
) : Runnable {
    /**
     * The strings are read when run() executes, not when the task is built.
     */
    override fun run() {
        CommonMethod.showCenteredAlert(
            fragment.getHostActivity(),
            fragment.getString(R.string.dialog_error_title),
            fragment.getString(R.string.dialog_error_mes),
            fragment.getString(R.string.dialog_button_ok)
        )
    }
}
