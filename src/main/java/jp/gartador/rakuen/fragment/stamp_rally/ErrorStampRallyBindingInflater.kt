package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import app.binding.ErrorStampRallyBinding

/**
 * Supplies the inflate call that builds an ErrorStampRallyBinding from a given LayoutInflater.
 */
internal object ErrorStampRallyBindingInflater : (LayoutInflater) -> ErrorStampRallyBinding  {
    override fun invoke(p1: LayoutInflater) = ErrorStampRallyBinding.inflate(p1)
}
