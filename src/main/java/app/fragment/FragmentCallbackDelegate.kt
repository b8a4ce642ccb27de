/*
 * Keeps the activity given to setActivity and forwards navigation, notification and move events to
 * it only when it is a RootActivityImpl; before setActivity, or with another activity type, each
 * call does nothing.
 */
package app.fragment

import android.app.Activity
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import navigation.NavigationButton

class FragmentCallbackDelegate : AbstractCommonFragment.FragmentCallback {
    private var activity: Activity? = null
    override fun navigateTo(tag: String, message: String, payload: Any?) {
        (activity as? RootActivityImpl)?.navigateTo(tag, message, payload)
    }

    override fun notify(tag: String, message: String, payload: Any?) {
        (activity as? RootActivityImpl)?.notify(tag, message, payload)
    }

    override fun handleMove(event: String, button: NavigationButton) {
        (activity as? RootActivityImpl)?.handleMove(event, button)
    }

    /**
     * Each call replaces the previous activity.
     */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }
}
