/*
 * Function object that inflates the used-stamp dialog binding from a LayoutInflater, so callers
 * can pass it wherever a binding factory lambda is expected.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater

import app.binding.UsedDialogStampRallyBinding

internal object UsedDialogBindingInflater : (LayoutInflater) -> UsedDialogStampRallyBinding {
    fun inflate(inflater: LayoutInflater): UsedDialogStampRallyBinding {
        return UsedDialogStampRallyBinding.inflate(inflater)
    }

    override fun invoke(p0: LayoutInflater): UsedDialogStampRallyBinding {
        return inflate(p0)
    }
}
