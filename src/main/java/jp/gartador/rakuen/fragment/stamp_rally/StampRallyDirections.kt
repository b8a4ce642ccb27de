package jp.gartador.rakuen.fragment.stamp_rally

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import jp.gartador.rakuen.R

/**
 * Holds the navigation actions from the rally list; it is not instantiable.
 */
class StampRallyDirections private constructor() {
    companion object {
        fun toUsedStampRally(): NavDirections = ActionOnlyNavDirections(R.id.action_stampRallyFragment_to_usedStampRallyFragment)
    }
}
