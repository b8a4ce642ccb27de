/*
 * Shows the registration choice screen: it inflates its layout, wires three debounced buttons that
 * navigate through the fragment callback, and picks a visible button set from a string resource
 * flag. rootActivity is set in onCreateView before bindViews, since the button listeners and
 * onResume both read it. On each resume it clears the activity's pending flag and, when the home
 * fragment exists, resets its header icons and listeners and enables navigation.
 */
package jp.gartador.rakuen.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import app.storage.setOnDebouncedClick

class RegisterConfirmFragment : AbstractCommonFragment() {
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var startButton: Button
    private lateinit var titleTextView: TextView
    private lateinit var registerButton: Button
    private lateinit var skipButton: Button

    private fun bindViews(view: View) {
        titleTextView = view.findViewById(R.id.register_confirm_title_textView)

        /**
         * 利用登録する
         */
        registerButton = view.findViewById(R.id.do_register_button)
        // With terms accepted, two activity flags are set before moving to "member_regist" with an
        // empty Bundle; otherwise it moves to account registration with null arguments and leaves
        // the flags alone.
        registerButton.setOnDebouncedClick(
            activity, listener = {
                if(rootActivity.isTermsAccepted) {
                    rootActivity.memberRegistFlag = true
                    rootActivity.fromRegisterConfirm = true
                    callback.navigateTo(tag, "member_regist", Bundle())
                }else{
                    callback.navigateTo(tag, "move_user_account_register", null)
                }
            })

        /**
         * 登録せず開始する
         */
        startButton = view.findViewById(R.id.start_button)
        // Reaches the same "member_regist" target as registering, but without setting either
        // activity flag.
        startButton.setOnDebouncedClick(activity, listener = {
            callback.navigateTo(tag, "member_regist", Bundle())
        })

        /**
         * スキップする
         */
        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setOnDebouncedClick(activity, listener = {
            callback.navigateTo(tag, "member_regist", Bundle())
        })

        // The string resource is parsed with toInt, so a non-numeric value throws
        // NumberFormatException here.
        val useLogin = getString(R.string.use_account_login)
        when {
            // A value of 1 shows title, register and skip and hides start; any other number shows
            // only start.
            useLogin.toInt() == 1 -> {
                titleTextView.visibility = View.VISIBLE
                startButton.visibility = View.GONE
                registerButton.visibility = View.VISIBLE
                skipButton.visibility = View.VISIBLE
            }
            else -> {
                titleTextView.visibility = View.GONE
                startButton.visibility = View.VISIBLE
                registerButton.visibility = View.GONE
                skipButton.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws ClassCastException if the host activity is not RootActivityImpl.
        rootActivity = activity as RootActivityImpl

        val view = inflater.inflate(R.layout.fragment_user_register_confirm, container, false)
        bindViews(view)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()

        /** homeFragmentがまだ生成されていない時はスキップ */
        if (rootActivity.homeFragment != null) {
            // These resets run only after the home fragment exists; before that, only the pending
            // flag and content fragment are handled.
            rootActivity.callCount = 0
            rootActivity.homeFragment?.setLeftIconState(3)
            rootActivity.homeFragment?.setRightIconState(3)
            rootActivity.homeFragment?.setLeftClickListener(4)
            rootActivity.homeFragment?.setRightClickListener(4)
            rootActivity.setNavigationEnabled(true)
        }

        if(rootActivity.contentFragment != null){
            // Hides the content fragment whenever one has been created.
            rootActivity.setContentFragmentVisible(false)
        }
    }

}
