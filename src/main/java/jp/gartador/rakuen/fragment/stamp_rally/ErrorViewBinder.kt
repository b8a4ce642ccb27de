/*
 * Binds the error dialog layout for a spot. It wires two close controls and shows the location
 * hint, the keyword hint or both, depending on the spot's publishing types. The debounced text
 * button goes through ErrorCloseAction, while the image button uses the local handler.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.View

import app.binding.ErrorStampRallyBinding

import app.storage.setOnDebouncedClick

import jp.gartador.rakuen.data.model.Spot

internal class ErrorViewBinder(
    private val spot: Spot?,
    private val fragment: QRCodeKeywordStampRallyFragment
) : (ErrorStampRallyBinding) -> Unit {
    /**
     * Closes from the image button, but unlike ErrorCloseAction it leaves dialogShowingState
     * unchanged.
     */
    private fun onErrorCloseClick(fragment: QRCodeKeywordStampRallyFragment, p1: View?) {
        fragment.errorDialog.dismiss()
        fragment.isDialogShowing = false
        fragment.customLifecycle.resume()
    }

    fun bind(binding: ErrorStampRallyBinding) {
        binding.closePointPopupImage.setOnClickListener {
            onErrorCloseClick(fragment, it)
        }
        // If both flags equal 1, both hints are shown. If only gps equals 1, only the location
        // hint is shown. Anything else, including a null spot or keyword 1 with gps 0, shows only
        // the keyword hint.
        if (spot != null && spot.is_stamp_published_type_keyword() == 1 && spot.is_stamp_published_type_gps() == 1) {
            binding.errorLocationText.visibility = View.VISIBLE
            binding.errorKeywordText.visibility = View.VISIBLE
        } else if (spot != null && spot.is_stamp_published_type_gps() == 1) {
            binding.errorLocationText.visibility = View.VISIBLE
        } else {
            binding.errorKeywordText.visibility = View.VISIBLE
        }

        binding.tvCloseError.setOnDebouncedClick(fragment.activity, listener = ErrorCloseAction(fragment))
    }

    override fun invoke(p0: ErrorStampRallyBinding) {
        bind(p0)
    }
}
