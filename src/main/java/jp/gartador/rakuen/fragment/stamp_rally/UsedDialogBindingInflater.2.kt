package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import app.binding.UsedDialogStampRallyBinding

/**
 * Inflates the used-stamp dialog binding with no parent, so layout params come only from the
 * dialog.
 */
class StampRallyBindingInflater : (LayoutInflater) -> UsedDialogStampRallyBinding {

    override fun invoke(inflater: LayoutInflater): UsedDialogStampRallyBinding =
        UsedDialogStampRallyBinding.inflate(inflater)
}
