/*
 * Runnable that retries the stamp status with the fragment's current request.
 */
package jp.gartador.rakuen.fragment.stamp_rally

class RetryStampStatusTask(
    private val fragment: QRCodeKeywordStampRallyFragment
) : Runnable {
    override fun run() {
        // The request is read when the task runs, not when it is built.
        fragment.retryStampStatus(fragment.getStampRallyRequest())
    }
}
