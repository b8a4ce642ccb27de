package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import app.binding.KeywordValidateQrBinding

/**
 * Supplies the inflate call that builds a KeywordValidateQrBinding from a given LayoutInflater.
 */
internal object KeywordValidateQrBindingInflater : (LayoutInflater) -> KeywordValidateQrBinding  {
    override fun invoke(p1: LayoutInflater) = KeywordValidateQrBinding.inflate(p1)
}
