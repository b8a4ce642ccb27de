/*
 * Opens the map screen for a spot, passing its coordinates as "latitude,longitude" and its title
 * as the shop name.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Bundle
import jp.gartador.rakuen.data.model.Spot
import kotlin.jvm.internal.Ref

internal class OpenSpotMapAction(
    private val sortOrder: Ref.ObjectRef<Spot>,
    private val fragment: UsedStampRallyFragment
) : () -> Unit {
    override fun invoke() {
        val bundle = Bundle().apply {
            // The spot is read from the Ref only when invoked, so the latest assignment is used;
            // latitude 35.1 and longitude 136.9 give "35.1,136.9".
            putString("LOCATION", "${sortOrder.element.latitude},${sortOrder.element.longitude}")
            putString("SHOP_NAME", sortOrder.element.title)
        }
        fragment.rootActivity.navigateTo(fragment.fragmentName, "open_map_stamp", bundle)
    }
}
