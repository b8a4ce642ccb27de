/*
 * Object form of the item binding's inflate, usable wherever a (LayoutInflater, ViewGroup?,
 * Boolean) function producing that binding is expected.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import android.view.ViewGroup
import app.binding.ItemListSpotDetailsBinding

/**
 * ItemListSpotDetailsBinding.inflate の関数参照.
 */
internal object SpotDetailBindingInflater :
    (LayoutInflater, ViewGroup?, Boolean) -> ItemListSpotDetailsBinding {
    /**
     * With attachToParent true, the inflated root is added to container.
     */
    override fun invoke(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean): ItemListSpotDetailsBinding =
        ItemListSpotDetailsBinding.inflate(inflater, container, attachToParent)
}
