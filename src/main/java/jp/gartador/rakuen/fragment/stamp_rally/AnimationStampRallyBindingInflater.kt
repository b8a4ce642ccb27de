/*
 * Supplies the inflate call that builds an AnimationStampRallyBinding from a given LayoutInflater.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import app.binding.AnimationStampRallyBinding

internal object AnimationStampRallyBindingInflater : (LayoutInflater) -> AnimationStampRallyBinding  {
    override fun invoke(p1: LayoutInflater) = AnimationStampRallyBinding.inflate(p1)
}
