package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import app.binding.DetailsDialogStampRallyBinding

/**
 * Supplies the inflate call that builds a DetailsDialogStampRallyBinding from the given
 * LayoutInflater.
 */
internal object DetailsDialogBindingInflater : (LayoutInflater) -> DetailsDialogStampRallyBinding  {
    override fun invoke(p1: LayoutInflater) = DetailsDialogStampRallyBinding.inflate(p1)
}
