/*
 * Closes the error dialog and restores the fragment: it dismisses the dialog, clears the showing
 * flag, resumes the custom lifecycle and publishes false.
 */
package jp.gartador.rakuen.fragment.stamp_rally

internal class ErrorCloseAction(private val fragment: QRCodeKeywordStampRallyFragment) : () -> Unit {
    override fun invoke() {
        dismissAndReset()
    }

    fun dismissAndReset() {
        fragment.errorDialog.dismiss()
        fragment.isDialogShowing = false
        fragment.customLifecycle.resume()
        fragment.dialogShowingState.setValue(false)
    }
}
