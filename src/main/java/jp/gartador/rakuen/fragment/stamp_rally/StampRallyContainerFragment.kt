/*
 * Reads an event id from the fragment arguments and starts the nested navigation graph with it. It
 * then forwards back navigation and spot-position updates to whichever stamp rally screen is the
 * graph's current destination.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import app.binding.ContainerViewListStampRallyBinding
import app.fragment.BaseBindingFragment
import jp.gartador.rakuen.R

/**
 * Hosts the stamp rally navigation graph and passes the event id to it.
 */
class StampRallyContainerFragment : BaseBindingFragment<ContainerViewListStampRallyBinding>() {

    /**
     * Stays 0 when the arguments lack EVENT_ID.
     */
    private var eventId: Int = 0

    private fun readEventId() {

        arguments?.takeIf { it.containsKey("EVENT_ID") }?.apply {
            eventId = getInt("EVENT_ID")
        }
    }

    override fun createBinding() = StampRallyListBindingInflater()

    override fun loadContent() {
        // onViewCreated passes eventId into the graph, so this must run before it; otherwise the
        // graph receives 0.
        readEventId()
    }

    fun popToUsedStampRally() {

        // After the cast, childFragmentManager and navController resolve on the NavHostFragment,
        // so primaryNavigationFragment is the current destination; if no host is found, the cast
        // throws.
        childFragmentManager.findFragmentById(R.id.nav_host_fragment).apply {

            this as NavHostFragment

            if (childFragmentManager.primaryNavigationFragment is UsedStampRallyFragment) {
                // Pops only while the used stamp rally screen is on top; on any other screen this
                // call does nothing.
                navController.popBackStack()
            }
        }
    }

    fun updateStampRallyPage(position: Int) {

        childFragmentManager.findFragmentById(R.id.nav_host_fragment).apply {

            this as NavHostFragment

            // StampRallyFragment receives the position through updateSpotPosition, while
            // UsedStampRallyFragment only has its field set; any other destination ignores the
            // call.
            if (childFragmentManager.primaryNavigationFragment is StampRallyFragment) {
                (childFragmentManager.primaryNavigationFragment as StampRallyFragment).updateSpotPosition(position)
            } else if (childFragmentManager.primaryNavigationFragment is UsedStampRallyFragment) {
                (childFragmentManager.primaryNavigationFragment as UsedStampRallyFragment).spotPosition = position
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        childFragmentManager.findFragmentById(R.id.nav_host_fragment).apply {

            this as NavHostFragment

            navController.setGraph(
                R.xml.nav_graph, bundleOf(
                    Pair("EVENT_ID", eventId)
                )
            )
        }
    }
}
