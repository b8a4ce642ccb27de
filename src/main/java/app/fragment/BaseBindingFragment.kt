/*
 * Inflates a ViewBinding from the subclass's createBinding factory in onCreateView, exposes it
 * typed as T, and drops it in onDestroyView. In onViewCreated it passes the host activity to a
 * FragmentCallbackDelegate, then either shows an exit dialog when there is no network or calls
 * loadContent. navigateTo, notify and handleMove all go through the delegate, which only reaches
 * the activity once onViewCreated has set it.
 */
package app.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import binding.BindingFactory
import navigation.NavigationButton
import androidx.viewbinding.ViewBinding

abstract class BaseBindingFragment<T : ViewBinding> : Fragment(),AbstractCommonFragment.FragmentCallback{

    private val delegate = FragmentCallbackDelegate()

    private var _binding: ViewBinding? = null

    /**
     * Only meaningful between onCreateView and onDestroyView, and the cast relies on createBinding
     * producing a T.
     */
    @Suppress("UNCHECKED_CAST")
    protected val binding: T
        get() = _binding as T

    val fragmentName:String
        get() = javaClass.simpleName

    /**
     * Throws if the fragment is detached or its host is not a RootActivityImpl.
     */
    val rootActivity:RootActivityImpl
        get() = activity as RootActivityImpl

    // Activity への CallBack のセット
    open fun onAttachActivity(activity: Activity) {
        delegate.setActivity(activity)
    }

    // ViewBinding の生成
    abstract fun createBinding(): BindingFactory

    override fun navigateTo(tag: String, message: String, payload: Any?) {
        delegate.navigateTo(tag, message, payload)
    }

    override fun notify(tag: String, message: String, payload: Any?) {
        delegate.notify(tag, message, payload)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = createBinding().invoke(inflater, container, false)
        return requireNotNull(_binding).root
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is cleared to release the destroyed
        // hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delegate gets its activity here, so callbacks made before onViewCreated reach
        // nothing.
        activity?.let{ onAttachActivity(it) }
        // Subclass work in loadContent runs only when the network check passes; otherwise the exit
        // dialog is shown instead.
        if (!CommonMethod.isNetworkAvailable(context)) {
            val title = resources.getString(R.string.dialog_error_title)
            val message = resources.getString(R.string.communication_can_not_performed)
            val buttonTitle = resources.getString(R.string.dialog_button_close)
            (activity as RootActivityImpl).showExitDialog(title, message, buttonTitle)
        } else {
            this.loadContent()
        }
    }

    // Fragment に必要な処理はこれを使ってください
    abstract fun loadContent()

    override fun handleMove(event: String, button: NavigationButton) {
        delegate.handleMove(event, button)
    }
}
