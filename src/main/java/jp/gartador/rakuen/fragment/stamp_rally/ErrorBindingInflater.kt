/*
 * Function object that inflates the error layout binding from a LayoutInflater, usable wherever a
 * factory taking a LayoutInflater is expected.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater

import app.binding.ErrorStampRallyBinding

internal object ErrorBindingInflater : (LayoutInflater) -> ErrorStampRallyBinding {
    fun inflate(inflater: LayoutInflater): ErrorStampRallyBinding {
        return ErrorStampRallyBinding.inflate(inflater)
    }

    override fun invoke(p0: LayoutInflater): ErrorStampRallyBinding {
        return inflate(p0)
    }
}
