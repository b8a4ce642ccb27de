/*
 * Shows a completion screen after an account operation, picks one of three bodies from the
 * COMPLETE_TYPE argument, and sends the user to the login screen from its single button.
 * onCreateView reads the arguments, sets the root activity's isStampPending, blocks back presses,
 * then calls bindViews to fill the contents layout. onResume sets up the home fragment's header
 * icons from the LEFT_NAVI_HIDE and BACK_SETTINGS arguments. onDestroy clears isStampPending
 * again.
 */
package jp.gartador.rakuen.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import app.storage.setOnDebouncedClick
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles

class AccountCompleteFragment : AbstractCommonFragment() {
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var headerTitleTextView: TextView
    private var contentsLayout: LinearLayout? = null
    private var doActionButton: Button? = null

    /**
     * These fields are filled from the fragment arguments in onCreateView. A missing key leaves
     * false or 0, so with no arguments the authentication body is shown with the default header
     * icons.
     */
    private var leftNaviHidden: Boolean = false
    private var completeType: Int = 0
    private var backToSettings: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /*** 親画面設定 ***/
        rootActivity = activity as RootActivityImpl
        rootActivity.isStampPending = true
        // Back presses are consumed without any action on this screen
        rootActivity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(rootActivity.isStampPending) {
            override fun handleOnBackPressed() {
            }
        })

        /*** 引数 ***/
        getArguments()?.let { args ->
            leftNaviHidden = args.containsKey("LEFT_NAVI_HIDE") &&
                    args.getBoolean("LEFT_NAVI_HIDE", false)
            completeType = if (args.containsKey("COMPLETE_TYPE")) args.getInt("COMPLETE_TYPE", 0)
                           else 0
            backToSettings = args.containsKey("BACK_SETTINGS") &&
                    args.getBoolean("BACK_SETTINGS", false)
        }

        // The arguments must be parsed before this point, because bindViews reads completeType to
        // choose the body.
        val view = inflater.inflate(R.layout.fragment_user_account_change_complete, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the flag that onCreateView set.
        rootActivity.isStampPending = false
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        val homeFragment = rootActivity.homeFragment
        homeFragment?.let {
            // With the left navigation hidden, callCount is reset and both icons use state 3.
            // Otherwise the left icon uses 1, and the right uses 10 when BACK_SETTINGS was true,
            // else 1. The click listeners and navigation are set only when homeFragment exists.
            if (leftNaviHidden) {
                rootActivity.callCount = 0
                it.setLeftIconState(3)
                it.setRightIconState(3)
            } else {
                it.setLeftIconState(1)
                if (backToSettings) it.setRightIconState(10)
                else it.setRightIconState(1)
            }
            it.setLeftClickListener(4)
            it.setRightClickListener(4)
            rootActivity.setNavigationEnabled(true)
        }

        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Only the header is set here, so the explanation and info texts stay as the inflated layout
     * defines them.
     */
    private fun showAuthenticationComplete() {
        contentsLayout?.let {
            it.removeAllViews()
            headerTitleTextView.text = getString(R.string.authentication_title_text)
            // inflate with a root attaches the body to contentsLayout and returns that root, so
            // findViewById searches the whole contents layout. The removeAllViews call above keeps
            // a single body in it.
            var bodyView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, it)
            doActionButton =
                bodyView.findViewById(R.id.do_action_button) as Button
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, doActionButton!!)
            doActionButton?.let { button ->
                button.setOnDebouncedClick(getActivity()) {
                    // All three variants' buttons lead to the same destination, reached through
                    // the callback with this fragment's tag and no data.
                    callback.navigateTo(tag, "move_user_account_login", null)
                }
            }
        }
    }
    /**
     * Same steps as showAuthenticationComplete, but the explanation and info texts are replaced
     * with password-change strings.
     */
    private fun showPasswordChangeComplete() {
        contentsLayout?.let {
            it.removeAllViews()
            headerTitleTextView.text = getString(R.string.password_reset_title_text)
            var bodyView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, it)
            var explainTextView = bodyView.findViewById<TextView>(R.id.complete_explain_textView)
            explainTextView.text = getString(R.string.register_complete_title)
            var infoTextView = bodyView.findViewById<TextView>(R.id.complete_info_textView)
            infoTextView.text = getString(R.string.password_change_complete_text)
            doActionButton =
                bodyView.findViewById(R.id.do_action_button) as Button
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, doActionButton!!)
            doActionButton?.let { button ->
                button.setOnDebouncedClick(getActivity()) {
                    callback.navigateTo(tag, "move_user_account_login", null)
                }
            }

        }
    }

    /**
     * Uses the same header as showPasswordChangeComplete, with reset-specific explanation and info
     * strings.
     */
    private fun showPasswordResetComplete() {
        contentsLayout?.let {
            it.removeAllViews()
            headerTitleTextView.text = getString(R.string.password_reset_title_text)
            var bodyView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, it)
            var explainTextView = bodyView.findViewById<TextView>(R.id.complete_explain_textView)
            explainTextView.text = getString(R.string.password_reset_complete_title_text)
            var infoTextView = bodyView.findViewById<TextView>(R.id.complete_info_textView)
            infoTextView.text = getString(R.string.password_reset_check_email_text)
            doActionButton =
                bodyView.findViewById(R.id.do_action_button) as Button
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, doActionButton!!)
            doActionButton?.let { button ->
                button.setOnDebouncedClick(getActivity()) {
                    callback.navigateTo(tag, "move_user_account_login", null)
                }
            }

        }
    }

    /**
     * headerTitleTextView must be assigned before the when below, because every show function
     * writes to it.
     */
    private fun bindViews(view: View) {
        contentsLayout = view.findViewById<LinearLayout>(R.id.contents_linearLayout)
        headerTitleTextView = view.findViewById<TextView>(R.id.header_textView)

        // A completeType other than 0, 1 or 2 leaves the contents empty and the header text as the
        // layout defines it.
        when (completeType) {
            0 -> showAuthenticationComplete()
            1 -> showPasswordChangeComplete()
            2 -> showPasswordResetComplete()
        }
    }

    companion object {
    }
}
