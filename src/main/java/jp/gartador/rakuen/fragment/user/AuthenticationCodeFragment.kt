/*
 * Shows the account authentication-code screen, where the user types a code and the register
 * button sends it to SignUpViewModel. When the fragment was opened with FROM_EMAIL_CHANGE true,
 * the code goes to code verification, and otherwise to account activation. The resend link chooses
 * its view-model call by the same flag. onCreate reads the arguments, onCreateView obtains the
 * view model and wires the views through bindViews, and onViewCreated collects stateFlow to drive
 * the loading dialog, the completion navigation and alerts. A KeyboardVisibilityDetector created
 * in onResume and dropped in onPause calls onHeightChanged, which adds and resizes a bottom spacer
 * so the attention info stays above the keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.SignUpViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

import app.storage.AppSettings
import app.storage.setOnClickDebounced
import app.storage.setOnDebouncedClick
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector

import kotlinx.coroutines.launch

/**
 * The fragment is its own keyboard listener, so onHeightChanged and onVisibilityChanged are called
 * by the detector registered in onResume.
 */
class AuthenticationCodeFragment : AbstractCommonFragment(),
    KeyboardVisibilityDetector.KeyboardListener {

    /**
     * Assigned in onCreateView from activity, so the host activity must be a RootActivityImpl or
     * that cast throws.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var authenticationCodeTitleText: TextView
    /**
     * Built in code in bindViews rather than inflated; its two text watchers drive the error
     * styling and the register button state.
     */
    private lateinit var authenticationCodeText: InputField
    /**
     * Error line under the input; it is hidden initially and by showValidInput, and shown with a
     * message by showInputError.
     */
    private lateinit var authenticationCodeCheckTextView: TextView
    private lateinit var authenticationCodeResendLinkText: TextView
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    private lateinit var emailSettingsLinkText: TextView
    /**
     * Obtained through SignUpViewModelFactory with this fragment as owner, so it outlives view
     * recreation but not the fragment.
     */
    private var viewModel: SignUpViewModel? = null
    /**
     * Root layout: onHeightChanged adds the keyboard spacer to it and rewrites its constraints,
     * and it requests focus when the keyboard hides.
     */
    private var authenticationConstraintLayout: ConstraintLayout? = null
    /**
     * Holds the keyboard spacer made in onHeightChanged, not the attention info block itself; it
     * is null until the first positive keyboard height.
     */
    private var attentionInfoLayout: LinearLayout? = null
    /**
     * Set only between onResume and onPause; the null check in onResume relies on onPause
     * resetting it.
     */
    private var stateWatcher: KeyboardVisibilityDetector? = null
    /**
     * Read in onCreate; true selects verifyCode and resendVerificationCode, false selects
     * activateAccount and requestRepublish.
     */
    private var fromEmailChange = false
    private var newEmail = ""

    // --- 1. ライフサイクル ---
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The cast comes before the factory because the factory is built from this activity.
        rootActivity = activity as RootActivityImpl
        val factory = SignUpViewModel.SignUpViewModelFactory(rootActivity)
        viewModel = ViewModelProvider(this, factory).get(SignUpViewModel::class.java) //ViewModelの初期化


        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_user_account_authentication, container, false)
        // Reset so the next positive keyboard height builds a spacer inside this new view instead
        // of resizing one attached to an earlier view.
        attentionInfoLayout = null
        bindViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()

        // Only when a home fragment exists are its icon states and click handlers set and
        // navigation enabled; otherwise nothing here runs.
        rootActivity.homeFragment?.let { home ->
            home.setLeftIconState(1)
            home.setLeftClickListener(1)
            home.setRightIconState(4)
            home.setRightClickListener(4)
            rootActivity.setNavigationEnabled(true)
        }

        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }

        // The guard prevents a second detector while one is still held; after a pause,
        // stateWatcher is null and a new detector is created.
        if (stateWatcher == null) {
            val watcher = KeyboardVisibilityDetector(rootActivity)
            stateWatcher = watcher
            watcher.setListener(this@AuthenticationCodeFragment)
            watcher.listenForLayout()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // The collector restarts each time the view lifecycle reaches STARTED and stops when
            // it falls below; the launch is tied to the view lifecycle, so collection ends when
            // the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emitted state is handled in turn, and any state other than Loading,
                // SuccessWithData or Error is ignored.
                viewModel?.stateFlow?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            rootActivity.setLoadingDialog(true)
                        }

                        is UiState.SuccessWithData -> {
                            // The data must be a String here or the cast throws. "activate" opens
                            // the completion screen and "republish" shows the resend confirmation.
                            val flag = state.data as String
                            if (flag == "activate") {
                                val args = Bundle().apply {
                                    // The flags are opposites: if networkReceiver() returns true,
                                    // LEFT_NAVI_HIDE is false and BACK_SETTINGS is true, and the
                                    // reverse when it returns false.
                                    putBoolean("LEFT_NAVI_HIDE", !rootActivity.networkReceiver())
                                    putBoolean("BACK_SETTINGS", rootActivity.networkReceiver())
                                    putInt("COMPLETE_TYPE", 0)
                                }
                                callback.navigateTo(
                                    tag,
                                    "move_user_account_change_complete",
                                    args
                                )
                            } else if (flag == "republish") {
                                CommonMethod.showCenteredAlert(
                                    rootActivity,
                                    getString(R.string.dialog_confirm_title),
                                    getString(R.string.authentication_code_resend_message_text),
                                    getString(R.string.dialog_button_ok)
                                )
                            }
                            // Closes the loading dialog for every SuccessWithData, including
                            // payloads other than the two handled above.
                            rootActivity.setLoadingDialog(false)
                        }

                        is UiState.Error -> {
                            // The dialog closes first, then the view model's error text is shown
                            // with an empty title.
                            rootActivity.setLoadingDialog(false)
                            CommonMethod.showCenteredAlert(
                                rootActivity,
                                "",
                                state.error,
                                getString(R.string.dialog_button_ok)
                            )
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Each pause clears the view model state, detaches this fragment from the detector and
        // drops it, so the next onResume builds a fresh one.
        viewModel?.clearState()
        stateWatcher?.setListener(null)
        stateWatcher = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the spacer from its parent if it has one, and drops the reference in both cases.
        attentionInfoLayout?.let {
            if (it.parent == null) {
                attentionInfoLayout = null
            } else {
                (it.parent as ViewGroup).removeView(it)
                attentionInfoLayout = null
            }
        }
    }


    override fun onHeightChanged(heightInPixels: Int, orientation: Int) {
        "onNotifyKeyboardHeightChanged in pixels: $heightInPixels"
        // A positive height means the keyboard is showing: the first time, a spacer of that height
        // is built and constrained, and later it is only resized. A zero or negative height
        // collapses the spacer to 0 but keeps it.
        if (heightInPixels > 0) {
            if (attentionInfoLayout == null) {
                val caLayoutLayoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightInPixels
                )
                // A generated id is needed because ConstraintSet connections refer to views by id.
                val caLayout = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = caLayoutLayoutParams
                    id = View.generateViewId()
                }
                // The spacer is added before the clone so that the copied constraints include it
                // as a child.
                authenticationConstraintLayout?.addView(caLayout)

                // Keep the attention info just above the spacer that covers the keyboard
                val constraintSet = ConstraintSet().apply {
                    // clone copies the current constraints, so only the two connections below
                    // change and the rest of the layout keeps its rules.
                    clone(authenticationConstraintLayout)
                    // With the spacer's bottom pinned to the parent's bottom and its height equal
                    // to the keyboard's, a 900 px keyboard puts the attention info block's bottom
                    // 900 px above the layout's bottom.
                    connect(caLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    connect(R.id.authentication_attention_info_linearLayout, ConstraintSet.BOTTOM, caLayout.id, ConstraintSet.TOP)
                }
                constraintSet.applyTo(authenticationConstraintLayout)
                attentionInfoLayout = caLayout
            }
            else {
                // Reassigning layoutParams requests a new layout; changing the height field alone
                // would not re-measure the view.
                val params = attentionInfoLayout!!.layoutParams
                params.height = heightInPixels
                attentionInfoLayout!!.layoutParams = params
            }
        } else {
            attentionInfoLayout?.let {
                val params = it.layoutParams
                // Height 0 keeps the spacer and its constraints, so the attention info block drops
                // back to the bottom of the layout.
                params.height = 0
                it.layoutParams = params
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // Requests focus on the root layout once the keyboard hides, so the code field no
            // longer holds it.
            authenticationConstraintLayout?.requestFocus()
        }
    }

    /**
     * Runs from onCreateView and assigns the lateinit views that the watchers, click handlers and
     * state collector use. It ends by calling updateRegisterButton so the button starts in the
     * state matching the empty field.
     */
    private fun bindViews(view: View) {
        //バインド
        authenticationConstraintLayout =
            view.findViewById<View>(R.id.authentication_constraintLayout) as ConstraintLayout

        authenticationCodeResendLinkText = view.findViewById(R.id.authentication_code_resend_link_textView)
        val resendText = getString(R.string.authentication_code_resend_link_text)
        authenticationCodeResendLinkText.text = HtmlCompat.fromHtml(
                "<u>${resendText}</u>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // Follows the same flag as the register button, calling resendVerificationCode after an
        // email change and requestRepublish otherwise; the outcome arrives through stateFlow.
        authenticationCodeResendLinkText.setOnClickDebounced {
            if (fromEmailChange) {
                viewModel?.resendVerificationCode(rootActivity.appId, getUserId())
            } else {
                viewModel?.requestRepublish(rootActivity.appId, getUserId())
            }
        }

        authenticationCodeTitleText = view.findViewById(R.id.authentication_code_input_title_textView)
        val authenticationCodeLayout = view.findViewById<LinearLayout>(R.id.authentication_code_input_linearLayout)

        authenticationCodeText = TextFieldStyles.createNumberField(rootActivity, 10).apply {
            hint = getString(R.string.authentication_code_place_holder_text)
        }

        authenticationCodeLayout.addView(
            authenticationCodeText,
            LayoutParamsFactory.create(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                20f,
                0f,
                0f
            )
        )
        // This watcher resets the error look on every edit, so an error from
        // validateAuthenticationCode disappears as soon as the user types. It reads
        // authenticationCodeCheckTextView, which is only assigned further down, so the text must
        // not change before then.
        authenticationCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showValidInput(
                    authenticationCodeText,
                    authenticationCodeTitleText,
                    authenticationCodeCheckTextView
                )
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // This watcher refreshes the register button after each edit and reads registerButton,
        // which is also assigned later in this method.
        authenticationCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null)
                    updateRegisterButton()
            }
        })
        // context is available because bindViews runs from onCreateView, while the fragment is
        // attached.
        authenticationCodeCheckTextView =
            TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f)
                gravity = Gravity.START
            }
        authenticationCodeLayout.addView(
            authenticationCodeCheckTextView,
            LayoutParamsFactory.create(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                5f,
                0f,
                0f
            )
        )
        // Starts hidden; only showInputError makes it visible.
        authenticationCodeCheckTextView.visibility = View.GONE

        registerButton = view.findViewById(R.id.do_register_button)
        // Validation runs first, so only a code that passes reaches the view model: verifyCode
        // after an email change and activateAccount otherwise.
        registerButton.setOnDebouncedClick(activity) {
            if (validateAuthenticationCode()) {
                if (fromEmailChange) {
                    viewModel?.verifyCode(rootActivity.appId, getUserId(), authenticationCodeText.text.toString())
                } else {
                    viewModel?.activateAccount(rootActivity.appId, getUserId(), authenticationCodeText.text.toString())
                }
            }
        }
        backButton = view.findViewById(R.id.back_button)
        backButton.setOnDebouncedClick(activity) {
            // Pops the activity's fragment back stack directly instead of going through the
            // navigation callback.
            rootActivity.supportFragmentManager.popBackStack()
        }

        emailSettingsLinkText = view.findViewById(R.id.email_settings_link_textView)
        val settingsText = getString(R.string.register_email_settings_link_text)
        emailSettingsLinkText.text = HtmlCompat.fromHtml(
            "<u>${settingsText}</u>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        // Opens the email settings URL through the "move_web" destination, with REGIST set to "1".
        emailSettingsLinkText.setOnClickDebounced {
            val url = getString(R.string.register_email_settings_url)
            val args = Bundle().apply {
                putString("MOVE_URL", url)
                putString("REGIST", "1")
            }
            callback.navigateTo(
                tag,
                "move_web",
                args
            )
        }

        //初期状態のボタンですので、読み込みされたタイミングで呼び出しておく
        updateRegisterButton()
    }

    /**
     * Restores the normal look: the field styled by emptiness, a black title and the error line
     * hidden. Called on each edit and after successful validation.
     */
    private fun showValidInput(
        inputText: InputField,
        inputTitleText: TextView,
        inputCheckText: TextView
    ) {
        //入力が確定された際にエラーは非表示
        toggleClearButton(inputText)
        inputTitleText.setTextColor(resources.getColor(R.color.colorBlack,
            null))
        inputCheckText.visibility = View.GONE
    }

    /**
     * Error look: the title and error text use the error colour, and the field is switched to its
     * error state.
     */
    private fun showInputError(
        inputText: InputField,
        inputTitleText: TextView,
        inputCheckText: TextView,
        errorText: String
    ) {
        inputTitleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(inputCheckText, errorText, resources.getColor(R.color.colorEditTextErrorLine, null))
        inputText.setErrorState()
    }

    /**
     * Makes the text view visible with the given message and text colour.
     */
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }


    /**
     * Text that is not filled gives the inactive drawable, grey text and isClickable false;
     * otherwise the shared button style is applied and isClickable is true.
     */
    private fun updateRegisterButton() {
        if (!isAuthenticationCodeFilled()) {
            registerButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            registerButton.isClickable = false
        } else {
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        }
    }

    /**
     * True only when the text has at least one non-whitespace character; null, "" and "   " all
     * give false.
     */
    private fun isAuthenticationCodeFilled(): Boolean {
        return (!authenticationCodeText.text.isNullOrEmpty()) &&
                (authenticationCodeText.text?.isNotBlank() ==true)
    }

    /**
     * Switches the field between empty and filled styles; whitespace-only text counts as filled
     * here, unlike in isAuthenticationCodeFilled.
     */
    private fun toggleClearButton(inputText: InputField) {
        if (inputText.text.isNullOrEmpty()) inputText.applyEmptyStyle()
        else inputText.applyFilledStyle()
    }

    /**
     * Returns false and shows the auth-code error when EmailValidator.isNotBlank rejects the text;
     * otherwise it clears any error and returns true.
     */
    private fun validateAuthenticationCode(): Boolean {
        val email = authenticationCodeText.text.toString()
        if (!EmailValidator.isNotBlank(email)) {
            showInputError(
                authenticationCodeText,
                authenticationCodeTitleText,
                authenticationCodeCheckTextView,
                getString(R.string.error_validation_auth_code)
            )
            return false
        }
        showValidInput(
            authenticationCodeText,
            authenticationCodeTitleText,
            authenticationCodeCheckTextView
        )
        return true
    }


    /**
     * Prefers the in-memory member id and falls back to the id stored in AppSettings for this
     * appId only when the member id is empty.
     */
    private fun getUserId(): String {
        var userId = RootActivityImpl.memberInfo.memberId
        if (userId.isEmpty()) {
            userId = AppSettings.getInstance(context).getUserId(rootActivity.appId)
        }
        return userId
    }

    /**
     * Runs before onCreateView, so fromEmailChange is set before any handler reads it; missing
     * arguments give false and an empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromEmailChange = arguments?.getBoolean("FROM_EMAIL_CHANGE", false) ?: false
        newEmail = arguments?.getString("NEW_EMAIL", "") ?: ""
    }

}
