/*
 * Binding factory for the base fragment: it inflates the stamp rally container layout into the
 * given parent and attaches it only when the flag asks.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import android.view.ViewGroup
import app.binding.ContainerViewListStampRallyBinding

class StampRallyListBindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> ContainerViewListStampRallyBinding {

    override fun invoke(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attach: Boolean
    ) = ContainerViewListStampRallyBinding.inflate(inflater, container, attach)

}
