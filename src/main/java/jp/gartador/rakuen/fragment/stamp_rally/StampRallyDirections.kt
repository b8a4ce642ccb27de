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

        /** The same action with arguments the caller fills in (POSITION_SPOT, EVENT_ID, SPOT_ID_STAMPED). */
        fun actionStampDetail(): ActionStampDetail = ActionStampDetail()
    }

    /** Keeps one bundle, so arguments put into it travel with the navigation. */
    class ActionStampDetail : NavDirections {
        private val args = android.os.Bundle()

        override fun getActionId(): Int = R.id.action_stampRallyFragment_to_usedStampRallyFragment

        override fun getArguments(): android.os.Bundle = args
    }
}
